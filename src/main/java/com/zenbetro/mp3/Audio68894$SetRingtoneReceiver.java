/*
 * Receives the result broadcasts of SetRingtoneService, ringtone set or error, for the Audio68894
 * activity; onReceive reads the action but changes no state and shows nothing.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68894$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio68894	activity;

	public Audio68894$SetRingtoneReceiver( final Audio68894 activity )
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		String action = intent.getAction();
		if (!"com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET".equals( action ))
		{
			"com.zenbetro.mp3.SetRingtoneService.ERROR".equals( action );
		}
	}
}
