package com.zenbetro.mp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Finds where the screens' text can be shared.
 */
final class ShareHelper {

    /**
     * Returns the activity that takes a plain-text share from this activity, or null when none is
     * installed.
     */
    static ResolveInfo findShareTarget(Activity activity) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // With several takers and no default, this returns the system's chooser activity rather
        // than null.
        return activity.getPackageManager().resolveActivity(sendIntent, 0);
    }
}
