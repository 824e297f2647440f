/*
 * Builds an explicit Intent for the image picker activity that matches BuildConfig.appType:
 * PLAY_FREE opens PickImagePlayActivity, AMAZON_FREE opens PickImageAmazonActivity, and any other
 * type opens PickImageActivity. With the BuildConfig shown, where appType is PLAY_FREE, it returns
 * the Play variant.
 */
package com.privanix.helper;

import android.content.Context;
import android.content.Intent;

import com.privanix.AppConstants;
import com.privanix.kittygardencamera.en.BuildConfig;
import com.privanix.kittygardencamera.en.PickImageActivity;
import com.privanix.kittygardencamera.en.PickImageAmazonActivity;
import com.privanix.kittygardencamera.en.PickImagePlayActivity;

public class IntentUtils {
	public static Intent getPickImageIntent(Context context) {
		Intent intent;
		if (BuildConfig.appType == AppConstants.PLAY_FREE) {
			intent = new Intent(context, PickImagePlayActivity.class); 
		} else if (BuildConfig.appType == AppConstants.AMAZON_FREE) {
			intent = new Intent(context, PickImageAmazonActivity.class); 
		} else {
			intent = new Intent(context, PickImageActivity.class); 
		}
		
		return intent;
	}
}
