package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Stands in for the system themes provider content://com.syteza.themes.provider.themesprovider:
 * the tables Themes (one row per theme whose previews are saved, read by the home-screen widget)
 * and NameList (the themes' names per language) in SQLite, each change announced on /Themes; and
 * the theme files under /files/&lt;path&gt; that the system reads when switching icons, opened
 * with mode r (read), w (write, replacing) or d (delete).
 */
public class ThemesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.syteza.themes.provider.themesprovider";
    public static final Uri THEMES_URI = Uri.parse("content://" + AUTHORITY + "/Themes");

    private SQLiteOpenHelper mHelper;

    /** Registers the provider under its authority, as the system does at boot. */
    static ThemesProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        return Robolectric.buildContentProvider(ThemesProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "stub_themes_provider.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Themes (_id INTEGER PRIMARY KEY, theme TEXT UNIQUE,"
                        + " portraitImagePath TEXT, landscapeImagePath TEXT, loaded INTEGER,"
                        + " previewSaved INTEGER, isOnlineTheme INTEGER, isDownloaded INTEGER)");
                db.execSQL("CREATE TABLE NameList (_id INTEGER PRIMARY KEY, NameIndex TEXT UNIQUE,"
                        + " theme TEXT, language TEXT, country TEXT, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!"Themes".equals(table) && !"NameList".equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(THEMES_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), THEMES_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        changed();
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        changed();
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The provider's copy of a theme file, e.g. /files/res.zip. */
    public File file(String path) {
        return new File(getContext().getDir("themesprovider", Context.MODE_PRIVATE), path);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (!path.startsWith("/files/")) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = file(path.substring("/files/".length()));
        switch (mode) {
            case "d":
                file.delete();
                return null;
            case "w":
                file.getParentFile().mkdirs();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            default:
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
