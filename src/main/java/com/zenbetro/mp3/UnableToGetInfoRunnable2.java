/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; unlike the other
 * paths, it leaves trackInfoLoaderTask and trackInfoItem unchanged.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

final class UnableToGetInfoRunnable2 implements Runnable
{
	private final Audio71628 audio;
	
	UnableToGetInfoRunnable2(final Audio71628 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
