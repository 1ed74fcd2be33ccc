/*
 * Runs as a background polling loop that fetches Reddit listing pages with an OAuth bearer token,
 * parses each page's children into Mention objects, and stores those matching any active keyword
 * through the content provider. The loop keeps three pieces of state across iterations: the access
 * token, the URL of the page to fetch, and the creation time of the newest stored mention, which
 * is the baseline for what counts as new. A pass starts at the base URL and follows each page's
 * "after" cursor through the after-URL pattern. A pass goes back to the base URL and re-reads the
 * baseline when a page is empty, too old, has no cursor, or the server returns an error other than
 * 401/403. Network absence, an empty keyword table, auth failures and I/O errors each pause the
 * loop for a fixed time instead of ending it; only an interrupt ends it.
 */
package melrorix.monitorforreddit.runnables;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import melrorix.monitorforreddit.api.Reddit;
import melrorix.monitorforreddit.models.Keyword;
import melrorix.monitorforreddit.models.Mention;
import melrorix.monitorforreddit.models.MonitorForRedditContract;

public class CrawlerRunnable implements Runnable{
    private static final String TAG = "CrawlerRunnable";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour; isWithinTimeRange drops anything created earlier
     * than this long before the current time.
     */
    private static final long CREATED_OFFSET_MILLISECONDS = 60 * 60 * 1000;
    private String baseUrlString;
    /**
     * Used as a MessageFormat pattern whose argument 0 is the listing's "after" cursor, so any
     * single quotes in it are treated as MessageFormat quoting.
     */
    private String afterUrlString;
    /**
     * Needed for preferences, the content resolver, the connectivity service and the broadcast.
     */
    private Context context;

    public CrawlerRunnable(String baseUrlString, String afterUrlString, Context context) {
        this.baseUrlString = baseUrlString;
        this.afterUrlString = afterUrlString;
        this.context = context;
    }

    public String getBaseUrlString() {
        return baseUrlString;
    }

    public void setBaseUrlString(String baseUrlString) {
        this.baseUrlString = baseUrlString;
    }

    public String getAfterUrlString() {
        return afterUrlString;
    }

    public void setAfterUrlString(String afterUrlString) {
        this.afterUrlString = afterUrlString;
    }

