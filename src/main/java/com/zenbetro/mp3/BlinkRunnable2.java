/*
 * Each run shows or hides the activity's current-time view according to blinkVisible and then
 * flips the flag, so successive runs alternate the view.
 */
package com.zenbetro.mp3;

import android.view.View;

final class BlinkRunnable2 implements Runnable
{
	final Audio71044 activity;

	BlinkRunnable2(Audio71044 activity) {
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		if (this.activity.currentTimeView != null)
		{
			if (this.activity.blinkVisible) {
				this.activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				this.activity.currentTimeView.setVisibility(View.INVISIBLE);
			}

			// The flag flips only when the view exists, so a run without a view leaves the next
			// state unchanged.
			this.activity.blinkVisible = !this.activity.blinkVisible;
		}
	}
}
