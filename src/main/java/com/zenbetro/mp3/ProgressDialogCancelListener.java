/*
 * When its dialog is cancelled while an info task exists, cancels that task with interruption,
 * forgets the item and task, and removes dialog 3.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class ProgressDialogCancelListener implements DialogInterface.OnCancelListener
{
	final Audio71203 audio;
	
	ProgressDialogCancelListener(Audio71203 audio)
	{
		this.audio = audio;
	}
	
	public final void onCancel(DialogInterface dialog)
	{
		// Cancel the track info retrieval
		
		if (audio.infoTask != null)
		{
			audio.infoTask.cancel(true);
			
			audio.trackInfoItem = null;
			audio.infoTask = null;
			
			audio.removeDialog(3);
		}
	}
	
}
