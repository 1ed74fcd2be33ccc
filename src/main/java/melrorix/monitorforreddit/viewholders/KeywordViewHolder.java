/*
 * Caches the text views of one keyword row in a RecyclerView list and reports a long press on the
 * row layout to a supplied listener, along with the row's position.
 */
package melrorix.monitorforreddit.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import melrorix.monitorforreddit.R;
import melrorix.monitorforreddit.models.Keyword;

public class KeywordViewHolder extends RecyclerView.ViewHolder {

    public interface Listener {
        void onViewHolderLongPress(View holderView, int position);
    }

    public final TextView keywordView;
    public final TextView newMentionCountView;

    public final View holderView;
    public Keyword keyword;

    public KeywordViewHolder(View itemView, final Listener listener) {
        super(itemView);
        holderView = itemView.findViewById(R.id.layout_keyword_list);
        keywordView = itemView.findViewById(R.id.text_keyword);
        newMentionCountView = itemView.findViewById(R.id.text_keyword_new_mention_count);

        holderView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position is read when the press happens, so it follows later list changes;
                // it may be NO_POSITION if the row is being removed.
                listener.onViewHolderLongPress(v, getAdapterPosition());
                return true;
            }
        });
    }
}
