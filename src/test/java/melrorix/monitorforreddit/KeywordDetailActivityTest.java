/*
 * Robolectric tests of KeywordDetailActivity, reached the way a user gets there. setUp seeds
 * android with two mentions and a last_accessed ten minutes ago, and kotlin with one mention. tap
 * opens MainActivity and clicks a row to get the starting intent. page, mentionList and cards find
 * each keyword's fragment by its keyword argument and read the mention cards off its RecyclerView.
 * The tests cover tabs and titles, card text and view types, clearing the new count,
 * pull-to-refresh, the no-tab case and the links that taps open.
 */
package melrorix.monitorforreddit;

import static melrorix.monitorforreddit.TestSupport.column;
import static melrorix.monitorforreddit.TestSupport.nowSeconds;
import static melrorix.monitorforreddit.TestSupport.keyword;
import static melrorix.monitorforreddit.TestSupport.keywordList;
import static melrorix.monitorforreddit.TestSupport.layOut;
import static melrorix.monitorforreddit.TestSupport.mention;
import static melrorix.monitorforreddit.TestSupport.resolver;
import static melrorix.monitorforreddit.TestSupport.rows;
import static melrorix.monitorforreddit.TestSupport.values;
import static melrorix.monitorforreddit.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melrorix.monitorforreddit.activities.KeywordDetailActivity;
import melrorix.monitorforreddit.activities.MainActivity;
import melrorix.monitorforreddit.models.MonitorForRedditContract.Keyword;
import melrorix.monitorforreddit.models.MonitorForRedditContract.Mention;

@RunWith(RobolectricTestRunner.class)
public class KeywordDetailActivityTest {
    private long androidId;
    private long kotlinId;
    private ActivityController<MainActivity> main;
    private RecyclerView keywordList;
    private KeywordDetailActivity detail;

    @Before
    public void setUp() {
        // Ten minutes ago in milliseconds, so only c1, at 60 seconds, is new, and s1, at 1200
        // seconds, is not.
        androidId = keyword("android", "last_accessed", (nowSeconds() - 600) * 1000);
        kotlinId = keyword("kotlin");
        // c1 has a body, so it is a comment, and its <b> markup shows as plain text on the card.
        mention(androidId, "c1", 60, "author", "alice", "subreddit", "androiddev", "link_title", "Weekly thread",
                "body", "I like <b>Android</b>", "link_id", "t3_abc", "permalink", "/r/androiddev/comments/abc/weekly_thread/c1/");
        // s1 has a title and no body, so it is a submission with empty content, flagged NSFW.
        mention(androidId, "s1", 1200, "author", "bob", "subreddit", "android", "title", "Android 15 released",
                "over_18", true, "permalink", "/r/android/comments/s1/android_15_released/");
        mention(kotlinId, "c2", 30, "author", "carol", "subreddit", "kotlin", "link_title", "Kotlin 3", "body", "kotlin rocks");
    }

