/*
 * Holds one stored mention as plain fields with getters and setters, and derives two values from
 * them: the text to show and the link to open. Throughout, a non-null body marks the mention as a
 * comment and a null body as a submission. The row itself carries only keyword_id, while the
 * keyword name sits in its own field.
 */
package melrorix.monitorforreddit.models;

import melrorix.monitorforreddit.api.Reddit;

/**
 * Mirrors one row of the mention table: a comment or a submission that matched a keyword.
 * created_utc is in seconds, as Reddit sends it.
 */
public class Mention {
    /**
     * _id is the local row key, and id holds the item's own id as Reddit gives it.
     */
    private Long _id;
    private String id;
    private String link_id;
    private String link_title;
    private String link_author;
    private String author;
    private String subreddit;
    private String title;
    private String url;
    private String link_url;
    private String selftext;
    private String body;
    /**
     * A primitive, so it reads false when never set, unlike the Long fields, which stay null.
     */
    private boolean over_18;
    private Long created_utc;
    private String permalink;
    private Long keyword_id;

    /**
     * The keyword's name. It has no column in the mention table.
     */
    private String keyword;

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLink_id() {
        return link_id;
    }

    public void setLink_id(String link_id) {
        this.link_id = link_id;
    }

    public String getLink_title() {
        return link_title;
    }

    public void setLink_title(String link_title) {
        this.link_title = link_title;
    }

    public String getLink_author() {
        return link_author;
    }

    public void setLink_author(String link_author) {
        this.link_author = link_author;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSubreddit() {
        return subreddit;
    }

    public void setSubreddit(String subreddit) {
        this.subreddit = subreddit;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public String getSelftext() {
        return selftext;
    }

    public void setSelftext(String selftext) {
        this.selftext = selftext;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isOver_18() {
        return over_18;
    }

    public void setOver_18(boolean over_18) {
        this.over_18 = over_18;
    }

    public Long getCreated_utc() {
        return created_utc;
    }

    public void setCreated_utc(Long created_utc) {
        this.created_utc = created_utc;
    }

    /**
     * Converts seconds to milliseconds, so 90 becomes 90000. Unboxing throws NullPointerException
     * when created_utc was never set.
     */
    public Long getCreated_utcMillis() {
        return created_utc * 1000;
    }

    public String getPermalink() {
        return permalink;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public Long getKeyword_id() {
        return keyword_id;
    }

    public void setKeyword_id(Long keyword_id) {
        this.keyword_id = keyword_id;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * A comment's body, else a submission's selftext; null when the submission has none.
     */
    public String getContent() {
        // For a submission whose body is null and whose selftext is "", this returns the empty
        // string, not null.
        return body != null ? body : selftext;
    }

    /**
     * The mobile link to the mention. A comment's link shows that many parent comments above it.
     */
    public String getLink(int context) {
        // permalink is relative, so Reddit.DOMAIN is prefixed before Reddit.getMobileLink turns it
        // into the mobile form.
        String link = Reddit.getMobileLink(Reddit.DOMAIN + permalink);
        // Only comments get the context query: with context 3 a comment's link ends in ?context=3,
        // while a submission's link is returned unchanged.
        return body != null ? link + "?context=" + context : link;
    }
}
