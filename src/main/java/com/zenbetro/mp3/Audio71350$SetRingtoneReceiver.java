/*
 * Receives the ringtone service's result broadcasts for Audio71350; it tells the ringtone-set
 * action from the error action but takes no step for either.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71350$SetRingtoneReceiver
        extends BroadcastReceiver
{
    final Audio71350 activity;
    
    public Audio71350$SetRingtoneReceiver(Audio71350 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else
            if ("com.zenbetro.mp3.SetRingtoneService.ERROR".equals(action)) {
            }
    }
}
