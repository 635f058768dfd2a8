/*
 * Keeps an in-memory list of access points, loaded from SqlManager when the single instance is
 * first built, and keeps that list and the database in step. updateAccessPoints applies incoming
 * records to both, and getNearestPoints picks the three cached points closest to a location using
 * calculateDistance. getInstance(Context) must run before getInstance() or getNearestPoints, since
 * only it creates the instance.
 */
package com.bralavio.freeinternet.android.manager;

import android.content.Context;
import android.location.Location;

import com.bralavio.freeinternet.android.data.AccessPoint;

import java.util.ArrayList;

public class AccessPointsManager {
	//cashed points
	private ArrayList<AccessPoint> mPointsArray;
	
	//instance
	private static AccessPointsManager instance;
	
	//database manager
	private SqlManager mSQLManager;
	
	//getter for instance
	public static AccessPointsManager getInstance(){
		// Returns null until getInstance(Context) has created the instance.
		return instance;
	}
	
	//getter for instance
	public static AccessPointsManager getInstance(Context c){
		if (instance == null){
			instance = new AccessPointsManager(c);
		}
		return instance;
	}
	
	//constructor
	private AccessPointsManager(Context c){
		mSQLManager = new SqlManager(c);
		mPointsArray = mSQLManager.loadAllAccessPoints();		
	}
	
	//getter for database manager
	public SqlManager getSqlManager(){
		return mSQLManager;
	}
	
	//get cashed points
	public ArrayList<AccessPoint> getCashedPoints(){
		// Returns the live list the manager itself mutates, not a copy.
		return mPointsArray;
	}
	
	//get all point from db
	public ArrayList<AccessPoint> getPointsFromDB(){
		// Replaces the cached list with a fresh load, so lists handed out earlier no longer follow
		// later updates.
		mPointsArray = mSQLManager.loadAllAccessPoints();
		return mPointsArray;
	}
	
	public AccessPoint getAccessPointById(String id){
		for (int i=0;i<mPointsArray.size();i++){
			// Linear scan by ID. A null id throws NullPointerException, and no match returns null.
			if (id.equals(mPointsArray.get(i).getmID()))
				return mPointsArray.get(i);
		}
		
		return null;
	}
	
	//update access points
	public void updateAccessPoints(ArrayList<AccessPoint> points){
		//loop all elements
		for (int i=0;i<points.size();i++){
			AccessPoint point = points.get(i);
			// An approved value of 0 removes the point. ArrayList.remove finds the cached entry
			// through AccessPoint.equals, which compares IDs only.
			if (point.getmApproved() == 0){
				//delete point from db
				mSQLManager.delete(point);
				mPointsArray.remove(point);
			} else {
				// The ID must parse as an int, or NumberFormatException stops the loop with the
				// earlier points already applied.
				AccessPoint tempPoint = mSQLManager.getPointById(Integer.parseInt(point.getmID()));
				//check if point not exists in db
				if ( tempPoint == null){
					mSQLManager.addAccessPoints(points.get(i));
					mPointsArray.add(point);
				} else {
					// update point in db
					mSQLManager.updateAccessPoint(point);
					//delete from arrayList
					mPointsArray.remove(tempPoint);
					// Together with the remove above, this replaces the cached entry that has the
					// same ID with the incoming record, now placed at the end of the list.
					mPointsArray.add(point);
				}
				
			}//end if
			
			System.out.println("ELEMENT " + i);
		}//end for		
	}//end upadteAccessPoints
	
	/**
	 * Returns an empty list for a null location. Otherwise it always returns three entries,
	 * nearest first, with null in any slot the cache could not fill.
	 */
	public ArrayList<AccessPoint> getNearestPoints(Location mLocation){
		ArrayList<AccessPoint> points = new ArrayList<AccessPoint>();
		if (mLocation != null){
			//get all points
			ArrayList<AccessPoint> localPoints = AccessPointsManager.getInstance().getCashedPoints();
				
			//current location
			double myLat = mLocation.getLatitude();
			double myLong = mLocation.getLongitude();
			double curLat;
			double curLong;
			double distance; 
			
			AccessPoint firstPoint = null;
			AccessPoint secondPoint = null;
			AccessPoint thirdPoint = null;
			
			double distance1 = -1;
			double distance2 = -1;
			double distance3 = -1;
			
			int size = localPoints.size();
			AccessPoint curP;
			for (int i = 0; i < size; i++){
				curP = localPoints.get(i);
				
				//calculate distance
				curLat = curP.getmLocation().getLatitudeE6() / 1E6;
				curLong = curP.getmLocation().getLongitudeE6() / 1E6;
				distance = this.calculateDistance(myLong, myLat, curLong, curLat);
				
				// Example with distances 5, 2, 8, 1: 5 fills first; 2 shifts 5 to second; 8 fills
				// third; 1 shifts everything down, giving 1, 2, 5.
				if (distance1 == -1){
					distance1 = distance;
					firstPoint = curP;
					continue;
				} 
				
				if (distance < distance1){
					//shift first and second point down
					distance3 = distance2;
					thirdPoint = secondPoint;
					distance2 = distance1;
					secondPoint = firstPoint;
					distance1 = distance;
					firstPoint = curP;
					continue;
				}      
				
				if (distance2 == -1){
					distance2 = distance;		
					secondPoint = curP;		
					continue;
				} 
				
				if (distance < distance2){
					//shift second point down
					distance3 = distance2;
					thirdPoint = secondPoint;
					distance2 = distance;
					secondPoint = curP;
					continue;
				}
				
				if (distance3 == -1){
					distance3 = distance;
					thirdPoint = curP;
				} else if (distance < distance3) {
					distance3 = distance;
					thirdPoint = curP;
				}						
			}//end for
			
			points.add(firstPoint);
			points.add(secondPoint);
			points.add(thirdPoint);
			return points;
		}//end if
		return points;
	}
	
	/**
	 * Takes longitude before latitude for each point. Location.distanceBetween gives metres, so
	 * 1500 becomes 1.5 kilometres.
	 */
	public float calculateDistance(double destLong, double destLat, double curLong, double curLat){
		float[] results = new float[1];
		Location.distanceBetween(destLat, destLong, curLat, curLong, results);
		return results[0] / 1000;
	}
}//end class
