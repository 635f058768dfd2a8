/*
 * Named route with coordinate rows and points; the constructor starts both arrays empty rather
 * than null.
 */
package com.bralavio.freeinternet.android.manager;

public class Road {
    public String mName;
    public String mDescription;
    public double[][] mRoute;
    public Point[] mPoints;
    public int mWidth;
    public int mColor;
    public Road(){
        mRoute = new double[0][];
        mPoints = new Point[0];
    }
}
