package com.bralavio.freeinternet.android.ui;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bralavio.freeinternet.android.FreeInternetActivity;

public class BaseScreen {
	protected LinearLayout mViewToAdd;
	protected FreeInternetActivity mContext;
	protected ViewGroup mMainLayout;
	
	/**
	 * Creates an instance of this class
	 */
	public BaseScreen(LinearLayout view, FreeInternetActivity context) {
		mViewToAdd = view;
		mContext = context;
	}

	/**
	 * Creates layout of the screen
	 */
	public void createLayout() {
		// Replaces whatever the container shows with this screen. Subclasses must assign
		// mMainLayout in their constructor before this is called, because addView rejects a null
		// view.
		mViewToAdd.removeAllViews();
		mViewToAdd.addView(mMainLayout);
	}
	
	/**
	 * This method is executed when activity resumes
	 */
	public void onResume() {
	}
	
	/**
	 * This method is executed when activity pauses
	 */
	public void onPause() {		
	}
		
	/**
	 * This method is executed when activity is destroyed
	 */
	public void onDestroy() {
	}
}
