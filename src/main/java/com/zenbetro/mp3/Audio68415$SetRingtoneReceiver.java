/*
 * Listens for the ringtone service's result broadcasts; it tells RINGTONE_SET apart from ERROR by
 * action, but neither branch, nor any other action, changes anything on the activity.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver that handles updates from the SetRingtoneService
 */
public class Audio68415$SetRingtoneReceiver 
	extends BroadcastReceiver
	{
	final Audio68415 activity;
	
	public Audio68415$SetRingtoneReceiver(final Audio68415 activity)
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
