/*
 * Scrolls Audio69060's given ScrollView back to its saved vertical offset, trackInfoScrollY,
 * always with a horizontal offset of zero.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
    final Audio69060 audio;
    final ScrollView scrollView;

    ScrollToRunnable(Audio69060 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
