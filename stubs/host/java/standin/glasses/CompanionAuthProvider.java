package standin.glasses;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.UUID;

/**
 * Stand-in for the companion app's token provider (content://…cxrl.provider/thirdAuth): the user is
 * taken as logged in and granting, so every caller package gets a fresh token in column "token".
 * The projection names the permissions asked for; the selection is the caller's package.
 */
public class CompanionAuthProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] permissions, String callerPackage, String[] args, String sort) {
        if (!"/thirdAuth".equals(uri.getPath()) || callerPackage == null) return null;
        MatrixCursor cursor = new MatrixCursor(new String[] {"token"});
        cursor.addRow(new Object[] {UUID.randomUUID().toString()});
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
