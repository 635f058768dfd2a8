/*
 * Holds one Wi-Fi access point record (ID, name, address, type, restriction, icon, rate, approval
 * flag, date and map location) and converts the string forms it is read from.
 * formatDateFromString, formatLocation and iconForString turn a millisecond string, a "lat, lon"
 * string and an icon name into the Date, GeoPoint and ICON_ code the fields keep. The integer
 * codes sit in separate ranges (TYPE_ 10 to 14, RESTRICTION_ 20 to 23, ICON_ 30 to 35), so a value
 * shows which group it belongs to. Two records are equal when their IDs match, and the
 * ArrayList.remove calls in AccessPointsManager rely on that.
 */
package com.bralavio.freeinternet.android.data;

import com.google.android.maps.GeoPoint;

import java.util.Date;

public class AccessPoint {
	private String mID;						//db unique id
	private String mName;					//names of wifi network
	private String mAddress;				//address
	private int mType;						//type of location from which to join wi network
	private int mRestriction;				//restrictions
	private String mRestrictionText;
	private String mTypeText;
	/**
	 * Holds one of the ICON_ codes, such as the value iconForString returns.
	 */
	private int mIcon;						//icon for map
	/**
	 * ConnectionManager.rateHotspot adds the submitted vote to this after the server answers with
	 * status 200.
	 */
	private int mRate;						//rate
	private String mOther;					//other info
	/**
	 * AccessPointsManager.updateAccessPoints deletes a point whose value here is 0 and stores or
	 * updates any other.
	 */
	private int mApproved;					//is approved
	private Date mDate;						//date time
	/**
	 * GeoPoint keeps latitude and longitude as integer microdegrees, that is, degrees times 1E6.
	 */
	private GeoPoint mLocation;
	/**
	 * Stays false unless the full constructor or setIsRated sets it.
	 */
	private boolean mIsRated = false;

	//constructor
	public AccessPoint(){
		
	}
	
	//constructor
	public AccessPoint(String ID, String name, String address, int type, int restricion, int icon, GeoPoint point, int rate, String other, int approved, Date dateTime, boolean rated){
		// mRestrictionText and mTypeText are left null here and are only filled through their
		// setters.
		mID = ID;
		mName = name;
		mAddress = address;
		mType = type;
		mRestriction = restricion;
		mIcon = icon;
		mLocation = point;
		mRate = rate;
		mOther = other;
		mApproved = approved;
		mDate = dateTime;
		mIsRated = rated;
	}//end constructor
	
	////// types and restrictions
	//types of access to wifi
	public static int TYPE_IN_CAFFEE = 10;
	public static int TYPE_FROM_COMPANY = 11;
	public static int TYPE_FROM_INSTITUTION = 12;
	public static int TYPE_FROM_USER = 13;
	public static int TYPE_OTHER = 14;
	
	public static String IN_CAFFEE = "image";
	public static String FROM_COMPANY = "imagedor";
	public static String FROM_INSTITUTION = "imagegr";
	public static String FROM_USER = "imageor";
	public static String OTHER = "imagey";
	public static String VIVA = "viva";
	
	//restrictions
	public static int RESTRICTION_LIMITED_TRAFIC = 20;
	public static int RESTRICTION_LIMITED_TIME = 21;
	public static int RESTRICTION_PASSWORD = 22;
	public static int RESTRICTION_OTHER = 23;	
	
	public static String LIMITED_TRAFIC = "limited trafic";
	public static String LIMITED_TIME = "limited time";
	public static String PASSWORD = "password";
	
	//icons for map
	public static int ICON_IN_CAFFEE = 30;
	public static int ICON_FROM_COMPANY = 31;
	public static int ICON_FROM_INSTITUTION = 32;
	public static int ICON_FROM_USER = 33;
	public static int ICON_OTHER = 34;
	public static int ICON_VIVA = 35;
	
	//format date string to date
	public Date formatDateFromString(String dataString){
		//get long value of date
		long dateInMillis = Long.parseLong(dataString);
		Date date = new Date(dateInMillis);
		
		//return date
		return date;
	}
	
