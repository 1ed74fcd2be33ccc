/*
 * Runs an endless cleanup, once an hour, that deletes keywords carrying a deletion time and
 * mentions older than a week through the content resolver, logging each count. It stops when its
 * thread is interrupted, whether that is seen at the loop check or thrown out of the hourly sleep.
 */
package melrorix.monitorforreddit.runnables;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import melrorix.monitorforreddit.models.MonitorForRedditContract;

public class CleanerRunnable implements Runnable {
    private static final String TAG = "CleanerRunnable";
    private Context context;

    public CleanerRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        while (!Thread.interrupted()) {
            try {
                String where = "deleted_at IS NOT NULL";
                int rowsDeleted = this.context.getContentResolver().delete(MonitorForRedditContract.Keyword.CONTENT_URI, where, null);
                Log.i(TAG, "Deleted " + String.valueOf(rowsDeleted) + " keywords");
                // Mentions older than one week are removed
                where = "created_utc"
                        + " * 1000 < "
                        + String.valueOf(System.currentTimeMillis() - 604800000L);
                // created_utc is scaled by 1000 to compare it with the millisecond cutoff;
                // 604800000 ms is 7 × 24 × 3600 × 1000, one week.
                rowsDeleted = this.context.getContentResolver().delete(MonitorForRedditContract.Mention.CONTENT_URI, where, null);
                Log.i(TAG, "Deleted " + String.valueOf(rowsDeleted) + " mentions");
                TimeUnit.HOURS.sleep(1);
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException, breaking...", e);
                break;
            }
        }

    }
}
