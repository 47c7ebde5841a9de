// Stand-in for the Piwik analytics client, which no registry serves: only the members the app calls.
package org.piwik.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the events the app tracks, as "category/action", and sends nothing anywhere.
 */
public class Tracker {
    private final List<String> events = new ArrayList<>();

    /**
     * This only keeps the event, while the real tracker queues it and sends it to its server.
     */
    public synchronized void track(String category, String action) {
        events.add(category + "/" + action);
    }
}