	//format string location to geopoint
	public GeoPoint formatLocation(String location){
		//delete unwanted char, divide to parts
		String locationCorrected = location.replace("(", "");
		locationCorrected = locationCorrected.replace(")", "");
		locationCorrected = locationCorrected.replace(" ", "");

		// Example: "(45.5, 19.8)" becomes "45.5,19.8" and splits into two parts. This is the same
		// "lat, lon" shape that ConnectionManager.addAccessPoint sends.
		String[] separated = locationCorrected.split(",");
		
		// Input with no comma gives fewer than two parts and falls through to a GeoPoint at 0, 0;
		// parts after the second are ignored.
		if (separated.length > 1){
			//latitude 
			double doubleLat = Double.parseDouble(separated[0]);
			
			//longitude
			double doubleLon = Double.parseDouble(separated[1]);
			
			//convert doubles to int
			int lat = (int) (doubleLat * 1E6); 
			int lon = (int) (doubleLon * 1E6);
			
			//create GeoPoint
			GeoPoint point = new GeoPoint(lat, lon);
			
			//return
			return point;
		} else {
			//null location
			GeoPoint point = new GeoPoint(0, 0);
			return point;
		}		
	}
	
	/**
	 * Maps an icon name to its ICON_ code by exact, case-sensitive match. Any unknown name falls
	 * back to ICON_IN_CAFFEE, and a null name throws NullPointerException.
	 */
	public int iconForString(String icon){
		if (icon.equals(IN_CAFFEE)){
			return ICON_IN_CAFFEE;
		} else if (icon.equals(FROM_COMPANY)){
			return ICON_FROM_COMPANY;
		} else if (icon.equals(FROM_INSTITUTION)){
			return ICON_FROM_INSTITUTION;
		} else if (icon.equals(FROM_USER)){
			return ICON_FROM_USER;
		} else if (icon.equals(OTHER)){
			return ICON_OTHER;
		} else if (icon.equals(VIVA)){
			return ICON_VIVA;
		} else {
			return ICON_IN_CAFFEE;
		}
	}
	
	////// just getters && setters
	public String getmID() {
		return mID;
	}

	public void setmID(String mID) {
		this.mID = mID;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmAddress() {
		return mAddress;
	}

	public void setmAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public int getmRate() {
		return mRate;
	}

	public void setmRate(int mRate) {
		this.mRate = mRate;
	}

	public String getmOther() {
		return mOther;
	}

	public void setmOther(String mOther) {
		this.mOther = mOther;
	}

	public int getmApproved() {
		return mApproved;
	}

	public void setmApproved(int mApproved) {
		this.mApproved = mApproved;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public int getmRestriction() {
		return mRestriction;
	}
	
	public String getmRestrictionText() {
		return mRestrictionText;
	}
	
	public void setmRestrictionText(String text) {
		mRestrictionText = text;
	}

	
	public String getmTypeText() {
		return mTypeText;
	}
	
	public void setmTypeText(String text) {
		mTypeText = text;
	}
	
	public void setmRestriction(int mRestriction) {
		this.mRestriction = mRestriction;
	}

	public int getmIcon() {
		return mIcon;
	}

	public void setmIcon(int mIcon) {
		this.mIcon = mIcon;
	}

	public GeoPoint getmLocation() {
		return mLocation;
	}

	public void setmLocation(GeoPoint mLocation) {
		this.mLocation = mLocation;
	}

	public Date getmDate() {
		return mDate;
	}

	public void setmDate(Date mDate) {
		this.mDate = mDate;
	}
	
	public boolean getIsRated(){
		return this.mIsRated;
	}
	
	public void setIsRated(boolean rated) {
		mIsRated = rated;
	}
	
	//override equals, points are equal when ids are equal
	@Override
	public boolean equals(Object other) {
		// Matches on mID alone, and two records with null IDs also count as equal.
		AccessPoint pointCompare = (AccessPoint) other;
		if (pointCompare.getmID() == null ? this.mID == null : pointCompare.getmID().equals(this.mID))
			return true;
		return false;
	}//end equals

}//end class
