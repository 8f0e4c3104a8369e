/*
 * Decides once whether an activity should show home-as-up navigation and keeps that answer for the
 * object's lifetime.
 */
package com.zenbetro.mp3;

import android.app.Activity;

public final class HomeUpState {
    private boolean homeAsUp;
    private boolean initialized;

    // Decided once on the first call, then cached.
    public final boolean shouldUseHomeAsUp(Activity activity, String upHierarchy) {
        boolean result = false;
        // Arguments are read only on the first call. Later calls return the stored answer, even
        // for another activity or hierarchy.
        if (!initialized) {
            StringBuilder message = new StringBuilder("shouldUseHomeAsUp called from ");
            message.append(activity);
            // The answer is true when upHierarchy is anything but "none", null included, or when a
            // share target is found. The share lookup runs only for "none".
            if (!"none".equals(upHierarchy) || ShareHelper.findShareTarget(activity) != null) {
                result = true;
            }
            homeAsUp = result;
            initialized = true;
        }
        return homeAsUp;
    }
}
