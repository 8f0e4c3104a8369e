/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, which the activity registers
 * in onStart and unregisters in onStop; both branches are empty, so neither outcome changes the
 * screen.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69262$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio69262 activity;
	
	public Audio69262$SetRingtoneReceiver(Audio69262 activity) {
		this.activity = activity;
	}
	
	@Override public void onReceive(Context context, Intent broadcastIntent) {
		String action = broadcastIntent.getAction();

		if ("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
		} else if ("com.zenbetro.mp3.SetRingtoneService.ERROR".equals(action)) {
			
		}
	}
}
