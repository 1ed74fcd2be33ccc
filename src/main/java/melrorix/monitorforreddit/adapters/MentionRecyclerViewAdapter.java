/*
 * Shows mentions from a mutable list that callers fill through getMentions(). Mentions created
 * after lastRefresh get a highlight layout. Binding resets every view it changes, because holders
 * are recycled. Tapping a card opens the mention's link in an ACTION_VIEW activity.
 */
package melrorix.monitorforreddit.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import melrorix.monitorforreddit.R;
import melrorix.monitorforreddit.models.Mention;
import melrorix.monitorforreddit.viewholders.MentionViewHolder;

public class MentionRecyclerViewAdapter extends RecyclerView.Adapter<MentionViewHolder> {
    private List<Mention> mentions;
    /**
     * A creation-time cutoff in epoch milliseconds; the starting value 0 highlights every mention
     * with a positive timestamp until setLastRefresh is called.
     */
    private Long lastRefresh;

    public MentionRecyclerViewAdapter() {
        this.mentions = new ArrayList<>();
        this.lastRefresh = 0L;
    }

    public List<Mention> getMentions() {
        return mentions;
    }

    public void setLastRefresh(Long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    @Override
    public int getItemViewType(int position) {
        // Strictly newer mentions are highlighted: with lastRefresh 1000, a mention created at
        // 1500 gets type 1, one created at 1000 gets type 0.
        return lastRefresh < mentions.get(position).getCreated_utcMillis() ? 1 : 0;
    }

    @Override
    public MentionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mention_list_content_highlight, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mention_list_content, parent, false);
                break;
        }
        return new MentionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MentionViewHolder holder, int position) {
        holder.mention = mentions.get(position);
        // Visibility is set in both branches so a recycled row never keeps another mention's NSFW
        // badge.
        if (holder.mention.isOver_18()) {
            holder.nsfwView.setVisibility(View.VISIBLE);
        } else {
            holder.nsfwView.setVisibility(View.GONE);
        }
        holder.authorView.setText(holder.mention.getAuthor());
        // Relative age shown against the current time, for example "5 minutes ago".
        holder.createdView.setText(DateUtils.getRelativeTimeSpanString(holder.mention.getCreated_utcMillis(), System.currentTimeMillis(), 0));
        holder.subredditView.setText(holder.mention.getSubreddit());
        holder.keywordView.setText(holder.mention.getKeyword());
        String content = holder.mention.getContent();
        // Cleared first so a recycled row never shows old content.
        holder.contentView.setText("");
        if (content == null) {
            holder.contentView.setVisibility(View.GONE);
        } else {
            // Converting the HTML result to a String drops its formatting, leaving plain text with
            // the entities decoded.
            holder.contentView.setText(Html.fromHtml(content).toString());
            holder.contentView.setVisibility(View.VISIBLE);
        }
        String mentionTitle = holder.mention.getTitle();
        String mentionLinkTitle = holder.mention.getLink_title();
        // Falls back to the link title when the mention has no title of its own.
        String title = mentionTitle == null ? mentionLinkTitle : mentionTitle;
        holder.titleView.setText(Html.fromHtml(title).toString());

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // Opens the link in whatever app handles the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(holder.mention.getLink(3)));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mentions.size();
    }
}
