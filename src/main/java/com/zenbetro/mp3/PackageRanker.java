/*
 * Orders candidate activities by how often and how recently their packages appear in a history
 * list, and scores each matching record with a geometric decay.
 */
package com.zenbetro.mp3;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ranks the <code>ResolveInfo</code>s by the decayed weights of their packages in the history.
 */
final class PackageRanker implements ActivitySorter {
  final ActivityHistoryModel owner;
  /**
   * Maps each package name to its candidate; the map is reused and cleared on every sort call.
   */
  private final Map scores;

  private PackageRanker(ActivityHistoryModel model) {
    owner = model;
    scores = new HashMap();
  }

  /**
   * The byte argument is ignored.
   */
  PackageRanker(ActivityHistoryModel model, byte unused)
  {
    this(model);
  }

  @Override
  public final void sort(List activities, List history)
  {
    Map scoreMap = scores;
    scoreMap.clear();
    int k = activities.size();
    for(int i = 0; i < k; i++)
    {
      WeightedResolveInfo info = (WeightedResolveInfo)activities.get(i);
      info.weight = 0.0F;
      // Candidates that share a package collapse to the last one, and the earlier ones stay at
      // weight zero.
      scoreMap.put(info.resolveInfo.activityInfo.packageName, info);
    }

    k = history.size();
    float f = 1.0F;
    // Newest records first; each older record counts a little less.
    for(int j = k - 1; j >= 0; j--)
    {
      ComponentTimeKey record;
      WeightedResolveInfo matchingInfo;
      float f2;
      record = (ComponentTimeKey)history.get(j);
      matchingInfo = (WeightedResolveInfo)scoreMap.get(record.component.getPackageName());
      if(matchingInfo != null)
      {
        f2 = matchingInfo.weight;
        // Example: matching records with weights 2, 1 and 1, newest first, add 2, 0.95 and 0.9025;
        // records that match nothing do not decay f.
        matchingInfo.weight = record.weight * f + f2;
        f = 0.95F * f;
      }
    }

    Collections.sort(activities);
  }
}
