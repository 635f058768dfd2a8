/*
 * Shows an access point's rating and lets the user vote it up or down by one, once. Each button
 * press, unless the point is already rated, registers a broadcast receiver, shows a progress
 * dialog, updates the displayed count and calls ConnectionManager.rateHotspot on a new thread. The
 * ACTION_POINT_RATED broadcast then either stores the new count and rated flag in the database and
 * closes the dialog, or restores the stored count and shows an error toast.
 */
package com.bralavio.freeinternet.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bralavio.freeinternet.android.R;
import com.bralavio.freeinternet.android.data.AccessPoint;
import com.bralavio.freeinternet.android.manager.AccessPointsManager;
import com.bralavio.freeinternet.android.manager.ConnectionManager;

public class RateDialog extends Dialog {
	/**
	 * Registered on the caller's context by each vote, and unregistered when the result broadcast
	 * arrives or on back press.
	 */
	private BroadcastReceiver mRatePointReceiver;
	private ProgressDialog mDialog;
	private TextView rateText;
	/**
	 * Count shown in rateText: it starts from the point's stored rate and moves by one per vote,
	 * so a stored 4 shows 5 after plus.
	 */
	private int rate = 0;
	
	public RateDialog(final Context context, final AccessPoint point) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favourite_dialog);
		
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(context.getString(R.string.text_please_wait));
		
		Button plusButton = (Button)findViewById(R.id.favPlusButton);
		Button minusButton = (Button)findViewById(R.id.favMinusButton);
		
		rateText = (TextView)findViewById(R.id.favTextField);
		rateText.setText(""+point.getmRate());
		rate = point.getmRate();
		
		mRatePointReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mDialog.cancel();
				// Every vote registers the receiver, so either result unregisters it, on the same
				// context it was registered on.
				context.unregisterReceiver(mRatePointReceiver);
				// A missing extra counts as failure; the dialog then stays open with the stored count.
				if (intent.getBooleanExtra(ConnectionManager.EXTRA_SUCCESS, false)){
					// Once the point is marked rated, both buttons show the already-rated toast
					// instead of voting.
					point.setIsRated(true);
					point.setmRate(rate);
					AccessPointsManager.getInstance().getSqlManager().updateAccessPoint(point);
					dismiss();
				} else{
					// Rolls the display back to the stored value, so a shown 5 after a failed plus
					// returns to 4.
					rate = point.getmRate();
					rateText.setText(""+rate);
					Toast.makeText(context, context.getString(R.string.text_error), Toast.LENGTH_LONG).show();
				}
			}
		};
		
		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (point.getIsRated()){
					Toast.makeText(context, context.getString(R.string.text_already_rated), Toast.LENGTH_LONG).show();
				}else{
					// Registering before the thread starts means the result broadcast cannot
					// arrive before the receiver exists.
					context.registerReceiver(mRatePointReceiver, new IntentFilter(ConnectionManager.ACTION_POINT_RATED));
					mDialog.show();
					rate++;
					rateText.setText(""+rate);
					// rateHotspot runs off the UI thread, and its outcome reaches this dialog only
					// through the ACTION_POINT_RATED broadcast.
					new Thread(new Runnable() {
						public void run() {
							ConnectionManager.getInstance().rateHotspot(point, 1, context);
						}
					}).start();
				}
			}
		});
		
		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (point.getIsRated()){
					Toast.makeText(context, context.getString(R.string.text_already_rated), Toast.LENGTH_LONG).show();
				}else{
					context.registerReceiver(mRatePointReceiver, new IntentFilter(ConnectionManager.ACTION_POINT_RATED));
					mDialog.show();
					// Same steps as the plus button, but the vote sent is -1.
					rate--;
					rateText.setText(""+rate);
					new Thread(new Runnable() {
						public void run() {
							ConnectionManager.getInstance().rateHotspot(point, -1, context);
						}
					}).start();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// unregisterReceiver throws if the receiver is not registered, as when no vote was sent or
		// its result already arrived.
		try{
			getContext().unregisterReceiver(mRatePointReceiver);
		}catch(Exception ex){}
	};
}
