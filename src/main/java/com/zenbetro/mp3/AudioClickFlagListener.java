/*
 * Clears Audio71628.showingTrackInfo on any dialog button click, since the which argument is never
 * read.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class AudioClickFlagListener implements DialogInterface.OnClickListener 
{
	private final Audio71628 audio; 
	
	AudioClickFlagListener(final Audio71628 audio) 
	{
		this.audio = audio;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) 
	{
        audio.showingTrackInfo = false;
    }
}
