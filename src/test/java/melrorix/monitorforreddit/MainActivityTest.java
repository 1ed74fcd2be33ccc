/*
 * Drives MainActivity through Robolectric as a user would: adding keywords through the floating
 * button's dialog, deleting them by long press, reacting to a mention broadcast, the feedback menu
 * item and the back key. setUp gives each test a freshly set-up activity and its keyword list.
 * Adds and deletes finish in background work, so checks go through TestSupport.waitFor, which
 * idles the main looper until the condition holds or 30 seconds pass. TestSupport.rows reads each
 * row as "keyword" or "keyword:count".
 */
package melrorix.monitorforreddit;

import static melrorix.monitorforreddit.TestSupport.answer;
import static melrorix.monitorforreddit.TestSupport.column;
import static melrorix.monitorforreddit.TestSupport.keyword;
import static melrorix.monitorforreddit.TestSupport.keywordList;
import static melrorix.monitorforreddit.TestSupport.mention;
import static melrorix.monitorforreddit.TestSupport.rows;
import static melrorix.monitorforreddit.TestSupport.shownDialog;
import static melrorix.monitorforreddit.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melrorix.monitorforreddit.activities.MainActivity;
import melrorix.monitorforreddit.models.MonitorForRedditContract.Keyword;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The controller is kept so tests can pause, resume or recreate the activity. activity and
     * list always refer to the first instance, not one made by recreate.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = keywordList(activity);
    }

    /**
     * Types the keyword into the dialog the floating button opens and confirms it. It does not
     * wait for the insert, so callers wait on the rows.
     */
    private void add(String keyword) throws Exception {
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = shownDialog();
        ((EditText) dialog.findViewById(R.id.edit_keyword)).setText(keyword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addedKeywordsAreListedIgnoringCase() throws Exception {
        add("apple");
        waitFor(() -> rows(list).equals(Arrays.asList("apple")));
        add("Android");
        // The second keyword is expected above the first, so new rows are not simply appended at
        // the end.
        waitFor(() -> rows(list).equals(Arrays.asList("Android", "apple")));
    }

    @Test
    public void addingAListedKeywordSaysItExists() throws Exception {
        add("apple");
        // Waits until the first insert shows before adding the duplicate, so the second add meets
        // a stored row.
        waitFor(() -> rows(list).size() == 1);
        add("apple");
        waitFor(() -> {
            TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
            return text != null && text.getText().toString().equals("Keyword already exists");
        });
        // A null selection reads every keyword row, so this proves the duplicate stored nothing
        // new.
        assertEquals(Arrays.asList("apple"), column(Keyword.CONTENT_URI, "keyword", null));
    }

    @Test
    public void longPressDeletesOnYesAndKeepsOnNo() throws Exception {
        long apple = keyword("apple");
        keyword("banana");
        // The keywords were written straight through the provider, so the activity is paused and
        // resumed to make its list show them.
        controller.pause().resume();
        waitFor(() -> rows(list).size() == 2);

        // Children follow the shown order, with apple at 0 and banana at 1. No on banana keeps it,
        // and Yes on apple removes it from the list.
        list.getChildAt(1).performLongClick();
        answer("Delete this keyword?", DialogInterface.BUTTON_NEGATIVE);
        list.getChildAt(0).performLongClick();
        answer("Delete this keyword?", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(list).equals(Arrays.asList("banana")));
        // Apple's row is still found by its id, with deleted_at set, so deleting marks the row
        // instead of removing it.
        assertNotNull(column(Keyword.CONTENT_URI, "deleted_at", "_id = " + apple).get(0));
        assertNull(column(Keyword.CONTENT_URI, "deleted_at", "keyword = 'banana'").get(0));
    }

    @Test
    public void addAndDeleteFinishAfterTheScreenTurns() throws Exception {
        keyword("banana");
        controller.pause().resume();
        waitFor(() -> rows(list).size() == 1);
        List<Runnable> tasks = new ArrayList<>();
        // Holds each AsyncTask's work in tasks instead of running it, so the add and the delete
        // are still pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        add("apple");
        list.getChildAt(0).performLongClick();
        answer("Delete this keyword?", DialogInterface.BUTTON_POSITIVE);
        controller.recreate();
        // Restores immediate running, then runs the held work after recreation, as happens when
        // the screen turns mid-task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable task : tasks) task.run();
        // Reads the list of the new activity from the controller, because list belongs to the
        // destroyed one. Apple is added and banana is gone.
        waitFor(() -> rows(keywordList(controller.get())).equals(Arrays.asList("apple")));
    }

    @Test
    public void mentionCreatedBroadcastShowsNewCountHighlighted() throws Exception {
        add("android");
        waitFor(() -> rows(list).equals(Arrays.asList("android")));
        // The only stored keyword is android, so the first _id is its id.
        long android = Long.parseLong(column(Keyword.CONTENT_URI, "_id", null).get(0));
        // Mentions 5 and 9 seconds old count as new, so the row should show a count of 2.
        mention(android, "c1", 5);
        mention(android, "c2", 9);
        // The broadcast is what makes the list reload; the mentions alone were written straight to
        // the provider.
        activity.sendOrderedBroadcast(new Intent("monitorforreddit.intent.action.MENTION_CREATED"), null);
        waitFor(() -> rows(list).equals(Arrays.asList("android:2")));
        // The test expects view type 1 for a row with new mentions, the highlighted form.
        assertEquals(1, list.getAdapter().getItemViewType(0));
    }

    @Test
    public void feedbackOpensEmailChooser() {
        shadowOf(activity).clickMenuItem(R.id.menu_item_feedback);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"developer@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject puts the bracketed app version before the app name.
        assertEquals("[1.0] Feedback on Monitor for Reddit", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backMovesTaskToBackInsteadOfFinishing() {
        // The back key leaves the activity unfinished rather than closing it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
