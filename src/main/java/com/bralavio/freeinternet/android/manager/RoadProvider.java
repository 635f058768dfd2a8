/*
 * Turns two coordinate pairs into a directions request URL for walking or driving, and turns the
 * KML answer into GeoPoints a map can draw. getRoute hands the stream to readRoad. There a SAX
 * handler fills a Road with the document's name and description, the LineString's coordinate
 * tuples and every Placemark that has point coordinates. getRoute keeps only the line and converts
 * each longitude, latitude pair to integer microdegrees. Each parse gets a fresh Road and handler,
 * so calls share no state.
 */
package com.bralavio.freeinternet.android.manager;

import com.google.android.maps.GeoPoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the requests for the KML directions service and reads its answers: the placemarks become
 * Points and the route's line becomes the Road's coordinates, each a longitude, latitude pair.
 */
public class RoadProvider {
	/**
	 * Four %f slots take from-latitude, from-longitude, to-latitude and to-longitude in that
	 * order; %f writes six decimals, so 42.6875 becomes 42.687500.
	 */
	private static final String DIRECTIONS_URL = "http://maps.google.com/maps?f=d&hl=en"
			+ "&saddr=%f,%f&daddr=%f,%f&ie=UTF8&0&om=0&output=kml";

	public static String getWalkingUrl(double fromLat, double fromLon, double toLat, double toLon) {
		// Locale.US keeps the decimal separator a dot whatever the default locale; under a German
		// default %f would write a comma. The mode flag goes after the formatted part.
		return String.format(Locale.US, DIRECTIONS_URL, fromLat, fromLon, toLat, toLon) + "&dirflg=w";
	}

	public static String getCarUrl(double fromLat, double fromLon, double toLat, double toLon) {
		return String.format(Locale.US, DIRECTIONS_URL, fromLat, fromLon, toLat, toLon) + "&dirflg=d";
	}

	/**
	 * Returns the route's line as points in the order of the KML; an answer that cannot be read
	 * gives an empty route.
	 */
	public static ArrayList<GeoPoint> getRoute(InputStream is) {
		ArrayList<GeoPoint> route = new ArrayList<GeoPoint>();
		for (double[] lonLat : readRoad(is).mRoute) {
			// GeoPoint takes latitude first while the pair holds longitude first; the cast
			// truncates toward zero, so 42.6875 gives 42687500 and -0.5 gives -500000.
			route.add(new GeoPoint((int) (lonLat[1] * 1E6), (int) (lonLat[0] * 1E6)));
		}
		return route;
	}

	private static Road readRoad(InputStream is) {
		final Road road = new Road();
		final ArrayList<Point> points = new ArrayList<Point>();
		try {
			// A malformed document or a bad number thrown from the handler ends the parse and
			// lands in the catch, keeping whatever the handler had stored until then.
			SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler() {
				private StringBuilder mText = new StringBuilder();
				private Point mPoint;
				private boolean mInLine;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// Clearing at every start keeps a parent's text before its first child out of
					// that child's text.
					mText.setLength(0);
					if (qName.equals("Placemark")) {
						mPoint = new Point();
					} else if (qName.equals("LineString")) {
						mInLine = true;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					mText.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					String text = mText.toString().trim();
					// A name or description inside an open Placemark belongs to that point;
					// outside one, such as the Document's own name, it goes to the road.
					if (qName.equals("name") || qName.equals("description")) {
						boolean name = qName.equals("name");
						if (mPoint != null) {
							if (name) mPoint.mName = text; else mPoint.mDescription = text;
						} else if (name) {
							road.mName = text;
						} else {
							road.mDescription = text;
						}
					} else if (qName.equals("coordinates") && mInLine) {
						// The trimmed text splits on any run of whitespace, so
						// "23.5,42.75,0\t-1.25,-0.5,0" gives two tuples; each keeps its first two
						// numbers and drops the altitude.
						String[] pairs = text.split("\\s+");
						double[][] route = new double[pairs.length][];
						for (int i = 0; i < pairs.length; i++) {
							String[] lonLat = pairs[i].split(",");
							route[i] = new double[] { Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1]) };
						}
						// Assigned only after every tuple parsed, so a bad number leaves the
						// earlier route in place.
						road.mRoute = route;
					} else if (qName.equals("coordinates") && mPoint != null) {
						String[] lonLat = text.split(",");
						mPoint.mLongitude = Double.parseDouble(lonLat[0]);
						mPoint.mLatitude = Double.parseDouble(lonLat[1]);
						// A placemark is listed only once its point coordinates are read; one
						// without them is dropped.
						points.add(mPoint);
					} else if (qName.equals("LineString")) {
						mInLine = false;
					} else if (qName.equals("Placemark")) {
						// With no open placemark, later names and descriptions go to the road
						// again.
						mPoint = null;
					}
					mText.setLength(0);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		road.mPoints = points.toArray(new Point[points.size()]);
		return road;
	}
}
