/*
 * Shows the newest mentions of one keyword and stamps the keyword's last_accessed time.
 * onCreateView sets up the list and starts a background load from the content provider, and a
 * swipe refresh reruns that load. The load fills the adapter's own list in place. oldLastAccessed
 * carries the previous visit time to the adapter, so it must be handed over before being advanced
 * to the newest mention's time. last_accessed is written only while the fragment is visible to the
 * user, either during a load or when it becomes visible.
 */
package melrorix.monitorforreddit.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import melrorix.monitorforreddit.R;
import melrorix.monitorforreddit.adapters.KeywordDetailRecyclerViewAdapter;
import melrorix.monitorforreddit.models.Mention;
import melrorix.monitorforreddit.models.MonitorForRedditContract;

/**
 * A fragment representing a single Keyword detail screen.
 */
public class KeywordDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item name that this fragment
     * represents.
     */
    public static final String ARG_ITEM_NAME = "keyword";

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "_id";

    /**
     * The number of mentions to load.
     */
    private static final int LOAD_COUNT = 25;

    /**
     * Millisecond time of the previous visit. 0 means it has not been read from the provider yet.
     */
    private Long oldLastAccessed;
    private List<Mention> mentions;
    private KeywordDetailRecyclerViewAdapter keywordDetailRecyclerViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Taken while the fragment is attached, so a load that ends after it has left its activity
     * still reaches the provider.
     */
    private Context applicationContext;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public KeywordDetailFragment() {
    }

    /**
     * Both arguments go into the fragment's bundle, and the loader and updater read the id from
     * it.
     */
    public static KeywordDetailFragment newInstance(Long keyword_id, String keyword) {
        KeywordDetailFragment keywordDetailFragment = new KeywordDetailFragment();

        Bundle arguments = new Bundle();
        arguments.putLong(ARG_ITEM_ID, keyword_id);
        arguments.putString(ARG_ITEM_NAME, keyword);
        keywordDetailFragment.setArguments(arguments);

        return keywordDetailFragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isResumed guards that onCreateView has already set mentions; before that it is null.
        // Index 0 is the newest mention because the load sorts by created_utc descending.
        if (isResumed() && isVisibleToUser) {
            if (!mentions.isEmpty()) updateLastRefreshAsync(mentions.get(0).getCreated_utcMillis());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        applicationContext = getContext().getApplicationContext();
        // The layout's root must be a SwipeRefreshLayout for this cast to succeed.
        swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.keyword_detail, container, false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                populateRecyclerViewAdapter();
            }
        });
        // Set the adapter
        RecyclerView recyclerView = swipeRefreshLayout.findViewById(R.id.recycler_view_mentions);

        setupRecyclerView(recyclerView);

        return swipeRefreshLayout;
    }

    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        // Resetting to 0 makes the next load read the stored last_accessed again, so a recreated
        // view starts from the provider's value.
        oldLastAccessed = 0L;
        keywordDetailRecyclerViewAdapter = new KeywordDetailRecyclerViewAdapter();
        // mentions aliases the adapter's list, so the clear and addAll in onPostExecute change
        // what the adapter shows.
        mentions = keywordDetailRecyclerViewAdapter.getMentions();

        recyclerView.setAdapter(keywordDetailRecyclerViewAdapter);
        populateRecyclerViewAdapter();
    }

    /**
     * Async method
     */
    private void populateRecyclerViewAdapter() {
        // doInBackground runs off the main thread and onPostExecute runs on it. oldLastAccessed is
        // read and written from both.
        new AsyncTask<Void, Void, List<Mention>>() {

            @Override
            protected List<Mention> doInBackground(Void... params) {
                List<Mention> dbMentions = new ArrayList<>();
                // A missing argument makes getLong return 0, which selects mentions of keyword id
                // 0.
                String keyword_id = String.valueOf(getArguments().getLong(ARG_ITEM_ID));

                String selection = "keyword_id" + " = ?";

                String[] selectionArgs = {keyword_id};
                // The projection mixes mention columns with the keyword's last_accessed, so _id
                // and last_accessed use the contract's explicit column names.
                String[] projection = {MonitorForRedditContract.Mention.getExplicitColumnName("_id"), "author",
                        "created_utc", "body", "selftext", "subreddit", "link_title", "title", "permalink",
                        "link_id", "id", MonitorForRedditContract.Keyword.getExplicitColumnName("last_accessed"),
                        "over_18"};
                // This query overload has no limit parameter, so the limit rides on the sort
                // clause: "created_utc DESC LIMIT 25" yields the 25 newest.
                String sortOrder = "created_utc" + " DESC LIMIT " + String.valueOf(LOAD_COUNT);

                try (Cursor cursor = applicationContext.getContentResolver().query(
                        MonitorForRedditContract.Mention.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder)) {
                    // A null cursor leaves the list empty, which onPostExecute treats like a
                    // keyword with no mentions.
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String author = cursor.getString(cursor.getColumnIndex("author"));
                            int bodyColumnIndex = cursor.getColumnIndex("body");
                            int selftextColumnIndex = cursor.getColumnIndex("selftext");

                            int titleColumnIndex = cursor.getColumnIndex("title");
                            int link_titleColumnIndex = cursor.getColumnIndex("link_title");
                            int permalinkColumnIndex = cursor.getColumnIndex("permalink");
                            int link_idColumnIndex = cursor.getColumnIndex("link_id");

                            Long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                            // These text columns may be NULL on a given row, so they are checked
                            // before reading.
                            String body = cursor.isNull(bodyColumnIndex) ? null : cursor.getString(bodyColumnIndex);
                            String selftext = cursor.isNull(selftextColumnIndex) ? null : cursor.getString(selftextColumnIndex);
                            Long created_utc = cursor.getLong(cursor.getColumnIndex("created_utc"));
                            String subreddit = cursor.getString(cursor.getColumnIndex("subreddit"));
                            String title = cursor.isNull(titleColumnIndex) ? null : cursor.getString(titleColumnIndex);
                            String link_title = cursor.isNull(link_titleColumnIndex) ? null : cursor.getString(link_titleColumnIndex);
                            String permalink = cursor.isNull(permalinkColumnIndex) ? null : cursor.getString(permalinkColumnIndex);
                            String link_id = cursor.isNull(link_idColumnIndex) ? null : cursor.getString(link_idColumnIndex);
                            String id = cursor.getString(cursor.getColumnIndex("id"));
                            // Stored as an integer; any positive value counts as true.
                            boolean over_18 = cursor.getInt(cursor.getColumnIndex("over_18")) > 0;

                            // Only read while still 0. After the first load, onPostExecute keeps
                            // the value advanced itself and the provider's copy is not consulted
                            // again.
                            if (oldLastAccessed.equals(0L)) {
                                oldLastAccessed = cursor.getLong(cursor.getColumnIndex("last_accessed"));
                            }

                            Mention mentionObject = new Mention();
                            mentionObject.set_id(_id);
                            mentionObject.setAuthor(author);
                            mentionObject.setCreated_utc(created_utc);
                            mentionObject.setBody(body);
                            mentionObject.setSelftext(selftext);
                            mentionObject.setSubreddit(subreddit);
                            mentionObject.setTitle(title);
                            mentionObject.setLink_title(link_title);
                            mentionObject.setPermalink(permalink);
                            mentionObject.setLink_id(link_id);
                            mentionObject.setId(id);
                            mentionObject.setOver_18(over_18);

                            dbMentions.add(mentionObject);
                        }
                    }
                }

                // Runs on the background thread because updateLastAccessed blocks. Mentions seen
                // while visible become "accessed" up to the newest one's creation time.
                if (getUserVisibleHint() && !dbMentions.isEmpty()) {
                    updateLastAccessed(dbMentions.get(0).getCreated_utcMillis());
                }

                return dbMentions;
            }

            @Override
            protected void onPostExecute(List<Mention> dbMentions) {
                // Example: stored last_accessed 1000 and newest mention 1500. The adapter gets
                // 1000 here, then oldLastAccessed becomes 1500, so the next refresh compares
                // against 1500.
                keywordDetailRecyclerViewAdapter.setLastRefresh(oldLastAccessed);

                mentions.clear();
                mentions.addAll(dbMentions);
                keywordDetailRecyclerViewAdapter.notifyDataSetChanged();

                // Update the old last accessed with the new last accessed
                if (dbMentions.size() > 0) oldLastAccessed = dbMentions.get(0).getCreated_utcMillis();

                // Stops the spinner for both the first load and swipe refreshes.
                swipeRefreshLayout.setRefreshing(false);
            }
        }.execute();
    }

    /**
     * Targets the single keyword row by appending its id to the keyword URI, and returns the
     * number of rows the provider reports updated. It blocks, so callers run it on a background
     * thread.
     */
    private int updateLastAccessed(Long newLastAccessed) {
        String keyword_id = String.valueOf(getArguments().getLong(ARG_ITEM_ID));
        Uri uri = Uri.withAppendedPath(MonitorForRedditContract.Keyword.CONTENT_URI, Uri.encode(keyword_id));
        ContentValues contentValues = new ContentValues();
        contentValues.put("last_accessed", newLastAccessed);

        return applicationContext.getContentResolver().update(
                uri,
                contentValues,
                null,
                null);
    }

    private void updateLastRefreshAsync(final Long newLastAccessed) {
        // Fire-and-forget: the returned row count is not used.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return updateLastAccessed(newLastAccessed);
            }
        }.execute();
    }
}
