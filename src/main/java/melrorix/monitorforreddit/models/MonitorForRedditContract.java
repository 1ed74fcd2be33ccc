/*
 * Holds the constants of the two-table schema: table and column names, content URIs under one
 * authority, default sort orders, and SQL strings for creating, dropping and joining tables. The
 * SQL is assembled from the private fragments at the bottom. Keyword and Mention implement
 * BaseColumns, so both tables get an _id column, and getExplicitColumnName prefixes a table name
 * so joined queries can tell the two _id columns apart. The provider matches its URIs against
 * AUTHORITY and picks its tables from the join strings.
 */
package melrorix.monitorforreddit.models;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This class defines the
 * URI constants, methods, and static constructs
 */
public final class MonitorForRedditContract {
    private MonitorForRedditContract() {}

    /**
     * Authority for the content provider
     */
    public static final String AUTHORITY = "MonitorForRedditContentProvider";

    public static final class Keyword implements BaseColumns {
        private Keyword() {}

        public static final String TABLE_NAME = "keyword";
        public static final String COLUMN_NAME_KEYWORD = "keyword";
        public static final String COLUMN_NAME_CREATED = "created";
        public static final String COLUMN_NAME_NOTIFICATIONS_ENABLED = "notifications_enabled";
        public static final String COLUMN_NAME_DELETED_AT = "deleted_at";
        public static final String COLUMN_NAME_LAST_ACCESSED = "last_accessed";

        public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "keywords");

        //SQL
		//Default sort order keywords by keyword, ignore case
		public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_KEYWORD + " COLLATE NOCASE";

        /**
         * This builds, for example, "CREATE TABLE keyword (_id INTEGER PRIMARY KEY
         * AUTOINCREMENT,keyword TEXT,..."; notifications_enabled defaults to 1 and last_accessed
         * to 0 when an insert omits them.
         */
        public static final String SQL_CREATE_ENTRIES = CREATE_TABLE + Keyword.TABLE_NAME + " " +
                "(" +
                Keyword._ID + " INTEGER" + PRIMARY_KEY + AUTOINCREMENT + COMMA_SEP +
                Keyword.COLUMN_NAME_KEYWORD + TEXT_TYPE + COMMA_SEP +
                Keyword.COLUMN_NAME_CREATED + INTEGER_TYPE + COMMA_SEP +
                Keyword.COLUMN_NAME_NOTIFICATIONS_ENABLED + INTEGER_TYPE + DEFAULT + 1 + COMMA_SEP +
                Keyword.COLUMN_NAME_DELETED_AT + INTEGER_TYPE + COMMA_SEP +
                Keyword.COLUMN_NAME_LAST_ACCESSED + INTEGER_TYPE + DEFAULT + 0 +
                ")";

        public static final String SQL_DELETE_ENTRIES = DROP_TABLE + Keyword.TABLE_NAME;

        /**
         * This yields "keyword LEFT OUTER JOIN mention ON (keyword._id = mention.keyword_id)". A
         * keyword with no mentions still produces one row, with its mention columns null.
         */
        public static final String SQL_JOIN_MENTION = Keyword.TABLE_NAME +
                " LEFT OUTER JOIN " + Mention.TABLE_NAME +
                " ON (" + Keyword.getExplicitColumnName(Keyword._ID) +
                " = " + Mention.getExplicitColumnName(Mention.COLUMN_NAME_KEYWORD_ID) + ")";

        /**
         * Qualification is needed in joins because both tables have an _id column.
         */
        public static String getExplicitColumnName(String columnName) {
            return TABLE_NAME + "." + columnName;
        }
    }

    public static final class Mention implements BaseColumns {
        private Mention() {}

        public static final String TABLE_NAME = "mention";
        /**
         * This is a separate text column; it is not the integer _id key.
         */
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_LINK_ID = "link_id";
        public static final String COLUMN_NAME_LINK_TITLE = "link_title";
        public static final String COLUMN_NAME_LINK_AUTHOR = "link_author";
        public static final String COLUMN_NAME_AUTHOR = "author";
        public static final String COLUMN_NAME_SUBREDDIT = "subreddit";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_LINK_URL = "link_url";
        public static final String COLUMN_NAME_SELFTEXT = "selftext";
        public static final String COLUMN_NAME_BODY = "body";
        public static final String COLUMN_NAME_OVER_18 = "over_18";
        public static final String COLUMN_NAME_CREATED_UTC = "created_utc";
        public static final String COLUMN_NAME_PERMALINK = "permalink";
        public static final String COLUMN_NAME_KEYWORD_ID = "keyword_id";

        public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "mentions");

        //SQL
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_CREATED_UTC + " DESC";

        /**
         * keyword_id is left unqualified because only the mention table has it, giving "mention
         * JOIN keyword ON (keyword_id = keyword._id)".
         */
        public static final String SQL_JOIN_KEYWORD = Mention.TABLE_NAME + " JOIN " + Keyword.TABLE_NAME +
                " ON (" + Mention.COLUMN_NAME_KEYWORD_ID + " = " + Keyword.getExplicitColumnName(Keyword._ID) + ")";



        /**
         * SQLite applies ON DELETE CASCADE, which removes a keyword's mentions when the keyword is
         * deleted, only while foreign key enforcement is on for the connection.
         */
        public static final String SQL_CREATE_ENTRIES = CREATE_TABLE + Mention.TABLE_NAME + " (" +
                Mention._ID + INTEGER_TYPE + PRIMARY_KEY + AUTOINCREMENT + COMMA_SEP +
                Mention.COLUMN_NAME_ID + TEXT_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_LINK_ID + TEXT_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_LINK_TITLE + TEXT_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_LINK_AUTHOR + TEXT_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_AUTHOR + TEXT_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_SUBREDDIT + TEXT_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_URL + TEXT_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_LINK_URL + TEXT_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_SELFTEXT + TEXT_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_BODY + TEXT_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_OVER_18 + INTEGER_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_CREATED_UTC + INTEGER_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_PERMALINK + TEXT_TYPE + COMMA_SEP +
                Mention.COLUMN_NAME_KEYWORD_ID + INTEGER_TYPE + COMMA_SEP +
                FOREIGN_KEY + "(" + Mention.COLUMN_NAME_KEYWORD_ID + ")" +
                REFERENCES + Keyword.TABLE_NAME + "(" + Keyword._ID + ")" +
                DELETE_CASCADE +
                ");";

        /**
         * IF EXISTS keeps the drop from failing when the table is absent.
         */
        public static final String SQL_DELETE_ENTRIES = DROP_TABLE + Mention.TABLE_NAME;

        public static String getExplicitColumnName(String columnName) {
            return TABLE_NAME + "." + columnName;
        }

    }

    /**
     * Each fragment carries its own spacing, for example the trailing space in "CREATE TABLE " and
     * the leading space in " TEXT". As private static final literals they are compile-time
     * constants, so the nested classes above can use them before these declarations.
     */
    private static final String CREATE_TABLE = "CREATE TABLE ";
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    private static final String AUTOINCREMENT = " AUTOINCREMENT";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String DEFAULT = " DEFAULT ";
    private static final String FOREIGN_KEY = "FOREIGN KEY";
    private static final String REFERENCES = " REFERENCES ";
    private static final String DELETE_CASCADE = " ON DELETE CASCADE";
    private static final String COMMA_SEP = ",";
}
