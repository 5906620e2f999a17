/*
 * Apps whose scan is still owed (their install scan failed), kept in DBAdapter's PENDING_APPS
 * table. create runs once at application start; getInstance returns null before that.
 */
package app.scan.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.DBAdapter;

import java.util.ArrayList;

public final class PendingAppsDb extends DBAdapter {
    private static PendingAppsDb instance;

    private PendingAppsDb(Context context) {
        super(context);
    }

    /**
     * Only the first call builds the instance, from the application context; repeated calls change
     * nothing.
     */
    public static synchronized void create(Context context) {
        if (instance == null) {
            instance = new PendingAppsDb(context.getApplicationContext());
        }
    }

    public static synchronized PendingAppsDb getInstance() {
        return instance;
    }

    /**
     * Finds duplicates by reading the whole table first, so each add costs a full query. The
     * synchronized methods keep this check and the insert from interleaving with other calls on
     * the instance.
     */
    public synchronized void addPendingApp(String packageName) {
        if (packageName == null || getAllPendingApps().contains(packageName)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("PACKAGENAME", packageName);
        insertRow("PENDING_APPS", values);
    }

    /**
     * Deletes each row whose PACKAGENAME matches; a name that is not stored changes nothing.
     */
    public synchronized void deletePendingApp(String packageName) {
        adapter.getWritableDatabase().delete("PENDING_APPS", "PACKAGENAME=?", new String[]{packageName});
    }

    public synchronized void clearPendingApps() {
        adapter.deleteTable("PENDING_APPS");
    }

    /**
     * Returns the names in insertion order by _id. A null cursor gives an empty list, and the
     * cursor is closed even if reading throws.
     */
    public synchronized ArrayList<String> getAllPendingApps() {
        ArrayList<String> apps = new ArrayList<>();
        Cursor cursor = adapter.execRawQuery("SELECT PACKAGENAME FROM PENDING_APPS ORDER BY _id", null);
        if (cursor == null) {
            return apps;
        }
        try {
            while (cursor.moveToNext()) {
                apps.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return apps;
    }
}
