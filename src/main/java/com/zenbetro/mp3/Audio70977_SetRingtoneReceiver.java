/*
 * Registered by Audio70977 for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, but both
 * branches are empty, so neither outcome changes the screen.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio70977_SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio70977 activity;

    public Audio70977_SetRingtoneReceiver(Audio70977 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.zenbetro.mp3.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
