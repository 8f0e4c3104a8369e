package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcast messages from the SetRingtoneService.
 */
public class Audio68873$SetRingtoneReceiver extends BroadcastReceiver {
	
	/**
	 * Activity this receiver belongs to.
	 */
	final Audio68873 activity;
	
	/**
	 * @param _activity 
	 */
	public Audio68873$SetRingtoneReceiver (final Audio68873 _activity) {
		
		// Pass through.
		super();
		
		activity = _activity;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive (final Context _context, final Intent _intent) {
		// Get action.
		String action = _intent.getAction();
		
		// Both actions are received but currently trigger no change.
		if ("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do.
		} else if ("com.zenbetro.mp3.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to do.
		}
	}
}
