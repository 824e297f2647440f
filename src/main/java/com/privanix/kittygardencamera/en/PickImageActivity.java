/*
 * Shows every image group as a page of a ViewPager, lets the user toggle images on and off per
 * group, and hands the choices back to the calling activity as a list of SelectionResultModel when
 * Done is pressed. setResult records each toggle and getSelectedItems reads the choice back, and
 * both work on the shared mSelectedItems map. A pack download goes to NetworkService with
 * mPackDownloadReceiver attached. That receiver's callback unlocks the pack's SKU and refreshes
 * the visible page. The image database is opened in onCreate before the groups are read and closed
 * in onDestroy, which also saves the current page for the next start.
 */
package com.privanix.kittygardencamera.en;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.camera.model.SelectionResultModel;
import com.privanix.contracts.IPackDownloader;
import com.privanix.contracts.IResultConsumer;
import com.privanix.contracts.ISelectionProvider;
import com.privanix.data.ImageHelper;
import com.privanix.fragments.DecorationsFragment;
import com.privanix.helper.DataUtil;
import com.privanix.helper.PreferenceUtils;
import com.privanix.network.NetworkService;
import com.privanix.views.ImageGroupAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PickImageActivity extends FragmentActivity implements IResultConsumer,
																	ISelectionProvider,
																	IPackDownloader {
    public static final String GROUP_ID = "groupId";
    public static final String IMAGE_ID = "imageId";
    /**
     * Key of the result Intent extra that Done fills with one SelectionResultModel per group that
     * has an entry in mSelectedItems.
     */
    public static final String RESULT_EXTRA = "resultExtra";
    private static final String TAG = "PickImagePlayActivity";

    ViewPager mViewPager;
    ImageGroupAdapter mAdapter;

    private Button mDoneBtn;
    private Button mCancelBtn;
    /**
     * Maps a group id, as a decimal string, to the image ids chosen in it, also as strings. It is
     * built in onCreate, so it is null before then. A group stays in the map with an empty list
     * once all its images are toggled off.
     */
    private Map<String, ArrayList<String>> mSelectedItems;
    /**
     * Gates the log helpers at the end of the class; with false they print nothing.
     */
    private boolean mDebug = true;
    /**
     * Built with a null Handler, so onReceiveResult runs on whatever thread sends the result
     * rather than on the main thread, and each UI step below is posted with runOnUiThread.
     * downloadPack hands this receiver to the service.
     */
    private ResultReceiver mPackDownloadReceiver = new ResultReceiver(null) {
    	@Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Result code 0 with a bundle is handled, and a failed download is told. Any other
            // code, a missing bundle or a missing or negative group id is dropped without notice.
            if (resultCode == 0 && resultData != null) {
                final int groupId = resultData.getInt("downloaded_pack_key", -1);
                if (groupId >= 0) {
                	ImageHelper helper =  ImageHelper.getInstance(PickImageActivity.this);
                	// When the helper does not report the group as downloaded, nothing happens and
                	// no message is shown.
                	if (helper.isGroupDownloaded(groupId)) {
                    
                    // unlock items
	                    String skuName = helper.getSkuName(groupId); 
	                    // The SKU is unlocked on the receiver's own thread; only the toast and the
	                    // page refresh are moved to the UI thread.
	                    helper.unlockSkuItem(skuName);

	                    PickImageActivity.this.runOnUiThread(new Runnable() {
	        	
	        	        @Override
	        	        public void run() {
	        	        	ImageHelper helper =  ImageHelper.getInstance(PickImageActivity.this);
	        	        	// The helper is looked up again inside the Runnable. When the pack has
	        	        	// no title the toast is skipped, but the page refresh below still
	        	        	// runs.
	        	        	final String groupName = helper.getPackTitle(groupId);
	                        if (groupName != null) {
	                        	// The message is the image_pack string, the pack title and the
	                        	// success_downloaded string joined by single spaces.
	                        	final String message = getResources().getString(R.string.image_pack) + " " + groupName + " " + getResources().getString(R.string.success_downloaded);
	        	                Toast t = Toast.makeText(PickImageActivity.this, message, Toast.LENGTH_LONG);
	        	                t.setGravity(Gravity.CENTER, 0, 0);
	        	                t.show();
	                        }
	        	                
	                        // Only the page now on screen is checked, and it is refreshed only
	                        // when it shows the pack that just arrived. When getFragment gives
	                        // null, the refresh is skipped.
	                        DecorationsFragment frag = mAdapter.getFragment(mViewPager.getCurrentItem());
	                        if (frag != null && frag.getGroupId() == groupId) {
	                        	// The group is removed from DataUtil before the fragment rebuilds
	                        	// its state; the failure branch makes the same removeGroup call.
	                        	DataUtil.getInstance().removeGroup(groupId);
	                        	frag.refreshGroupState();
	                        } 
	        	        	}
	                    });
                	}	                    
                    
                }
            } else if (resultCode == NetworkService.RESULT_FAILURE && resultData != null) {
                // Unlike the success branch, a missing key is not filtered here, and -1 goes on to
                // removeGroup.
                final int groupId = resultData.getInt("downloaded_pack_key", -1);
                PickImageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pack can be downloaded again once its page is shown anew.
                        DataUtil.getInstance().removeGroup(groupId);
                        // The failure toast is shown whether or not a group id was found in the
                        // bundle.
                        Toast.makeText(PickImageActivity.this, R.string.download_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView adds content; the platform throws
        // otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_pick_image);

        mViewPager = (ViewPager)findViewById(R.id.group_pager);
        mDoneBtn = (Button) findViewById(R.id.doneBtn);
        mCancelBtn = (Button) findViewById(R.id.cancelBtn);

        mAdapter = new ImageGroupAdapter(getSupportFragmentManager(), this);
        mAdapter.unlockAll(true);

        // The database must be open before getAllImageGroups reads from it. It is closed again in
        // onDestroy.
        setupDatabase();
        mAdapter.setData(ImageHelper.getInstance(getApplicationContext()).getAllImageGroups(true));
		mViewPager.setAdapter(mAdapter);

        // The page saved in onDestroy is restored only while it is below the group count. With 5
        // groups, a saved 7 is ignored and the pager stays on page 0.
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
        // Runs on every start, so each return to this screen locks all SKU items again; the
        // download receiver later unlocks single packs.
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
        // The page is saved while the pager still exists, and the database opened in onCreate is
        // closed before super.onDestroy.
        int id = mViewPager.getCurrentItem();
        PreferenceUtils.setLastPageId(this, id);
        closeDatabase();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Packs the request type, the group id and mPackDownloadReceiver into the Intent extras and
     * starts NetworkService. The outcome comes back to the receiver above, keyed by
     * downloaded_pack_key.
     */
    @Override
    public void downloadPack(int groupId) {
        Intent exchangeIntent = new Intent(this, NetworkService.class);
        Bundle packBundle = new Bundle();
        packBundle.putInt("request_type", NetworkService.RequestTypes.DOWNLOAD_PURCHASED_PACK);
        packBundle.putInt("group_id_key", groupId);
        packBundle.putParcelable("result_receiver_key", mPackDownloadReceiver);
        exchangeIntent.putExtras(packBundle);
        startService(exchangeIntent);
	}

    @Override
    public void setResult(int groupId, int imageId) {
        String group = String.valueOf(groupId);
        String image = String.valueOf(imageId);

        if (mSelectedItems.containsKey(group)) {
            ArrayList<String> childList = mSelectedItems.get(group);
            if (childList.contains(image)) {
                // image is a String, so this resolves to remove(Object) and drops the matching id.
                // A list of Integer would pick remove(int) and remove by index instead.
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
                // Adds one SelectionResultModel per map key, in HashMap order rather than the
                // order of selection. Groups whose lists are now empty are included, and an empty
                // map still returns RESULT_OK with an empty list.
                final ArrayList<SelectionResultModel> result = new ArrayList<SelectionResultModel>();
                final Set<String> keys = mSelectedItems.keySet();
                for (final String key : keys) {
                    final SelectionResultModel data = new SelectionResultModel(key, mSelectedItems.get(key));
                    result.add(data);
                }
                final Intent intent = new Intent();
                intent.putParcelableArrayListExtra(RESULT_EXTRA, result);
                // This is the two-argument Activity.setResult taking an Intent, not the image
                // toggle above.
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
        // Called right after finish so the closing uses the reverse slide animations instead of
        // the default transition.
        overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
    }

    @Override
    public ArrayList<String> getSelectedItems(int groupId) {
        String group = String.valueOf(groupId);
        // Returns null for a group never toggled. Otherwise it returns the map's own list, so a
        // caller that changes it changes the stored choice.
        return mSelectedItems.containsKey(group) ? mSelectedItems.get(group) : null;
    }

    /**
     * Log helpers that print under TAG only while mDebug is true.
     */
    private void logError(String message) {
        if (mDebug) {
            Log.e(TAG, message);
        }
    }

    private void logDebug(String message) {
        if (mDebug) {
            Log.d(TAG, message);
        }
    }

    private void logWarning(String message) {
        if (mDebug) {
            Log.e(TAG, message);
        }
    }

}
