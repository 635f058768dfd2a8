/*
 * Shows one access point in a dialog without a title bar. The constructor fills in name and
 * address from the point, turns its numeric type into a label, and highlights the icon for its
 * restriction code. Type codes 1 to 5 and restriction codes 1 to 4 follow the numbering
 * AddPointScreen submits.
 */
package com.bralavio.freeinternet.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralavio.freeinternet.android.R;
import com.bralavio.freeinternet.android.data.AccessPoint;

public class InfoDialog extends Dialog {

	private TextView mNameText;
	private TextView mAddressText;
	private TextView mTypeText; 
	private AccessPoint mPoint;
	
	private ImageView mTimeImage;
	private ImageView mTrafficImage;
	private ImageView mPasswordImage;
	private ImageView mOtherImage;
	
	/**
	 * Creates an instance of this class
	 * @param context Application's context
	 * @param point Access point for which information will be displayed
	 */
	public InfoDialog(Context context, AccessPoint point) {
		super(context);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_dialog);
		
		// Stored before the lookups below because both helper methods read it.
		mPoint = point;
		
		mNameText = (TextView)findViewById(R.id.infoNameText);
		mNameText.setText(mPoint.getmName());
		mAddressText = (TextView)findViewById(R.id.infoAddressText);
		mAddressText.setText(mPoint.getmAddress());
		mTypeText = (TextView)findViewById(R.id.infoTypeText);
		mTypeText.setText(getPointTypeText());
		
		mTimeImage = (ImageView)findViewById(R.id.infoTimeImage);
		mTrafficImage = (ImageView)findViewById(R.id.infoTrafficImage);
		mPasswordImage = (ImageView)findViewById(R.id.infoPassImage);
		mOtherImage = (ImageView)findViewById(R.id.infoOtherImage);
		
		initSelectedImage();
	}
	
	private String getPointTypeText(){
		String typeText = "";
		// Example: type 4 gives the user label; codes outside 1 to 5 leave the type line empty.
		switch (mPoint.getmType()){
			case 1:
				typeText = getContext().getString(R.string.text_in_cafe);
				break;
			case 2:
				typeText = getContext().getString(R.string.text_from_company);
				break;
			case 3:
				typeText = getContext().getString(R.string.text_from_country);
				break;
			case 4:
				typeText = getContext().getString(R.string.text_user);
				break;
			case 5:
				typeText = getContext().getString(R.string.text_other_small);
				break;
		}
		
		return typeText;
	}
	
	private void initSelectedImage() {
		// Only the matching icon switches to its selected image while the other three keep the
		// layout's images; a code outside 1 to 4 highlights none.
		switch ( mPoint.getmRestriction() ) {
			case 1:
				mTrafficImage.setImageResource(R.drawable.traffic_a);
				break;
			case 2:
				mTimeImage.setImageResource(R.drawable.time_a);
				break;
			case 3:
				mPasswordImage.setImageResource(R.drawable.passlock_a);
				break;
			case 4:
				mOtherImage.setImageResource(R.drawable.other_a);
				break;
		}
	}

}
