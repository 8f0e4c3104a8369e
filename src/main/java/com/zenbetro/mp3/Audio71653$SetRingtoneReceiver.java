/*
 * Receives the ringtone service's success and error broadcasts and ignores both; the activity
 * registers it in onStart and unregisters it in onStop.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles messages sent by SetRingtoneService.
 */
public class Audio71653$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio71653 activity;

	public Audio71653$SetRingtoneReceiver(Audio71653 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// No feedback is shown for these broadcasts.
		if ("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.zenbetro.mp3.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
