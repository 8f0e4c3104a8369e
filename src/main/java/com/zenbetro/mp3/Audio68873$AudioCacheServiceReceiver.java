package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcast messages from the AudioCacheService.
 */
public class Audio68873$AudioCacheServiceReceiver extends BroadcastReceiver {

	/** Parent activity. */
    Audio68873 activity;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive (Context _context, Intent _intent) {
	}

}
