/*
 * Reads and writes AccessPoint rows in the GeoPoints table through SqlHelper. Each public method
 * opens the writable database, does one operation and closes it, so no connection is held between
 * calls and the calls need no order; closeDb closes the helper itself. Rows are keyed by the id
 * column, but nothing here makes ids unique: update touches every row with a matching id, and
 * delete needs both id and name to match.
 */
package com.bralavio.freeinternet.android.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.maps.GeoPoint;
import com.bralavio.freeinternet.android.data.AccessPoint;

import java.util.ArrayList;
import java.util.Date;

public class SqlManager{
    private SqlHelper mSqlHelper;
    private Context mContext;
    public SqlManager(Context context){
        mContext = context;
        mSqlHelper = new SqlHelper(mContext);
    }
    public void deleteAll(){
        SQLiteDatabase db= mSqlHelper.getWritableDatabase();
        db.delete(SqlHelper.TABLE_GEOPOINTS, null, null);
        db.close();
    }
    
    /**
     * Coordinates are stored as E6 integers, the date as milliseconds since the epoch and the
     * rated flag as 1 or 0; getPoint reverses each of these.
     */
    public void addAccessPoints(AccessPoint accesPoint){
        SQLiteDatabase db = mSqlHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(SqlHelper.ITEM_ID, accesPoint.getmID());
        cv.put(SqlHelper.ITEM_WFNAME, accesPoint.getmName());
        cv.put(SqlHelper.ITEM_ADDRES, accesPoint.getmAddress());
        cv.put(SqlHelper.ITEM_TYPE, accesPoint.getmType());
        cv.put(SqlHelper.ITEM_RESTRICTION, accesPoint.getmRestriction());
        cv.put(SqlHelper.ITEM_ICON, accesPoint.getmIcon());
        cv.put(SqlHelper.ITEM_LATITUDE, accesPoint.getmLocation().getLatitudeE6());
        cv.put(SqlHelper.ITEM_LONGITUDE, accesPoint.getmLocation().getLongitudeE6());
        cv.put(SqlHelper.ITEM_RATE, accesPoint.getmRate());
        cv.put(SqlHelper.ITEM_OTHER, accesPoint.getmOther());
        cv.put(SqlHelper.ITEM_APPROVED, accesPoint.getmApproved());
        cv.put(SqlHelper.ITEM_DATE, accesPoint.getmDate().getTime());
        cv.put(SqlHelper.ITEM_ISRATED, accesPoint.getIsRated() ? 1 : 0);
        
        db.insert(SqlHelper.TABLE_GEOPOINTS, null, cv);
        db.close();
    }
    
    /**
     * Reads columns by name, so it works with any column order in the cursor. It reads the current
     * row only and does not move the cursor; isRated is true only for a stored 1.
     */
    private AccessPoint getPoint(Cursor cursor){
        String id = cursor.getString(cursor.getColumnIndex(SqlHelper.ITEM_ID));
        String name = cursor.getString(cursor.getColumnIndex(SqlHelper.ITEM_WFNAME));
        String address = cursor.getString(cursor.getColumnIndex(SqlHelper.ITEM_ADDRES));
        int type = cursor.getInt(cursor.getColumnIndex(SqlHelper.ITEM_TYPE));
        int restriction = cursor.getInt(cursor.getColumnIndex(SqlHelper.ITEM_RESTRICTION));
        int icon = cursor.getInt(cursor.getColumnIndex(SqlHelper.ITEM_ICON));
        
        int latitude = cursor.getInt(cursor.getColumnIndex(SqlHelper.ITEM_LATITUDE));
        int lontitude = cursor.getInt(cursor.getColumnIndex(SqlHelper.ITEM_LONGITUDE));
        GeoPoint location = new GeoPoint(latitude, lontitude);
                                                                                       
        int rate = cursor.getInt(cursor.getColumnIndex(SqlHelper.ITEM_RATE));
        String other = cursor.getString(cursor.getColumnIndex(SqlHelper.ITEM_OTHER));
        int approved = cursor.getInt(cursor.getColumnIndex(SqlHelper.ITEM_APPROVED));
        Date date = new Date(cursor.getLong(cursor.getColumnIndex(SqlHelper.ITEM_DATE)));
        boolean isRated = cursor.getInt(cursor.getColumnIndex(SqlHelper.ITEM_ISRATED)) == 1;
        
        AccessPoint point = new AccessPoint(id, name, address, type, restriction, icon, location, rate, other, approved, date, isRated);
        return point;
    }
    
