package com.jallevan.sport.bicycle;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKSdk;

/**
 * The application: keeps the analytics tracker and starts the VK SDK, which must be initialized
 * from Application.onCreate.
 */
public class GoogleAnalyticsApp extends Application {

    public enum TrackerName {
        APP_TRACKER // Tracker used only in this app.
    }

    private Tracker appTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
    }

    /**
     * Makes the tracker on the first call, with the tracking id from the ga_trackingId resource,
     * and returns the same one afterwards.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (appTracker == null) {
            appTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return appTracker;
    }
}
