package melrorix.monitorforreddit.adapters;

import android.view.View;

import melrorix.monitorforreddit.viewholders.MentionViewHolder;

/**
 * Mention list for a single keyword's page. The keyword label is hidden because every row has the
 * same keyword.
 */
public class KeywordDetailRecyclerViewAdapter extends MentionRecyclerViewAdapter {

    @Override
    public void onBindViewHolder(final MentionViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.keywordView.setVisibility(View.GONE);
    }
}
