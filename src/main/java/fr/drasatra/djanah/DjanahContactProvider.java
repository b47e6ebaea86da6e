/*
 * Exposes one SQLite table of contact rows through Android's ContentProvider interface. onCreate
 * only builds the open helper, which opens or creates the database file when a CRUD method first
 * asks for it. Each CRUD method reads a numeric row id from the URI's last segment through getId.
 * When an id is present, the operation is limited to the row with that DJANAH_CONTACT_ID;
 * otherwise query and delete pass the caller's selection through. Writes notify the content
 * resolver so that observers of the URI can re-query.
 */
package fr.drasatra.djanah;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class DjanahContactProvider extends ContentProvider {
    public static final String CONTENT_PROVIDER_DB_NAME = "djanahcontactprovider.db";
    public static final int CONTENT_PROVIDER_DB_VERSION = 1;
    public static final String CONTENT_PROVIDER_MIME = "vnd.android.cursor.item/vnd.ives.djanah.content.provider.djanahcontact";
    public static final String CONTENT_PROVIDER_TABLE_NAME = "djanahcontact";
    public static final Uri CONTENT_URI = Uri.parse("content://fr.drasatra.canvrscontacts");
    private static String TAG = "fr.drasatra.djanah.DjanahContactProvider";
    /**
     * Set in onCreate; every CRUD method dereferences it, so onCreate must have run first.
     */
    private DatabaseHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // SQLiteOpenHelper calls onUpgrade only when this number goes up.
            super(context, DjanahContactProvider.CONTENT_PROVIDER_DB_NAME, null, CONTENT_PROVIDER_DB_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            // DJANAH_CONTACT_ID is declared INTEGER PRIMARY KEY, which makes it SQLite's rowid, so
            // the id returned by insert is the same number getId later parses from the row URI.
            db.execSQL("CREATE TABLE djanahcontact (DJANAH_CONTACT_ID INTEGER PRIMARY KEY,DJANAH_CONTACT_NAME VARCHAR(50),DJANAH_CONTACT_MAIN_PHONE VARCHAR(20),DJANAH_CONTACT_MOBILE_PHONE VARCHAR(20),DJANAH_CONTACT_SIP VARCHAR(30),DJANAH_CONTACT_EMAIL VARCHAR(80),DJANAH_CONTACT_STATUS VARCHAR(20),DJANAH_CONTACT_ADDRESS VARCHAR(255),DJANAH_CONTACT_NOTES VARCHAR(255));");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Moving to a higher version drops the table and recreates it empty, discarding every
            // stored contact.
            db.execSQL("DROP TABLE IF EXISTS djanahcontact");
            onCreate(db);
        }
    }

    // Returns the row id from the last path segment, or -1 if there is none
    private long getId(Uri uri) {
        // A URI with no path gives null here; a non-numeric segment such as the table name falls
        // through the catch. Both give -1.
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null) {
            try {
                return Long.parseLong(lastPathSegment);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Number Format Exception : " + e);
            }
        }
        return -1;
    }

    public boolean onCreate() {
        this.dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        long id = getId(uri);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // Without a numeric id, update changes nothing and returns 0; the where and whereArgs
        // parameters are not used on either path.
        if (id >= 0) {
            try {
                getContext().getContentResolver().notifyChange(uri, null);
                // Returns the count of rows changed, 0 or 1 because the id is the primary key; any
                // exception is logged and gives 0.
                return db.update(CONTENT_PROVIDER_TABLE_NAME, values, "DJANAH_CONTACT_ID=" + id, null);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
            }
        }
        return 0;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = getId(uri);
        int count = 0;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            if (id < 0) {
                getContext().getContentResolver().notifyChange(uri, null);
                // No id in the URI: the caller's selection decides the rows, and a null selection
                // removes every row of the table.
                count = db.delete(CONTENT_PROVIDER_TABLE_NAME, selection, selectionArgs);
            } else {
                getContext().getContentResolver().notifyChange(uri, null);
                count = db.delete(CONTENT_PROVIDER_TABLE_NAME, "DJANAH_CONTACT_ID=" + id, selectionArgs);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
        return count;
    }

    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try {
            // insertOrThrow throws on constraint failures instead of returning -1, so most
            // failures reach the catch; both failure paths return null.
            long rowId = db.insertOrThrow(CONTENT_PROVIDER_TABLE_NAME, null, values);
            if (rowId != -1) {
                // For example, a base URI ending in /djanahcontact and rowId 7 give a URI ending
                // in /djanahcontact/7.
                Uri inserted = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(inserted, null);
                return inserted;
            }
            Log.e(TAG, String.format("%s : Failed to insert [%s]", values, uri));
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
        return null;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long id = getId(uri);
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (id < 0) {
            return db.query(CONTENT_PROVIDER_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        }
        // A single-row query ignores the caller's selection, selectionArgs and sortOrder.
        return db.query(CONTENT_PROVIDER_TABLE_NAME, projection, "DJANAH_CONTACT_ID=" + id, null, null, null, null);
    }

    public String getType(Uri uri) {
        // The same item MIME type is returned for every URI, whether or not it names a single row.
        return CONTENT_PROVIDER_MIME;
    }
}
