/*
 * Broadcast receiver that keeps a field for the list activity; its onReceive returns without
 * acting on any intent.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68415$AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
	Audio68415 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
		{
		}
	}
