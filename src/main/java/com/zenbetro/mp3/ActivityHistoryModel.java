/*
 * Keeps one shared model per history file name, holding the activities that resolve an intent,
 * ranked by a sorter against a list of past choices. getInstance creates or fetches the model and
 * queues a history load. setIntent fills the activity list. chooseActivity and setDefaultActivity
 * append a timed, weighted record, which trims the history, queues a save and re-sorts. Loads and
 * saves run one at a time on a single background thread, and observers of this DataSetObservable
 * are told after each re-sort.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityHistoryModel extends DataSetObservable {
    static final String TAG = ActivityHistoryModel.class.getSimpleName();
    private static final Object REGISTRY_LOCK = new Object();
    /**
     * Maps each history file name to its model; guarded by REGISTRY_LOCK.
     */
    private static final Map DATA_MODELS = new HashMap();
    /**
     * One thread, so a queued load and later saves run in the order they were submitted and never
     * overlap.
     */
    private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();
    private Intent intent;
    private ChoosePolicy policy;
    private final List activities = new ArrayList();
    private ActivitySorter sorter = new PackageRanker(this, (byte) 0);
    /**
     * canReadHistory and historyChanged must both be true for getInstance to queue a load.
     * readHistoryCalled records that a load was requested, and it is required before any record
     * can be added.
     */
    private boolean canReadHistory = true;
    private boolean readHistoryCalled = false;
    /**
     * Cap on kept records; trimHistory drops the oldest entries past it.
     */
    private int historySize = 50;
    boolean historyChanged = true;
    final Context context;
    final String historyFileName;
    final Object instanceLock = new Object();
    final List historicalRecords = new ArrayList();
    final Handler handler = new Handler();

    /**
     * Returns the same model for the same file name on every call. A load is queued only when
     * canReadHistory and historyChanged are both set, and never for an empty name.
     * readHistoryCalled is still set in that case, so records may be added.
     */
    public static ActivityHistoryModel getInstance(Context context, String historyFileName) {
        ActivityHistoryModel dataModel;
        synchronized (REGISTRY_LOCK) {
            dataModel = (ActivityHistoryModel) DATA_MODELS.get(historyFileName);
            if (dataModel == null) {
                dataModel = new ActivityHistoryModel(context, historyFileName);
                DATA_MODELS.put(historyFileName, dataModel);
            }
            synchronized (dataModel.instanceLock) {
                if (dataModel.canReadHistory) {
                    if (dataModel.historyChanged) {
                        dataModel.canReadHistory = false;
                        dataModel.readHistoryCalled = true;
                        if (!TextUtils.isEmpty(dataModel.historyFileName)) {
                            SERIAL_EXECUTOR.execute(new HistoryLoadTask(dataModel, (byte) 0));
                        }
                    }
                }
            }
        }
        return dataModel;
    }

    private ActivityHistoryModel(Context context, String historyFileName) {
        // The application context is kept because the model lives on in a static map beyond any
        // single caller.
        this.context = context.getApplicationContext();
        // Adds the .xml suffix when it is missing: "share" becomes "share.xml", while "share.xml"
        // and an empty name are kept as given.
        if (TextUtils.isEmpty(historyFileName) || historyFileName.endsWith(".xml")) {
            this.historyFileName = historyFileName;
        } else {
            this.historyFileName = new StringBuilder().append(historyFileName).append(".xml").toString();
        }
    }

    /**
     * Appends a record and, if the list accepted it, trims, queues a save and re-sorts, all under
     * instanceLock. Returns the list's add result.
     */
    private boolean addHistoricalRecord(ComponentTimeKey historicalRecord) {
        boolean added;
        synchronized (this.instanceLock) {
            added = this.historicalRecords.add(historicalRecord);
            if (added) {
                this.historyChanged = true;
                trimHistory();
                // Taking instanceLock again here is allowed because Java monitors are reentrant.
                synchronized (this.instanceLock) {
                    if (this.readHistoryCalled) {
                        if (this.historyChanged) {
                            // Clearing historyChanged marks the pending changes as handed to the
                            // save task. canReadHistory is set again so that a later getInstance
                            // may load once more after new changes.
                            this.historyChanged = false;
                            this.canReadHistory = true;
                            if (!TextUtils.isEmpty(this.historyFileName)) {
                                SERIAL_EXECUTOR.execute(new HistoryPersistTask(this, (byte) 0));
                            }
                        }
                    } else {
                        // Adding before getInstance has requested a load fails here, after the
                        // record was already appended and trimmed.
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                }
                sortActivities();
            }
        }
        return added;
    }

    final void sortActivities() {
        synchronized (this.instanceLock) {
            // Nothing is sorted or announced while no sorter is set or no activities are loaded.
            if (this.sorter != null && !this.activities.isEmpty()) {
                // The sorter gets a read-only view of the history, so it can rank against it but
                // cannot change it.
                this.sorter.sort(this.activities, Collections.unmodifiableList(this.historicalRecords));
                notifyChanged();
            }
        }
    }

    // drops the oldest records beyond the history size
    final void trimHistory() {
        List historicalRecords = this.historicalRecords;
        // Number of surplus records. With 53 records and historySize 50 this is 3, so index 0 is
        // removed three times, dropping the three earliest-added records. Callers hold
        // instanceLock.
        int historyRecordCount = historicalRecords.size() - this.historySize;
        if (historyRecordCount > 0) {
            this.historyChanged = true;
            for (int i = 0; i < historyRecordCount; i++) {
                historicalRecords.remove(0);
            }
        }
    }

    public final int getActivityCount() {
        int size;
        synchronized (this.instanceLock) {
            size = this.activities.size();
        }
        return size;
    }

    /**
     * Matches by reference, not by equals, so only a ResolveInfo taken from this model is found;
     * any other gives -1.
     */
    public final int getActivityIndex(ResolveInfo activity) {
        List activities = this.activities;
        int activityCount = activities.size();
        for (int i = 0; i < activityCount; i++) {
            if (((WeightedResolveInfo) activities.get(i)).resolveInfo == activity) {
                return i;
            }
        }
        return -1;
    }

    public final ResolveInfo getActivity(int index) {
        ResolveInfo resolveInfo;
        synchronized (this.instanceLock) {
            resolveInfo = ((WeightedResolveInfo) this.activities.get(index)).resolveInfo;
        }
        return resolveInfo;
    }

    public final void setIntent(Intent intent) {
        synchronized (this.instanceLock) {
            // Passing the same Intent object again does nothing, so the package query and the
            // re-sort are skipped.
            if (this.intent == intent) {
                return;
            }
            this.intent = intent;
            this.activities.clear();
            if (this.intent != null) {
                // Each activity the package manager resolves for the intent is wrapped with this
                // model so it can carry a weight.
                for (ResolveInfo resolveInfo : this.context.getPackageManager().queryIntentActivities(intent, 0)) {
                    this.activities.add(new WeightedResolveInfo(this, resolveInfo));
                }
                sortActivities();
            } else {
                // With no intent the list stays empty, and observers are still told of the change.
                notifyChanged();
            }
        }
    }

    public final void setPolicy(ChoosePolicy activityChoosingPolicy) {
        this.policy = activityChoosingPolicy;
    }

    /**
     * Builds a copy of the stored intent aimed explicitly at the chosen activity's package and
     * class.
     */
    public final Intent chooseActivity(int index) {
        WeightedResolveInfo chosenActivity = (WeightedResolveInfo) this.activities.get(index);
        ComponentName chosenName = new ComponentName(chosenActivity.resolveInfo.activityInfo.packageName, chosenActivity.resolveInfo.activityInfo.name);
        Intent choiceIntent = new Intent(this.intent);
        choiceIntent.setComponent(chosenName);
        if (this.policy != null) {
            new Intent(choiceIntent);
            // When the policy reports that it handles the choice, null is returned and no history
            // record is added.
            if (this.policy.handlesChoice()) {
                return null;
            }
        }
        // A normal choice is recorded at the current time with weight 1.0.
        addHistoricalRecord(new ComponentTimeKey(chosenName, System.currentTimeMillis(), 1.0F));
        return choiceIntent;
    }

    public final ResolveInfo getDefaultActivity() {
        synchronized (this.instanceLock) {
            if (this.activities.isEmpty()) {
                return null;
            }
            // Index 0, the top of the sorted list, is taken as the default.
            ResolveInfo resolveInfo = ((WeightedResolveInfo) this.activities.get(0)).resolveInfo;
            return resolveInfo;
        }
    }

    public final void setDefaultActivity(int index) {
        WeightedResolveInfo newDefaultActivity = (WeightedResolveInfo) this.activities.get(index);
        WeightedResolveInfo oldDefaultActivity = (WeightedResolveInfo) this.activities.get(0);
        // The record weight is the old default's weight minus the new one's, plus 5. For example,
        // old 3.0 and new 1.0 give 7.0, and choosing index 0 itself gives 5.0.
        addHistoricalRecord(new ComponentTimeKey(new ComponentName(newDefaultActivity.resolveInfo.activityInfo.packageName, newDefaultActivity.resolveInfo.activityInfo.name), System.currentTimeMillis(), oldDefaultActivity != null ? (oldDefaultActivity.weight - newDefaultActivity.weight) + 5.0F : 1.0F));
    }
}
