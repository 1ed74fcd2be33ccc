package melrorix.monitorforreddit;

import static melrorix.monitorforreddit.TestSupport.column;
import static melrorix.monitorforreddit.TestSupport.keyword;
import static melrorix.monitorforreddit.TestSupport.mention;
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
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melrorix.monitorforreddit.activities.MainActivity;
import melrorix.monitorforreddit.models.MonitorForRedditContract.Keyword;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> true);
        list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout_fragment).getView();
    }

    /**
     * The listed rows, each as "keyword" or "keyword:count" when it has new mentions.
     */
    static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String count = ((TextView) row.findViewById(R.id.text_keyword_new_mention_count)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.text_keyword)).getText() + (count.isEmpty() ? "" : ":" + count));
        }
        return rows;
    }

    private void add(String keyword) throws Exception {
        activity.findViewById(R.id.fab).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_keyword)).setText(keyword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void answer(int button) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addedKeywordsAreListedIgnoringCase() throws Exception {
        add("apple");
        waitFor(() -> rows(list).equals(Arrays.asList("apple")));
        add("Android");
        waitFor(() -> rows(list).equals(Arrays.asList("Android", "apple")));
    }

    @Test
    public void addingAListedKeywordSaysItExists() throws Exception {
        add("apple");
        waitFor(() -> rows(list).size() == 1);
        add("apple");
        waitFor(() -> {
            TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
            return text != null && text.getText().toString().equals("Keyword already exists");
        });
        assertEquals(Arrays.asList("apple"), column(Keyword.CONTENT_URI, "keyword", null));
    }

    @Test
    public void longPressDeletesOnYesAndKeepsOnNo() throws Exception {
        long apple = keyword("apple");
        keyword("banana");
        activity = Robolectric.setupActivity(MainActivity.class);
        list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout_fragment).getView();
        waitFor(() -> rows(list).size() == 2);

        list.getChildAt(1).performLongClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        list.getChildAt(0).performLongClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(list).equals(Arrays.asList("banana")));
        assertNotNull(column(Keyword.CONTENT_URI, "deleted_at", "_id = " + apple).get(0));
        assertNull(column(Keyword.CONTENT_URI, "deleted_at", "keyword = 'banana'").get(0));
    }

    @Test
    public void mentionCreatedBroadcastShowsNewCountHighlighted() throws Exception {
        add("android");
        waitFor(() -> rows(list).equals(Arrays.asList("android")));
        mention(Long.parseLong(column(Keyword.CONTENT_URI, "_id", null).get(0)), "c1", 5);
        mention(Long.parseLong(column(Keyword.CONTENT_URI, "_id", null).get(0)), "c2", 9);
        activity.sendOrderedBroadcast(new Intent("monitorforreddit.intent.action.MENTION_CREATED"), null);
        waitFor(() -> rows(list).equals(Arrays.asList("android:2")));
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
        assertEquals("[1.0] Feedback on Monitor for Reddit", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backMovesTaskToBackInsteadOfFinishing() {
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
