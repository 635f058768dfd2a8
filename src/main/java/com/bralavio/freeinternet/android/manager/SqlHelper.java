/*
 * Opens or creates the GeoPoints SQLite table that stores access points, one row per point, on
 * external storage. SqlManager owns an instance and calls getWritableDatabase on it for every read
 * and write. The column name constants are shared with SqlManager, which maps AccessPoint fields
 * onto them.
 */
package com.bralavio.freeinternet.android.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

public class SqlHelper extends SQLiteOpenHelper {
    /* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#close()
	 */
	@Override
	public synchronized void close() {
		super.close();
	}

	/**
	 * A path under external storage, so the file lives outside the app's own database folder; it
	 * is where ConnectionManager.downloadInfo copies the shipped database.
	 */
	private final static String DATABASE_NAME = "/freeinternet/geoPoints.db";
    /**
     * SQLiteOpenHelper calls onUpgrade only when the file's stored version is lower than this, so
     * at 1 no upgrade runs.
     */
    private final static int DATABASE_VERSION = 1;
    public final static String TABLE_GEOPOINTS = "GeoPoints";
    public final static String ITEM_ID = "ACESS_POINT_ID";
    public final static String ITEM_WFNAME = "name";
    public final static String ITEM_ADDRES = "address";
    public final static String ITEM_TYPE = "type";
    public final static String ITEM_RESTRICTION = "restriction";
    public final static String ITEM_ICON = "icon";
    public final static String ITEM_LATITUDE = "latitude";
    public final static String ITEM_LONGITUDE = "longitude";
    public final static String ITEM_RATE = "rate";
    public final static String ITEM_OTHER = "other";
    public final static String ITEM_APPROVED = "approved";
    public final static String ITEM_DATE = "date";
    public final static String ITEM_ISRATED = "israted";
    
    public SqlHelper(Context parentActivity){
        // The name passed is an absolute path under the external storage root, not a bare file
        // name.
        super(parentActivity, Environment.getExternalStorageDirectory() + DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * Latitude and longitude columns hold E6 integers and date holds epoch milliseconds, as
     * SqlManager writes them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when no database file was there, e.g. when the shipped one was not copied.
        db.execSQL("create table " + TABLE_GEOPOINTS + " (" + ITEM_ID + " text, " + ITEM_WFNAME + " text, "
                + ITEM_ADDRES + " text, " + ITEM_TYPE + " integer, " + ITEM_RESTRICTION + " integer, "
                + ITEM_ICON + " integer, " + ITEM_LATITUDE + " integer, " + ITEM_LONGITUDE + " integer, "
                + ITEM_RATE + " integer, " + ITEM_OTHER + " text, " + ITEM_APPROVED + " integer, "
                + ITEM_DATE + " integer, " + ITEM_ISRATED + " integer);");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1 the upgrade adds a note text column; a statement runs only when one was
        // chosen for the old version.
        if(oldVersion < newVersion)
        {
            String sql = null;
            if(oldVersion == 1)
            {
                sql = "alter table " + TABLE_GEOPOINTS + " add note text;";
            }
            if(oldVersion == 2)
            {
                sql = "";
            }
            if(sql != null) db.execSQL(sql);
        }
        
    }
}
