/*
 * Shows a static about page: the constructor inflates the about layout into the shared main-layout
 * slot, and the inherited createLayout later puts it into the host container.
 */
package com.bralavio.freeinternet.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bralavio.freeinternet.android.FreeInternetActivity;
import com.bralavio.freeinternet.android.R;

public class AboutScreen extends BaseScreen {
	public AboutScreen(LinearLayout view, FreeInternetActivity context) {
		super(view, context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mMainLayout = (ViewGroup) inflater.inflate(R.layout.about, null);
	}
}
