/*
 * Robolectric tests of CrawlerService and its crawler threads, run against reddit, which is built
 * with the app's client id, issues tokens, serves t1 and t3 listings and counts requests. Each
 * test seeds keywords and mentions, starts the service, then polls with waitFor because the
 * crawlers run on their own threads. tearDown waits until those threads sleep before destroying
 * the service, and always stops reddit. The tests cover the monitor menu item, matching and
 * paging, token renewal and refusal, the notification alarm, the cleaner and the Wi-Fi-only
 * preference.
 */
package melrorix.monitorforreddit;

import static melrorix.monitorforreddit.TestSupport.answer;
import static melrorix.monitorforreddit.TestSupport.column;
import static melrorix.monitorforreddit.TestSupport.keyword;
import static melrorix.monitorforreddit.TestSupport.keywordList;
import static melrorix.monitorforreddit.TestSupport.mention;
import static melrorix.monitorforreddit.TestSupport.nowSeconds;
import static melrorix.monitorforreddit.TestSupport.rows;
import static melrorix.monitorforreddit.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import melrorix.monitorforreddit.activities.MainActivity;
import melrorix.monitorforreddit.api.Reddit;
import melrorix.monitorforreddit.models.MonitorForRedditContract.Keyword;
import melrorix.monitorforreddit.models.MonitorForRedditContract.Mention;
import melrorix.monitorforreddit.services.CrawlerService;
import reddit.RedditStandIn;

