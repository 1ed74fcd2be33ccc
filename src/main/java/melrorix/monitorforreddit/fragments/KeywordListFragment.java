/*
 * Lists the user's keywords in a RecyclerView, each with a count of mentions newer than its last
 * access, and lets the user add keywords from the activity's floating action button and
 * soft-delete them after a long press and a yes/no dialog. Every database read and write goes
 * through the content resolver in an AsyncTask, and results are merged into the adapter's
 * SortedList on the main thread. That list is shared with background work in createKeywords, so
 * every access outside the main-thread long press runs under the fragment's own monitor. onCreate
 * prepares both dialogs, onCreateView wires the list, button, app bar and Snackbar, onResume
 * reloads and registers for mention broadcasts, and onPause and onDestroyView undo that
 * registration and the app bar listener.
 */
package melrorix.monitorforreddit.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import melrorix.monitorforreddit.MonitorForReddit;
import melrorix.monitorforreddit.R;
import melrorix.monitorforreddit.adapters.KeywordListRecyclerViewAdapter;
import melrorix.monitorforreddit.listeners.DialogFragmentListener;
import melrorix.monitorforreddit.models.Keyword;
import melrorix.monitorforreddit.models.MonitorForRedditContract;
import melrorix.monitorforreddit.viewholders.KeywordViewHolder;

public class KeywordListFragment extends Fragment implements DialogFragmentListener {
    /**
     * Owned by the adapter and taken from it in setupRecyclerView, so it stays null until
     * onCreateView has run; adding to it updates the RecyclerView directly.
     */
    private SortedList<Keyword> keywords;
    private Snackbar snackbar;
    private FloatingActionButton floatingActionButton;
    private AppBarLayout.OnOffsetChangedListener onOffsetChangedListener;

    /**
     * Set by a long press, read by the delete task once the user confirms, and kept across
     * recreation through onSaveInstanceState so a dialog restored by the fragment manager still
     * deletes the right row.
     */
    private Long keywordToDeleteId;
    private AddKeywordFragment addKeywordFragment;
    private YesNoDialogFragment yesNoDialogFragment;
    /**
     * Taken while the fragment is attached, so a task that ends after it has left its activity
     * still reaches the provider and the tracker.
     */
    private Context applicationContext;

