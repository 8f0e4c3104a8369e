/*
 * Holds an activity field and has an empty onReceive, so any broadcast delivered to it changes
 * nothing.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69262$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio69262 activity;
	@Override public void onReceive(Context context, Intent broadcastIntent) {
	}
}
