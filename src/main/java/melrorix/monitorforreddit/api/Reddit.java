/*
 * Holds the fixed settings for talking to Reddit: timeouts, hosts, the OAuth token endpoint,
 * listing URL templates, user agent and client credentials, plus a helper that rewrites links to
 * the mobile host.
 */
package melrorix.monitorforreddit.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Reddit {

    /**
     * Both timeouts are in milliseconds.
     */
    public static final int CONNECTION_TIMEOUT = 10000; //10 seconds
    public static final int READ_TIMEOUT = 10000; //10 seconds
    public static final String DOMAIN = "https://www.reddit.com";
    public static final String OAUTH_DOMAIN = "https://oauth.reddit.com";
    public static final String OAUTH_ACCESS_TOKEN = "https://oauth.reddit.com/api/v1/access_token";

    /**
     * Keys BASE, AFTER and SUBREDDITS are shared with COMMENTS. Templates carry a {0} placeholder
     * for a paging cursor or subreddit name, and each request asks for up to 100 items.
     */
    public static final Map<String, String> SUBMISSIONS;
    static {
        Map<String, String> submissions = new HashMap<>();
        submissions.put("BASE", OAUTH_DOMAIN + "/r/all" + "/new.json?limit=100");
        submissions.put("AFTER", submissions.get("BASE") + "&after={0}");
        submissions.put("SUBREDDITS", OAUTH_DOMAIN + "/r/{0}/new.json?limit=100");
        // Wrapping in an unmodifiable view makes any later put from a caller throw.
        SUBMISSIONS = Collections.unmodifiableMap(submissions);
    }

    public static final Map<String, String> COMMENTS;
    static {
        Map<String, String> comments = new HashMap<>();
        comments.put("BASE", OAUTH_DOMAIN + "/r/all" + "/comments.json?limit=100");
        comments.put("AFTER", comments.get("BASE") + "&after={0}");
        comments.put("SUBREDDITS", OAUTH_DOMAIN + "/r/{0}/comments.json?limit=100");
        COMMENTS = Collections.unmodifiableMap(comments);
    }

    public static final String USER_AGENT = "MonitorForReddit/1.0";

    public static final String GRANT_TYPE = "https://oauth.reddit.com/grants/installed_client";
    public static final String CLIENT_ID = "YOUR_REDDIT_CLIENT_ID";

    private Reddit() {
        super();
    }

    /**
     * @param url Full link of the reddit item
     * @return Mobile-friendly link
     */
    public static String getMobileLink(String url) {
        // Every occurrence of the host is replaced. A URL without it comes back unchanged, and a
        // null url throws.
        return url.replace("www.reddit.com", "m.reddit.com");
    }
}