    /**
     * Registered with priority 1 in onResume as an ordered-broadcast receiver, which is what lets
     * abortBroadcast stop lower-priority receivers.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("monitorforreddit.intent.action.MENTION_CREATED")) {
                // Update list if a mention was created
                populateRecyclerViewAdapter();
                // Stop the broadcast from reaching lower-priority receivers
                abortBroadcast();
            }
        }
    };

    public static KeywordListFragment newInstance() {
        return new KeywordListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken here, so the background tasks below use a context that does not depend on the
        // fragment still being attached.
        applicationContext = getContext().getApplicationContext();

        // Built anew in every onCreate because a dialog recreated by the fragment manager comes
        // back without a listener and must be given this one.
        DialogFragmentListener deleteKeywordListener = new DialogFragmentListener() {
            @Override
            public void onPositiveButtonClick(final Dialog dialog) {
                new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Void... params) {
                        String keyword_id = String.valueOf(keywordToDeleteId);

                        // Mark a keyword as "deleted" instead of actually deleting it
                        Uri uri = Uri.withAppendedPath(MonitorForRedditContract.Keyword.CONTENT_URI, Uri.encode(keyword_id));
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("deleted_at", System.currentTimeMillis());

                        // update returns the number of rows changed; only that count reaches
                        // onPostExecute.
                        return applicationContext.getContentResolver().update(uri, contentValues, null, null);
                    }

                    @Override
                    protected void onPostExecute(Integer rowsAffected) {
                        // The row is removed locally only after the provider reports a change,
                        // since a reload alone would leave it in the list, but the dialog is
                        // dismissed whatever the count.
                        if (rowsAffected > 0) {
                            deleteLocalKeyword(keywordToDeleteId);
                            populateRecyclerViewAdapter();
                        }

                        yesNoDialogFragment.dismiss();
                    }
                }.execute();
            }

            @Override
            public void onNegativeButtonClick(Dialog dialog) {
                // Do nothing
            }
        };

        // If the bundle exists but the key was never saved, getLong returns 0.
        if (savedInstanceState != null) {
            keywordToDeleteId = savedInstanceState.getLong("keywordToDeleteId");
        }

        // Restore or create dialog fragment
        yesNoDialogFragment = (YesNoDialogFragment) getFragmentManager().findFragmentByTag("deleteKeywordFragment");
        // A dialog found under this tag is one the fragment manager recreated after a
        // configuration change; otherwise a fresh one is made and only shown on a long press.
        if (yesNoDialogFragment != null) {
            yesNoDialogFragment.setDialogFragmentListener(deleteKeywordListener);
        } else {
            yesNoDialogFragment = YesNoDialogFragment.newInstance("Delete this keyword?", deleteKeywordListener);
        }

        addKeywordFragment = AddKeywordFragment.newInstance();
        // Registers this fragment as the dialog's target; this fragment's own
        // onPositiveButtonClick reads the new keyword from the dialog's edit_keyword field.
        addKeywordFragment.setTargetFragment(this, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.keyword_list, container, false);
        setupRecyclerView(recyclerView);

        // The button belongs to the activity, so its click listener is replaced each time this
        // view is created.
        floatingActionButton = getActivity().findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addKeywordFragment.show(getFragmentManager(), "");
            }
        });

        // Actions to take place when app is scrolled
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.app_bar_layout);
        onOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Show the FAB only when the app bar is fully expanded and this fragment is visible
                if (verticalOffset == 0 && getUserVisibleHint()) {
                    floatingActionButton.show();
                } else {
                    floatingActionButton.hide();
                }
            }
        };
        // Removed again in onDestroyView; without that, the activity's app bar would keep calling
        // into a fragment whose view is gone.
        appBarLayout.addOnOffsetChangedListener(onOffsetChangedListener);

        // Reset the floating action button's position once the Snackbar is dismissed
        snackbar = Snackbar.make(floatingActionButton, "", Snackbar.LENGTH_SHORT);
        snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // A Snackbar anchored in a CoordinatorLayout pushes the button up while shown;
                // resetting the translation when its view leaves the window puts the button back.
                floatingActionButton.setTranslationY(0);
            }
        });

        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The app bar belongs to the activity, so the listener added in onCreateView goes with the view
        ((AppBarLayout) getActivity().findViewById(R.id.app_bar_layout)).removeOnOffsetChangedListener(onOffsetChangedListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update keyword list whenever resuming
        populateRecyclerViewAdapter();

        // Receive mention-created broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction("monitorforreddit.intent.action.MENTION_CREATED");
        filter.setPriority(1);
        // Must stay paired with the unregister call in onPause, as unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        getContext().registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        getContext().unregisterReceiver(receiver);
    }

    private void populateRecyclerViewAdapter() {
        new AsyncTask<Void, Void, List<Keyword>>() {

            @Override
            protected List<Keyword> doInBackground(Void... params) {
                List<Keyword> dbKeywords = new ArrayList<>();

                // The text closes and reopens a parenthesis, so when the query places the
                // selection inside parentheses, it becomes a filter on undeleted keywords followed
                // by a grouping per keyword id, which gives COUNT one row per keyword.
                String selection = "deleted_at IS NULL) GROUP BY ("
                        + MonitorForRedditContract.Keyword.getExplicitColumnName("_id");

                // Count all the mentions with a creation time later than when the keyword was last viewed
                String[] projection = new String[]{
                        MonitorForRedditContract.Keyword.getExplicitColumnName("_id"),
                        MonitorForRedditContract.Keyword.getExplicitColumnName("created"),
                        MonitorForRedditContract.Keyword.getExplicitColumnName("keyword"),
                        MonitorForRedditContract.Keyword.getExplicitColumnName("keyword"),
                        "COUNT(CASE WHEN " + MonitorForRedditContract.Mention.getExplicitColumnName("created_utc") + " * 1000 > " + MonitorForRedditContract.Keyword.getExplicitColumnName("last_accessed") + " THEN 1 END) AS new_mention_count"
                };
                // Rows come back ordered case-insensitively by keyword text, the same order
                // binarySearch assumes; the cursor may be null and is closed by try-with-resources
                // either way.
                try (Cursor cursor = applicationContext.getContentResolver().query(MonitorForRedditContract.Keyword.CONTENT_URI, projection, selection, null, "keyword COLLATE NOCASE")) {
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            Long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                            Long created = cursor.getLong(cursor.getColumnIndex("created"));
                            String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
                            // CASE yields NULL when a mention is not newer, and COUNT skips NULLs;
                            // created_utc is multiplied by 1000 first, so a value of 1,500 counts
                            // when last_accessed is below 1,500,000.
                            int mention_count_since_last_accessed = cursor.getInt(cursor.getColumnIndex("new_mention_count"));

                            Keyword keywordObject = new Keyword();
                            keywordObject.set_id(_id);
                            keywordObject.setCreated(created);
                            keywordObject.setKeyword(keyword);
                            keywordObject.setNew_mention_count(mention_count_since_last_accessed);

                            dbKeywords.add(keywordObject);
                        }
                    }
                }

                return dbKeywords;
            }

            @Override
            protected void onPostExecute(List<Keyword> dbKeywords) {
                // addAll only adds or merges items. Keywords that disappear from the database stay
                // in the list unless removed elsewhere, as deleteLocalKeyword does after a delete.
                // Locked, like deleteLocalKeyword, as createKeywords searches the list off the main
                // thread.
                synchronized (KeywordListFragment.this) {
                    keywords.addAll(dbKeywords);
                }
            }
        }.execute();
    }

    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        KeywordListRecyclerViewAdapter keywordListRecyclerViewAdapter = new KeywordListRecyclerViewAdapter(this, new KeywordViewHolder.Listener() {
            @Override
            public void onViewHolderLongPress(View view, int adapterPosition) {
                // Adapter positions map one to one onto SortedList indices, so this picks the id
                // of the pressed row.
                keywordToDeleteId = keywords.get(adapterPosition).get_id();
                yesNoDialogFragment.show(getFragmentManager(), "deleteKeywordFragment");
            }
        });

        keywords = keywordListRecyclerViewAdapter.getKeywords();

        recyclerView.setAdapter(keywordListRecyclerViewAdapter);
    }

    @Override
    public void onPositiveButtonClick(Dialog dialog) {
        EditText newKeywordEditText = dialog.findViewById(R.id.edit_keyword);
        String newKeyword = newKeywordEditText.getText().toString();

        // The text is passed on as typed; no trimming or empty check happens here.
        createKeywords(newKeyword);

        dialog.dismiss();
    }

    @Override
    public void onNegativeButtonClick(Dialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save keywordToDeleteId if it has already been set
        if (keywordToDeleteId != null) {
            outState.putLong("keywordToDeleteId", keywordToDeleteId);
        }
    }

    private void createKeywords(String... newKeywords) {
        new AsyncTask<String, Void, List<Keyword>>() {
            @Override
            protected List<Keyword> doInBackground(String... params) {
                List<ContentValues> contentValuesList = new ArrayList<>();
                List<Keyword> newKeywordList = new ArrayList<>();
                // Each keyword is checked only against the list as already loaded, under the lock
                // that deleteLocalKeyword and populateRecyclerViewAdapter also take.
                for (String keyword : params) {
                    Keyword keywordObject = new Keyword();
                    keywordObject.setKeyword(keyword);

                    boolean newKeyword;
                    synchronized (KeywordListFragment.this) {
                        // For an empty list, end is -1, so binarySearch returns -1 at once and
                        // every keyword counts as new.
                        newKeyword = binarySearch(keywords, keyword, 0, keywords.size() - 1) == -1;
                    }

                    if (newKeyword) {
                        ContentValues contentValues = new ContentValues();
                        Long created = System.currentTimeMillis();
                        contentValues.put("keyword", keyword);
                        contentValues.put("created", created);
                        contentValuesList.add(contentValues);
                        keywordObject.setCreated(created);
                        newKeywordList.add(keywordObject);
                    }
                }

                // bulkInsert is skipped when no keyword is new, and the empty list returned then
                // makes onPostExecute show the Snackbar.
                if (contentValuesList.size() > 0) {
                    ContentValues[] contentValuesArray = contentValuesList.toArray(new ContentValues[contentValuesList.size()]);
                    applicationContext.getContentResolver().bulkInsert(MonitorForRedditContract.Keyword.CONTENT_URI, contentValuesArray);
                }

                return newKeywordList;
            }

            @Override
            protected void onPostExecute(List<Keyword> newKeywords) {
                if (newKeywords.size() > 0) {
                    // Reloading from the database, rather than adding newKeywordList, gives the
                    // new rows their ids and mention counts.
                    populateRecyclerViewAdapter();

                    // Only the first new keyword is sent as the Analytics event action, even when
                    // several were inserted.
                    Tracker tracker = ((MonitorForReddit) applicationContext).getDefaultTracker();
                    // Track the added keyword
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("New keyword")
                            .setAction(newKeywords.get(0).getKeyword())
                            .build());
                } else {
                    // Tell user that the keyword already exists
                    snackbar.setText("Keyword already exists");
                    snackbar.show();
                }
            }
        }.execute(newKeywords);
    }

    /**
     * Synchronized on the fragment, the same monitor as the blocks in populateRecyclerViewAdapter
     * and createKeywords; it removes at most one entry, the first whose id matches.
     */
    private synchronized void deleteLocalKeyword(Long keywordId) {
        for (int i = 0; i < keywords.size(); i++) {
            if (keywords.get(i).get_id().equals(keywordId)) {
                keywords.removeItemAt(i);
                break;
            }
        }
    }

    /**
     * Recursive search over the inclusive range start..end, assuming the list is ordered
     * case-insensitively; it returns the index of an exact, case-sensitive match or -1. For
     * ["apple", "Kiwi", "pear"] and key "kiwi": mid 1 is not equal and compares as 0, so the
     * search goes left to index 0, where "apple" compares below, leaving range 1..0 and returning
     * -1.
     */
    private int binarySearch(SortedList<Keyword> sortedList, String key, int start, int end) {
        if (end < start) {
            return -1;
        }

        // Written as start plus half the distance rather than (start + end) / 2, which keeps the
        // sum from overflowing int on large ranges.
        int mid = start + (end - start) / 2;
        if (sortedList.get(mid).getKeyword().equals(key)) {
            return mid;
        } else if (sortedList.get(mid).getKeyword().compareToIgnoreCase(key) < 0) {
            return binarySearch(sortedList, key, mid + 1, end);
        } else {
            return binarySearch(sortedList, key, start, mid - 1);
        }
    }
}
