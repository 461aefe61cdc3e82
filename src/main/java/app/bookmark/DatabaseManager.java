/*
 * Keeps bookmarks and recently used points in one SQLite file through a single shared helper,
 * which FakeGPS sets up with the application context at the start of its onCreate. Until init
 * runs, getInstance returns null. Bookmarks are read back ordered by rank. Inserts, edits, deletes
 * and rank rewrites go to the writable database, and recent points are only inserted here. Both
 * tables hold lat and lng as TEXT, matching Bookmark's string fields.
 */
package app.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarks and recent points in SQLite. init opens it once for the application, and getInstance
 * hands it out from then on.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    /**
     * The shared helper, replaced only by init.
     */
    private static DatabaseManager instance;
    /**
     * Kept only so init can tell whether it is handed the same context again.
     */
    private final Context context;

    /**
     * Private, so only init creates one. SQLiteOpenHelper opens "fakegps.db" at schema version 1
     * and calls onCreate the first time the file has to be created.
     */
    private DatabaseManager(Context context) {
        super(context, "fakegps.db", null, 1);
        this.context = context;
    }

    public static synchronized void init(Context applicationContext) {
        // A repeat call with the same context keeps the existing helper. A different context
        // builds a new one.
        if (instance == null || instance.context != applicationContext) {
            instance = new DatabaseManager(applicationContext);
        }
    }

    public static synchronized DatabaseManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the bookmark table has a rank column; recent rows keep title, position and snippet
        // alone.
        db.execSQL("CREATE TABLE bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, lat TEXT, lng TEXT, snippet TEXT, rank INTEGER)");
        db.execSQL("CREATE TABLE recent (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, lat TEXT, lng TEXT, snippet TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Leaves out id and rank. updateBookmark therefore never changes a rank, and the same map fits
     * the recent table, which has no rank column.
     */
    private static ContentValues values(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("title", bookmark.title);
        values.put("lat", bookmark.lat);
        values.put("lng", bookmark.lng);
        values.put("snippet", bookmark.snippet);
        return values;
    }

    /**
     * The id as text, for the "id = ?" placeholder.
     */
    private static String[] idArg(Bookmark bookmark) {
        return new String[]{Long.toString(bookmark.id)};
    }

    /**
     * All bookmarks, lowest rank first.
     */
    public List<Bookmark> getBookmarks() {
        List<Bookmark> bookmarks = new ArrayList<>();
        // Ordered by rank, then by id, so equal ranks keep insertion order. Ranks 2, 99999999 and
        // 1 come back as 1, 2, 99999999.
        Cursor cursor = getReadableDatabase().query("bookmark",
                new String[]{"id", "title", "lat", "lng", "snippet", "rank"}, null, null, null, null, "rank, id");
        try {
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark();
                // The column indexes follow the projection above: 0 id through 5 rank.
                bookmark.id = cursor.getLong(0);
                bookmark.title = cursor.getString(1);
                bookmark.lat = cursor.getString(2);
                bookmark.lng = cursor.getString(3);
                bookmark.snippet = cursor.getString(4);
                bookmark.rank = cursor.getInt(5);
                bookmarks.add(bookmark);
            }
        } finally {
            // Closed in finally, so the cursor is released even when a read throws.
            cursor.close();
        }
        return bookmarks;
    }

    public void insertBookmark(Bookmark bookmark) {
        ContentValues values = values(bookmark);
        values.put("rank", bookmark.rank);
        // insert returns the new row id, or -1 when the row could not be written. Storing it here
        // lets later update and delete calls find this row.
        bookmark.id = getWritableDatabase().insert("bookmark", null, values);
    }

    public void updateBookmark(Bookmark bookmark) {
        // Matches by id. If no row has that id, nothing changes.
        getWritableDatabase().update("bookmark", values(bookmark), "id = ?", idArg(bookmark));
    }

    public void deleteBookmark(Bookmark bookmark) {
        getWritableDatabase().delete("bookmark", "id = ?", idArg(bookmark));
    }

    /**
     * Writes every bookmark's rank in one transaction.
     */
    public void updateRanks(List<Bookmark> bookmarks) {
        SQLiteDatabase db = getWritableDatabase();
        // All rank writes commit together. If one throws before setTransactionSuccessful,
        // endTransaction rolls back the whole batch.
        db.beginTransaction();
        try {
            for (Bookmark bookmark : bookmarks) {
                ContentValues values = new ContentValues();
                values.put("rank", bookmark.rank);
                db.update("bookmark", values, "id = ?", idArg(bookmark));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void addRecent(Bookmark bookmark) {
        // Each call adds a new row with its own autoincrement id, even for a point already in the
        // table.
        getWritableDatabase().insert("recent", null, values(bookmark));
    }
}
