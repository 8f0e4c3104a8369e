/*
 * On dialog cancel, cancels Audio71628's track-info loader with interruption allowed, clears the
 * pending item and the task, and removes dialog 3; it does nothing when no loader is set.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class TrackInfoCancelListener3 implements DialogInterface.OnCancelListener 
{
	private final Audio71628 audio;
	
	TrackInfoCancelListener3(final Audio71628 audio) 
	{
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) 
	{
        if (audio.trackInfoLoaderTask != null) 
        {		        	
        	audio.trackInfoLoaderTask.cancel(true);
        	
        	audio.trackInfoItem = null;
        	audio.trackInfoLoaderTask = null;
        	
        	audio.removeDialog(3);
        }        
    }
}
