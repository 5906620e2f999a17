/*
 * Opens one SQLite database by name and version and leaves building and migrating its schema to
 * the DBObserver given to it. The helpers below run raw queries and write rows for the adapters
 * built on it (DBAdapter, DBKatastifAdapter).
 */
package com.bd.android.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class DBGenericAdapter extends SQLiteOpenHelper {

    public interface DBObserver {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final DBObserver observer;

    public DBGenericAdapter(Context context, String name, int version, DBObserver observer) {
        super(context, name, null, version);
        this.observer = observer;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        observer.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        observer.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Builds CREATE TABLE from the table name followed by column name / column type pairs.
     */
    public String generateSQLQueryCreateTable(List<String> columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(columns.get(0)).append(" (");
        for (int i = 1; i + 1 < columns.size(); i += 2) {
            if (i > 1) {
                sql.append(", ");
            }
            sql.append(columns.get(i)).append(' ').append(columns.get(i + 1));
        }
        return sql.append(')').toString();
    }

    /**
     * @return the cursor, or null when the query fails
     */
    public synchronized Cursor execRawQuery(String query, String[] args) {
        try {
            return getReadableDatabase().rawQuery(query, args);
        } catch (SQLException e) {
            BDUtils.logDebugError("DBGenericAdapter", e.toString());
            return null;
        }
    }

    public synchronized void insertRow(String table, ContentValues values) {
        getWritableDatabase().insert(table, null, values);
    }

    public synchronized void insertRows(String table, List<ContentValues> rows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues values : rows) {
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void deleteRows(String table, String whereClause) {
        getWritableDatabase().delete(table, whereClause, null);
    }

    public synchronized void deleteTable(String table) {
        getWritableDatabase().delete(table, null, null);
    }
}
