/*
 * Keeps a foreground service that owns three static worker threads (two crawlers built from the
 * comment and submission endpoint pairs, and one cleaner) and sends alarm-driven notifications
 * about new mentions. onCreate builds the threads, registers the alarm receiver and enters the
 * foreground. onStartCommand starts any thread that is not alive and sets or cancels a repeating
 * alarm from preferences. Each alarm makes the receiver query keywords with their new mention
 * counts and post a summary. onDestroy undoes all of this.
 */
package melrorix.monitorforreddit.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import melrorix.monitorforreddit.R;
import melrorix.monitorforreddit.activities.MainActivity;
import melrorix.monitorforreddit.api.Reddit;
import melrorix.monitorforreddit.models.Keyword;
import melrorix.monitorforreddit.models.MonitorForRedditContract;
import melrorix.monitorforreddit.runnables.CleanerRunnable;
import melrorix.monitorforreddit.runnables.CrawlerRunnable;

public class CrawlerService extends Service {

    private static final String TAG = "CrawlerService";
    /**
     * The same action is used by the alarm's PendingIntent, the receiver's filter and
     * cancelAlarmManager, so changing it in only one place leaves alarms the receiver never sees
     * or cannot cancel.
     */
    private static final String ALARM_INTENT_ACTION = "monitorforreddit.intent.action.NOTIFY";
    /**
     * Separate ids keep the foreground notification (1) and the new-mention summary (2) from
     * replacing each other; each alarm reposts under 2, replacing the previous summary.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1;
    private static final int NOTIFICATION_ID = 2;

    /**
     * Static, so these threads are shared across service instances; onCreate replaces them, and
     * onStartCommand and onDestroy act on whatever onCreate last stored.
     */
    private static Thread commentsThread = null;
    private static Thread submissionsThread = null;
    private static Thread cleanerThread = null;
    /**
     * Public so code outside the service can read it; it is set true at the end of onStartCommand
     * and false in onDestroy's finally block.
     */
    public static boolean isRunning = false;

    private static Thread createThreadFromRunnable(Runnable runnable) {
        return new Thread(runnable);
    }

