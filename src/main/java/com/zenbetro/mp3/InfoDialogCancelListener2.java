/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, for example by the back
 * key.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class InfoDialogCancelListener2 implements DialogInterface.OnCancelListener
{
	final Audio71203 audio;
	
	InfoDialogCancelListener2(Audio71203 audio)
	{
		this.audio = audio;
	}
	
	public final void onCancel(DialogInterface dialog)
	{
		audio.showingTrackInfo = false;
	}
	
}
