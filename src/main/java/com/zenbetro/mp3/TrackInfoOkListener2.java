/*
 * Clears Audio71653.showingTrackInfo on any dialog button click, undoing the flag that
 * TrackInfoLoadCallback sets.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class TrackInfoOkListener2 implements DialogInterface.OnClickListener 
{	
	private final Audio71653 audio; 
	
	TrackInfoOkListener2(final Audio71653 audio) 
	{
		this.audio = audio;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) 
	{
        audio.showingTrackInfo = false;
    }
}
