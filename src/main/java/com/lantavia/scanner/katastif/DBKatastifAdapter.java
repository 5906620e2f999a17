/*
 * Keeps a queue of package names or file paths still waiting to be uploaded, in one SQLite table
 * named not_uploaded, reached through a process-wide instance that create() builds once and
 * getInstance() hands out. Writers add single entries or batches. Readers list them, count them or
 * check for forced entries, and the delete calls drop one name or the whole table. All SQL goes
 * through the DBGenericAdapter built in the constructor, which is given this object as its
 * observer so that onCreate and onUpgrade build and migrate the schema. PKGNAME is unique, so the
 * table holds at most one row per name.
 */
package com.lantavia.scanner.katastif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DBGenericAdapter;

import java.util.ArrayList;

import time.Clock;

public class DBKatastifAdapter implements DBGenericAdapter.DBObserver {

    private static final String DATABASE_NAME    = "packages";
    /**
     * Version 3 matches the schema built in createNotUploadedTable, while onUpgrade adds BUNDLEID
     * at 2 and FORCE plus CREATED_AT at 3. Raising this number needs a matching step there.
     */
    private static final int DATABASE_VERSION    = 3;

    /* Database tables */
    private static final String TABLE_NOT_UPLOADED = "not_uploaded";

    /* Database fields */
    private static final String KEY_ID     = "ID";
    private static final String KEY_PKGNAME = "PKGNAME";
    private static final String KEY_ISFILE = "ISFILE";
    private static final String KEY_BUNDLEID = "BUNDLEID";
    private static final String KEY_FORCE = "FORCE";
    private static final String KEY_CREATED_AT = "CREATED_AT";

    /**
     * Set once by create and never cleared. It stays null until then, so create must run before
     * any caller of getInstance.
     */
    private static DBKatastifAdapter mInstance = null;

    private DBGenericAdapter mDBGenAdapter = null;

    private DBKatastifAdapter(Context context) {
        mDBGenAdapter = new DBGenericAdapter(context, DATABASE_NAME, DATABASE_VERSION, this);
    }

    /**
     * Only the first call builds the instance. Later calls, even with another Context, keep the
     * existing one.
     */
    public static void create(Context context) {
        if (mInstance == null) {
            mInstance = new DBKatastifAdapter(context);
        }
    }

    /**
     * IF NOT EXISTS lets this run against a database that already has the table. SQL errors are
     * only logged, not rethrown.
     */
    private void createNotUploadedTable(SQLiteDatabase db) {
        final String NOT_UPLOADED_TABLE_CREATE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NOT_UPLOADED +
                        "(" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_PKGNAME + " TEXT unique," +
                        KEY_ISFILE + " INTEGER, " +
                        KEY_BUNDLEID + " TEXT, " +
                        KEY_FORCE + " INTEGER DEFAULT 0, " +
                        KEY_CREATED_AT + " INTEGER DEFAULT 0" +
                        ")";
        try {
            db.execSQL(NOT_UPLOADED_TABLE_CREATE);
        } catch (SQLException ex) {
            BDUtils.logDebugError(null, "SCAN SDK - DBHandler " + ex.toString());
        }
    }

    /**
     * Get the singleton instance of DBKatastifAdapter.
     *
     * @return the instance, or null if create was not called yet
     */
    public static DBKatastifAdapter getInstance() {
        return mInstance;
    }

