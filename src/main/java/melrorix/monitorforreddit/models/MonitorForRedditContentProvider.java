/*
 * Exposes the keyword and mention tables through content URIs. A static UriMatcher maps four paths
 * to codes: a collection path and a single-row path with a numeric id for each table. Each of
 * query, insert, delete and update switches on that code to pick a table, and for single-row URIs
 * it uses an _id clause built by getSingleSelectionClause. All operations share dbHelper, which is
 * created in onCreate. bulkInsert reuses the private insert overload on one database handle inside
 * a transaction. Unknown URIs throw UnsupportedOperationException.
 */
package melrorix.monitorforreddit.models;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class MonitorForRedditContentProvider extends ContentProvider {
    /**
     * Odd codes are whole collections; even codes are single rows addressed by the trailing
     * numeric id.
     */
    private static final int URI_CODE_KEYWORDS = 1;
    private static final int URI_CODE_KEYWORD = 2;
    private static final int URI_CODE_MENTIONS = 3;
    private static final int URI_CODE_MENTION = 4;

    private static final UriMatcher URI_MATCHER;
    static {
        //Build the URI Matcher
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(MonitorForRedditContract.AUTHORITY, "keywords", URI_CODE_KEYWORDS);
        // The # wildcard matches only a numeric segment, so keywords/abc gives NO_MATCH and falls
        // to the default branches.
        URI_MATCHER.addURI(MonitorForRedditContract.AUTHORITY, "keywords/#", URI_CODE_KEYWORD);
        URI_MATCHER.addURI(MonitorForRedditContract.AUTHORITY, "mentions", URI_CODE_MENTIONS);
        URI_MATCHER.addURI(MonitorForRedditContract.AUTHORITY, "mentions/#", URI_CODE_MENTION);
    }

    /**
     * Shared by every operation below and null until onCreate has run.
     */
    private MonitorForRedditSQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new MonitorForRedditSQLiteOpenHelper(getContext());
        // Returning false tells the framework the provider failed to start; true means a writable
        // database was obtained.
        return dbHelper.getWritableDatabase() != null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        //Build the query
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // The check is case-insensitive, so "GROUP BY" or "Group By" anywhere in the selection
        // switches to the LEFT OUTER JOIN, which keeps keywords with no mentions. groupBy is
        // passed as null further down, so any grouping has to travel inside the selection string.
        switch (URI_MATCHER.match(uri)) {
            case URI_CODE_KEYWORDS:
                //Join with mentions when the selection groups rows
                if (selection != null && selection.toLowerCase().contains("group by"))
                    queryBuilder.setTables(MonitorForRedditContract.Keyword.SQL_JOIN_MENTION);
                else
                    queryBuilder.setTables(MonitorForRedditContract.Keyword.TABLE_NAME);
                break;
            case URI_CODE_KEYWORD:
                queryBuilder.setTables(MonitorForRedditContract.Keyword.TABLE_NAME);
                // The query builder ANDs this id clause with any selection the caller passes.
                queryBuilder.appendWhere(getSingleSelectionClause(uri));
                break;
            case URI_CODE_MENTIONS:
                // This always uses the inner join, so mentions without a matching keyword row are
                // left out. Both tables have _id, so an unqualified _id in the projection or
                // selection is ambiguous; qualify it with getExplicitColumnName.
                queryBuilder.setTables(MonitorForRedditContract.Mention.SQL_JOIN_KEYWORD);
                break;
            case URI_CODE_MENTION:
                // Single mentions are read from the mention table alone, with no join.
                queryBuilder.setTables(MonitorForRedditContract.Mention.TABLE_NAME);
                queryBuilder.appendWhere(getSingleSelectionClause(uri));
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }

        //Execute the query
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Grouping and having are always null here; see the GROUP BY note above.
        return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Every URI, known or not, reports no MIME type.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return insert(uri, values, db);
    }

    /**
     * Only collection URIs are accepted. The result echoes the URI that was passed in rather than
     * a row URI, and it is null when SQLiteDatabase.insert reports failure with -1.
     */
    private Uri insert(@NonNull Uri uri, ContentValues values, SQLiteDatabase db) {
        long rowID;

        switch(URI_MATCHER.match(uri)) {
            case URI_CODE_KEYWORDS:
                rowID = db.insert(MonitorForRedditContract.Keyword.TABLE_NAME, null, values);
                break;
            case URI_CODE_MENTIONS:
                rowID = db.insert(MonitorForRedditContract.Mention.TABLE_NAME, null, values);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        return rowID < 0 ? null : uri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int numberOfRowsAffected;

        switch (URI_MATCHER.match(uri)) {
            case URI_CODE_KEYWORDS:
                // With a null selection, SQLiteDatabase.delete removes every row of the table.
                numberOfRowsAffected = db.delete(MonitorForRedditContract.Keyword.TABLE_NAME, selection, selectionArgs);
                break;
            case URI_CODE_KEYWORD:
                // For single-row URIs the caller's selection is replaced by the id clause, not
                // combined with it; selectionArgs are still passed through.
                numberOfRowsAffected = db.delete(MonitorForRedditContract.Keyword.TABLE_NAME, getSingleSelectionClause(uri), selectionArgs);
                break;
            case URI_CODE_MENTIONS:
                numberOfRowsAffected = db.delete(MonitorForRedditContract.Mention.TABLE_NAME, selection, selectionArgs);
                break;
            case URI_CODE_MENTION:
                numberOfRowsAffected = db.delete(MonitorForRedditContract.Mention.TABLE_NAME, getSingleSelectionClause(uri), selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        return numberOfRowsAffected;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int numberOfRowsAffected;
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        switch (URI_MATCHER.match(uri)) {
            case URI_CODE_KEYWORDS:
                numberOfRowsAffected = db.update(MonitorForRedditContract.Keyword.TABLE_NAME, values, selection, selectionArgs);
                break;
            case URI_CODE_KEYWORD:
                // The same single-row rule as in delete applies: the id clause replaces the
                // caller's selection.
                numberOfRowsAffected = db.update(MonitorForRedditContract.Keyword.TABLE_NAME, values, getSingleSelectionClause(uri), selectionArgs);
                break;
            case URI_CODE_MENTIONS:
                numberOfRowsAffected = db.update(MonitorForRedditContract.Mention.TABLE_NAME, values, selection, selectionArgs);
                break;
            case URI_CODE_MENTION:
                numberOfRowsAffected = db.update(MonitorForRedditContract.Mention.TABLE_NAME, values, getSingleSelectionClause(uri), selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        return numberOfRowsAffected;
    }

    private static String getSingleSelectionClause(Uri uri) {
        return MonitorForRedditContract.Keyword._ID +  "=" + uri.getLastPathSegment();
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The result is the number of values supplied, not the number stored; an insert that
        // returns null still counts.
        int numValues = values.length;
        // Running every insert in one transaction makes SQLite commit once instead of once per
        // row. The transaction ends even when an insert throws, so the database stays usable.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                insert(uri, value, db);
            }
            // Reached only when no insert threw. If an unknown URI throws, endTransaction runs
            // without this call and every row in the batch is rolled back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return numValues;
    }
}
