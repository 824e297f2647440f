/*
 * Shows the user's image groups as pages of a ViewPager and lets them toggle images per group,
 * returning the picks to the caller as a parcelable list of SelectionResultModel. Selections live
 * in mSelectedItems: fragments write them through setResult and read them back through
 * getSelectedItems. The Done button turns the map into the result Intent. Group locking is tied to
 * Google Play billing through InAppHelper: onStart locks every SKU item and begins setup, then
 * setupFinished, onResume and onPurchaseCompleted unlock what the user owns. Purchased packs are
 * fetched by NetworkService, which reports back through mPackDownloadReceiver. The image database
 * is opened in onCreate before the groups are read and closed in onDestroy.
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.privanix.contracts.IDataPurchaser;
import com.privanix.contracts.IPackDownloader;
import com.privanix.contracts.IResultConsumer;
import com.privanix.contracts.ISelectionProvider;
import com.privanix.data.ImageHelper;
import com.privanix.fragments.DecorationsFragment;
import com.privanix.helper.DataUtil;
import com.privanix.helper.PreferenceUtils;
import com.privanix.network.NetworkService;
import com.privanix.play.util.IabResult;
import com.privanix.play.util.InAppHelper;
import com.privanix.play.util.Inventory;
import com.privanix.play.util.Purchase;
import com.privanix.views.ImageGroupAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PickImagePlayActivity extends FragmentActivity implements IResultConsumer,
        IDataPurchaser, ISelectionProvider, InAppHelper.IBeginSetupListener,InAppHelper.IPurchaseListener, IPackDownloader   {

    /**
     * Supplies one DecorationsFragment per image group; getFragment is used to reach the visible
     * page when its lock state must be refreshed.
     */
    ImageGroupAdapter mAdapter;
    ViewPager mViewPager;

    public static final String IMAGE_ID = "imageId";
    public static final String GROUP_ID = "groupId";
    /**
     * Key under which the Done button stores the ArrayList of SelectionResultModel in the result
     * Intent.
     */
    public static final String RESULT_EXTRA = "resultExtra";

    private static final String TAG = "PickImagePlayActivity";
    private boolean mDebug = true;

    private Button mDoneBtn;
    private Button mCancelBtn;

    /**
     * Maps a group id, as a decimal string, to the image ids selected in it, also as strings; if
     * nothing was picked the map stays empty and Done returns an empty list.
     */
    private Map<String, ArrayList<String>> mSelectedItems;
    private InAppHelper mHelper;
    /**
     * Starts at -1 and holds the last position reported by mPageListener.
     */
    private int mDisplayedPos = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Remove notification bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_pick_image);


        //Set banner
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Created here so that onStart, onResume and the purchase callbacks share one helper;
        // onDestroy disposes it.
        mHelper = new InAppHelper(this, getResources().getString(R.string.some_key_mate));

        mViewPager = (ViewPager) findViewById(R.id.group_pager);
        mDoneBtn = (Button) findViewById(R.id.doneBtn);
        mCancelBtn = (Button) findViewById(R.id.cancelBtn);

        mAdapter = new ImageGroupAdapter(getSupportFragmentManager(), this);

        // Must run before getAllImageGroups below, which reads the groups from the database this
        // opens.
        setupDatabase();

        mAdapter.setData(ImageHelper.getInstance(getApplicationContext()).getAllImageGroups(true));
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mPageListener);

        // Restores the page saved in onDestroy; the bound check skips a stale id, e.g. a saved 5
        // with only 3 groups leaves the pager on page 0.
        int id = PreferenceUtils.getLastPageId(this);
        if(id < mAdapter.getCount())
            mViewPager.setCurrentItem(id);

        // Created fresh on every onCreate and not saved in the Bundle, so selections do not
        // survive the activity being recreated.
        mSelectedItems = new HashMap<>();
        setupButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ImageHelper imgHelper = ImageHelper.getInstance(this);
        // Locks everything first; beginSetup then calls setupFinished, which unlocks only the SKUs
        // found in the inventory or disables all SKUs if setup failed.
        imgHelper.lockAllSkuItems();
        mHelper.beginSetup(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the visible page so a purchase or download made while the activity was away
        // shows up as unlocked.
        DecorationsFragment frag = mAdapter.getFragment(mViewPager.getCurrentItem());
        if(frag != null)
            frag.refreshGroupState();

        Inventory inv = mHelper.getPurchases("inapp");
        // unlockInventoryItems does nothing when the helper returns a null Inventory.
        unlockInventoryItems(inv);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });



        new Thread(new Runnable() {
            @Override
            public void run() {

            }
        }).start();
    }

    @Override
    protected void onDestroy(){
        int id = mViewPager.getCurrentItem();
        // Saved here so the next onCreate can reopen the same group page.
        PreferenceUtils.setLastPageId(this, id);

        closeDatabase();

        if(mHelper != null){
            // Nulling the field makes onActivityResult stop forwarding results once the helper is
            // disposed.
            mHelper.dispose();
            mHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Hands the result of the billing flow (started with request code 1001) back to the helper
        // so it can finish the purchase and call onPurchaseCompleted.
        if(mHelper != null)
            mHelper.handleActivityResult(requestCode, resultCode, data);

    }

    //IDataPurchaser
    @Override
    public void purchaseItem(int groupId) {
        ImageHelper helper = ImageHelper.getInstance(getApplicationContext());
        // Each group is sold under the SKU that ImageHelper maps it to; this activity is the
        // listener that receives the purchase result.
        String mappedSKU = helper.getSkuName(groupId);

        mHelper.launchPurchaseFlow(this, mappedSKU, "inapp", 1001, this, "purchase code");
    }

    //IBeginSetupListener
    @Override
    public void setupFinished(IabResult result) {
        Log.i(TAG, result.getMessage());
        handleSetup(result);
    }

    @Override
    public void onPurchaseCompleted(IabResult result, Purchase info) {
        Log.i(TAG, "purchase received:" + info);

        // Only a successful purchase unlocks the SKU; a failure leaves the group locked.
        if(result.isSuccess()){
            ImageHelper helper = ImageHelper.getInstance(this);
            helper.unlockSkuItem(info.getSku());
        }
    }

    /**
     * Unlocks every SKU the inventory lists as purchased and checks, through the SKU's group id,
     * whether that group's pack is already on the device.
     */
    private void unlockInventoryItems(Inventory inv){
        if(inv != null){
            ImageHelper helper = ImageHelper.getInstance(this);
            List<Purchase> list = inv.getAllPurchases();
            ArrayList<String> toDownload = new ArrayList<>();

            for(Purchase p : list){
                helper.unlockSkuItem(p.getSku());

                int groupId = helper.getGroupIdForSku(p.getSku());
                if(!helper.isGroupDownloaded(groupId)){
                    toDownload.add(p.getSku());
                }
            }
        }
    }

    //IPackDownloader
    @Override
    public void downloadPack(int groupId) {
        // Asks NetworkService to download the group's pack and passes mPackDownloadReceiver so the
        // service can report success or failure back to this activity.
        Intent i = new Intent(this, NetworkService.class);

        Bundle bundle = new Bundle();
        bundle.putInt("request_type", NetworkService.RequestTypes.DOWNLOAD_PURCHASED_PACK);
        bundle.putInt("group_id_key", groupId);
        bundle.putParcelable("result_receiver_key", mPackDownloadReceiver);
        i.putExtras(bundle);

        startService(i);
    }

    /**
     * With a null Handler, onReceiveResult runs on the thread that sends the result, so every UI
     * step below is posted with runOnUiThread.
     */
    private ResultReceiver mPackDownloadReceiver = new ResultReceiver(null) {
        @Override
        public void onReceiveResult(int resultCode, final Bundle resultData) {

            // A result code of 0 counts as success; a missing group id reads as -1 and is dropped
            // by the check below.
            if(resultCode == 0 && resultData != null){
                final int groupId = resultData.getInt("downloaded_pack_key", -1);

                if(groupId >= 0){
                    ImageHelper helper = ImageHelper.getInstance(PickImagePlayActivity.this);

                    //Unlock the sku item only once the pack is downloaded.
                    if(helper.isGroupDownloaded(groupId)){
                        helper.unlockSkuItem(helper.getSkuName(groupId));

                        PickImagePlayActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageHelper helper = ImageHelper.getInstance(PickImagePlayActivity.this);
                                String packTitle = helper.getPackTitle(groupId);

                                // A group without a title gets no toast, but the page refresh
                                // further down still runs.
                                if(packTitle != null){
                                    //Show toast notification to inform user that pack downloaded
                                    //successfully.
                                    String message = PickImagePlayActivity.this.getResources()
                                            .getString(R.string.image_pack) + packTitle +
                                            PickImagePlayActivity.this.getResources()
                                                    .getString(R.string.success_downloaded);

                                    Toast t = Toast.makeText(PickImagePlayActivity
                                            .this, message, Toast.LENGTH_LONG);
                                    t.setGravity(Gravity.CENTER, 0, 0);
                                    t.show();
                                }

                                DecorationsFragment frag = mAdapter.getFragment(mViewPager
                                        .getCurrentItem());
                                // Only the page now showing the downloaded group is refreshed;
                                // DataUtil's entry for the group is removed first.
                                if(frag != null && frag.getGroupId() == groupId){
                                    //Refresh the current group state to update locked/unlocked
                                    //UI if needed.
                                    DataUtil.getInstance().removeGroup(groupId);
                                    frag.refreshGroupState();
                                }

                            }
                        });
                    }
                }
            }else if(resultCode == NetworkService.RESULT_FAILURE && resultData != null){
                // If the service left out the group id this is -1, and -1 is what gets removed
                // from DataUtil.
                final int groupId = resultData.getInt("downloaded_pack_key", -1);
                PickImagePlayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //The pack can be downloaded again once its page is shown anew.
                        DataUtil.getInstance().removeGroup(groupId);
                        Toast.makeText(PickImagePlayActivity.this, R.string.download_failed,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };

    /**
     * On success, purchased SKUs are unlocked from the inventory; on failure every SKU is
     * disabled, so billing items stay unusable until setup succeeds on a later onStart.
     */
    private void handleSetup(IabResult result){
        if(result.isSuccess()){
            logDebug("Inapp initialized. Getting purchases");
            Inventory inv = mHelper.getPurchases("inapp");

            unlockInventoryItems(inv);
        }else{
            ImageHelper helper = ImageHelper.getInstance(this);
            helper.disableAllSKUs();
        }
    }

    //Implementation of IResultConsumer
    @Override
    public void setResult(int groupId, int imageId) {
        // Ids become strings to match the map keys, e.g. setResult(3, 7) twice adds "7" under "3"
        // and then removes it, leaving an empty list that Done still reports for group "3".
        String sGroupId = String.valueOf(groupId);
        String sImageId = String.valueOf(imageId);

        //Toggle the image selection within its group
        if(mSelectedItems.containsKey(sGroupId)){
            ArrayList<String> child = mSelectedItems.get(sGroupId);
            if(child.contains(sImageId)){
                child.remove(sImageId);
            }else{
                child.add(sImageId);
            }
        }else{
            ArrayList<String> child = new ArrayList<>();
            child.add(sImageId);
            mSelectedItems.put(sGroupId, child);
        }
    }

    @Override
    public void onBackPressed(){
        // Closes without calling setResult, so the caller receives RESULT_CANCELED.
        finishSelf();
    }

    private void setupDatabase(){
        ImageHelper imHelper = ImageHelper.getInstance(getApplicationContext());
        imHelper.openDatabase();
    }

    private void closeDatabase(){
        ImageHelper imHelper = ImageHelper.getInstance(getApplicationContext());
        imHelper.closeDatabase();
    }

    private void setupButtons(){
        //close activity and send result data intent...
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<SelectionResultModel> result = new ArrayList<SelectionResultModel>();

                // Builds one SelectionResultModel per group key; the order follows HashMap
                // iteration and is not fixed.
                Set<String> keys = mSelectedItems.keySet();
                for(String key : keys){
                    SelectionResultModel data = new SelectionResultModel(key, mSelectedItems.get(key));
                    result.add(data);
                }

                Intent intent = new Intent();
                intent.putParcelableArrayListExtra(RESULT_EXTRA, result);
                // This is Activity.setResult(int, Intent), not the IResultConsumer overload, which
                // takes two ints.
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

    private void finishSelf(){
        finish();
        // Must follow finish() so the reverse slide animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
    }

    private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mDisplayedPos = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public ArrayList<String> getSelectedItems(int groupId) {
        // Returns the map's own list, not a copy, so a caller that changes it changes the stored
        // selection; returns null when the group has no entry.
        ArrayList<String> result = null;
        String sGroupId = String.valueOf(groupId);

        if(mSelectedItems.containsKey(sGroupId))
            result = mSelectedItems.get(sGroupId);

        return result;
    }

    private void logError(String msg) {
        // mDebug is always true here, so these helpers always log.
        if (mDebug) {
            Log.e(TAG, msg);
        }
    }

    private void logDebug(String msg) {
        if (mDebug) {
            Log.d(TAG, msg);
        }
    }

    private void logWarning(String msg) {
        if (mDebug) {
            Log.e(TAG, msg);
        }
    }
}
