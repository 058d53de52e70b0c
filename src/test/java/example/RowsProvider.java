/*
 * The device's call log ("calls") and sent SMS box ("sent") for the examples and tests: one SQLite
 * table per store, queried with the caller's selection.
 */
package example;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public final class RowsProvider extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * Creates and attaches a provider for the authority, so resolver queries on it reach this
     * instance; keep the returned object to add rows.
     */
    public static RowsProvider register(String authority) {
        return Robolectric.setupContentProvider(RowsProvider.class, authority);
    }

    /**
     * Call rows keep the number in the number column, and any other table keeps it in address;
     * columns left unset stay null.
     */
    public void add(String table, String number, String body, long date, long duration) {
        ContentValues row = new ContentValues();
        row.put(table.equals("calls") ? "number" : "address", number);
        row.put("body", body);
        row.put("date", date);
        row.put("duration", duration);
        db.insert(table, null, row);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so rows last only as long as this provider.
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"calls", "sent"}) {
            db.execSQL("CREATE TABLE " + table + " (number TEXT, address TEXT, body TEXT, date INTEGER, duration INTEGER)");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The table is the uri's last path segment, so a uri ending in sent reads table sent.
        return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes through the resolver store nothing; rows go in only through add.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
