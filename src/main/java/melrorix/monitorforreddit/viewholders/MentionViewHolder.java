/*
 * Caches the views of one mention card in a RecyclerView list so binding code can fill author,
 * creation time, content, subreddit, keyword, title and NSFW label without repeated lookups; the
 * mention field holds the bound item and is set outside this class.
 */
package melrorix.monitorforreddit.viewholders;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import melrorix.monitorforreddit.R;
import melrorix.monitorforreddit.models.Mention;

public class MentionViewHolder extends RecyclerView.ViewHolder {
    public final CardView cardView;
    public final TextView authorView;
    public final TextView createdView;
    public final TextView contentView;
    public final TextView subredditView;
    public final TextView keywordView;
    public final TextView titleView;
    public final TextView nsfwView;

    public Mention mention;

    public MentionViewHolder(View itemView) {
        super(itemView);
        // The item view itself is the card, so the inflated layout must have a CardView as its
        // root or this cast throws ClassCastException.
        cardView = (CardView)itemView;
        authorView = itemView.findViewById(R.id.text_mention_author);
        createdView = itemView.findViewById(R.id.text_mention_created);
        contentView = itemView.findViewById(R.id.text_mention_content);
        subredditView = itemView.findViewById(R.id.text_mention_subreddit);
        keywordView = itemView.findViewById(R.id.text_mention_keyword);
        titleView = itemView.findViewById(R.id.text_mention_title);
        nsfwView = itemView.findViewById(R.id.text_nsfw);
    }
}
