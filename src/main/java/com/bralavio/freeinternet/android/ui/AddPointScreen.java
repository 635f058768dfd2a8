/*
 * Builds a form for submitting a new access point and sends it off on a background thread. The
 * constructor inflates the form, wires the section headers, restriction rows and add button to
 * onClick, fills the type spinner, and prepares a progress dialog and a broadcast receiver.
 * Tapping a section header toggles its input panel so that at most one panel is open, while
 * tapping a restriction row records its code in mRestr. The add button validates name and address,
 * builds an AccessPoint, registers the receiver and hands the point to ConnectionManager. The
 * receiver then closes the progress dialog, clears the form, reports the outcome and unregisters
 * itself.
 */
package com.bralavio.freeinternet.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.bralavio.freeinternet.android.FreeInternetActivity;
import com.bralavio.freeinternet.android.R;
import com.bralavio.freeinternet.android.data.AccessPoint;
import com.bralavio.freeinternet.android.manager.ConnectionManager;

public class AddPointScreen extends BaseScreen implements View.OnClickListener {
	// indicates which restriction was selected
	private int mRestr = 1;
	
	/**
	 * May be null, in which case the submitted point gets no location.
	 */
	private GeoPoint geopoint;
	/**
	 * Shown on submit and dismissed by the result receiver; it is created at the end of the
	 * constructor, which works because the receiver only runs after a submit.
	 */
	private ProgressDialog mPd;

	private ImageView mAddressImage;
	private ImageView mNameImage;
	private ImageView mTypeImage;
	private ImageView mRestrImage;
	private ImageView mPasswordImage;
	private ImageView mOtherImage;
	private ImageView mNotesImage;
	private ImageView mTimeImage;
	private ImageView mTrafficImage;
	private ImageView mNameArrow;
	private ImageView mAddressArrow;
	private ImageView mTypeArrow;
	private ImageView mRestrArrow;
	private ImageView mNotesArrow;
	
	private LinearLayout mRestrTrafficLayout;
	private LinearLayout mAddRestrictionsLayout;
	private LinearLayout mRestrTimeLayout;
	private LinearLayout mRestrPasswordLayout;
	private LinearLayout mOtherLayout;
	private EditText mNameEdit;
	private EditText mAddressEdit;
	/**
	 * Prefills the address box and is cleared after each result; it must be set before initFields
	 * reads it.
	 */
	public String pointAddress;
	private EditText mNotesEdit;
	private Spinner mTypesSpinner;
	private Button mAddButton;
	
	private RelativeLayout mNameButton;
	private RelativeLayout mAddressButton;
	private RelativeLayout mTypeButton;
	private RelativeLayout mRestrButton;
	private RelativeLayout mNotesButton;
	
	/**
	 * Registered anew for each submission and unregistered on its first result, so each
	 * registration handles exactly one answer.
	 */
	private BroadcastReceiver mAddPointReceiver;
	
	/**
	 * Spinner labels, where index i stands for point type i + 1.
	 */
	private String[] items;

	/**
	 * Creates an instance of this class
	 * @param view
	 * @param context
	 * @param geopoint Location of point
	 */
	public AddPointScreen(LinearLayout view, FreeInternetActivity context, GeoPoint geopoint, String address) {
		super(view, context);
		// Both assignments must precede initFields, because initFields copies pointAddress into
		// the address box; moving them later would leave the box empty.
		pointAddress = address;
	    	this.geopoint = geopoint;
		initFields();
		// Listeners can only be attached after initFields has looked up the views; called earlier,
		// these calls would hit null fields.
		setClickListeners();
		// The order fixes the type codes: position 0 is sent as type 1 (cafe) and position 4 as
		// type 5 (other), the same numbering InfoDialog switches on.
		items = new String[] {	mContext.getString(R.string.text_in_cafe), 
								mContext.getString(R.string.text_from_company), 
								mContext.getString(R.string.text_from_country), 
								mContext.getString(R.string.text_user), 
								mContext.getString(R.string.text_other_small) };
        
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, items);
		mTypesSpinner.setAdapter(dataAdapter);
		
		mAddPointReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Dismisses only if the dialog is still showing, since it may already be gone.
				if ( mPd.isShowing() ) {
					mPd.dismiss();
				}
				// Re-enables the button that onClick disabled on submit, then clears the text
				// fields whether the add succeeded or not.
				mAddButton.setEnabled(true);
				pointAddress = "";
				mNameEdit.setText("");
				mAddressEdit.setText("");
				mNotesEdit.setText("");
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				// A result without the success extra counts as a failure.
				if ( intent.getBooleanExtra(ConnectionManager.EXTRA_SUCCESS, false) ) {
					builder.setTitle(mContext.getString(R.string.text_point_added));
					builder.setMessage(mContext.getString(R.string.text_point_waiting_for_approve));
				}
				else {
					builder.setTitle(mContext.getString(R.string.text_error));
					builder.setMessage(mContext.getString(R.string.text_error_adding_point));
				}
				AlertDialog dialog = builder.create();
				dialog.show();
				// Pairs with the registration made in onClick, so the next submit can register the
				// same receiver again.
				mContext.unregisterReceiver(mAddPointReceiver);
			}		
		};
		
		mPd = new ProgressDialog(mContext);
		mPd.setMessage(mContext.getText(R.string.text_please_wait));
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Released at destroy, not at pause, so a result that arrives while paused still reaches
		// the form. unregisterReceiver throws if the receiver is not registered. That is the normal
		// case when no submission is pending or the result already arrived, so the exception is
		// swallowed.
		try {
			mContext.unregisterReceiver(mAddPointReceiver);
		} catch (Exception e) {}
	}

	/**
	 * Ten views share this one listener; onClick tells them apart by reference.
	 */
	private void setClickListeners(){
		mAddButton.setOnClickListener(this);
		mNameButton.setOnClickListener(this);
		mAddressButton.setOnClickListener(this);
		mRestrButton.setOnClickListener(this);
		mTypeButton.setOnClickListener(this);
		mNotesButton.setOnClickListener(this);
		mRestrTrafficLayout.setOnClickListener(this);
		mRestrTimeLayout.setOnClickListener(this);
		mRestrPasswordLayout.setOnClickListener(this);
		mOtherLayout.setOnClickListener(this);
	}

	/**
	 * Inflates the form and caches every widget the screen uses; everything else in the class
	 * reads these fields, so it runs first in the constructor.
	 */
	private void initFields(){
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mMainLayout = (ViewGroup) inflater.inflate(R.layout.add_point, null);

	    // get images
	    mNameImage = (ImageView)mMainLayout.findViewById(R.id.nameImage);
		mAddressImage = (ImageView)mMainLayout.findViewById(R.id.locatorImage);
		mTypeImage = (ImageView)mMainLayout.findViewById(R.id.typeImage);
		mRestrImage = (ImageView)mMainLayout.findViewById(R.id.restrictionImage);
		mNotesImage = (ImageView)mMainLayout.findViewById(R.id.noteImage);
		mPasswordImage = (ImageView)mMainLayout.findViewById(R.id.passlockNetImage);
		mOtherImage = (ImageView)mMainLayout.findViewById(R.id.otherImage);
		mTimeImage = (ImageView)mMainLayout.findViewById(R.id.restrictedNetImage);
		mTrafficImage = (ImageView)mMainLayout.findViewById(R.id.trafficNetImage);
		mNameArrow = (ImageView)mMainLayout.findViewById(R.id.nameArrow);
		mAddressArrow = (ImageView)mMainLayout.findViewById(R.id.addressArrow);
		mTypeArrow = (ImageView)mMainLayout.findViewById(R.id.typeArrow);
		mRestrArrow = (ImageView)mMainLayout.findViewById(R.id.restrArrow);
		mNotesArrow = (ImageView)mMainLayout.findViewById(R.id.notesArrow);

		// get layouts
		mRestrTrafficLayout = (LinearLayout)mMainLayout.findViewById(R.id.addTrafficLayout); 
		mAddRestrictionsLayout = (LinearLayout)mMainLayout.findViewById(R.id.addRestrictionsLayout);
		mRestrTimeLayout = (LinearLayout)mMainLayout.findViewById(R.id.addRestrictedNetLayout);
		mRestrPasswordLayout = (LinearLayout)mMainLayout.findViewById(R.id.addPasslockLayout);
		mOtherLayout = (LinearLayout)mMainLayout.findViewById(R.id.addOtherLayout);
		
		// get customized edit boxes
		mNameEdit = (EditText)mMainLayout.findViewById(R.id.addNameEdit);
		mAddressEdit = (EditText)mMainLayout.findViewById(R.id.addAddressEdit);
		// When no address was given, the box keeps whatever the layout defines.
		if ( pointAddress != null ) {
			mAddressEdit.setText(pointAddress);
		}
		mNotesEdit = (EditText)mMainLayout.findViewById(R.id.addNotesEdit);
		
		// get drop-down list
		mTypesSpinner = (Spinner)mMainLayout.findViewById(R.id.addTypeSpinner);
		
		mAddButton = (Button)mMainLayout.findViewById(R.id.addAddButton);
		
		mNameButton = (RelativeLayout)mMainLayout.findViewById(R.id.addNameButton);
		mAddressButton = (RelativeLayout)mMainLayout.findViewById(R.id.addAddressButton);
		mTypeButton = (RelativeLayout)mMainLayout.findViewById(R.id.addTypeButton);
		mRestrButton = (RelativeLayout)mMainLayout.findViewById(R.id.addRestrButton);
		mNotesButton = (RelativeLayout)mMainLayout.findViewById(R.id.addNotesButton);
	}
	
	/**
	 * Collapses all five input panels; each toggle in onClick calls it before opening one, so at
	 * most one panel is ever open.
	 */
	private void hideAllFields() {
		mNameEdit.setVisibility(View.GONE);
		mAddressEdit.setVisibility(View.GONE);
		mNotesEdit.setVisibility(View.GONE);
		mAddRestrictionsLayout.setVisibility(View.GONE);
		mTypesSpinner.setVisibility(View.GONE);
	}
	
	/**
	 * Set not selected all fields
	 */
	private void setUnselectedAllFields() {
		// Toggles call this before highlighting the chosen header, so only that header ends up
		// highlighted.
		mNameImage.setImageResource(R.drawable.name_in);
		mAddressImage.setImageResource(R.drawable.locator2_in);
		mTypeImage.setImageResource(R.drawable.type_in);
		mRestrImage.setImageResource(R.drawable.restrictions_in);
		mNotesImage.setImageResource(R.drawable.notes_in);
		mNameArrow.setImageResource(R.drawable.arrow_in);
		mAddressArrow.setImageResource(R.drawable.arrow_in);
		mTypeArrow.setImageResource(R.drawable.arrow_in);
		mRestrArrow.setImageResource(R.drawable.arrow_in);
		mNotesArrow.setImageResource(R.drawable.arrow_in);
	}
	
	/**
	 * Removes selection from all restriction fields
	 */
	private void unselectRestrFields() {
		// Resets all four restriction rows so that the highlight that follows leaves exactly one
		// row selected, like a radio group.
		mRestrTimeLayout.setBackgroundResource(R.drawable.menu_pop_in);
		mRestrTrafficLayout.setBackgroundResource(R.drawable.menu_pop_in);
		mRestrPasswordLayout.setBackgroundResource(R.drawable.menu_pop_in);
		mOtherLayout.setBackgroundResource(R.drawable.menu_pop_in);
		mTimeImage.setImageResource(R.drawable.time_in);
		mTrafficImage.setImageResource(R.drawable.traffic_in);
		mPasswordImage.setImageResource(R.drawable.passlock_in);
		mOtherImage.setImageResource(R.drawable.other_in);
	}
	
	/**
	 * Maps mRestr to its label; any code outside 1 to 4 yields an empty string.
	 */
	private String getRestrText() {
		String s = "";
		switch (mRestr) {
			case 1:
				s = mContext.getString(R.string.text_restricted_traffic_small);
				break;
			case 2:
				s = mContext.getString(R.string.text_restricted_time_small);
				break;
			case 3:
				s = mContext.getString(R.string.text_password_small);
				break;
			case 4:
				s = mContext.getString(R.string.text_other_small);
				break;
		}
		return s;
	}
	
	@Override
	public void onClick(View v) {
		// Used below to show the soft keyboard for text sections and to hide it when a panel
		// closes or a non-text panel opens.
		InputMethodManager imm = (InputMethodManager)
        mContext.getSystemService(
          Context.INPUT_METHOD_SERVICE);
		if ( v == mAddButton ) {
			// Disabled first to block a second submit while one is pending; each validation
			// failure turns it back on, and after a send the result receiver does.
			mAddButton.setEnabled(false);
			// Name and address are checked after trimming, so whitespace-only input is rejected;
			// notes may be left empty.
			String name = mNameEdit.getText().toString().trim();
			if ( name.equals("") ) {
				Toast.makeText(mContext, mContext.getString(R.string.text_please_enter_name), Toast.LENGTH_LONG).show();
				mAddButton.setEnabled(true);
			}
			else {
				String address = mAddressEdit.getText().toString().trim();
				if ( address.equals("") ) {
					Toast.makeText(mContext, mContext.getString(R.string.text_enter_address), Toast.LENGTH_LONG).show();
					mAddButton.setEnabled(true);
				}
				else {
					String notes = mNotesEdit.getText().toString().trim();
					final AccessPoint point = new AccessPoint();
					point.setmAddress(address);
					point.setmName(name);
					if ( notes != null ) {
						point.setmOther(notes);
					}
					// Example: spinner position 2 gives type 3 and the label items[2], the
					// from-country text.
					point.setmType(mTypesSpinner.getSelectedItemPosition()+1);
					point.setmTypeText(items[mTypesSpinner.getSelectedItemPosition()]);
					// The restriction is sent both as its label and as its code, both taken from
					// the current mRestr.
					point.setmRestrictionText(getRestrText());
					point.setmRestriction(mRestr);
					// the location is only set when one was given
					if ( geopoint != null ) {
						point.setmLocation(geopoint);
					}
					// The progress dialog is shown on the UI thread before the worker starts.
					mPd.show();
					new Thread( new Runnable() {
							@Override
							public void run() {
								// The receiver is registered before the request is handed over, so
								// it is already listening when the point-added broadcast is sent.
								mContext.registerReceiver(mAddPointReceiver, new IntentFilter(ConnectionManager.ACTION_POINT_ADDED));
								ConnectionManager.getInstance().addAccessPoint(point, mContext);	
							}
						} ).start();
				}
			}
		}
		else {
			if ( v == mNameButton ) {
				// Read before hideAllFields, which sets this panel to GONE; read afterwards it
				// would always be true and the panel could never close.
				boolean toShow = (mNameEdit.getVisibility() == View.GONE);
				hideAllFields();
				if ( toShow) {
					mNameEdit.setVisibility(View.VISIBLE);
					mNameEdit.requestFocus();
		            imm.showSoftInput(mNameEdit, 0);
					// Resets every header's images, then highlights this one.
					setUnselectedAllFields();
					mNameImage.setImageResource(R.drawable.name_a);
					mNameArrow.setImageResource(R.drawable.arrow_a);
				}
				else {
					// On close, the keyboard is hidden and only this header's images return to the
					// unselected ones.
					imm.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
					mNameEdit.setVisibility(View.GONE);
					mNameImage.setImageResource(R.drawable.name_in);
					mNameArrow.setImageResource(R.drawable.arrow_in);
				}
			}
			else if ( v == mAddressButton ) {
				boolean toShow = (mAddressEdit.getVisibility() == View.GONE);
				hideAllFields();
				if ( toShow ) {
					mAddressEdit.setVisibility(View.VISIBLE);
					mAddressEdit.requestFocus();
		            imm.showSoftInput(mAddressEdit, 0);
					setUnselectedAllFields();
					mAddressImage.setImageResource(R.drawable.locator2_a);
					mAddressArrow.setImageResource(R.drawable.arrow_a);
				}
				else {
					imm.hideSoftInputFromWindow(mAddressEdit.getWindowToken(), 0);
					mAddressEdit.setVisibility(View.GONE);
					mAddressImage.setImageResource(R.drawable.locator2_in);
					mAddressArrow.setImageResource(R.drawable.arrow_in);
				}
			}
			else if ( v == mTypeButton ) {
				boolean toShow = (mTypesSpinner.getVisibility() == View.GONE);
				hideAllFields();
				if ( toShow ) {
					// The spinner takes no typing, so the keyboard is hidden when it opens as well
					// as when it closes; the restriction panel does the same.
					imm.hideSoftInputFromWindow(mTypesSpinner.getWindowToken(), 0);
					mTypesSpinner.setVisibility(View.VISIBLE);
					setUnselectedAllFields();
					mTypeImage.setImageResource(R.drawable.type_a);
					mTypeArrow.setImageResource(R.drawable.arrow_a);
				}
				else {
					imm.hideSoftInputFromWindow(mTypesSpinner.getWindowToken(), 0);
					mTypesSpinner.setVisibility(View.GONE);
					mTypeImage.setImageResource(R.drawable.type_in);
					mTypeArrow.setImageResource(R.drawable.arrow_in);
				}
			}
			else if ( v == mRestrButton ) {
				boolean toShow = (mAddRestrictionsLayout.getVisibility() == View.GONE);
				hideAllFields();
				if ( toShow ) {
					imm.hideSoftInputFromWindow(mAddRestrictionsLayout.getWindowToken(), 0);
					mAddRestrictionsLayout.setVisibility(View.VISIBLE);
					setUnselectedAllFields();
					mRestrImage.setImageResource(R.drawable.restrictions_a);
					mRestrArrow.setImageResource(R.drawable.arrow_a);
				}
				else {
					imm.hideSoftInputFromWindow(mAddRestrictionsLayout.getWindowToken(), 0);
					mAddRestrictionsLayout.setVisibility(View.GONE);
					mRestrImage.setImageResource(R.drawable.restrictions_in);
					mRestrArrow.setImageResource(R.drawable.arrow_in);
				}
			}
			else if ( v == mNotesButton ) {
				boolean toShow = (mNotesEdit.getVisibility() == View.GONE);
				hideAllFields();
				if ( toShow ) {
					mNotesEdit.setVisibility(View.VISIBLE);
					mNotesEdit.requestFocus();
		            imm.showSoftInput(mNotesEdit, 0);
					setUnselectedAllFields();
					mNotesImage.setImageResource(R.drawable.notes_a);
					mNotesArrow.setImageResource(R.drawable.arrow_a);
				}
				else {
					imm.hideSoftInputFromWindow(mNotesEdit.getWindowToken(), 0);
					mNotesEdit.setVisibility(View.GONE);
					mNotesImage.setImageResource(R.drawable.notes_in);
					mNotesArrow.setImageResource(R.drawable.arrow_in);
				}
			}
			else if ( v == mRestrTrafficLayout ) {
				// Example: tapping this row sets mRestr to 1, so getRestrText returns the
				// restricted-traffic label and the point is sent with restriction 1.
				unselectRestrFields();
				mRestr = 1;
				mRestrTrafficLayout.setBackgroundResource(R.drawable.menu_pop_a);
				mTrafficImage.setImageResource(R.drawable.traffic_a);
			}
			else if ( v == mRestrTimeLayout ) {
				unselectRestrFields();
				mRestr = 2;
				mRestrTimeLayout.setBackgroundResource(R.drawable.menu_pop_a);
				mTimeImage.setImageResource(R.drawable.time_a);
			}
			else if ( v == mRestrPasswordLayout ) {
				unselectRestrFields();
				mRestr = 3;
				mRestrPasswordLayout.setBackgroundResource(R.drawable.menu_pop_a);
				mPasswordImage.setImageResource(R.drawable.passlock_a);
			}
			else if ( v == mOtherLayout ) {
				unselectRestrFields();
				// Restriction 4 uses the same label text as type 5, but the two are separate
				// codes.
				mRestr = 4;
				mOtherLayout.setBackgroundResource(R.drawable.menu_pop_a);
				mOtherImage.setImageResource(R.drawable.other_a);
			}
		}
	}
}
