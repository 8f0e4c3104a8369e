package com.zenbetro.mp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The About dialog every screen shows from its options menu: the app's name and version. The
 * screens show it under dialog id ABOUT_DIALOG_ID.
 */
final class DialogFactory {

	/** The dialog id the screens use for the About dialog. */
	static final int ABOUT_DIALOG_ID = 0;

	private DialogFactory() {
	}

	static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.about)
				.setMessage(aboutText(activity))
				.setPositiveButton(R.string.ok, null)
				.create();
	}

	/** Fills the dialog again each time it is shown. */
	static void prepareDialog(Dialog dialog) {
		// Only an AlertDialog gets its message refilled; any other dialog is left as it is.
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).setMessage(aboutText(dialog.getContext()));
		}
	}

	private static String aboutText(Context context) {
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			// The version shows as "?" when the package info cannot be read.
			version = "?";
		}
		return context.getString(R.string.about_text, context.getString(R.string.app_name), version);
	}
}
