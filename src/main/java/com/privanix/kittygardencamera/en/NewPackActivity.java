/*
 * Full-screen portrait activity that shows one decoration pack, chosen by the GROUP_ID intent
 * extra, in a non-selectable DecorationsFragment titled from ImageHelper. Closing by button or
 * back finishes with the reverse slide animations.
 */
package com.privanix.kittygardencamera.en;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.privanix.contracts.IResultConsumer;
import com.privanix.data.ImageHelper;
import com.privanix.fragments.DecorationsFragment;

public class NewPackActivity extends FragmentActivity implements IResultConsumer {
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.new_pack_layout);
		
		Button closeBtn = (Button)findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishSelf();
			}
		});
		
		// -1 means no group was passed; the activity finishes without adding a fragment.
		int groupId = getIntent().getIntExtra("GROUP_ID", -1);
		if (groupId == -1) {
			finish();
		} else {
			DecorationsFragment df = new DecorationsFragment();
			Bundle b = new Bundle();
			b.putInt(DecorationsFragment.GROUP_ID, groupId);
			b.putString(DecorationsFragment.GROUP_NAME, ImageHelper.getInstance(this).getPackTitle(groupId));
			b.putBoolean(DecorationsFragment.GROUP_SELECTABLE, false);
			df.setArguments(b);
			
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(R.id.fragContainer, df);
			trans.commit();
		}
	}
	
	// DecorationsFragment needs its host to take picks; this screen's items are not selectable.
	@Override
	public void setResult(int groupId, int imageId) {
	}
	
	/**
	 * Routes back through finishSelf so it uses the same reverse slide.
	 */
	@Override
	public void onBackPressed() {
		finishSelf();
	}
	
	/**
	 * overridePendingTransition called right after finish sets the exit animation for this close.
	 */
	private void finishSelf() {
		finish();
		overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse); 
	}
}