    /**
     * If a non-force row already exists for this package, upgrade it to force and return true.
     * Returns false if no non-force row existed (normal insert will proceed).
     */
    private boolean upgradeToForce(String pkgname) {
        // The SELECT looks for an unforced row first, so the return value can tell addPackage
        // whether to skip its insert. Any exception, including one from the update, is logged and
        // reported as false.
        try {
            String qry = "SELECT 1 FROM " + TABLE_NOT_UPLOADED
                    + " WHERE " + KEY_PKGNAME + " = ?"
                    + " AND " + KEY_FORCE + " = 0";
            Cursor c = mDBGenAdapter.execRawQuery(qry, new String[]{pkgname});
            if (c == null) return false;

            boolean exists = c.moveToFirst();
            c.close();
            if (!exists) return false;

            SQLiteDatabase db = mDBGenAdapter.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_FORCE, 1);
            // The timestamp is refreshed, so an upgraded entry carries the time it became forced
            // rather than the time it was first queued.
            values.put(KEY_CREATED_AT, Clock.currentTimeMillis());
            db.update(TABLE_NOT_UPLOADED, values,
                    KEY_PKGNAME + " = ? AND " + KEY_FORCE + " = 0",
                    new String[]{pkgname});
            // Returns true once the update is issued, without checking how many rows it changed.
            return true;
        } catch (Exception e) {
            BDUtils.logDebugError(null, "SCAN SDK - DBKatastifAdapter upgradeToForce " + e.toString());
            return false;
        }
    }

    /**
     * Add a package in the database.
     * If a non-force row already exists, it gets upgraded to force instead of inserting
     * a duplicate.
     *
     * @param pkgname  package name or file path
     * @param type     value stored in the ISFILE column
     * @param bundleId bundle id, may be null
     * @param force    whether the entry is a forced one
     */
    public void addPackage(String pkgname, int type, String bundleId, boolean force) {
        if (mDBGenAdapter == null)
            return;

        // Short-circuit evaluation means upgradeToForce runs only for forced adds. Example: com.x
        // queued unforced and then added with force=true ends as one row with FORCE=1, instead of
        // a second insert that the unique PKGNAME column would reject.
        if (force && upgradeToForce(pkgname))
            return;

        ContentValues values = new ContentValues();
        values.put(KEY_PKGNAME, pkgname);
        values.put(KEY_ISFILE, type);
        values.put(KEY_BUNDLEID, bundleId);
        values.put(KEY_FORCE, force ? 1 : 0);
        values.put(KEY_CREATED_AT, Clock.currentTimeMillis());

        mDBGenAdapter.insertRow(TABLE_NOT_UPLOADED, values);
    }

    public void addPackage(String pkgname, int type, String bundleId) {
        addPackage(pkgname, type, bundleId, false);
    }

    public void addPackage(String pkgname, int type) {
        addPackage(pkgname, type, null);
    }

    /**
     * Add a list of packages to the not uploaded table.
     *
     * @param scanList entries to insert
     */
    public void addPackages(ArrayList<UploadData> scanList) {
        if (mDBGenAdapter == null || scanList == null) {
            return;
        }
        ArrayList<ContentValues> vallist = new ArrayList<ContentValues>(scanList.size());
        // One timestamp is taken for the whole batch, so every row inserted here shares the same
        // CREATED_AT.
        long createdAt = Clock.currentTimeMillis();
        for (UploadData data : scanList) {
            ContentValues values = new ContentValues();
            values.put(KEY_PKGNAME, data.getPkgname());
            values.put(KEY_ISFILE, data.getIsFile());
            values.put(KEY_BUNDLEID, data.getBundleId());
            values.put(KEY_FORCE, data.getForce() ? 1 : 0);
            values.put(KEY_CREATED_AT, createdAt);
            vallist.add(values);
        }
        mDBGenAdapter.insertRows(TABLE_NOT_UPLOADED, vallist);
    }

    /**
     * Count packages in the not uploaded table.
     *
     * @return number of rows, or -1 if the query failed.
     */
    public int countPackages() {
        String qry = "SELECT * FROM " + TABLE_NOT_UPLOADED;

        // do a query
        Cursor c = mDBGenAdapter.execRawQuery(qry, null);
        // Stays -1 when no cursor comes back. A negative cursor count is also turned into -1, so
        // callers test a single sentinel.
        int retValue = -1;

        if (c != null) {
            retValue = c.getCount();
            if (retValue < 0) {
                retValue = -1;
            }
            c.close();
        }

        return retValue;
    }

    /**
     * Delete the specified package from not uploaded table.
     *
     * @param packagename name of the package
     */
    public void deletePackage(String packagename) {
        if (mDBGenAdapter == null)
            return;

        // sqlEscapeString quotes the value and doubles any quotes inside it, so a'b becomes
        // 'a''b'. String.valueOf turns a null name into the text null, so only a row with that
        // literal name would match.
        mDBGenAdapter.deleteRows(TABLE_NOT_UPLOADED,
                KEY_PKGNAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(packagename)));
    }

    /**
     * Delete all rows from not uploaded table.
     */
    public void deletePackages() {
        if (mDBGenAdapter == null)
            return;

        mDBGenAdapter.deleteTable(TABLE_NOT_UPLOADED);
    }

    /**
     * Get all packages from not uploaded table.
     *
     * @return An arraylist with all entries, or null if the query failed.
     */
    public ArrayList<UploadData> getAllPackages() {
        if (mDBGenAdapter == null)
            return null;

        String qry = "SELECT " + " * FROM " + TABLE_NOT_UPLOADED;

        Cursor c = mDBGenAdapter.execRawQuery(qry, null);
        if (c == null)
            return null;

        ArrayList<UploadData> fileList = new ArrayList<>();
        // An empty table yields an empty list, not null. Null is kept for a missing adapter or a
        // failed query.
        if (c.moveToFirst()) {
            int indexPkgName = c.getColumnIndex(KEY_PKGNAME);
            int indexIsFile = c.getColumnIndex(KEY_ISFILE);
            int indexBundleId = c.getColumnIndex(KEY_BUNDLEID);
            int indexForce = c.getColumnIndex(KEY_FORCE);
            int indexCreatedAt = c.getColumnIndex(KEY_CREATED_AT);

            do {
                // A column missing from the cursor gives index -1. FORCE then reads as false and
                // CREATED_AT as 0, instead of calling getInt or getLong with a bad index.
                boolean force = indexForce >= 0 && c.getInt(indexForce) == 1;
                long createdAt = indexCreatedAt >= 0 ? c.getLong(indexCreatedAt) : 0;
                UploadData ud = new UploadData(
                        c.getString(indexPkgName),
                        c.getInt(indexIsFile),
                        c.getString(indexBundleId),
                        force,
                        createdAt);
                fileList.add(ud);
            } while (c.moveToNext());
        }

        c.close();
        return fileList;
    }

    /**
     * Check if there are any force packages pending in the not uploaded table.
     *
     * @return true if there are force entries, false otherwise
     */
    public boolean hasForcePackages() {
        if (mDBGenAdapter == null)
            return false;

        // LIMIT 1 stops at the first forced row because only existence matters. moveToFirst is
        // true exactly when such a row was found.
        String qry = "SELECT 1 FROM " + TABLE_NOT_UPLOADED
                + " WHERE " + KEY_FORCE + " = 1 LIMIT 1";

        Cursor c = mDBGenAdapter.execRawQuery(qry, null);
        if (c == null)
            return false;

        boolean hasForce = c.moveToFirst();
        c.close();
        return hasForce;
    }

    /**
     * Builds the full current schema, including BUNDLEID, FORCE and CREATED_AT, so no upgrade step
     * has to follow it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createNotUploadedTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step has its own guard, so a jump from 1 to 3 applies both in order, while 2 to 3
        // runs only the second. Failures are logged and the upgrade carries on.
        if (oldVersion < 2 && newVersion >= 2) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_NOT_UPLOADED + " ADD " + KEY_BUNDLEID + " TEXT");
            } catch (SQLException ex) {
                BDUtils.logDebugError(null, "SCAN SDK - DBHandler " + ex.toString());
            }
        }
        if (oldVersion < 3 && newVersion >= 3) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_NOT_UPLOADED + " ADD " + KEY_FORCE + " INTEGER DEFAULT 0");
                // Existing rows get FORCE 0 and CREATED_AT 0 from the defaults, which
                // getAllPackages reads as an unforced entry with no timestamp.
                db.execSQL("ALTER TABLE " + TABLE_NOT_UPLOADED + " ADD " + KEY_CREATED_AT + " INTEGER DEFAULT 0");
            } catch (SQLException ex) {
                BDUtils.logDebugError(null, "SCAN SDK - DBHandler " + ex.toString());
            }
        }
    }
}
