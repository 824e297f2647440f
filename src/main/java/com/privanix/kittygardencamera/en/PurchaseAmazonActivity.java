/*
 * Test screen for Amazon in-app purchasing, with two buttons that each start a purchase of a fixed
 * SKU string. onCreate registers an InAppPurchasingListener built around the AmazonInappManager
 * singleton, so the purchase, product-data, user-data and purchase-update calls made later receive
 * their results through that listener. Product data is requested in onStart for the manager's
 * available SKUs. onResume asks for user data and purchase updates.
 */
package com.privanix.kittygardencamera.en;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.amazon.device.iap.PurchasingService;
import com.privanix.amazoninapp.AmazonInappManager;
import com.privanix.amazoninapp.InAppPurchasingListener;

import java.util.Set;

public class PurchaseAmazonActivity extends Activity {
    private static final String TAG = "PurchaseAmazonActivity";
    private AmazonInappManager mInappManager;
    private boolean mDebug = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_amazon_market);

        Button btn = (Button) findViewById(R.id.purchaseBirthday);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginPurchase("com.crazyapps.iap.birthday");
            }
        });

        Button btn1 = (Button) findViewById(R.id.purchaseChristmas);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginPurchase("com.crazyapps.iap.christmas");
            }
        });

        mInappManager = AmazonInappManager.getInstance(getApplicationContext());
        // Registered in onCreate, which runs before onStart and onResume send any
        // PurchasingService request.
        PurchasingService.registerListener(getApplicationContext(), new InAppPurchasingListener(mInappManager, getApplicationContext()));
    }

    private void beginPurchase(String sku){
        // Returns at once; the purchase outcome reaches the listener registered in onCreate.
        PurchasingService.purchase(sku);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Set<String> skuSet = mInappManager.getAvailableSKUs();
        PurchasingService.getProductData(skuSet);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PurchasingService.getUserData();

        // Passing false asks only for updates since the last sync rather than the full purchase
        // history.
        PurchasingService.getPurchaseUpdates(false);
    }


    public void logError(String msg){
        // mDebug is always true, so every message is logged with a shared prefix.
        if(mDebug){
            Log.e(TAG, "Purchase Amazon:" + msg);
        }
    }

    public void logWarning(String msg){
        if(mDebug){
            Log.w(TAG, "Purchase Amazon:" + msg);
        }
    }

    public void logDebug(String msg){
        if(mDebug){
            Log.d(TAG, "Purchase Amazon:" + msg);
        }
    }

}
