/*
 * Plain holder for a named place with coordinates, icon URL and description.
 */
package com.bralavio.freeinternet.android.manager;

public class Point{
    double mLatitude;
    double mLongitude;
    String mIconUrl;
    String mName;
    String mDescription;
}
