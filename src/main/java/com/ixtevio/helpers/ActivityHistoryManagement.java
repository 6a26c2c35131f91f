/*
 * Keeps one process-wide map from string ids to activities, so a caller can finish a single
 * activity by its id or finish all registered activities at once. The map is held by the object
 * that getInstance creates on its first call. add ignores a null or empty id and a null activity,
 * and a repeated id replaces the earlier activity without finishing it.
 */
package com.ixtevio.helpers;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class ActivityHistoryManagement {

    private static ActivityHistoryManagement instance = null;
    private HashMap<String, Activity> childActivities = new HashMap<>();

    private ActivityHistoryManagement() {
    }

    public static ActivityHistoryManagement getInstance() {
        if (instance == null) {
            instance = new ActivityHistoryManagement();
        }
        return instance;
    }

    public void add(String id, Activity activity) {
        if (id != null && !id.isEmpty() && activity != null) {
            childActivities.put(id, activity);
        }
    }

    public void remove(String id) {
        // The entry is removed before finish is called, and an unknown id finds nothing, so
        // nothing is finished.
        Activity activity = childActivities.remove(id);

        if (activity != null) {
            activity.finish();
        }
    }

    public void clear() {
        for (Map.Entry<String, Activity> entry : childActivities.entrySet()) {
            Activity activity = entry.getValue();
            if (activity != null) {
                activity.finish();
            }
        }
        // The map is emptied only after the loop, because removing entries while iterating the
        // entry set would break the iteration.
        childActivities.clear();
    }

}