    /**
     * Taps the keyword in MainActivity's list and returns the intent that it starts.
     */
    private Intent tap(int row) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        keywordList = keywordList(main.get());
        // The list loads asynchronously, so the click waits for rows to exist.
        waitFor(() -> !rows(keywordList).isEmpty());
        keywordList.getChildAt(row).performClick();
        // Robolectric records the intent rather than starting the activity, which open then builds
        // itself.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private void open(int row) throws Exception {
        detail = Robolectric.buildActivity(KeywordDetailActivity.class, tap(row)).setup().get();
    }

    private View page(String keyword) {
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            // Pages are told apart by their keyword argument, and a keyword with no page ends in
            // AssertionError.
            if (fragment.getArguments().getString("keyword").equals(keyword)) return fragment.getView();
        }
        throw new AssertionError(keyword);
    }

    private RecyclerView mentionList(String keyword) {
        return page(keyword).findViewById(R.id.recycler_view_mentions);
    }

    /**
     * The page's cards, each as "author|subreddit|title|content", with "|NSFW" when the tag shows.
     */
    private List<String> cards(String keyword) {
        RecyclerView mentions = mentionList(keyword);
        // Cards exist as children only after the list has been laid out.
        layOut(mentions);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < mentions.getChildCount(); i++) {
            View card = mentions.getChildAt(i);
            String text = "";
            for (int id : new int[]{R.id.text_mention_author, R.id.text_mention_subreddit, R.id.text_mention_title, R.id.text_mention_content}) {
                text += (text.isEmpty() ? "" : "|") + ((TextView) card.findViewById(id)).getText();
            }
            // Empty TextViews still add a separator, so a submission with no content reads
            // "||NSFW" at the end.
            cards.add(text + (card.findViewById(R.id.text_nsfw).getVisibility() == View.VISIBLE ? "|NSFW" : ""));
        }
        return cards;
    }

    @Test
    public void tappedKeywordOpensItsPageAndTheVisitClearsItsNewCount() throws Exception {
        open(0);
        assertEquals("android", detail.getSupportActionBar().getTitle());
        TabLayout tabs = detail.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("kotlin", tabs.getTabAt(1).getText());
        waitFor(() -> cards("android").size() == 2);
        assertEquals(Arrays.asList("alice|androiddev|Weekly thread|I like Android", "bob|android|Android 15 released||NSFW"), cards("android"));
        RecyclerView mentions = mentionList("android");
        // The comment is view type 1 and the submission is view type 0.
        assertEquals(1, mentions.getAdapter().getItemViewType(0));
        assertEquals(0, mentions.getAdapter().getItemViewType(1));
        TextView created = mentions.getChildAt(0).findViewById(R.id.text_mention_created);
        // c1 was created 60 seconds ago, which shows as 1 minute ago.
        assertEquals("1 minute ago", created.getText().toString());

        ((ViewPager) detail.findViewById(R.id.pager_keyword_detail)).setCurrentItem(1);
        // Moving to another page also changes the action-bar title to that keyword.
        assertEquals("kotlin", detail.getSupportActionBar().getTitle());
        waitFor(() -> cards("kotlin").size() == 1);

        // Pausing and resuming MainActivity reloads its list, and android's count is gone because
        // the visit updated last_accessed.
        main.pause().resume();
        waitFor(() -> rows(keywordList).equals(Arrays.asList("android", "kotlin")));
    }

    @Test
    public void leavingBeforeThePageHasLoadedStillRecordsTheVisit() throws Exception {
        Intent intent = tap(0);
        List<Runnable> loads = new ArrayList<>();
        // Async loads are captured instead of run, so the activity is destroyed before any load
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Robolectric.buildActivity(KeywordDetailActivity.class, intent).setup().pause().stop().destroy();
        // Running the loads after destroy, then draining the main looper, lets any work posted
        // after loading run.
        for (Runnable load : loads) load.run();
        ShadowLooper.idleMainLooper();
        // last_accessed must equal c1's created_utc in milliseconds, the newest android mention,
        // so the visit is still recorded after the activity has gone.
        assertEquals(column(Mention.CONTENT_URI, "created_utc * 1000", "id = ?", "c1"),
                column(ContentUris.withAppendedId(Keyword.CONTENT_URI, androidId), "last_accessed", null));
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        open(0);
        waitFor(() -> cards("android").size() == 2);
        // c3, at 10 seconds old, is newer than both existing mentions and should head the list.
        mention(androidId, "c3", 10, "author", "dave", "subreddit", "android", "link_title", "News", "body", "android again");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page("android");
        // SwipeRefreshLayout offers no public trigger, so the listener is read from the mListener
        // field and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> cards("android").size() == 3);
        assertEquals("dave|android|News|android again", cards("android").get(0));
    }

    @Test
    public void singleKeywordHasNoTabsAndUpCloses() throws Exception {
        // Soft-deleting android leaves kotlin as row 0 and the only keyword.
        resolver().update(ContentUris.withAppendedId(Keyword.CONTENT_URI, androidId), values("deleted_at", 1L), null, null);
        open(0);
        assertEquals("kotlin", detail.getSupportActionBar().getTitle());
        assertEquals(View.GONE, detail.findViewById(R.id.tab_layout).getVisibility());
        shadowOf(detail).clickMenuItem(android.R.id.home);
        // Up finishes the activity.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void tappingAMentionViewsItsMobileLink() throws Exception {
        open(0);
        waitFor(() -> cards("android").size() == 2);
        RecyclerView mentions = mentionList("android");
        mentions.getChildAt(0).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The comment's link carries context=3, while the submission's link, checked next, has no
        // query.
        assertEquals("https://m.reddit.com/r/androiddev/comments/abc/weekly_thread/c1/?context=3", view.getDataString());
        mentions.getChildAt(1).performClick();
        assertEquals("https://m.reddit.com/r/android/comments/s1/android_15_released/", shadowOf(detail).getNextStartedActivity().getDataString());
    }
}
