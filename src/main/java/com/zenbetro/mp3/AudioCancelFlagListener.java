/*
 * Clears Audio71628.showingTrackInfo when a dialog is cancelled, the cancel-side counterpart of
 * AudioClickFlagListener.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class AudioCancelFlagListener implements DialogInterface.OnCancelListener 
{
	private final Audio71628 audio; 
	
	AudioCancelFlagListener(final Audio71628 audio) 
	{
		this.audio = audio;
	}
	
	@Override
    public final void onCancel(final DialogInterface dialog) 
    {
		audio.showingTrackInfo = false;
    }
}
