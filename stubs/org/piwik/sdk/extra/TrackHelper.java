// Stand-in for the Piwik analytics client, which no registry serves: only the members the app calls.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

/**
 * Builds tracking calls: track().event(category, action).with(tracker).
 */
public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public static class EventBuilder {
        private final String category;
        private final String action;

        EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public void with(Tracker tracker) {
            tracker.track(category, action);
        }
    }
}
