/*
 * install writes the grid to the system setting, grants the read permission only when the manifest
 * requests it, and registers the provider with Robolectric under its authority. onCreate only
 * builds a SQLiteOpenHelper, so the favorites table is filled by loadDefaultLayout when query
 * first opens the database, the same routine DeviceFiles uses to write the system's layout files.
 * query checks the read permission first, returns null for a URI whose last path segment is not
 * favorites, and insert, update and delete all throw. In loadDefaultLayout, rows go into container
 * -100 or -101, or into the folder row's id for the folder's apps, and every row is one cell high.
 */
package stubs;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Settings;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Stands in for the launcher's settings provider, content://com.syteza.launcher.settings/favorites:
 * the launcher's home screen layout (apps, folders, widgets and the dock) in a favorites table,
 * readable by apps that hold com.syteza.launcher.permission.READ_SETTINGS. Like the launcher, it
 * starts from its default layout and publishes its grid ("<columns>x<rows>") in the system setting
 * extra_new_layout_config.
 */
public class LauncherSettingsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.syteza.launcher.settings";
    public static final String READ_SETTINGS = "com.syteza.launcher.permission.READ_SETTINGS";
    public static final String GRID = "4x5";

    private static final String[] APPS = {
        "com.android.settings/.Settings", "Settings",
        "com.android.camera/.Camera", "Camera",
        "com.android.gallery3d/.app.GalleryActivity", "Gallery",
        "com.android.calendar/.AllInOneActivity", "Calendar",
        "com.android.deskclock/.DeskClock", "Clock",
        "com.android.email/.activity.Welcome", "Email",
        "com.android.music/.MusicBrowserActivity", "Music",
        "com.android.calculator2/.Calculator", "Calculator",
    };
    private static final String[] DOCK = {
        "com.android.dialer/.DialtactsActivity", "Phone",
        "com.android.mms/.ui.ConversationList", "Messages",
        "com.android.browser/.BrowserActivity", "Browser",
        "com.android.contacts/.activities.PeopleActivity", "Contacts",
    };
    private static final String[] FOLDER = {
        "com.android.documentsui/.LauncherActivity", "Files",
        "com.android.soundrecorder/.SoundRecorder", "Recorder",
        "com.android.fmradio/.FmMainActivity", "Radio",
    };

    private SQLiteOpenHelper mHelper;

    /**
     * Registers the provider under its authority, as the launcher's package does on a device, and
     * grants its read permission to the app when the app's manifest asks for it.
     */
    public static LauncherSettingsProvider install(Context context)
            throws PackageManager.NameNotFoundException {
        Settings.System.putString(context.getContentResolver(), "extra_new_layout_config", GRID);
        String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (requested != null && Arrays.asList(requested).contains(READ_SETTINGS)) {
            Shadows.shadowOf((Application) context.getApplicationContext())
                    .grantPermissions(READ_SETTINGS);
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.readPermission = READ_SETTINGS;
        return Robolectric.buildContentProvider(LauncherSettingsProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "stub_launcher_settings.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                loadDefaultLayout(db, false);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Creates the favorites table with the launcher's default first screen: a weather widget (or
     * for the two-layer layout a clock widget), two rows of apps, a folder, the search bar, the
     * dock, and one app on a second screen.
     */
    public static void loadDefaultLayout(SQLiteDatabase db, boolean twoLayer) {
        db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT,"
                + " container INTEGER, screen INTEGER, cellX INTEGER, cellY INTEGER, spanX INTEGER,"
                + " spanY INTEGER, itemType INTEGER, appWidgetProvider TEXT, rank INTEGER)");
        widget(db, twoLayer ? "com.google.android.deskclock/.widget.DigitalAppWidgetProvider"
                : "com.syteza.weather/.WeatherWidgetProvider", 0, 4);
        for (int i = 0; i < APPS.length; i += 2) {
            add(db, APPS[i + 1], APPS[i], -100, 0, (i / 2) % 4, 1 + i / 8, 1, 0, 0);
        }
        long folder = add(db, "Tools", null, -100, 0, 0, 3, 1, 2, 0);
        for (int i = 0; i < FOLDER.length; i += 2) {
            add(db, FOLDER[i + 1], FOLDER[i], (int) folder, 0, i / 2, 0, 1, 0, i / 2);
        }
        if (twoLayer) {
            widget(db, "com.google.android.googlequicksearchbox/.SearchWidgetProvider", 4, 4);
        } else {
            add(db, "com.syteza.launcher.SearchWidgetView", null, -100, 0, 0, 4, 4, 7, 0);
        }
        for (int i = 0; i < DOCK.length; i += 2) {
            add(db, DOCK[i + 1], DOCK[i], -101, i / 2, i / 2, 0, 1, 0, 0);
        }
        add(db, "Notes", "com.android.notes/.NotesList", -100, 1, 0, 0, 1, 0, 0);
    }

    private static void widget(SQLiteDatabase db, String provider, int cellY, int spanX) {
        ContentValues v = values(null, null, -100, 0, 0, cellY, spanX, 4, 0);
        v.put("appWidgetProvider", provider);
        db.insert("favorites", null, v);
    }

    private static long add(SQLiteDatabase db, String title, String component, int container,
            int screen, int cellX, int cellY, int spanX, int itemType, int rank) {
        return db.insert("favorites", null,
                values(title, component, container, screen, cellX, cellY, spanX, itemType, rank));
    }

    private static ContentValues values(String title, String component, int container, int screen,
            int cellX, int cellY, int spanX, int itemType, int rank) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("intent", component == null ? null : "#Intent;action=android.intent.action.MAIN;"
                + "category=android.intent.category.LAUNCHER;component=" + component + ";end");
        v.put("container", container);
        v.put("screen", screen);
        v.put("cellX", cellX);
        v.put("cellY", cellY);
        v.put("spanX", spanX);
        v.put("spanY", 1);
        v.put("itemType", itemType);
        v.put("rank", rank);
        return v;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(READ_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading " + uri + " requires "
                    + READ_SETTINGS);
        }
        if (!"favorites".equals(uri.getLastPathSegment())) {
            return null;
        }
        return mHelper.getReadableDatabase().query("favorites", projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Only the launcher writes its layout");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Only the launcher writes its layout");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Only the launcher writes its layout");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