    /**
     * Queries every column of every row; an empty table gives an empty list, not null.
     */
    public ArrayList<AccessPoint> loadAllAccessPoints(){
        ArrayList<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
                            
        SQLiteDatabase db = mSqlHelper.getWritableDatabase();
        Cursor cursor = db.query(SqlHelper.TABLE_GEOPOINTS, null, null, null, null, null, null);
        while(cursor.moveToNext()){
            AccessPoint point = getPoint(cursor);
            accessPoints.add(point);
        }
        
        if(cursor != null && !cursor.isClosed()) {           
            cursor.close();
        }
        db.close();
        return accessPoints;
    }
    
    /**
     * The int id is quoted, so it is matched as text against the text id column. Only the first
     * matching row is read, and null is returned when none matches.
     */
    public AccessPoint getPointById(int id){
        String sqlString = "SELECT * FROM " + SqlHelper.TABLE_GEOPOINTS + 
        " WHERE " + SqlHelper.ITEM_ID + "='" + id + "';";
        AccessPoint accessPoint = null;
        SQLiteDatabase db = mSqlHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sqlString, null);
        if(cursor.moveToNext()){
            accessPoint = getPoint(cursor);
        }
        cursor.close();                  
        db.close();
        return accessPoint;
    }
    
     /**
      * Rewrites every column except id and approved, for all rows whose id equals the point's id;
      * approved keeps its stored value.
      */
     public void updateAccessPoint(AccessPoint accessPoint){
         SQLiteDatabase db = mSqlHelper.getWritableDatabase();
         ContentValues cv = new ContentValues();
         cv.put(SqlHelper.ITEM_ISRATED, accessPoint.getIsRated() ? 1 : 0);
         cv.put(SqlHelper.ITEM_RATE, accessPoint.getmRate());
         cv.put(SqlHelper.ITEM_ADDRES, accessPoint.getmAddress());
         cv.put(SqlHelper.ITEM_DATE, accessPoint.getmDate().getTime());
         cv.put(SqlHelper.ITEM_ICON, accessPoint.getmIcon());
         cv.put(SqlHelper.ITEM_LATITUDE, accessPoint.getmLocation().getLatitudeE6());
         cv.put(SqlHelper.ITEM_LONGITUDE, accessPoint.getmLocation().getLongitudeE6());
         cv.put(SqlHelper.ITEM_OTHER, accessPoint.getmOther());
         cv.put(SqlHelper.ITEM_RESTRICTION, accessPoint.getmRestriction());
         cv.put(SqlHelper.ITEM_WFNAME, accessPoint.getmName());
         cv.put(SqlHelper.ITEM_TYPE, accessPoint.getmType());
         
         db.update(SqlHelper.TABLE_GEOPOINTS, cv, SqlHelper.ITEM_ID + "=?", new String[]{accessPoint.getmID()});
         db.close();
     }
    
    /**
     * Both id and name must match, so a row whose stored name differs from the point's is not
     * removed.
     */
    public void delete(AccessPoint point) {
        SQLiteDatabase db = mSqlHelper.getWritableDatabase();
     
        
        db.delete(SqlHelper.TABLE_GEOPOINTS, SqlHelper.ITEM_ID + "=? AND " + SqlHelper.ITEM_WFNAME + "=?",
                new String[]{String.valueOf(point.getmID()), String.valueOf(point.getmName())});

        db.close();
    }
    
    /**
     * Closes the database held by the helper; each method above already closes the database it
     * opened.
     */
    public void closeDb(){
        mSqlHelper.close();
    }
}
