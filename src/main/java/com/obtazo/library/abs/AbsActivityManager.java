/*
 * Process-wide registry of live activities that holds one entry per class name. Map order follows
 * registration order, and the last entry counts as the current activity.
 */
package com.obtazo.library.abs;

import com.obtazo.library.interfaces.ActivityInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the open activities, keyed by class name; the last one registered is the current
 * one.
 */
public class AbsActivityManager {
    protected static AbsActivityManager instance;
    protected Map<String, ActivityInterface> mActivities = new LinkedHashMap<String, ActivityInterface>();

    protected AbsActivityManager() {
    }

    public static AbsActivityManager getInstance() {
        if (instance == null) {
            instance = new AbsActivityManager();
        }
        return instance;
    }

    public void onCreate(ActivityInterface activity) {
        // Removing first moves the entry to the end, because put on an existing key would keep its
        // old place in the LinkedHashMap.
        mActivities.remove(activity.getClass().getName());
        mActivities.put(activity.getClass().getName(), activity);
    }

    /**
     * Drops the activity unless a newer instance of its class took its place.
     */
    public void onDestroy(ActivityInterface activity) {
        if (mActivities.get(activity.getClass().getName()) == activity) {
            mActivities.remove(activity.getClass().getName());
        }
    }

    public void finishActivities() {
        // Iterates over a copy so the map can change while the activities finish; the map is
        // emptied afterwards in any case.
        for (ActivityInterface activity : new ArrayList<ActivityInterface>(mActivities.values())) {
            activity.finish();
        }
        mActivities.clear();
    }

    public ActivityInterface getCurrentActivity() {
        ActivityInterface current = null;
        // Walks to the last entry; returns null when nothing is registered.
        for (ActivityInterface activity : mActivities.values()) {
            current = activity;
        }
        return current;
    }

    public ActivityInterface getAcitivity(String className) {
        return mActivities.get(className);
    }
}
