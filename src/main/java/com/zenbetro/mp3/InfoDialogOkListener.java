/*
 * Clears showingTrackInfo when a button of its dialog is clicked, whichever button was pressed.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class InfoDialogOkListener implements DialogInterface.OnClickListener
{
	final Audio71203 audio;
	
	InfoDialogOkListener(Audio71203 audio)
	{
		this.audio = audio;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		audio.showingTrackInfo = false;
	}
	
}
