// Stand-in for the Piwik analytics client, which no registry serves: only the members the app calls.
package org.piwik.sdk;

import android.content.Context;

/**
 * Entry point of the analytics client; hands out trackers.
 */
public class Piwik {
    private static final Piwik instance = new Piwik();

    public static Piwik getInstance(Context context) {
        return instance;
    }

    /**
     * The config is ignored, so the tracker reports nowhere; the real client's tracker sends to
     * the config's server.
     */
    public Tracker newTracker(TrackerConfig config) {
        return new Tracker();
    }
}
