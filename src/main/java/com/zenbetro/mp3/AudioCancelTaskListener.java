package com.zenbetro.mp3;

import android.content.DialogInterface;

/**
 * Runs when the loading dialog is cancelled. It stops the pending track-info load and removes
 * dialog 3.
 */
final class AudioCancelTaskListener implements DialogInterface.OnCancelListener 
{
	private final Audio71589 audio;
	
	AudioCancelTaskListener(final Audio71589 audio) 
	{
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) 
	{
        // With no loader task running there is nothing to undo, and the dialog is left to the
        // system.
        if (audio.trackInfoLoaderTask != null) 
        {
        	audio.trackInfoLoaderTask.cancel(true);
            
        	audio.pauseAudioIfPlayingOnTrackInfo();
            audio.cancelTrackInfoLoaderAfterDownload();
                        
        	audio.removeDialog(3);
        }
    }
}
