/*
 * On dialog cancel, cancels Audio71653's track-info task with interruption allowed, forgets the
 * request and removes dialog 3. With no task set, nothing happens, not even the dialog removal.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class ProgressCancelListener2 implements DialogInterface.OnCancelListener 
{
	private final Audio71653 audio;
	
	ProgressCancelListener2(final Audio71653 audio) 
	{
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) 
	{
        if (audio.trackInfoTask != null) 
        {
        	audio.trackInfoTask.cancel(true);
            
        	audio.trackInfoItem = null;
            audio.trackInfoTask = null;
                        
        	audio.removeDialog(3);
        }
    }
}
