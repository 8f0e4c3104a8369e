/*
 * Broadcast receiver tied to the activity for cache-service intents; its onReceive takes no action
 * on any intent it gets.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the intents from the AudioCacheService.
 */
public class Audio71481$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio71481 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
