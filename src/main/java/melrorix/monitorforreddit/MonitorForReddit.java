package melrorix.monitorforreddit;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application. It holds the Google Analytics tracker that the screens report to.
 */
public class MonitorForReddit extends Application {
    private static final String TRACKING_ID = "YOUR_GOOGLE_ANALYTICS_TRACKING_ID";
    private Tracker tracker;

    /**
     * The default tracker of this application, made on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
