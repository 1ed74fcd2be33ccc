/*
 * Shows keywords held in a SortedList ordered case-insensitively by text, and uses a highlight
 * layout for keywords with new mentions. The SortedList callback turns its inserts, removals,
 * moves and changes into RecyclerView notifications, so callers change the list through
 * getKeywords() and the rows update. Tapping a row starts KeywordDetailActivity from the host
 * fragment, passing the ids and names of all keywords in display order.
 */
package melrorix.monitorforreddit.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import melrorix.monitorforreddit.R;
import melrorix.monitorforreddit.activities.KeywordDetailActivity;
import melrorix.monitorforreddit.models.Keyword;
import melrorix.monitorforreddit.viewholders.KeywordViewHolder;

public class KeywordListRecyclerViewAdapter extends RecyclerView.Adapter<KeywordViewHolder> {
    /**
     * Request code passed to startActivityForResult so this launch's result can be told apart.
     */
    public static final int PICK_KEYWORD_REQUEST = 1;
    private KeywordViewHolder.Listener viewHolderListener;
    private Fragment fragment;
    private SortedList<Keyword> keywords;

    /**
     * Returns the live list; changes made to it go through the callback, which notifies the
     * adapter.
     */
    public SortedList<Keyword> getKeywords() {
        return keywords;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 means the keyword has new mentions: a count of 3 gives 1 (highlight layout),
        // and a count of 0 gives 0.
        return keywords.get(position).getNew_mention_count() > 0 ? 1 : 0;
    }

    public KeywordListRecyclerViewAdapter(Fragment fragment, KeywordViewHolder.Listener viewHolderListener) {
        this.fragment = fragment;
        this.viewHolderListener = viewHolderListener;

        keywords = new SortedList<>(Keyword.class, new SortedList.Callback<Keyword>() {
            @Override
            public int compare(Keyword o1, Keyword o2) {
                // Case-insensitive order, so "apple" sorts before "Banana".
                return o1.getKeyword().compareToIgnoreCase(o2.getKeyword());
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(Keyword oldItem, Keyword newItem) {
                return oldItem.getKeyword().equals(newItem.getKeyword())
                        && oldItem.getNew_mention_count() == newItem.getNew_mention_count();
            }

            @Override
            public boolean areItemsTheSame(Keyword item1, Keyword item2) {
                return item1.get_id().equals(item2.get_id());
            }
        });

    }

    @Override
    public KeywordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.keyword_list_content_highlight, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.keyword_list_content, parent, false);
                break;
        }
        return new KeywordViewHolder(view, viewHolderListener);
    }

    @Override
    public void onBindViewHolder(final KeywordViewHolder holder, int position) {
        // The holder keeps its bound keyword so the click handler uses this row's data even after
        // the view is recycled.
        holder.keyword = keywords.get(position);
        holder.keywordView.setText(holder.keyword.getKeyword());
        int newMentionCount = holder.keyword.getNew_mention_count();
        if (newMentionCount > 0) {
            holder.newMentionCountView.setText(String.valueOf(newMentionCount));
        } else {
            // Recycled holders may still show an old count, so the text is cleared explicitly.
            holder.newMentionCountView.setText("");
        }
        holder.holderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, KeywordDetailActivity.class);
                // The lists are built at click time from the current sorted contents, so page i in
                // the detail pager matches row i here.
                List<String> keywordIdList = new ArrayList<String>();
                List<String> keywordList = new ArrayList<String>();
                for (int i = 0; i < keywords.size(); i++) {
                    keywordIdList.add(String.valueOf(keywords.get(i).get_id()));
                    keywordList.add(keywords.get(i).getKeyword());
                }
                // These casts hold because both lists were created as ArrayList just above.
                intent.putStringArrayListExtra(KeywordDetailViewPagerAdapter.ARG_ITEM_ID_LIST, (ArrayList<String>) keywordIdList);
                intent.putStringArrayListExtra(KeywordDetailViewPagerAdapter.ARG_ITEM_NAME_LIST, (ArrayList<String>) keywordList);
                intent.putExtra("_id", holder.keyword.get_id());
                // The detail activity reads "keyword" for its title and to find its start page.
                intent.putExtra("keyword", holder.keyword.getKeyword());
                // Started through the fragment, so the result comes back to the fragment rather
                // than to the activity.
                fragment.startActivityForResult(intent, PICK_KEYWORD_REQUEST);
            }
        });
    }

    @Override
    public int getItemCount() {
        return keywords.size();
    }
}
