/*
 * Defines the schema of a two-table SQLite database and forwards row inserts and deletes to a
 * DBGenericAdapter. The constructor registers this object as the observer of that adapter. When
 * the database is first created, onCreate builds each column list and runs the generated CREATE
 * TABLE statements, the malware table first and then the pending apps table. The insert and delete
 * calls are synchronized on this object and do nothing while the adapter is null.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DBGenericAdapter;

import java.util.ArrayList;

public class DBAdapter implements DBGenericAdapter.DBObserver {

    /**
     * Stays null until createMalwareTable fills it, and is replaced with a fresh list on each
     * call.
     */
    private ArrayList<String> malwareColumns = null;
    private ArrayList<String> pendingAppsColumns = null;
        protected DBGenericAdapter adapter = null;
    

	protected DBAdapter(Context context) {
		// Registers this object as the DBObserver for the database named here at schema version 6,
		// so that its onCreate and onUpgrade serve that database.
		adapter = new DBGenericAdapter(context, "BDDatabase", 6, this);
	}
    
    private void createMalwareTable(SQLiteDatabase db){
        // The list is rebuilt just before use, so the generated statement always matches the
        // entries added in initMalwareColumns.
        this.initMalwareColumns();
        db.execSQL(adapter.generateSQLQueryCreateTable(this.malwareColumns));
    }
    private void createPendingAppsTable(SQLiteDatabase db){
        this.initPendingAppsColumns();
        db.execSQL(adapter.generateSQLQueryCreateTable(this.pendingAppsColumns));
    }
	
	private void createTables(SQLiteDatabase db)
	{
	    BDUtils.logDebugDebug("DBAdapter", "LOG_GEO: AM INTRAT IN createTables - DBAdapter");

		this.createMalwareTable(db);
        this.createPendingAppsTable(db);
	}

    // Table name first, then column name / column type pairs
    private void initMalwareColumns() {
        this.malwareColumns = new ArrayList<String>();

        this.malwareColumns.add("MALWARELIST");
        // Six name and type pairs follow the table name, making 13 entries. A missing type would
        // shift every later pair.
        this.malwareColumns.add(BaseColumns._ID);             
        this.malwareColumns.add("integer primary key autoincrement");
        this.malwareColumns.add("THREATNAME");
        this.malwareColumns.add("text");
        this.malwareColumns.add("ISFILE");
        this.malwareColumns.add("integer");
        this.malwareColumns.add("PACKAGENAME");
        this.malwareColumns.add("text");
        this.malwareColumns.add("FILEPATH");
        this.malwareColumns.add("text");
		this.malwareColumns.add("STATUSCODE");
        this.malwareColumns.add("integer");
    }
    
     private void initPendingAppsColumns() {
        this.pendingAppsColumns = new ArrayList<String>();
 
        this.pendingAppsColumns.add("PENDING_APPS");
        this.pendingAppsColumns.add(BaseColumns._ID);             
        this.pendingAppsColumns.add("integer primary key autoincrement");
        this.pendingAppsColumns.add("PACKAGENAME");
        this.pendingAppsColumns.add("text");
    }
    

    /**
     * Both mutators share this object's lock, so an insert and a delete never overlap when they go
     * through this class.
     */
    public synchronized void deleteRows(String table, String strCondition) {
        if (this.adapter == null) {
            return;
        }
        this.adapter.deleteRows(table, strCondition);
    }


    public synchronized void insertRow(String table, ContentValues values) {
        if (this.adapter == null) {
            return;
        }
        this.adapter.insertRow(table, values);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A failure is logged rather than thrown. If the malware table fails, the pending apps
		// table is never attempted.
		try {
            BDUtils.logDebugDebug("DBAdapter-BDMAIN", "LOG_GEO: AM INTRAT IN onCreate - DBAdapter-BDMAIN");
			this.createTables(db);
		} catch (Exception e) {
            BDUtils.logDebugError(null , e.toString());
		}
	}    

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		;
	}       
}
