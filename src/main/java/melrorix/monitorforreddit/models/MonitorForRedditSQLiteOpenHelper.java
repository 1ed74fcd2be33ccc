/*
 * Opens MonitorForReddit.db at version 1 through SQLiteOpenHelper. The helper calls onCreate when
 * the file is new, and onUpgrade when DATABASE_VERSION is raised above the stored version.
 */
package melrorix.monitorforreddit.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the keyword and mention tables from MonitorForRedditContract. An upgrade drops both and
 * creates them again.
 */
public class MonitorForRedditSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "MonitorForReddit.db";
    private static final int DATABASE_VERSION = 1;

    public MonitorForRedditSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MonitorForRedditContract.Keyword.SQL_CREATE_ENTRIES);
        db.execSQL(MonitorForRedditContract.Mention.SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops mention first, then keyword, then recreates both, so an upgrade discards every
        // stored keyword and mention.
        db.execSQL(MonitorForRedditContract.Mention.SQL_DELETE_ENTRIES);
        db.execSQL(MonitorForRedditContract.Keyword.SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
