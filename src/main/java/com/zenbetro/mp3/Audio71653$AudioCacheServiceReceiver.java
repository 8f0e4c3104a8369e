package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages sent by AudioCacheService.
 */
public class Audio71653$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio71653 activity;

	/**
	 * Registered nowhere in this activity, so this method does nothing.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no update here.
	}
}
