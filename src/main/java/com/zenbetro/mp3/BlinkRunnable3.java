/*
 * Toggles the current time view between visible and invisible on each run, and does nothing while
 * that view is null.
 */
package com.zenbetro.mp3;

import android.view.View;

/** Blinks the current time view by toggling its visibility. */
final class BlinkRunnable3 implements Runnable {
  final Audio71350 owner;

  BlinkRunnable3(Audio71350 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    if (owner.currentTimeView != null) {
      if (owner.blinkVisible) {
        owner.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        owner.currentTimeView.setVisibility(View.INVISIBLE);
      }
      // The flag flips after it is applied, so successive runs alternate.
      owner.blinkVisible = !owner.blinkVisible;
    }
  }
}
