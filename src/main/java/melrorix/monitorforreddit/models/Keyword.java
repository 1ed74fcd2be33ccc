/*
 * Plain mutable holder for one keyword row plus two mention counters, with accessor names that
 * keep the underscored column spellings of the keyword table. Nothing here reads or writes the
 * database; callers fill and read the fields.
 */
package melrorix.monitorforreddit.models;

public class Keyword {
    /**
     * Boxed Long, so unlike the primitive fields it can be null until set; created, deleted_at and
     * last_accessed behave the same way.
     */
    private Long _id;
    private String keyword;
    private Long created;
    private boolean notifications_enabled;
    private Long deleted_at;
    private Long last_accessed;

    /**
     * Plain ints that default to 0; neither count has a matching column in the contract's keyword
     * table.
     */
    private int new_mention_count;
    private int mention_count;

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public boolean isNotifications_enabled() {
        return notifications_enabled;
    }

    public void setNotifications_enabled(boolean notifications_enabled) {
        this.notifications_enabled = notifications_enabled;
    }

    public Long getDeleted_at() {
        return deleted_at;
    }

    public void setDeleted_at(Long deleted_at) {
        this.deleted_at = deleted_at;
    }

    public Long getLast_accessed() {
        return last_accessed;
    }

    public void setLast_accessed(Long last_accessed) {
        this.last_accessed = last_accessed;
    }

    public int getNew_mention_count() {
        return new_mention_count;
    }

    public void setNew_mention_count(int new_mention_count) {
        this.new_mention_count = new_mention_count;
    }

    public int getMention_count() {
        return mention_count;
    }

    public void setMention_count(int mention_count) {
        this.mention_count = mention_count;
    }
}
