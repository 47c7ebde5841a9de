// Stand-in for the Piwik analytics client, which no registry serves: only the members the app calls.
package org.piwik.sdk;

/**
 * Where a tracker would report to: the analytics server's URL, the site id and the tracker's name.
 */
public class TrackerConfig {
    final String apiUrl;
    final int siteId;
    final String trackerName;

    public TrackerConfig(String apiUrl, int siteId, String trackerName) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
        this.trackerName = trackerName;
    }
}
