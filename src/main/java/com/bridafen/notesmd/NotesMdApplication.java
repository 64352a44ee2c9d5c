package com.bridafen.notesmd;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The manifest's Application. Hands out the analytics trackers that the screens report to.
 */
public class NotesMdApplication extends Application {
    // Analytics property
    private static final String PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";

    /**
     * The trackers this app reports to. APP_TRACKER takes every screen view and event.
     */
    public enum TrackerName { APP_TRACKER }

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Makes the tracker for a name on the first call and hands the same one back after.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }
}
