/*
 * Shows the camera settings layout and keeps its root LinearLayout in mRootView;
 * showCameraSettings is called once from onCreate, after inflation.
 */
package com.privanix.kittygardencamera.en;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

public class CameraSettings extends FragmentActivity {

	
	LinearLayout mRootView; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_settings);
		
		mRootView = (LinearLayout)findViewById(R.id.rootView);
		
		showCameraSettings();
	}
	
	private void showCameraSettings() {
	}
}
