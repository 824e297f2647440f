/*
 * Shows the image groups in a ViewPager, records image toggles per group in mSelectedItems and
 * returns them as SelectionResultModel items when Done is pressed, while pack purchases go through
 * the Amazon in-app PurchasingService. onCreate opens the database, fills the pager and registers
 * an InAppPurchasingListener. onStart locks all SKU items and, on a worker thread, asks for
 * product data and refreshes purchases. onResume refreshes the visible page and asks for user data
 * and purchase updates, whose replies reach the registered listener rather than this class. The
 * current page is saved in onDestroy and restored on the next create.
 */
package com.privanix.kittygardencamera.en;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.amazon.device.iap.PurchasingService;
import com.camera.model.SelectionResultModel;
import com.privanix.amazoninapp.AmazonInappManager;
import com.privanix.amazoninapp.InAppPurchasingListener;
import com.privanix.contracts.IDataPurchaser;
import com.privanix.contracts.IPurchaseListener;
import com.privanix.contracts.IResultConsumer;
import com.privanix.contracts.ISelectionProvider;
import com.privanix.data.ImageHelper;
import com.privanix.fragments.DecorationsFragment;
import com.privanix.helper.PreferenceUtils;
import com.privanix.views.ImageGroupAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PickImageAmazonActivity extends FragmentActivity implements IResultConsumer,
																		IDataPurchaser,
																		ISelectionProvider,
																		IPurchaseListener {
	public static final String GROUP_ID = "groupId";
	public static final String IMAGE_ID = "imageId";
	/**
	 * Extra key under which Done stores the result list.
	 */
	public static final String RESULT_EXTRA = "resultExtra";

	ViewPager mViewPager;
	ImageGroupAdapter mAdapter;

	private Button mDoneBtn;
	private Button mCancelBtn;
	/**
	 * Maps a group id string to the chosen image id strings; setResult toggles it, and
	 * getSelectedItems and Done read it.
	 */
	private Map<String, ArrayList<String>> mSelectedItems;
	private InAppPurchasingListener mPurchaseListener;
	private AmazonInappManager mInappManager;
	/**
	 * Position of the last page reported by onPageSelected; it stays -1 until a page is reported.
	 */
	private int mDisplayedPos = -1;
	
    private ViewPager.OnPageChangeListener mPageListener =
            new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                    @Override
                    public void onPageScrollStateChanged(int state) {}

                    @Override
                    public void onPageSelected(int position) {
                            // The listener is attached before the saved page is restored, so
                            // restoring any page other than 0 also passes through here, while page
                            // 0 leaves -1.
                            mDisplayedPos = position;
                    }

    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_pick_image);
		
		mViewPager = (ViewPager)findViewById(R.id.group_pager);
		mDoneBtn = (Button) findViewById(R.id.doneBtn);
		mCancelBtn = (Button) findViewById(R.id.cancelBtn);
		mAdapter = new ImageGroupAdapter(getSupportFragmentManager(), this);
		// The database must be open before getAllImageGroups reads the groups.
		setupDatabase();
		mAdapter.setData(ImageHelper.getInstance(getApplicationContext()).getAllImageGroups(true));
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(mPageListener);
		
		int id = PreferenceUtils.getLastPageId(this);
		if (id < mAdapter.getCount()) {
			mViewPager.setCurrentItem(id);
		}
		
		// Fetched here so that onStart's worker thread can read it; onCreateInappService fetches
		// it again.
		mInappManager = AmazonInappManager.getInstance(getApplicationContext());
		mSelectedItems = new HashMap<String, ArrayList<String>>();
		setupButtons();
		
		// Registered last in onCreate, so the listener is in place before onStart and onResume
		// send their requests.
		onCreateInappService();
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        // Each start first locks all SKU items. The worker thread then asks for product data only
        // for a non-null, non-empty SKU set, and refreshes purchases in either case.
        ImageHelper.getInstance(this).lockAllSkuItems();
		Thread jobThread = new Thread(new Runnable() {

			@Override
			public void run() {
				final Set<String> skuSet = mInappManager.getAvailableSKUs(); 
				if (skuSet != null && skuSet.size() > 0)
					PurchasingService.getProductData(skuSet);

				mInappManager.refreshPurchases();
			}

		});
		jobThread.start();
    }

	@Override
	protected void onResume() {
        super.onResume();
        // refresh the group state of the visible page
        DecorationsFragment frag = mAdapter.getFragment(mViewPager.getCurrentItem());
        // The null check skips the refresh when the adapter holds no fragment for the current
        // position.
        if (frag != null) {
        	frag.refreshGroupState();
        }        

        Thread jobThr = new Thread(new Runnable(){

			@Override
			public void run() {
				// Passing false asks only for purchase changes since the last request; both
				// answers arrive in mPurchaseListener.
				PurchasingService.getUserData();
				PurchasingService.getPurchaseUpdates(false);
			}
        	
        });
        jobThr.start();
        
    }
	
	@Override
	protected void onDestroy() {
		int id = mViewPager.getCurrentItem();
		// The page is saved and the database closed before super.onDestroy runs.
		PreferenceUtils.setLastPageId(this, id);
		closeDatabase();
		super.onDestroy();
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
	public void purchaseItem(final int id) {
		// The group id is turned into its SKU name through the helper, and a purchase is started
		// for that SKU; the outcome reaches mPurchaseListener.
		PurchasingService.purchase(ImageHelper.getInstance(getApplicationContext()).getSkuName(id));
	}
	
	@Override
	public void updatePurchases() {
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
				// The list is built in HashMap key order, and groups toggled back to empty are
				// still included.
				final ArrayList<SelectionResultModel> result
									= new ArrayList<SelectionResultModel>();
				final Set<String> keys = mSelectedItems.keySet();
				for (final String key : keys) {
					final SelectionResultModel data
									= new SelectionResultModel(key, mSelectedItems.get(key));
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
		// Applied right after finish so the closing uses the reverse slide.
		overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
	}
	
    @Override
    public ArrayList<String> getSelectedItems(int groupId) {
    	String group = String.valueOf(groupId);
    	// Returns null for a group never toggled; otherwise it returns the stored list itself.
    	return mSelectedItems.containsKey(group) ? mSelectedItems.get(group) : null;
    }
    
    /**
     * Builds the listener from the manager and the application context, then registers it with
     * PurchasingService under the application context.
     */
    private void onCreateInappService() {
        mInappManager = AmazonInappManager.getInstance(getApplicationContext());
        mPurchaseListener = new InAppPurchasingListener(mInappManager, getApplicationContext());
        PurchasingService.registerListener(this.getApplicationContext(), mPurchaseListener);
    }
	
}
