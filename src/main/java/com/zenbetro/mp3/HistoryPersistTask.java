/*
 * Copies the host's records under instanceLock, then writes them without holding the lock as one
 * historical-records element with one historical-record element per record, in list order.
 * HistoryLoadTask reads the same tag and attribute names back, so the constants here and the
 * reading code must change together.
 */
package com.zenbetro.mp3;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the host's history, as it stands when the task runs, to its file on the model's executor.
 */
final class HistoryPersistTask implements Runnable {
    static final String TAG_RECORDS = "historical-records";
    static final String TAG_RECORD = "historical-record";
    static final String ATTRIBUTE_ACTIVITY = "activity";
    static final String ATTRIBUTE_TIME = "time";
    static final String ATTRIBUTE_WEIGHT = "weight";
    final ActivityHistoryModel host;

    HistoryPersistTask(ActivityHistoryModel model, byte unused) {
        this.host = model;
    }

    @Override
    public final void run() {
        List records;
        synchronized (this.host.instanceLock) {
            // The copy lets choices made while the file is being written change historicalRecords
            // without the writer seeing the list change under it.
            records = new ArrayList(this.host.historicalRecords);
        }
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the file's earlier content, so each run writes the whole
            // history, not only the records added since the last run.
            out = this.host.context.openFileOutput(this.host.historyFileName, Context.MODE_PRIVATE);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, TAG_RECORDS);
            for (int i = 0; i < records.size(); i++) {
                ComponentTimeKey record = (ComponentTimeKey) records.get(i);
                serializer.startTag(null, TAG_RECORD);
                serializer.attribute(null, ATTRIBUTE_ACTIVITY, record.component.flattenToString());
                // Time and weight are written with String.valueOf, so Long.parseLong and
                // Float.parseFloat in HistoryLoadTask read them back unchanged.
                serializer.attribute(null, ATTRIBUTE_TIME, String.valueOf(record.time));
                serializer.attribute(null, ATTRIBUTE_WEIGHT, String.valueOf(record.weight));
                serializer.endTag(null, TAG_RECORD);
            }
            serializer.endTag(null, TAG_RECORDS);
            serializer.endDocument();
        } catch (IOException e) {
            // A write failure is only logged; the file may then hold a partial document, and
            // HistoryLoadTask keeps the records it read before its parse error.
            Log.e(ActivityHistoryModel.TAG, "Error writing history file " + this.host.historyFileName, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to write
                }
            }
        }
    }
}
