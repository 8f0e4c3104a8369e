/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity that
 * registers it in onStart; both actions are matched, but neither branch changes any state or view.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcast intents from the SetRingtoneService.
 */
public class Audio71481$SetRingtoneReceiver extends BroadcastReceiver 
{ 
    final Audio71481 activity;
    
    public Audio71481$SetRingtoneReceiver(Audio71481 activity) 
    {
        super(); 
        this.activity = activity; 
    }

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if("com.zenbetro.mp3.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
