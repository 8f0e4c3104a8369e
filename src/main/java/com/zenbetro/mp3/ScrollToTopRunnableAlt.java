/*
 * When run, moves the scroll view to an x of 0 and to the owner's scrollYPosition.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

/** Restores the saved scroll position */
final class ScrollToTopRunnableAlt implements Runnable {
  final Audio71350 owner;
  final ScrollView scrollView;

  ScrollToTopRunnableAlt(Audio71350 owner, ScrollView scrollView) {
    this.owner = owner;
    this.scrollView = scrollView;
  }

  @Override
  public final void run() {
    scrollView.scrollTo(0, owner.scrollYPosition);
  }
}
