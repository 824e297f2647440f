/*
 * Test screen for in-app billing through InAppHelper. The helper is created in onCreate and its
 * setup begins in onStart; setupFinished logs the result and, on success, queries owned inapp
 * purchases. The second button queries purchases, and the third to sixth launch purchase flows
 * with Google Play's reserved test product IDs, which return fixed purchased, canceled, refunded
 * or unavailable responses. Activity results are handed to the helper, purchases are reported to
 * onPurchaseCompleted, which only logs, and onDestroy disposes the helper.
 */
package com.privanix.kittygardencamera.en;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.privanix.play.util.IabResult;
import com.privanix.play.util.InAppHelper;
import com.privanix.play.util.Purchase;

public class MarketActivity extends FragmentActivity implements InAppHelper.IBeginSetupListener, InAppHelper.IPurchaseListener {
    private static final String TAG = "MarketActivity";

    InAppHelper mHelper; 
    /**
     * Always true here, so logDebug, logError and logWarning all write to the log.
     */
    private boolean mDebug = true;


    
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_market);
            
            // Must exist before onStart calls beginSetup on it.
            mHelper = new InAppHelper(this, "");
            Button btn1 = (Button)findViewById(R.id.test1);
            btn1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
            
            Button btn2 = (Button)findViewById(R.id.test2);
            btn2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mHelper.getPurchases("inapp");
				}
			});
            
            Button btn3 = (Button)findViewById(R.id.test3);
            btn3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// All four purchase flows share request code 1001 and use this activity as the
					// purchase listener.
					mHelper.launchPurchaseFlow(MarketActivity.this, "android.test.purchased", "inapp", 1001, MarketActivity.this, "special code");
				}
			});
            
            Button btn4 = (Button)findViewById(R.id.test4);
            btn4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mHelper.launchPurchaseFlow(MarketActivity.this, "android.test.canceled", "inapp", 1001, MarketActivity.this, "special code");
				}
			});
            
            Button btn5 = (Button)findViewById(R.id.test5);
            btn5.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mHelper.launchPurchaseFlow(MarketActivity.this, "android.test.refunded", "inapp", 1001, MarketActivity.this, "special code");
				}
			});
            
            Button btn6 = (Button)findViewById(R.id.test6);
            btn6.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mHelper.launchPurchaseFlow(MarketActivity.this, "android.test.item_unavailable", "inapp", 1001, MarketActivity.this, "special code");
				}
			});
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mHelper != null) {
    		mHelper.dispose();
    	}
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    	// Runs on every onStart, so setup is requested again each time the activity returns to the
    	// foreground.
    	mHelper.beginSetup(this);
    }

	@Override
	public void setupFinished(IabResult result) {
		Log.i(TAG, result.getMessage());
		
		handleSetup(result);
		
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
			// Hands every activity result to the helper, whatever its request code.
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onPurchaseCompleted(IabResult result, Purchase product) {
		// String concatenation prints a null product as null instead of throwing.
		logDebug("purchase received:" + product);
		
	}
	
	private void handleSetup(IabResult result) {
		// A failed setup does nothing beyond the log line already written in setupFinished.
		if (result.isSuccess()) {
			logDebug("Inapp initialized. Getting purchases");
			mHelper.getPurchases("inapp");
		}

	}
	
    private void logError(String msg) {
        if (mDebug) {
            Log.e(TAG, msg);
        }
    }

    /** Log debug info if we are debugging. */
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
