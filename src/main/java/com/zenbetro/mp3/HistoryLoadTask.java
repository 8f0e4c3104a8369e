package com.zenbetro.mp3;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the host's history file on the model's executor, puts the records read before any made
 * since, then has the main thread trim and re-sort.
 */
final class HistoryLoadTask implements Runnable {
    final ActivityHistoryModel host;

    HistoryLoadTask(ActivityHistoryModel model, byte unused) {
        this.host = model;
    }

    @Override
    public final void run() {
        FileInputStream in;
        try {
            in = this.host.context.openFileInput(this.host.historyFileName);
        } catch (FileNotFoundException e) {
            // Nothing was saved yet.
            return;
        }
        List records = new ArrayList();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Only record start tags are read; any other element is passed over.
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && HistoryPersistTask.TAG_RECORD.equals(parser.getName())) {
                    records.add(new ComponentTimeKey(parser.getAttributeValue(null, HistoryPersistTask.ATTRIBUTE_ACTIVITY),
                            Long.parseLong(parser.getAttributeValue(null, HistoryPersistTask.ATTRIBUTE_TIME)),
                            Float.parseFloat(parser.getAttributeValue(null, HistoryPersistTask.ATTRIBUTE_WEIGHT))));
                }
            }
        } catch (XmlPullParserException e) {
            // After a parse error, the records read before it are still kept and added.
            Log.e(ActivityHistoryModel.TAG, "Error reading history file " + this.host.historyFileName, e);
        } catch (IOException e) {
            Log.e(ActivityHistoryModel.TAG, "Error reading history file " + this.host.historyFileName, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // the records are read already
            }
        }
        // The lock is needed because records chosen on the main thread go into the same list.
        synchronized (this.host.instanceLock) {
            // Saved records are older than any chosen while the file was read.
            this.host.historicalRecords.addAll(0, records);
        }
        // Trimming and re-sorting run on the main thread through the handler, after the lock has
        // been released.
        this.host.handler.post(new PlaybackUpdateRunnable(this));
    }
}
