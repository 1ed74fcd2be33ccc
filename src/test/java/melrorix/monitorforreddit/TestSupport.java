package melrorix.monitorforreddit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import melrorix.monitorforreddit.activities.MainActivity;
import melrorix.monitorforreddit.models.MonitorForRedditContract;

import static org.junit.Assert.assertEquals;

/**
 * What the tests share: waiting on the app's background work, answering its dialogs, reading its
 * lists, and rows written and read through its content provider.
 */
final class TestSupport {
    private TestSupport() {
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Runs the main looper until the condition holds, while AsyncTasks and the service's threads
     * work on their own threads.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static ContentValues values(Object... namesAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.putObject((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return values;
    }

    /**
     * Inserts a keyword and returns its _id.
     */
    static long keyword(String keyword, Object... namesAndValues) {
        ContentValues values = values(namesAndValues);
        values.put("keyword", keyword);
        resolver().insert(MonitorForRedditContract.Keyword.CONTENT_URI, values);
        return Long.parseLong(column(MonitorForRedditContract.Keyword.CONTENT_URI, "_id", "keyword = ?", keyword).get(0));
    }

    /**
     * Inserts a mention of the keyword, created the given number of seconds ago.
     */
    static void mention(long keywordId, String id, long secondsAgo, Object... namesAndValues) {
        ContentValues values = values(namesAndValues);
        values.put("keyword_id", keywordId);
        values.put("id", id);
        values.put("created_utc", nowSeconds() - secondsAgo);
        resolver().insert(MonitorForRedditContract.Mention.CONTENT_URI, values);
    }

    /**
     * One column of the rows that the selection picks, as strings.
     */
    static List<String> column(Uri uri, String column, String selection, String... selectionArgs) {
        List<String> result = new ArrayList<>();
        try (Cursor cursor = resolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) result.add(cursor.getString(0));
        }
        return result;
    }

    static AlertDialog shownDialog() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void answer(String question, int button) throws Exception {
        AlertDialog dialog = shownDialog();
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static RecyclerView keywordList(MainActivity activity) {
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout_fragment).getView();
    }

    /**
     * Lays the list out as on a screen, so that it holds a row view for each shown item.
     */
    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * The keyword list's rows, each as "keyword" or "keyword:count" when it has new mentions.
     */
    static List<String> rows(RecyclerView list) {
        layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String count = ((TextView) row.findViewById(R.id.text_keyword_new_mention_count)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.text_keyword)).getText() + (count.isEmpty() ? "" : ":" + count));
        }
        return rows;
    }
}
