/*
 * Rebuilds a local SQLite database from a cursor. The old database is deleted, a favorites table
 * is created with the cursor's column names as untyped columns, and every row is inserted inside
 * one transaction, each value keeping the storage type the cursor reports. A RuntimeException
 * during the copy makes the method return false, and the database is closed in every case.
 */
package com.syteza.theme.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Keeps a local copy of the launcher's layout: the app database databases/<name> with a
 * favorites table holding the rows of the launcher's favorites.
 */
public class LauncherDbHelper {

    private final Context mContext;

    public LauncherDbHelper(Context context) {
        mContext = context;
    }

    /**
     * Replaces databases/<name> with a favorites table of the cursor's columns and rows. Returns
     * false for a null cursor or when the copy fails; the cursor is left open.
     */
    public boolean createLocalDb(String name, Cursor c) {
        if (c == null) {
            return false;
        }
        File dbFile = mContext.getDatabasePath(name);
        // Deleting first means a rerun starts from an empty file.
        mContext.deleteDatabase(name);
        // The databases directory may not exist yet on first use.
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            String[] columns = c.getColumnNames();
            StringBuilder sql = new StringBuilder("CREATE TABLE favorites (");
            for (int i = 0; i < columns.length; i++) {
                // Each name is double-quoted with inner quotes doubled, so a name with spaces or a
                // keyword still works; for example, a"b becomes "a""b". No type is declared, so
                // values keep their own storage type.
                sql.append(i > 0 ? ", " : "").append('"').append(columns[i].replace("\"", "\"\""))
                        .append('"');
            }
            db.execSQL(sql.append(')').toString());
            db.beginTransaction();
            // Rewinds to before the first row, so all rows are copied whatever position the caller
            // left the cursor at.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < columns.length; i++) {
                    // FIELD_TYPE_NULL falls to the default and is stored as NULL.
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            values.put(columns[i], c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            values.put(columns[i], c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            values.put(columns[i], c.getBlob(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            values.put(columns[i], c.getString(i));
                            break;
                        default:
                            values.putNull(columns[i]);
                    }
                }
                // insertOrThrow raises SQLException, a RuntimeException, so a failed row makes the
                // method return false instead of being skipped.
                db.insertOrThrow("favorites", null, values);
            }
            // Marking the transaction successful before endTransaction commits all the inserted
            // rows together.
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
