/*
 * Robolectric tests that drive the content provider through the resolver, using keyword and
 * mention rows seeded in setUp. They check the grouped keyword-list query with its new-mention
 * count, and the mention query joined to keyword. They also check update and delete on single-row
 * URIs, and that unknown or misused URIs throw UnsupportedOperationException.
 */
package melrorix.monitorforreddit;

import static melrorix.monitorforreddit.TestSupport.nowSeconds;
import static melrorix.monitorforreddit.TestSupport.column;
import static melrorix.monitorforreddit.TestSupport.keyword;
import static melrorix.monitorforreddit.TestSupport.mention;
import static melrorix.monitorforreddit.TestSupport.resolver;
import static melrorix.monitorforreddit.TestSupport.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import melrorix.monitorforreddit.models.MonitorForRedditContract;
import melrorix.monitorforreddit.models.MonitorForRedditContract.Keyword;
import melrorix.monitorforreddit.models.MonitorForRedditContract.Mention;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {
    private long android;
    private long kotlin;
    private long gone;
    private long lastAccessed;

    @Before
    public void setUp() {
        // last_accessed is in milliseconds while created_utc is in seconds. With last_accessed ten
        // minutes ago, the 60-second-old mention counts as new and the 1200-second-old one does
        // not.
        lastAccessed = (nowSeconds() - 600) * 1000;
        android = keyword("android", "last_accessed", lastAccessed);
        kotlin = keyword("kotlin");
        // gone is soft-deleted: it stays in the table with deleted_at set, so list queries filter
        // it out with deleted_at IS NULL.
        gone = keyword("gone", "deleted_at", System.currentTimeMillis());
        mention(android, "new", 60, "body", "I like android");
        mention(android, "old", 1200, "title", "android news", "over_18", true);
        // At 30 seconds old, this is the newest mention seeded, so the unfiltered newest-mention
        // query returns it.
        mention(gone, "elsewhere", 30, "body", "gone again");
    }

    /**
     * The keyword list's query, as KeywordListFragment and CrawlerService send it: "keyword:count"
     * of new mentions, in the list's order.
     */
    private static List<String> keywordList() {
        // The selection closes the WHERE parenthesis and opens GROUP BY itself, relying on the
        // selection being wrapped in parentheses. The CASE yields 1 only when created_utc times
        // 1000 is later than last_accessed, and COUNT skips the nulls. So android gets 1 from its
        // 60-second-old mention.
        String[] projection = {Keyword.getExplicitColumnName("_id"), Keyword.getExplicitColumnName("keyword"),
                "COUNT(CASE WHEN mention.created_utc * 1000 > keyword.last_accessed THEN 1 END) AS new_mention_count"};
        List<String> result = new ArrayList<>();
        try (Cursor cursor = resolver().query(Keyword.CONTENT_URI, projection,
                "deleted_at IS NULL) GROUP BY (keyword._id", null, "keyword COLLATE NOCASE")) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex("keyword")) + ":" + cursor.getInt(cursor.getColumnIndex("new_mention_count")));
            }
        }
        return result;
    }

    @Test
    public void readsBackAsTheListTheDetailPageAndTheCrawler() {
        // kotlin has no mentions and gives 0, and the selection leaves gone out.
        assertEquals(Arrays.asList("android:1", "kotlin:0"), keywordList());
        assertEquals(Arrays.asList("android", "kotlin"), column(Keyword.CONTENT_URI, "keyword", "deleted_at IS NULL"));

        // Mention.CONTENT_URI joins keyword, which is why a keyword column can be selected here
        // and _id must be qualified.
        String[] projection = {Mention.getExplicitColumnName("_id"), "id", "over_18", Keyword.getExplicitColumnName("last_accessed")};
        try (Cursor cursor = resolver().query(Mention.CONTENT_URI, projection, "keyword_id = ?",
                new String[]{String.valueOf(android)}, "created_utc DESC LIMIT 25")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("new", cursor.getString(1));
            assertEquals(lastAccessed, cursor.getLong(3));
            cursor.moveToNext();
            // over_18 stored as true reads back as 1.
            assertEquals(1, cursor.getInt(2));
        }

        // With no selection, mentions of soft-deleted keywords are included.
        try (Cursor cursor = resolver().query(Mention.CONTENT_URI, new String[]{"id"}, null, null, "created_utc DESC LIMIT 1")) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("elsewhere", cursor.getString(0));
        }
    }

    @Test
    public void updateAndDeleteBySingleRowUri() {
        Uri androidUri = ContentUris.withAppendedId(Keyword.CONTENT_URI, android);
        assertEquals(Arrays.asList("android"), column(androidUri, "keyword", null));
        // Setting last_accessed to now makes every android mention old, so its count drops from 1
        // to 0.
        assertEquals(1, resolver().update(androidUri, values("last_accessed", System.currentTimeMillis()), null, null));
        assertEquals(Arrays.asList("android:0", "kotlin:0"), keywordList());

        // Any non-null deleted_at, even 1, hides the keyword from the list.
        assertEquals(1, resolver().update(ContentUris.withAppendedId(Keyword.CONTENT_URI, kotlin), values("deleted_at", 1L), null, null));
        assertEquals(Arrays.asList("android:0"), keywordList());

        // Looks up the row _id by the Reddit id, qualified as mention._id because of the join.
        String oldId = column(Mention.CONTENT_URI, "mention._id", "id = ?", "old").get(0);
        Uri oldUri = Uri.withAppendedPath(Mention.CONTENT_URI, oldId);
        assertEquals(Arrays.asList("old"), column(oldUri, "id", null));
        assertEquals(1, resolver().update(oldUri, values("title", "renamed"), null, null));
        assertEquals(Arrays.asList("renamed"), column(oldUri, "title", null));
        assertEquals(1, resolver().delete(oldUri, null, null));
        assertEquals(Arrays.asList("new", "elsewhere"), column(Mention.CONTENT_URI, "id", null));
        // Delete on a keyword URI removes the row for good, unlike setting deleted_at, so even the
        // unfiltered query no longer sees gone.
        assertEquals(1, resolver().delete(ContentUris.withAppendedId(Keyword.CONTENT_URI, gone), null, null));
        assertEquals(Arrays.asList("android", "kotlin"), column(Keyword.CONTENT_URI, "keyword", null));
    }

    @Test
    public void unknownUriThrows() throws Exception {
        Uri unknown = Uri.parse("content://" + MonitorForRedditContract.AUTHORITY + "/users");
        try {
            resolver().query(unknown, null, null, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
            assertNotNull(expected.getMessage());
        }
        try {
            // Insert is refused on a single-row keyword URI, and the message names the keywords/
            // path.
            resolver().insert(ContentUris.withAppendedId(Keyword.CONTENT_URI, android), values("keyword", "x"));
            fail();
        } catch (UnsupportedOperationException expected) {
            assertTrue(expected.getMessage().contains("keywords/"));
        }
        try {
            resolver().bulkInsert(ContentUris.withAppendedId(Keyword.CONTENT_URI, android), new ContentValues[]{values("keyword", "x")});
            fail();
        } catch (UnsupportedOperationException expected) {
            // The failed batch leaves the database free for the other threads.
            CompletableFuture<Uri> insert = CompletableFuture.supplyAsync(() -> resolver().insert(Keyword.CONTENT_URI, values("keyword", "rust")));
            // The 10-second timeout turns a database left locked by the failed bulkInsert into a
            // TimeoutException rather than a hung test. Insert returns the collection URI itself.
            assertEquals(Keyword.CONTENT_URI, insert.get(10, TimeUnit.SECONDS));
        }
    }
}
