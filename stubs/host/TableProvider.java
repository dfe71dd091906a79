package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the system content providers that the library queries (sms, mms, rms, call_log,
 * com.miui.browser, records, downloads). It is not those providers: one in-memory SQLite database,
 * one table per URI, named by the URI's last path segment or, for a URI without a path, by its
 * authority. The given projection, selection and arguments run for real. Register it with
 * Robolectric.setupContentProvider and create the tables through getDatabase().
 */
public class TableProvider extends ContentProvider {
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        return true;
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    private static String table(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null ? last : uri.getAuthority();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDatabase.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike the platform's SMS and call log providers, which give a
        // MIME type for the URIs they serve.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(mDatabase.insert(table(uri), null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabase.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDatabase.update(table(uri), values, selection, selectionArgs);
    }
}
