/*
 * Runs one tick of Audio71653's progress display. It moves the seek bar and the elapsed-time text
 * to the service's position, and while the service is playing it posts another tick one second
 * later on the seek bar. The ticks end by themselves once playback stops or the service or seek
 * bar is missing.
 */
package com.zenbetro.mp3;

final class ProgressRunnable2 implements Runnable {

        final Audio71653 activity;

        ProgressRunnable2(Audio71653 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void run() {
            
            if (activity.audioService != null) {
        
                if (activity.seekBar != null) {
                
                    int currentPosition = activity.audioService.getCurrentPosition();
                
                    // -1 from getCurrentPosition is treated as no known position: the bar is given
                    // -1 and the text shows 0:00 rather than a formatted time.
                    if (currentPosition != -1) {
                    
                        activity.seekBar.setProgress(currentPosition);
                        activity.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    
                    } else {
                    
                        activity.seekBar.setProgress(currentPosition);
                        activity.setCurrentTimeText("0:00");
                    }
                
                    // isPlaying is checked after the update, so the last position before a stop is
                    // still shown.
                    if (activity.audioService.isPlaying()) {
                        
                        // Reposts whatever activity.progressRunnable currently holds, not this
                        // instance, after 1000 ms.
                        activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                    }
                
                } else {
                    
                    // Without a seek bar nothing is updated, and the updates stop.
                }
            }
        }
    }
