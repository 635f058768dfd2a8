/*
 * Talks to the hotspot web service over HTTP POST and reports each outcome to the app as a
 * broadcast Intent. rateHotspot, addAccessPoint and getNewPoints each build a form-encoded
 * request, run it synchronously on the calling thread, and send ACTION_POINT_RATED,
 * ACTION_POINT_ADDED or ACTION_POINTS_RECEIVED with EXTRA_SUCCESS set. getNewPoints hands the
 * response stream to XmlManager.parse. downloadInfo copies a bundled database to external storage
 * when that storage exists, and otherwise parses a bundled XML asset. The one shared instance
 * comes from getInstance and keeps no state between calls.
 */
package com.bralavio.freeinternet.android.manager;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;

import com.bralavio.freeinternet.android.data.AccessPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ConnectionManager {
	//key - value constants
	public static final String MAIN_URL = "http://www.hotspots.example/mobile/";
	
	//actions
	public static final String ACTION_POINTS_RECEIVED = "ACTION_POINTS_RECEIVED";
	public static final String ACTION_POINT_ADDED = "Action point added";
	public static final String ACTION_POINT_RATED = "Action point rated";
	
	//extras
	public static final String EXTRA_SUCCESS = "Extra success";
	
	//singleton instance
	private static ConnectionManager mInstance;
	
	//retirn instance
	public static ConnectionManager getInstance(){
		if (mInstance == null){
			mInstance = new ConnectionManager();
		}
		return mInstance;
	}
	
	//private constructor
	private ConnectionManager(){
		
	}
	
	//rate hotspot
	public void rateHotspot(AccessPoint point, int value, Context c){
		//create HttpClient and HttpPost
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost( MAIN_URL + "rate.php");
		
		try {
			
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("id", point.getmID()));
	        // Sends the point's current rate as realrate and this vote as rate1.
	        nameValuePairs.add(new BasicNameValuePair("realrate", Integer.toString(point.getmRate())));
	        nameValuePairs.add(new BasicNameValuePair("rate1", Integer.toString(value)));      
	        
	        //add to http post
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

	        // Created before the request so that the 200 and non-200 branches share one Intent.
	        Intent intent = new Intent(ACTION_POINT_RATED);
	        
	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        
	        // Only status 200 counts as success, and then the local rate grows by the vote: a rate
	        // of 7 and a value of 1 give 8. Any other status leaves the rate unchanged.
	        if (response.getStatusLine().getStatusCode() == 200){
	        	//set success
	        	intent.putExtra(EXTRA_SUCCESS, true);
	        	
	        	//update point rate
	        	point.setmRate(point.getmRate() + value);
	        	
	        } else {
	        	//set success
	        	intent.putExtra(EXTRA_SUCCESS, false);
	        }

			//send broadcast
	        c.sendBroadcast(intent);
	        
		} catch (ClientProtocolException e) {
			// A protocol or I/O failure still produces a failure broadcast, built fresh because
			// the Intent above is out of scope here.
			Intent intent = new Intent(ACTION_POINT_RATED);
			intent.putExtra(EXTRA_SUCCESS, false);
			c.sendBroadcast(intent);			
		} catch (IOException e) {
			Intent intent = new Intent(ACTION_POINT_RATED);
			intent.putExtra(EXTRA_SUCCESS, false);
			c.sendBroadcast(intent);
		}
	}//end rate hotspot
	
	//add access point
	public void addAccessPoint(AccessPoint point, Context c){
		//create HttpClient and HttpPost
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(MAIN_URL + "insertpoint.php");
		Intent intent = new Intent(ACTION_POINT_ADDED);
		
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
	        nameValuePairs.add(new BasicNameValuePair("adress", point.getmAddress()));
	        // A null location leaves the field out entirely. Otherwise the E6 values are divided
	        // by 1E6 (45500000 becomes 45.5) and sent as "lat, lon", the shape
	        // AccessPoint.formatLocation parses.
	        if (point.getmLocation() != null ){
	        	float latitude = (float) (point.getmLocation().getLatitudeE6() / 1E6);
	    		float longitude = (float) (point.getmLocation().getLongitudeE6() / 1E6);
	    		
	    		nameValuePairs.add(new BasicNameValuePair("location", latitude + ", " + longitude));  
	        }
	        nameValuePairs.add(new BasicNameValuePair("wfname", point.getmName()));    
			
	        nameValuePairs.add(new BasicNameValuePair("type", Integer.toString(point.getmType())));
	        nameValuePairs.add(new BasicNameValuePair("restriction", Integer.toString(point.getmRestriction())));
	        // The other field is optional and left out when null; address, name, type and
	        // restriction are always sent.
	        if (point.getmOther() != null){
	        	nameValuePairs.add(new BasicNameValuePair("other", point.getmOther()));
	        }
	        
	        //add to http post
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
	        
			// Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	                
	        if (response.getStatusLine().getStatusCode() == 200){
	        	//set success
	        	intent.putExtra(EXTRA_SUCCESS, true);
	        } else {
	        	//set success
	        	intent.putExtra(EXTRA_SUCCESS, false);
	        }
	        
	        c.sendBroadcast(intent);
	        
		}catch (Exception e){
			// Catches every exception, so a failed build or request still ends in one failure
			// broadcast.
			intent.putExtra(EXTRA_SUCCESS, false);
			c.sendBroadcast(intent);
		}
	}
	
	//get new points
	public void getNewPoints(Date date, Context c){
		Intent intent = new Intent(ACTION_POINTS_RECEIVED);
		
        //create HttpClient
        HttpClient httpclient = new DefaultHttpClient();
	
        // date format yyyy-MM-dd HH:mm:ss
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // create http post
        HttpPost httppost = new HttpPost(MAIN_URL + "parsexml.php");
        try {
        	// Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The cut-off date goes out in yyyy-MM-dd HH:mm:ss form, using the device's default
            // time zone.
            nameValuePairs.add(new BasicNameValuePair("date", sdf.format(date)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
  
            //get input stream from conection
            InputStream in = response.getEntity().getContent();
            
            //create xml manager
            XmlManager manager = new XmlManager();
            
            //parse incoming stream
            manager.parse(in);
            // Reaching this point sets success whatever the HTTP status code was; an exception
            // thrown in parse skips this close.
            in.close();
            
            //set success
        	intent.putExtra(EXTRA_SUCCESS, true);
            
        } catch (MalformedURLException e) {
        	e.printStackTrace();
        	//set success
        	intent.putExtra(EXTRA_SUCCESS, false);
        } catch (Exception e) {            
            e.printStackTrace();
        	//set success
        	intent.putExtra(EXTRA_SUCCESS, false);
        }
        // Runs after both the success and the failure paths, releasing the client's connections
        // before the single broadcast.
        httpclient.getConnectionManager().shutdown();
        
        c.sendBroadcast(intent);
	}//end get new points
	
	//Copy file
	private void copyFile(InputStream in, OutputStream out) throws IOException{
	    // Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so
	    // callers must close both.
	    byte[] buffer = new byte[1024];
	    int length;
	    while ((length = in.read(buffer)) != -1){
	      out.write(buffer, 0, length);
	    }
	}//end copy file
	
	//copy initial geoPoints.db to sd card or create db from initial xml
	public void downloadInfo(Context c){
		AssetManager assetManager = c.getAssets();
		
		//get sd card
		File root = Environment.getExternalStorageDirectory();
		// When external storage exists, the bundled geoPoints.db is written over any file of that
		// name in a freeinternet folder; mkdir creates only that last folder level.
		if (root.exists()){
			String fileDirectory = root.getAbsolutePath() + "/freeinternet/"; 
			File dir = new File(fileDirectory);
			if (! dir.exists())
				dir.mkdir();
			              
			//file name
			String filename = "geoPoints.db";
			//Write file to device
			try {
				InputStream in = assetManager.open(filename);
				OutputStream out = new FileOutputStream(fileDirectory + filename);
				copyFile(in, out);
				in.close();
		        out.flush();
		        out.close();
		        		        	
			} catch (Exception e) {
				// Failures are only printed and the method returns normally, so no copy is
				// guaranteed.
				e.printStackTrace();
			}
			
		} else {//read file from assets and parse
			try {
				// Opening and closing points.xml first makes a missing asset throw IOException
				// before any XmlManager is created.
				assetManager.open("points.xml").close();

				//create xml manager
				XmlManager manager = new XmlManager();
	            
	            //parse incoming stream
	            InputStream in = assetManager.open("points.xml");
	            manager.parse(in);
	            in.close();
	        
				
			} catch (MalformedURLException e) {
				// Both catches only print, so callers get no signal of a failed parse.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
	}//end download info
}//end class