@RunWith(RobolectricTestRunner.class)
public class CrawlerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RedditStandIn reddit;
    private ServiceController<CrawlerService> service;

    @Before
    public void setUp() throws Exception {
        // Built with Reddit.CLIENT_ID so the service's token requests are accepted. The
        // refused-token test swaps in another id to have them refused.
        reddit = new RedditStandIn(Reddit.CLIENT_ID, System.getProperty("javax.net.ssl.trustStore"), "changeit");
    }

    @After
    public void tearDown() throws Exception {
        // The finally block stops reddit even when waiting for the threads fails.
        try {
            if (service != null) destroyService();
        } finally {
            reddit.stop();
        }
    }

    /**
     * Destroys the service once its threads sleep. The JVM's HTTPS client here clears an
     * interrupt that lands during a request, where Android's keeps it, and the thread would go on.
     */
    private void destroyService() throws Exception {
        // Polls until every thread whose stack passes through the runnables package has sleep as
        // its top frame, meaning each crawler sits between requests.
        waitFor(() -> {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                StackTraceElement[] stack = thread.getValue();
                if (Arrays.toString(stack).contains("monitorforreddit.runnables.") && !stack[0].getMethodName().equals("sleep")) return false;
            }
            return true;
        });
        // destroy runs only after that point, so its interrupt reaches threads that are sleeping.
        service.destroy();
        service = null;
    }

    private static JSONObject item(String id, long secondsAgo, String... namesAndValues) throws Exception {
        // secondsAgo is subtracted from the current time in seconds, so created_utc lies in the
        // past, and permalink is built from id.
        JSONObject data = new JSONObject().put("id", id).put("created_utc", nowSeconds() - secondsAgo)
                .put("author", "someone").put("subreddit", "all").put("permalink", "/r/all/comments/" + id + "/");
        // Names and values alternate, so ("body", "text") puts body, and every value is put as a
        // string.
        for (int i = 0; i < namesAndValues.length; i += 2) data.put(namesAndValues[i], namesAndValues[i + 1]);
        return data;
    }

    private void startService() {
        // Passes flags 0 and start id 1. The alarm-cancel test later sends start id 2 to the same
        // instance.
        service = Robolectric.buildService(CrawlerService.class).create().startCommand(0, 1);
    }

    /**
     * The stored mentions, each as "id>keyword", sorted.
     */
    private static List<String> stored() {
        // Concatenates in SQL through the join with keyword, giving strings such as c1>android.
        List<String> mentions = column(Mention.CONTENT_URI, "id || '>' || keyword.keyword", null);
        Collections.sort(mentions);
        return mentions;
    }

    @Test
    public void monitorItemStartsAndStopsTheService() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MenuItem monitor = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_monitor);
        // The visibility_off icon marks the service as stopped before anything is started.
        assertEquals(R.drawable.ic_visibility_off, shadowOf(monitor.getIcon()).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.id.menu_item_monitor);
        answer("Start monitoring?", DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CrawlerService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds and starts the service
        // itself from it.
        service = Robolectric.buildService(CrawlerService.class, started).create().startCommand(0, 1);
        assertTrue(CrawlerService.isRunning);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Monitoring Reddit for your keywords", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_visibility, shadowOf(monitor.getIcon()).getCreatedFromResId());
        // Two tokens, one per crawler, show that both crawlers have started.
        waitFor(() -> reddit.getTokensIssued() == 2);

        shadowOf(activity).clickMenuItem(R.id.menu_item_monitor);
        answer("Stop monitoring?", DialogInterface.BUTTON_POSITIVE);
        // Stopping is also only recorded, so the test destroys the service before it checks
        // isRunning and the icon.
        assertEquals(CrawlerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        destroyService();
        assertFalse(CrawlerService.isRunning);
        assertEquals(R.drawable.ic_visibility_off, shadowOf(monitor.getIcon()).getCreatedFromResId());
    }

    @Test
    public void crawlerStoresMatchingRecentItemsAcrossPagesAndRenewsADroppedToken() throws Exception {
        keyword("android");
        keyword("kotlin");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = keywordList(activity);
        // Waits for the list to load before any mention exists, so the later row check can pass
        // only after the list refreshes.
        waitFor(() -> rows(list).equals(Arrays.asList("android", "kotlin")));

        // c1 matches, while c2 does not, because androids is not the whole word. The 99 filler
        // comments push c3 and c4 past the first page, and c4, though it names android, is two
        // hours old.
        reddit.add("t1", item("c1", 60, "body", "I like Android."));
        reddit.add("t1", item("c2", 120, "body", "androids are here"));
        for (int i = 0; i < 99; i++) reddit.add("t1", item("f" + i, 130 + i, "body", "nothing to see"));
        reddit.add("t1", item("c3", 1800, "body", "Kotlin is nice"));
        reddit.add("t1", item("c4", 7200, "body", "android, two hours ago"));
        startService();

        // The first page is stored; the crawler then waits two seconds before it follows after.
        waitFor(() -> stored().contains("c1>android"));
        int tokens = reddit.getTokensIssued();
        // With the issued tokens dropped, c3 can arrive only after the crawler obtains a fresh
        // token, which the count then confirms.
        reddit.dropTokens();
        waitFor(() -> stored().contains("c3>kotlin"));
        assertTrue(reddit.getTokensIssued() > tokens);

        waitFor(() -> rows(list).equals(Arrays.asList("android:1", "kotlin:1")));
        // Exactly two are stored: c2, the fillers and the two-hour-old c4 are all rejected.
        assertEquals(Arrays.asList("c1>android", "c3>kotlin"), stored());
    }

    @Test
    public void matchIsWholeWordInAnyCaseInBodySelftextOrTitleAndNewerThanTheNewestStored() throws Exception {
        keyword("Android");
        // A stored mention 600 seconds old sets the cut-off, so c3, at 900 seconds, is skipped
        // though it matches.
        mention(keyword("kotlin"), "stored", 600);
        reddit.add("t1", item("c1", 300, "body", "ANDROID rocks"));
        // androidx does not match Android as a whole word.
        reddit.add("t1", item("c2", 200, "body", "androidx is a library"));
        reddit.add("t1", item("c3", 900, "body", "android, but older than what is stored"));
        reddit.add("t3", item("s1", 100, "title", "Weekly thread", "selftext", "I love Kotlin!"));
        // The selftext is empty, so the title's match is what stores s2.
        reddit.add("t3", item("s2", 150, "title", "Android tips", "selftext", ""));
        // A keyword after a newline still matches.
        reddit.add("t1", item("c4", 250, "body", "First line\nandroid on the next"));
        startService();

        waitFor(() -> stored().size() == 5);
        // Results keep the keyword as stored, so ANDROID in c1 is stored under Android.
        assertEquals(Arrays.asList("c1>Android", "c4>Android", "s1>kotlin", "s2>Android", "stored>kotlin"), stored());
    }

    @Test
    public void aRefusedTokenRequestWaitsBeforeTheNextTry() throws Exception {
        reddit.stop();
        // A different client id makes the token requests get refused.
        reddit = new RedditStandIn("another client", System.getProperty("javax.net.ssl.trustStore"), "changeit");
        keyword("android");
        startService();
        // Each crawler asks at its start and again when its listing is refused, then waits.
        waitFor(() -> reddit.getTokenRequests() == 4);
        // A further second with the count still at 4 shows the crawlers are waiting rather than
        // retrying at once.
        Thread.sleep(1000);
        assertEquals(4, reddit.getTokenRequests());
    }

    @Test
    public void alarmPostsOneSummaryOfKeywordsWithNewMentions() throws Exception {
        long android = keyword("android");
        long kotlin = keyword("kotlin");
        keyword("rust");
        mention(android, "a1", 60);
        mention(android, "a2", 120);
        mention(kotlin, "k1", 60);
        // Mentions of a soft-deleted keyword stay out of the summary.
        mention(keyword("gone", "deleted_at", 1L), "g1", 60);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications", true)
                .putString("interval", "900").putString("sound", "content://settings/system/notification_sound").apply();
        startService();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the scheduled alarm by hand triggers the summary without waiting out the
        // interval.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The summary uses notification id 2 and is polled for rather than read at once.
        waitFor(() -> shadowOf(notifications).getNotification(2) != null);
        Notification summary = shadowOf(notifications).getNotification(2);
        // Three mentions over two keywords: the title counts mentions, summary.number counts
        // keywords, and rust, which has none, gets no line.
        assertEquals("3 new mentions", summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("[2 new in android, 1 new in kotlin]", Arrays.toString(lines));
        assertEquals(2, summary.number);
        assertEquals("content://settings/system/notification_sound", summary.sound.toString());
        assertEquals(MainActivity.class.getName(), shadowOf(summary.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cleanerDeletesSoftDeletedKeywordsAndWeekOldMentions() throws Exception {
        long android = keyword("android");
        keyword("gone", "deleted_at", 1L);
        mention(android, "recent", 60);
        // Six days is kept and eight days is deleted, which puts the cut-off near a week.
        mention(android, "six_days", 6 * 24 * 3600);
        mention(android, "eight_days", 8 * 24 * 3600);
        startService();

        waitFor(() -> column(Mention.CONTENT_URI, "id", null).size() == 2);
        assertEquals(Arrays.asList("recent", "six_days"), column(Mention.CONTENT_URI, "id", null));
        // The soft-deleted keyword gone is removed from the table entirely.
        assertEquals(Arrays.asList("android"), column(Keyword.CONTENT_URI, "keyword", null));
    }

    @Test
    public void wifiOnlyCountsAMobileNetworkAsOffline() throws Exception {
        keyword("android");
        reddit.add("t1", item("c1", 60, "body", "android"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifi_only", true).apply();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        startService();
        // Each crawler takes a token before it looks at the network.
        waitFor(() -> reddit.getTokensIssued() == 2);
        // A further second with no listings served shows the mobile network is treated as offline.
        Thread.sleep(1000);
        assertEquals(0, reddit.getListingsServed());
        // The first instance is destroyed, and a new one is started after the switch to Wi-Fi.
        destroyService();

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startService();
        waitFor(() -> stored().equals(Arrays.asList("c1>android")));
    }

    @Test
    public void notificationsSetTheRepeatingAlarmAndOffCancelsIt() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putBoolean("notifications", true).putString("interval", "900").apply();
        startService();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // 900 seconds from the interval preference gives 900000 ms.
        assertEquals(900000, alarms.peekNextScheduledAlarm().getIntervalMs());

        preferences.edit().putBoolean("notifications", false).apply();
        // A second start command on the same instance rereads the preferences and cancels the
        // alarm.
        service.startCommand(0, 2);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
