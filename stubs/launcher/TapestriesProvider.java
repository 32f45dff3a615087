/*
 * Stand-in for the launcher's tapestries provider (content://com.android.youilauncher.settings),
 * which belongs to the launcher app: it keeps the tapestries inserted into it and answers the
 * "subject=?" query that the discovery service makes with their guid and subject columns.
 */
package launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class TapestriesProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.youilauncher.settings";
    public static final Uri TAPESTRIES = Uri.parse("content://" + AUTHORITY + "/tapestries");

    private final List<ContentValues> tapestries = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"guid", "subject"});
        for (ContentValues tapestry : tapestries) {
            if ("subject=?".equals(selection) && !selectionArgs[0].equals(tapestry.getAsString("subject"))) {
                continue;
            }
            cursor.addRow(new Object[] {tapestry.getAsString("guid"), tapestry.getAsString("subject")});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        tapestries.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, values.getAsString("guid"));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
