/*
 * Runs for a HistoryLoadTask, asking its host to trim the history first and then sort activities.
 */
package com.zenbetro.mp3;

final class PlaybackUpdateRunnable implements Runnable {
    final HistoryLoadTask task;

    PlaybackUpdateRunnable(HistoryLoadTask historyLoadTask) {
        this.task = historyLoadTask;
    }

    @Override
    public final void run() {
        this.task.host.trimHistory();
        this.task.host.sortActivities();
    }
}