    /**
     * Builds the value for an HTTP Basic header: "user:password" as UTF-8, then Base64 with
     * NO_WRAP so no newline ends up inside the header, e.g. user "a" with password "" gives "a:"
     * and then "YTo=".
     */
    private String getBasicAccessAuthenticationEncoding(String userName, String password) {
        String idAndPassword = userName + ":" + password;
        byte[] bytes = idAndPassword.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Returns "" when the request fails or the status is not 200. The caller then sends "bearer "
     * with an empty token, gets 401 or 403, and calls this again after a minute.
     */
    public String getAccessToken() {
        String result = "";
        HttpURLConnection conn = null;
        final String USER_ID = "YOUR_REDDIT_CLIENT_ID";
        final String USER_SECRET = "";

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The device id comes from preferences under "DEVICE_ID", with a freshly generated
            // random UUID as the fallback.
            String deviceId = preferences.getString("DEVICE_ID", UUID.randomUUID().toString());

            URL url = new URL("https://oauth.reddit.com/api/v1/access_token");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "MonitorForReddit/1.0");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(Reddit.CONNECTION_TIMEOUT);
            conn.setReadTimeout(Reddit.READ_TIMEOUT);
            conn.setDoOutput(true);

            String header = "Basic " + getBasicAccessAuthenticationEncoding(USER_ID, USER_SECRET);
            conn.setRequestProperty("Authorization", header);

            // The builder is used only to form-encode the POST body; getEncodedQuery returns the
            // "grant_type=...&device_id=..." pairs without a leading "?".
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("grant_type", "https://oauth.reddit.com/grants/installed_client");
            builder.appendQueryParameter("device_id", deviceId);
            String query = builder.build().getEncodedQuery();

            // The body must be written and its stream closed before getResponseCode, because
            // reading the response ends the request.
            try (OutputStream outputStream = conn.getOutputStream();
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))){
                writer.write(query);
                writer.flush();
            }

            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try(InputStream inputStream = conn.getInputStream();
                    JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    // Only the top-level "access_token" field is kept; if the object has no such
                    // field, result stays "".
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String name = jsonReader.nextName();
                        if (name.equals("access_token")) {
                            result = jsonReader.nextString();
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException getting access token...", e);
        } finally {
            // Runs on every path, and the null check covers a failure before the connection was
            // opened.
            disconnectHttpURLConnection(conn);
        }
        return result;
    }

    private static void disconnectHttpURLConnection(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Leaves connecting to this method; the caller reads the response code and must disconnect.
     * Any IOException from opening or connecting goes to the caller.
     */
    public static HttpURLConnection createConnection(URL url, String accessToken) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "MonitorForReddit/1.0");
        conn.setRequestProperty("Authorization", "bearer " + accessToken);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setConnectTimeout(Reddit.CONNECTION_TIMEOUT);
        conn.setReadTimeout(Reddit.READ_TIMEOUT);

        conn.connect();

        return conn;
    }

    /*************************
     * SIMLE PARSE REGION
     */
    // contains only mention info
    // returns keyword_id = null
    private static Mention readData(JsonReader reader) throws IOException {
        String id = null;
        String link_id = null;
        String link_title = null;
        String link_author = null;
        String author = null;
        String subreddit = null;
        String title = null;
        String url = null;
        String link_url = null;
        String selftext = null;
        String body = null;
        boolean over_18 = false;
        Long created_utc = null;
        String permalink = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "id":
                    id = reader.nextString();
                    break;
                case "link_id":
                    link_id = reader.nextString();
                    break;
                case "link_title":
                    link_title = reader.nextString();
                    break;
                case "link_author":
                    link_author = reader.nextString();
                    break;
                case "author":
                    author = reader.nextString();
                    break;
                case "subreddit":
                    subreddit = reader.nextString();
                    break;
                case "title":
                    title = reader.nextString();
                    break;
                case "url":
                    url = reader.nextString();
                    break;
                case "link_url":
                    link_url = reader.nextString();
                    break;
                case "selftext":
                    selftext = reader.nextString();
                    // An empty self-text becomes null, so containsNeedle skips it and the row
                    // stores null.
                    if (selftext.equals("")) selftext = null;
                    break;
                case "body":
                    body = reader.nextString();
                    break;
                case "over_18":
                    over_18 = reader.nextBoolean();
                    break;
                case "created_utc":
                    created_utc = reader.nextLong();
                    break;
                case "permalink":
                    permalink = reader.nextString();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();

        Mention mention = new Mention();
        mention.setId(id);
        mention.setLink_id(link_id);
        mention.setLink_title(link_title);
        mention.setLink_author(link_author);
        mention.setAuthor(author);
        mention.setSubreddit(subreddit);
        mention.setTitle(title);
        mention.setUrl(url);
        mention.setLink_url(link_url);
        mention.setSelftext(selftext);
        mention.setBody(body);
        mention.setOver_18(over_18);
        mention.setCreated_utc(created_utc);
        mention.setPermalink(permalink);

        return mention;
    }

    /**
     * Returns null when the child has no "data" key; readChildren drops such children.
     */
    private static Mention readChild(JsonReader reader) throws IOException {
        Mention mention = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("data")) {
                mention = readData(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return mention;
    }

    /**
     * Keeps the array's order, which run relies on when it treats the first element as the page's
     * newest.
     */
    private static List<Mention> readChildren(JsonReader reader) throws IOException {
        List<Mention> mentions = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            Mention mention = readChild(reader);
            if (mention != null) {
                mentions.add(mention);
            }
        }
        reader.endArray();

        return mentions;
    }

    /*************************
     * END OF SIMLE PARSE REGION
     */

    @Override
    public void run() {
        String accessToken;
        List<Keyword> keywords;
        List<Mention> entities;
        String urlString = getBaseUrlString();
        // The baseline is in milliseconds, and 0 when nothing is stored. It is refreshed only when
        // a pass restarts at the base URL, so every page of one pass is compared to the same
        // value, not to rows the pass itself just saved.
        Long newestDatabaseMentionCreatedMillis = getNewestMentionCreatedMillis();
        Long newestMentionCreatedMillis;
        HttpURLConnection conn;
        int responseCode;

        // The token is fetched once up front and replaced only on a 401 or 403.
        accessToken = getAccessToken();

        // start of thread loop
        while (!Thread.interrupted()) {
            // Reset each iteration so that the finally block never disconnects the previous
            // iteration's connection again when this one makes none.
            conn = null;
            try {
                // Being offline keeps urlString, so the pass resumes from the same page.
                if (!isConnected()) {
                    Log.i(TAG, "No internet, sleeping...");
                    TimeUnit.MINUTES.sleep(3);
                    continue;
                }

                // stop loading if no keywords in db
                keywords = getKeywords();
                // An empty list also covers a null cursor in getKeywords.
                if (keywords.isEmpty()) {
                    Log.i(TAG, "No keywords in the database, sleeping...");
                    TimeUnit.MINUTES.sleep(3);
                    continue;
                }

                URL url = new URL(urlString);
                conn = createConnection(url, accessToken);

                responseCode = conn.getResponseCode();
                Log.i(TAG, "Response code " + String.valueOf(responseCode));
                // Retries the same urlString with a new token, so the current page position is
                // kept: right away, or after a minute when no token was given.
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // 403 or 401
                    Log.i(TAG, "Unauthorized or forbidden, getting new access token...");
                    accessToken = getAccessToken();
                    if (accessToken.isEmpty()) TimeUnit.MINUTES.sleep(1);
                    continue;
                } else if (responseCode != HttpURLConnection.HTTP_OK) { // not 200
                    Log.i(TAG, "Reddit is down, restarting...");
                    urlString = getBaseUrlString();
                    newestDatabaseMentionCreatedMillis = getNewestMentionCreatedMillis();
                    TimeUnit.MINUTES.sleep(1);
                    continue;
                }

                // The expected body is an object whose "data" holds a "children" array and an
                // "after" cursor; after stays null when the key is missing or is JSON null.
                try (InputStream inputStream = conn.getInputStream()) {
                    entities = new ArrayList<>();
                    String after = null;
                    try (JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String name = jsonReader.nextName();
                            if (name.equals("data")) {
                                jsonReader.beginObject();
                                while (jsonReader.hasNext()) {
                                    name = jsonReader.nextName();
                                    if (name.equals("children")) {
                                        entities = readChildren(jsonReader);
                                    } else if (name.equals("after") && jsonReader.peek() != JsonToken.NULL) {
                                        after = jsonReader.nextString();
                                    } else {
                                        jsonReader.skipValue();
                                    }
                                }
                                jsonReader.endObject();
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();
                    }

                    if (entities.isEmpty()) {
                        urlString = getBaseUrlString();
                        newestDatabaseMentionCreatedMillis = getNewestMentionCreatedMillis();
                        Log.i(TAG, "No entities, sleeping...");
                        TimeUnit.SECONDS.sleep(30);
                        continue;
                    }

                    // entities is surely not empty so this works
                    newestMentionCreatedMillis = entities.get(0).getCreated_utcMillis();

                    // For example, with a baseline of 5,000,000 ms, a first child at 4,900,000 ms
                    // fails even if it is recent, and the pass restarts after 30 seconds. Since
                    // only the first child is tested, this assumes a newest-first listing, in
                    // which no later item could pass either.
                    if (!isWithinTimeRange(newestMentionCreatedMillis, newestDatabaseMentionCreatedMillis)) {
                        urlString = getBaseUrlString();
                        newestDatabaseMentionCreatedMillis = getNewestMentionCreatedMillis();
                        Log.i(TAG, "Entities too old, restarting...");
                        TimeUnit.SECONDS.sleep(30);
                        continue;
                    }

                    // The baseline passed here is the one from the start of the pass, not the time
                    // of the rows about to be written.
                    save(keywords, entities, newestDatabaseMentionCreatedMillis);

                    if (after != null) {
                        // For example, an after value x fills argument 0 of the pattern. The
                        // baseline is left unchanged so the next page is judged against the same
                        // cutoff.
                        urlString = MessageFormat.format(getAfterUrlString(), after);
                        Log.i(TAG, urlString);
                        Log.i(TAG, "After found, continuing...");
                        TimeUnit.SECONDS.sleep(2);
                    } else {
                        urlString = getBaseUrlString();
                        newestDatabaseMentionCreatedMillis = getNewestMentionCreatedMillis();
                        Log.i(TAG, urlString);
                        Log.i(TAG, "After not found, sleeping...");
                        TimeUnit.SECONDS.sleep(30);
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException, breaking...", e);
                break;
            } catch (IOException e) {
                Log.e(TAG, "IOException, sleeping...", e);
                try {
                    TimeUnit.MINUTES.sleep(1);
                } catch (InterruptedException ie) {
                    Log.e(TAG, "InterruptedException, breaking...", ie);
                    break;
                }
            } finally {
                // The finally block runs after each continue as well, so every connection opened
                // in the try is closed.
                disconnectHttpURLConnection(conn);
            }
        }
        // end of thread loop
    }

    /**
     * Writes one row per matching mention and keyword pair, so a mention that matches two keywords
     * gives two rows that differ in keyword_id. The Mention is reused, but each row gets its own
     * ContentValues filled right after setKeyword_id, so each row keeps its own keyword.
     */
    private void save(List<Keyword> keywords, List<Mention> entities, Long newestDatabaseMentionCreatedMillis) {
        List<ContentValues> contentValuesList = new ArrayList<>();
        for (Mention mention : entities) {
            // Same test as in run, applied to each mention, because items deeper in a page can be
            // too old or already stored.
            if (!isWithinTimeRange(mention.getCreated_utcMillis(), newestDatabaseMentionCreatedMillis)) continue;
            for (Keyword keyword : keywords) {
                if (containsNeedle(keyword.getKeyword(), mention.getBody(), mention.getSelftext(), mention.getTitle())) {
                    ContentValues contentValues = new ContentValues();
                    mention.setKeyword_id(keyword.get_id());
                    contentValues.put("id", mention.getId());
                    contentValues.put("link_id", mention.getLink_id());
                    contentValues.put("link_title", mention.getLink_title());
                    contentValues.put("link_author", mention.getLink_author());
                    contentValues.put("author", mention.getAuthor());
                    contentValues.put("subreddit", mention.getSubreddit());
                    contentValues.put("title", mention.getTitle());
                    contentValues.put("url", mention.getUrl());
                    contentValues.put("link_url", mention.getLink_url());
                    contentValues.put("selftext", mention.getSelftext());
                    contentValues.put("body", mention.getBody());
                    contentValues.put("over_18", mention.isOver_18());
                    contentValues.put("created_utc", mention.getCreated_utc());
                    contentValues.put("keyword_id", mention.getKeyword_id());
                    contentValues.put("permalink", mention.getPermalink());
                    contentValuesList.add(contentValues);
                }
            }
        }

        // All rows go in a single bulkInsert, and the broadcast is sent only when at least one row
        // matched.
        if (contentValuesList.size() > 0) {
            Log.i(TAG, "Saving " + String.valueOf(contentValuesList.size()));
            ContentValues[] contentValuesArray = contentValuesList.toArray(new ContentValues[contentValuesList.size()]);
            context.getContentResolver().bulkInsert(MonitorForRedditContract.Mention.CONTENT_URI, contentValuesArray);

            Intent intent = new Intent();
            intent.setAction("monitorforreddit.intent.action.MENTION_CREATED");
            // The null permission means any registered receiver can get this ordered broadcast.
            context.sendOrderedBroadcast(intent, null);
        } else {
            Log.i(TAG, "No matches");
        }
    }

    /**
     * Returns only keywords whose deleted_at is NULL, in the provider's default order; a null
     * cursor gives an empty list.
     */
    private List<Keyword> getKeywords() {
        List<Keyword> result = new ArrayList<>();
        String[] projection = {
                "_id",
                "keyword",
                "created"
        };
        String selection = "deleted_at IS NULL";
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = context.getContentResolver().query(MonitorForRedditContract.Keyword.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                    long created = cursor.getLong(cursor.getColumnIndex("created"));
                    String keyword = cursor.getString(cursor.getColumnIndex("keyword"));

                    Keyword keywordObject = new Keyword();
                    keywordObject.set_id(_id);
                    keywordObject.setCreated(created);
                    keywordObject.setKeyword(keyword);

                    result.add(keywordObject);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    // whole-word, case-insensitive match of the keyword in any of the non-null texts
    private boolean containsNeedle(String needle, String ... haystacks) {
        // Pattern.quote makes characters like "." or "+" in the keyword literal, and (?s) lets the
        // wildcards cross line breaks. For example, "cat" matches "My Cat!" but not "concatenate".
        needle = needle.toLowerCase();
        for (String haystack : haystacks) {
            // The keyword is lower-cased once outside the loop and each text is lower-cased per
            // call, which makes the match case-insensitive without a regex flag.
            if (haystack != null && haystack.toLowerCase().matches("(?s).*\\b"+Pattern.quote(needle)+"\\b.*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both tests must hold. For example, with now = 10,000,000 ms the cutoff is 6,400,000; a
     * mention at 7,000,000 passes against a baseline of 6,900,000, but fails against 7,000,000
     * because the comparison is strict, so the newest stored mention is not saved again.
     */
    private boolean isWithinTimeRange(Long newestMentionCreatedMillis, Long newestDatabaseMentionCreatedMillis) {
        return newestMentionCreatedMillis >= System.currentTimeMillis() - CREATED_OFFSET_MILLISECONDS
                && newestMentionCreatedMillis > newestDatabaseMentionCreatedMillis;
    }

    private Long getNewestMentionCreatedMillis() {
        Mention result = null;
        int limit = 1;
        String[] projection = {
                "created_utc"
        };
        String selection = null;
        String[] selectionArgs = null;
        // The LIMIT is carried inside the sort-order string, so at most one row, the newest, is
        // expected back.
        String sortOrder = "created_utc DESC LIMIT " + String.valueOf(limit);
        Cursor cursor = context.getContentResolver().query(MonitorForRedditContract.Mention.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Long created_utc = cursor.getLong(cursor.getColumnIndex("created_utc"));
                    Mention mention = new Mention();
                    mention.setCreated_utc(created_utc);

                    result = mention;
                }
            } finally {
                cursor.close();
            }
        }
        // When no row was read this gives 0, so any mention with a positive creation time counts
        // as newer; otherwise Mention converts the stored value to milliseconds.
        return result == null ? 0L : result.getCreated_utcMillis();
    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When "wifi_only" is unset it counts as false, so any connected network is accepted.
        boolean wifiOnly = preferences.getBoolean("wifi_only", false);
        if (wifiOnly) {
            // With wifi_only on, only an active, connected Wi-Fi network counts; a null active
            // network gives false either way.
            return (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected());
        }
        return (activeNetwork != null && activeNetwork.isConnected());
    }
}
