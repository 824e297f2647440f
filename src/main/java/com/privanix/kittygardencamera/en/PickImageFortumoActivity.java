/*
 * Shows the image groups in a ViewPager, records per-group image toggles in mSelectedItems and
 * hands them back as SelectionResultModel items when Done is pressed. onCreate opens the database
 * before reading the groups and restores the saved page. onDestroy saves the page and closes the
 * database. purchaseItem starts a payment activity built with PaymentRequest, and its answer comes
 * back under request code 1005.
 */
package com.privanix.kittygardencamera.en;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.camera.model.SelectionResultModel;
import com.privanix.contracts.IDataPurchaser;
import com.privanix.contracts.IResultConsumer;
import com.privanix.contracts.ISelectionProvider;
import com.privanix.data.ImageHelper;
import com.privanix.helper.PreferenceUtils;
import com.privanix.views.ImageGroupAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.dialog.PaymentRequest;

public class PickImageFortumoActivity extends FragmentActivity implements IResultConsumer,
																																																	IDataPurchaser,
																																																	ISelectionProvider {
	public static final String GROUP_ID = "groupId";
	public static final String IMAGE_ID = "imageId";
	/**
	 * Extra key of the list that Done returns.
	 */
	public static final String RESULT_EXTRA = "resultExtra";
	private static final String TAG = "PickImagePlayActivity";
	
	private static String SERVICE_ID = "YOUR_SERVICE_ID";
	private static String APP_SECRET = "YOUR_APP_SECRET";

	ViewPager mViewPager;
	ImageGroupAdapter mAdapter;

	private Button mDoneBtn;
	private Button mCancelBtn;
	/**
	 * Maps a group id string to the image id strings chosen in it; it is created in onCreate.
	 */
	private Map<String, ArrayList<String>> mSelectedItems;
	/**
	 * While true, the log helpers at the end of the class print under TAG.
	 */
	private boolean mDebug = true;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; the platform throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_pick_image);
		
		mViewPager = (ViewPager)findViewById(R.id.group_pager);
		mDoneBtn = (Button) findViewById(R.id.doneBtn);
		mCancelBtn = (Button) findViewById(R.id.cancelBtn);
		mAdapter = new ImageGroupAdapter(getSupportFragmentManager(), this);
		setupDatabase();
		mAdapter.setData(ImageHelper.getInstance(getApplicationContext()).getAllImageGroups(true));
		mViewPager.setAdapter(mAdapter);
		
		// The saved page is used only while it is below the group count. A saved 4 with 3 groups
		// leaves the pager on page 0.
		int id = PreferenceUtils.getLastPageId(this);
		if (id < mAdapter.getCount()) {
			mViewPager.setCurrentItem(id);
		}
		
		mSelectedItems = new HashMap<String, ArrayList<String>>();
		setupButtons();
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        // All SKU items are locked again on each start.
        ImageHelper.getInstance(this).lockAllSkuItems();
    }

	@Override
	protected void onResume() {
        super.onResume();

        runOnUiThread(new Runnable(){

            @Override
            public void run() {
            }

        });

        Thread upgradeThread = new Thread(new Runnable() {

        	@Override
        	public void run() {
            }

        });

        upgradeThread.start();
    }
	
	@Override
	protected void onDestroy() {
		// The page is saved and the database closed before super.onDestroy runs.
		int id = mViewPager.getCurrentItem();
		PreferenceUtils.setLastPageId(this, id);
		closeDatabase();
		super.onDestroy();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void purchaseItem(final int id) {
		// The request is built from the service values above, fixed display and product names, and
		// type 1.
		PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
		builder.setService(SERVICE_ID, APP_SECRET);
		builder.setDisplayString("Kitty Garden Christmas pack"); 
		builder.setProductName("Christmas Kitty pack");
		builder.setType(1);
		
		PaymentRequest pr = builder.build();
		// The payment screen is started for a result, which returns to onActivityResult with
		// request code 1005.
		startActivityForResult(pr.toIntent(this), 1005);

	}
	
	
	@Override
	public void setResult(int groupId, int imageId) {
		String group = String.valueOf(groupId);
		String image = String.valueOf(imageId);
		if (mSelectedItems.containsKey(group)) {
			ArrayList<String> childList = mSelectedItems.get(group);
			if (childList.contains(image)) {
				childList.remove(image);
			} else {
				childList.add(image);
			}
		} else {
			ArrayList<String> childList = new ArrayList<String>();
			childList.add(image);
			mSelectedItems.put(group, childList);
		}
	}
	
	@Override
	public void onBackPressed() {
		// No result is set, so the caller receives RESULT_CANCELED.
		finishSelf();
	}
	
	private void setupDatabase() {
		ImageHelper imHelper = ImageHelper.getInstance(this.getApplicationContext());
		imHelper.openDatabase();
	}
	
	private void closeDatabase() {
		ImageHelper imHelper = ImageHelper.getInstance(this.getApplicationContext());
		imHelper.closeDatabase();
	}

	private void setupButtons() {
		mDoneBtn.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				// Adds one entry per group key, in HashMap order. An empty selection still returns
				// RESULT_OK with an empty list.
				final ArrayList<SelectionResultModel> result
									= new ArrayList<SelectionResultModel>();
				final Set<String> keys = mSelectedItems.keySet();
				for (final String key : keys) {
					final SelectionResultModel data = new SelectionResultModel(key, mSelectedItems.get(key));
					result.add(data);
				}
				final Intent intent = new Intent();
				intent.putParcelableArrayListExtra(RESULT_EXTRA, result);
				setResult(RESULT_OK, intent);
				finishSelf();
			}
	
		});
	
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				finishSelf();
			}
	
		});
	}

	private void finishSelf() {
		finish();
		// Runs right after finish so the reverse slide replaces the default closing animation.
		overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
	}
	
    @Override
    public ArrayList<String> getSelectedItems(int groupId) {
    	String group = String.valueOf(groupId);
    	// Returns null when the group was never toggled; otherwise it returns the stored list, not
    	// a copy.
    	return mSelectedItems.containsKey(group) ? mSelectedItems.get(group) : null;
    }
    
	private void logError(String message){
	    if(mDebug) {
	        Log.e(TAG, message);
	    }
	}
	
	private void logDebug(String message){
	    if(mDebug) {
	        Log.d(TAG, message);
	    }
	}
	
	private void logWarning(String message){
	    if(mDebug) {
	        Log.e(TAG, message);
	    }
	}

}