    /**
     * Handles the alarm broadcast. It reads the sound preference first and captures it as final
     * for the query callback, then starts an asynchronous keyword query whose result builds the
     * notification.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {

            if (intent.getAction().equals(CrawlerService.ALARM_INTENT_ACTION)) {
                final String soundPreference = PreferenceManager.getDefaultSharedPreferences(context).getString("sound", null);
                AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(context.getContentResolver()) {
                    @Override
                    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

                        List<Keyword> dbKeywords = new ArrayList<>();

                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                // Columns are looked up by name; new_mention_count exists only
                                // because the projection below defines it with AS.
                                Long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                                Long created = cursor.getLong(cursor.getColumnIndex("created"));
                                String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
                                int mention_count_since_last_accessed = cursor.getInt(cursor.getColumnIndex("new_mention_count"));

                                Keyword keywordObject = new Keyword();
                                keywordObject.set_id(_id);
                                keywordObject.setCreated(created);
                                keywordObject.setKeyword(keyword);
                                keywordObject.setNew_mention_count(mention_count_since_last_accessed);

                                dbKeywords.add(keywordObject);
                            }

                            cursor.close();

                            int newMentionKeywordCount = 0;
                            int newMentionCount = 0;

                            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                            // Only keywords with new mentions are counted; for example, counts 3,
                            // 0 and 2 give two inbox lines, newMentionCount 5 and
                            // newMentionKeywordCount 2.
                            for (Keyword keyword : dbKeywords) {
                                if (keyword.getNew_mention_count() > 0) {
                                    newMentionKeywordCount++;
                                    newMentionCount += keyword.getNew_mention_count();

                                    Spannable spannable = new SpannableString(getString(R.string.mention_line,
                                            keyword.getNew_mention_count(), keyword.getKeyword()));
                                    inboxStyle.addLine(spannable);
                                }
                            }

                            // With no new mentions nothing is posted, and any earlier summary is
                            // left untouched.
                            if (newMentionCount > 0) {
                                NotificationCompat.Builder notificationBuilder =
                                        new NotificationCompat.Builder(context);

                                notificationBuilder
                                        .setSmallIcon(R.drawable.ic_stat_monitorforreddit)
                                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                                R.mipmap.ic_launcher));


                                // The title is pluralised on the total mention count, which is
                                // also its format argument, while setNumber below shows how many
                                // keywords had mentions.
                                String contentTitle = getResources()
                                        .getQuantityString(R.plurals.plurals_new_mentions,
                                                newMentionCount, newMentionCount);

                                notificationBuilder.setContentTitle(contentTitle);
                                notificationBuilder.setContentText(getString(R.string.app_name));
                                notificationBuilder.setNumber(newMentionKeywordCount);

                                inboxStyle.setSummaryText(getString(R.string.app_name));
                                notificationBuilder.setStyle(inboxStyle);

                                Intent notificationIntent = new Intent(context, MainActivity.class);
                                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                notificationBuilder.setContentIntent(pendingIntent);

                                // The stored sound is a URI string; with no preference, setSound
                                // is never called.
                                if (soundPreference != null) {
                                    notificationBuilder.setSound(Uri.parse(soundPreference));
                                }

                                notificationBuilder.setAutoCancel(true);

                                NotificationManager notificationManager = (NotificationManager)
                                        getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.notify(NOTIFICATION_ID,
                                        notificationBuilder.build());
                            }
                        }
                    }
                };

                // The selection keeps keywords whose deleted_at is null and ends in ') GROUP BY ('
                // plus the keyword id, so that inside the provider's parenthesised WHERE it groups
                // rows per keyword for the COUNT below.
                String selection = "deleted_at" +
                        " IS NULL) GROUP BY (" + MonitorForRedditContract.Keyword.getExplicitColumnName("_id");

                // The last column counts rows whose mention created_utc, scaled from seconds to
                // milliseconds (1500 s becomes 1500000 ms), is later than the keyword's
                // last_accessed.
                String[] projection = new String[]{
                        MonitorForRedditContract.Keyword.getExplicitColumnName("_id"),
                        MonitorForRedditContract.Keyword.getExplicitColumnName("created"),
                        MonitorForRedditContract.Keyword.getExplicitColumnName("keyword"),
                        MonitorForRedditContract.Keyword.getExplicitColumnName("keyword"),
                        "COUNT(CASE WHEN " +
                                MonitorForRedditContract.Mention.getExplicitColumnName("created_utc")
                                + " * 1000 > " +
                                MonitorForRedditContract.Keyword.getExplicitColumnName("last_accessed")
                                + " THEN 1 END) AS " + "new_mention_count"

                };

                // onQueryComplete ignores token and cookie, so 0 and null are passed; the result
                // comes back through that callback instead of blocking the receiver.
                asyncQueryHandler.startQuery(0, null, MonitorForRedditContract.Keyword.CONTENT_URI, projection, selection, null, null);

            }
        }
    };

    public CrawlerService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        // A random UUID is stored under DEVICE_ID only when none exists, so later service
        // creations reuse the same value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceId = prefs.getString("DEVICE_ID", null);
        if (deviceId == null) {
            SharedPreferences.Editor editor = prefs.edit();
            deviceId = UUID.randomUUID().toString();
            editor.putString("DEVICE_ID", deviceId);
            editor.apply();
        }

        // The threads are built here but started only in onStartCommand; each crawler gets a base
        // value and an after value from the Reddit maps, plus this service as its context.
        commentsThread = createThreadFromRunnable(new CrawlerRunnable(
                Reddit.COMMENTS.get("BASE"),
                Reddit.COMMENTS.get("AFTER"),
                this
        ));

        submissionsThread = createThreadFromRunnable(new CrawlerRunnable(
                Reddit.SUBMISSIONS.get("BASE"),
                Reddit.SUBMISSIONS.get("AFTER"),
                this
        ));

        cleanerThread = createThreadFromRunnable(new CleanerRunnable(this));

        IntentFilter filter = new IntentFilter();
        filter.addAction(ALARM_INTENT_ACTION);
        // The receiver is unregistered in onDestroy, so alarm broadcasts are handled only while
        // the service exists.
        registerReceiver(receiver, filter);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this);

        notificationBuilder
                .setSmallIcon(R.drawable.ic_stat_monitorforreddit)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.ongoing_notification));

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pendingIntent);

        startForeground(ONGOING_NOTIFICATION_ID, notificationBuilder.build());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "Starting threads if not already started...");

        if (!commentsThread.isAlive()) {
            Log.i(TAG, "Comments thread is dead, starting...");
            commentsThread.start();
        }

        if (!submissionsThread.isAlive()) {
            Log.i(TAG, "Submissions thread is dead, starting...");
            submissionsThread.start();
        }

        if (!cleanerThread.isAlive()) {
            Log.i(TAG, "Cleaner thread is dead, starting...");
            cleanerThread.start();
        }

        Log.i(TAG, "Configuring alarm...");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String intervalPreference = prefs.getString("interval", null);
        boolean notificationsPreference = prefs.getBoolean("notifications", false);

        if (notificationsPreference) {
            // With notifications on but no interval stored, no alarm is set and any existing one
            // is left as it was.
            if (intervalPreference != null) {
                // The interval is stored in seconds, so "900" gives 900000 ms; a non-numeric value
                // makes parseInt throw NumberFormatException.
                Long intervalMillis = 1000L * Integer.parseInt(intervalPreference);
                Intent alarmManagerIntent = new Intent(ALARM_INTENT_ACTION);
                // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent, so each start
                // command replaces the earlier repeating alarm instead of adding another.
                PendingIntent alarmManagerPendingIntent = PendingIntent.getBroadcast(this, 0,
                        alarmManagerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                        intervalMillis, alarmManagerPendingIntent);
                Log.i(TAG, "Repeating alarm set...");
            }
        } else {
            Log.i(TAG, "Cancelling alarm...");
            cancelAlarmManager();
        }

        isRunning = true;
        return START_STICKY;
    }

    /**
     * Builds a PendingIntent equal to the one set in onStartCommand (same action, request code 0),
     * because AlarmManager.cancel matches alarms by that equality.
     */
    private void cancelAlarmManager() {
        Intent alarmManagerIntent = new Intent(ALARM_INTENT_ACTION);
        PendingIntent alarmManagerPendingIntent = PendingIntent.getBroadcast(this, 0,
                alarmManagerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(alarmManagerPendingIntent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Killing service...");
        unregisterReceiver(receiver);
        cancelAlarmManager();
        // All three threads are interrupted before any join, so they wind down together; each join
        // then blocks until that thread's run method returns.
        try {
            commentsThread.interrupt();
            submissionsThread.interrupt();
            cleanerThread.interrupt();

            commentsThread.join();
            submissionsThread.join();
            cleanerThread.join();
            Log.i(TAG, "All threads killed...");
        } catch (InterruptedException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            isRunning = false;
        }
    }
}
