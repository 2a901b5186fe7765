/*
 * Lets the platform start app initialization: when the system creates this provider, onCreate
 * hands the context to the AppInitializer singleton to discover and run the Initializers. Every
 * content operation throws IllegalStateException.
 */
package androidx.startup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created by the system at app start; runs the Initializers named in its manifest meta-data.
 * It serves no content.
 */
public final class InitializationProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Runs as the provider is created, which the system does before the Application's
        // onCreate; a StartupException from discovery propagates out of onCreate.
        AppInitializer.getInstance(getContext()).discoverAndInitialize();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public String getType(Uri uri) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }
}
