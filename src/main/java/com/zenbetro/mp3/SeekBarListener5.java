/*
 * Turns user drags of Audio71481's seek bar into seeks on the playback service and moves the
 * elapsed-time text to the dragged position.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class SeekBarListener5 implements SeekBar.OnSeekBarChangeListener {

        final Audio71481 activity;
        
        SeekBarListener5(Audio71481 activity) {
            this.activity = activity;
        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            
            // Changes made in code, such as the progress ticks' setProgress calls, arrive with
            // fromUser false and are ignored, so they never trigger seekTo.
            if (fromUser && activity.audioService != null) {
                
                if (activity.isPlayingHere()) {
                        
                    activity.audioService.seekTo(progress);
                }
                
                // The label follows the drag even when isPlayingHere is false and no seek is sent.
                Audio71481.setCurrentTime(activity, Audio71481.formatTime(progress));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {}
    }
