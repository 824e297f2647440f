/*
 * Runs a full-screen portrait camera screen where stickers and text are layered over the live
 * preview and drawn into each captured photo. The camera is taken from the AppCamera singleton in
 * onResume and returned in onPause, while a DecorationView holds the overlay; it is sized and
 * attached in onSurfaceCreated. The add and text buttons open other screens, and their results
 * come back through onActivityResult into that view. A capture goes from the button, through
 * autofocus when the focus mode is auto, to photoCallback and then to SaveImageTask, which
 * downsamples, rotates by EXIF orientation, draws the overlay onto the bitmap and writes a JPEG.
 * The focus mode is shared through the Settings singleton and can be changed from a side list
 * whose rows map by index onto mOptionsData.
 */
package com.privanix.kittygardencamera.en;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.camera.model.DecorationModel;
import com.camera.model.SelectionResultModel;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.privanix.AppConstants;
import com.privanix.camera.AppCamera;
import com.privanix.contracts.IConfirmUpdate;
import com.privanix.contracts.IDecorSelectionListener;
import com.privanix.data.DatabaseHelper;
import com.privanix.data.ImageHelper;
import com.privanix.dialog.ErrorFragment;
import com.privanix.helper.FontUtils;
import com.privanix.helper.IntentUtils;
import com.privanix.views.DecorationView;
import com.utility.camera.parameters.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("NewApi")
public class CameraActivity extends FragmentActivity implements CameraPreview.SurfaceListener, IConfirmUpdate, IDecorSelectionListener
{
	public static final int APP_MODE_CAMERA = 0;
	public static final int APP_MODE_GALLERY = 1;
	
	public static final String APP_MODE = "app_mode";
	public static final String KEY_PATH = "key_path";
	public static final String KEY_FILE_NAME = "file_name";
	public static final String KEY_MAX_DIMEN = "max_dimen";
	
	// Request codes
	private static final int SELECT_TEXT = 100;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they are
	 * separate from the dialog ids below, so SELECT_IMAGE and CONFIRM_EXIT can both be 1.
	 */
	private static final int SELECT_IMAGE = 1;
	private static final int PICK_IMAGE_SHARE = 2;
	
	// Confirmation dialog ID
	private static final int CONFIRM_EXIT = 1;
	/**
	 * Dialog ids handed to ErrorFragment.setData and returned to yesClicked, which uses them to
	 * tell the exit prompt from the reset prompt.
	 */
	private static final int CONFIRM_RESET = 2;
	
	private static final String TAG = "CameraActivity";
    /**
     * Reassigned on every onResume from the AppCamera singleton and handed back to it in onPause.
     */
    private Camera mCamera;
    /**
     * Created on the first onResume and kept afterwards; later resumes only give it the newly
     * acquired camera, so it is added to the container once.
     */
    private CameraPreview mPreview = null;
    private FrameLayout mCameraPreview;
    private ImageView mCaptureBtn;
    private RelativeLayout mRootView;
    private ImageView mAddBtn;
    private ImageView mAddTextBtn;
	private ImageView mGalleryImg;
	private ImageView mDelBtn;
	private ImageView mResetBtn;
	private ImageView mShareBtn;
	private ImageView mUpBtn;
	private ImageView mDownBtn;
	private ImageView mDupBtn;
	private ImageView mFBShareBtn;
	
    private boolean mOptionsHidden = true;
    /**
     * Row position from the settings list, counting the header, so the first setting is 1; it
     * stays -1 until a row is clicked.
     */
    private int mSettingsSelectedIndex = -1;
    private ScrollView mLeftMenu;
    private RadioGroup mOptionsMenu;
    /**
     * mOptionsData and mSettingsData run in parallel: index i of each describes the same camera
     * setting, and onResume rebuilds both.
     */
    private ArrayList<OptionsModel> mOptionsData;
    private SettingsAdapter mAdapter;
    private ArrayList<SettingModel> mSettingsData;
    
    private Settings mSettings;
    
    /**
     * Created in onCreate but added to the layout only in onSurfaceCreated; on save it also draws
     * its decorations onto the photo.
     */
    DecorationView mDecorView;
    private ImageView mSettingsBtn;
    private ImageView mAnimPic;
    private RelativeLayout mProgress;
    /**
     * Relative folder from string resources, appended to the external storage directory both when
     * saving photos and when checking whether any exist.
     */
    private String mImagePath;
    /**
     * Longest side wanted for saved photos, taken from the KEY_MAX_DIMEN extra; it stays 0 when
     * absent, and SaveImageTask then keeps its -1 default.
     */
    private int mMaxDimension;
    
    DatabaseHelper mHelper;
    
    /**
     * Tracks whether the left menu is hidden; the settings button flips it and sets the menu
     * visibility from it.
     */
    private boolean mListHidden = true;
    
    // Fills the options menu with the values of the selected setting (list rows are offset by one)
    private AdapterView.OnItemClickListener mSettingListener = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Kept so mOptionSelectedListener can find the matching SettingModel once an option is
			// picked.
			mSettingsSelectedIndex = position;
			// Clears choices left from an earlier row, so only the clicked setting's values show.
			mOptionsMenu.removeAllViews();
			OptionsModel data = mOptionsData.get(position - 1);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Reads the live camera value so the radio button for the current setting starts
			// checked.
			String currVal = mCamera.getParameters().get(data.optionName);
			// 180dp converted to pixels for the screen density, for example 540 px at density 3.0.
			int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());
			
			for(int index = 0; index < data.options.size(); index++)
			{
				RadioButton radioBtn = new RadioButton(CameraActivity.this);
				String val = data.options.get(index);
				radioBtn.setText(val);
				// The tag carries the camera parameter key, so the checked-change listener knows
				// which parameter to set without looking up the row.
				radioBtn.setTag(data.optionName);
				radioBtn.setTextColor(Color.BLACK);
				radioBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				radioBtn.setWidth(width);
				radioBtn.setBackgroundResource(R.color.smoke_white);
				if(currVal.equals(val))
				{
					radioBtn.setChecked(true);
				}
				mOptionsMenu.addView(radioBtn, p);
			}
		}
	};
	
	// Applies the chosen option to the camera and updates the settings list
	private RadioGroup.OnCheckedChangeListener mOptionSelectedListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// findViewById returns null when no child has the id, for example -1 when the check is
			// cleared; that case is skipped.
			RadioButton radioBtn = (RadioButton)mOptionsMenu.findViewById(checkedId);
			if(radioBtn != null)
			{
				String paramVal = radioBtn.getText().toString();
				// Passes the parameter key from the tag, with the button text as its value, to the
				// preview.
				mPreview.setParameter((String)radioBtn.getTag(), paramVal);
				// Same header offset as in mSettingListener: list position 1 is mSettingsData
				// index 0.
				SettingModel data = mSettingsData.get(mSettingsSelectedIndex - 1);
				data.value = paramVal;
				mAdapter.setData(mSettingsData);
				// Emptying the group closes the choices once a value is picked.
				mOptionsMenu.removeAllViews();
			}
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();

		// The window feature and flags are set before setContentView, since requestWindowFeature
		// throws once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_base_camera);
		
		AdView adView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
	    // Paid builds still send the ad request but hide the view.
	    if(BuildConfig.appType == AppConstants.PAID)
	    	adView.setVisibility(View.GONE);
		
		if(bundle != null)
		{
			mMaxDimension = bundle.getInt(KEY_MAX_DIMEN);
		}
		
		mRootView = (RelativeLayout)findViewById(R.id.camera_view);
		mCameraPreview = (FrameLayout) findViewById(R.id.container);
		mCaptureBtn = (ImageView)findViewById(R.id.capture_btn);
		mAddBtn = (ImageView)findViewById(R.id.addImage);
		mAddTextBtn = (ImageView)findViewById(R.id.text_btn);
		mDelBtn = (ImageView)findViewById(R.id.delImage);
		mResetBtn = (ImageView)findViewById(R.id.resetIcon);
		mShareBtn = (ImageView)findViewById(R.id.shareIcon);
		mUpBtn = (ImageView)findViewById(R.id.upBtn);
		mDownBtn = (ImageView)findViewById(R.id.downBtn);
		mDupBtn = (ImageView)findViewById(R.id.dupBtn);
		mFBShareBtn = (ImageView)findViewById(R.id.fbShareIcon);
		
		mProgress = (RelativeLayout)findViewById(R.id.saving_image_progress);
		
		mLeftMenu = (ScrollView)findViewById(R.id.left_menu);
		
		mDecorView = new DecorationView(this);		
		mDecorView.setBackgroundDrawable(null);
		mDecorView.setDecorSelectionListener(this);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
		          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		Resources r = getResources();
		params.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
		params.topMargin  =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics());
		
		mSettingsData = new ArrayList<CameraActivity.SettingModel>();
		// The adapter holds the same list instance that onResume later clears and refills.
		mAdapter = new SettingsAdapter(this, R.layout.listview_settings, mSettingsData);
		TextView txt = new TextView(this);
		txt.setText("Settings");
		ListView settingsList = (ListView)findViewById(R.id.settings_list);
		// The non-selectable header takes list position 0, which is why both setting listeners
		// subtract one from the clicked position.
		settingsList.addHeaderView(txt, null, false);
		settingsList.setAdapter(mAdapter);
		settingsList.setOnItemClickListener(mSettingListener);
		mOptionsData = new ArrayList<OptionsModel>();
		mOptionsMenu = (RadioGroup)findViewById(R.id.options_menu);
		mOptionsMenu.setOnCheckedChangeListener(mOptionSelectedListener);
		mSettingsBtn = (ImageView)findViewById(R.id.settings_btn);
		mSettingsBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mListHidden = !mListHidden;
				mLeftMenu.setVisibility(mListHidden ? View.GONE : View.VISIBLE);
			}
		});
		
		// Shared singleton holding the chosen focus mode; onResume writes it and the capture
		// button reads it.
		mSettings = Settings.getInstance();
		mAnimPic = (ImageView)findViewById(R.id.capture_anim);
		
		// setUpButtons needs every button field assigned above; the ImageHelper database opened by
		// setupDatabase is closed again in onDestroy.
		setUpButtons();
		setupDatabase();
		mImagePath = getResources().getString(R.string.storage_path);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		closeDatabase();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
      // Cancelled picks are ignored.
      if(RESULT_OK == resultCode)
      {
    	  switch(requestCode)
    	  {
    	  case SELECT_IMAGE:
    		  {
    			// The picker returns groups of selections; each group id and child id is parsed as
    			// an int, and a non-numeric id throws NumberFormatException.
    			ArrayList<SelectionResultModel> result = data.getParcelableArrayListExtra(PickImageActivity.RESULT_EXTRA);
    			if(result != null)
    			{
    				for(SelectionResultModel selection  : result)
    				{
    					int groupId = Integer.parseInt(selection.getGroupId());
    					List<String> imageSet = selection.getChildIds();
    					for(String imageId : imageSet)
    					{
    						int id = Integer.parseInt(imageId);
    						// Each id pair is looked up through the ImageHelper database opened in
    						// onCreate, and the result is added to the overlay.
    						DecorationModel currModel = ImageHelper.getInstance(getApplicationContext()).getDecoration(groupId, id);    						
    						mDecorView.addImage(currModel, true);
    					}
    				}    				
    				
    			}
    			
    		  }
    		  break;
    	  case SELECT_TEXT:
    		  {
    			  String font = data.getStringExtra(TextActivity.FONT_NAME);
    			  String text = data.getStringExtra(TextActivity.TEXT);
    			  // Color channels missing from the result default to 0; all four values and the
    			  // looked-up font go straight to the overlay.
    			  int red = data.getIntExtra(TextActivity.COLOR_RED, 0);
    			  int green = data.getIntExtra(TextActivity.COLOR_GREEN, 0);
    			  int blue = data.getIntExtra(TextActivity.COLOR_BLUE, 0);
    			  int alpha = data.getIntExtra(TextActivity.COLOR_ALPHA, 0);
    			  
    			  mDecorView.addText(text, red, green, blue, alpha, FontUtils.getInstance(this).getFont(font));
    		  }
    		break;
    		
    	  case PICK_IMAGE_SHARE:
    		  // Turns the picked content Uri into a file path through the MediaStore DATA column
    		  // of the first row returned.
    		  Uri selectedImageUri = data.getData();
              
              String[] projection = { MediaStore.Images.Media.DATA };
              Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
              cursor.moveToFirst();
              
              int columnIndex = cursor.getColumnIndex(projection[0]);
              String filePath = cursor.getString(columnIndex);
              cursor.close();
              
              
              break;
    	  }
      }
	}
	
	
	@Override
	protected void onResume() 
	{		
		super.onResume();
		// Create an instance of Camera
        mCamera = getCameraInstance();
        // Display orientation and JPEG rotation are both set to 0; SaveImageTask later turns the
        // image using its EXIF orientation tag.
        mCamera.setDisplayOrientation(0);
        try
        {
        	Camera.Parameters params = mCamera.getParameters();
        	params.setRotation(0);
        	mCamera.setParameters(params);
        	// The settings list is rebuilt on each resume from what this camera supports, and it
        	// holds one entry, the focus mode.
        	mSettingsData.clear();
        	
        	SettingModel mode = new SettingModel();
        	List<String> modes = params.getSupportedFocusModes();
			mode.name = Settings.FOCUS_MODE;
			// Prefers auto focus, so captures can focus first, and otherwise falls back to the
			// first supported mode; with supported modes continuous-picture and auto, auto is
			// chosen.
			if(modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				mode.value = Camera.Parameters.FOCUS_MODE_AUTO;
			else
				mode.value = modes.get(0);
			
			// Stored in Settings as well as in the list row, because the capture button reads it
			// from Settings.
			mSettings.setParameter(Settings.KEY_FOCUS_MODE, mode.value);
			mSettingsData.add(mode);
			OptionsModel focusOptions = new OptionsModel();
			focusOptions.optionName = Settings.KEY_FOCUS_MODE;
			focusOptions.options = modes;
			mOptionsData.clear();
			mOptionsData.add(focusOptions);
			mAdapter.setData(mSettingsData);
        }
        catch(Exception ex)
        {

        }
        
        // Create our Preview view and add it to the preview container.
        if(mPreview == null)
        {
        	// The activity is passed as the SurfaceListener, so onSurfaceCreated runs once the
        	// preview surface exists; index 0 keeps the preview beneath the container's other
        	// children.
        	mPreview = new CameraPreview(this, mCamera, this);
            mCameraPreview.addView(mPreview, 0);
        }
        else
        {
        	mPreview.setCamera(mCamera);
        }
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		releaseCamera(mCamera);              // release the camera immediately on pause event
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Asks for portrait again on every configuration change, keeping the lock set in onCreate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Log.d(TAG, "OnConfigurationChanges received:" + newConfig.orientation);
	}
	
	@Override
	public void onBackPressed() 
	{	
		// Back never finishes the activity directly; leaving goes through the confirm dialog and
		// then yesClicked.
		showConfirmationDialog();
	}

	@Override
	public void yesClicked(int id) {
		
		// Both dialogs report here, and the id given to setData decides the action.
		switch(id)
		{
		case CONFIRM_EXIT:
			finish();
			// The reverse slide animation mirrors the forward slide used when this screen opens
			// other screens.
			overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
			break;	
			
		case CONFIRM_RESET:
			mDecorView.removeAllDecorations();
			break;	
		}
		
		
	}

	@Override
	public void noClicked(int id) {
		
	}	
	
	private void showConfirmationDialog()
	{
		ErrorFragment frag = new ErrorFragment();
		// The activity is the confirm target, so the answer returns to yesClicked or noClicked
		// carrying CONFIRM_EXIT.
		frag.setData(R.string.confirm, R.string.confirm_exit_message, CONFIRM_EXIT);
		frag.setConfirmObject(this);
		frag.show(getSupportFragmentManager(), null);
	}
	
	private void showResetDialog()
	{
		ErrorFragment frag = new ErrorFragment();
		frag.setData(R.string.confirm, R.string.confirm_reset_decor, CONFIRM_RESET);
		frag.setConfirmObject(this);
		frag.show(getSupportFragmentManager(), null);
	}
	
	// Buttons data setup
	private void setUpButtons()
	{
		mCaptureBtn.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				// Disabled at once so a second tap cannot start another capture; it is re-enabled
				// only by imageProcessFinished after the save task ends.
				mCaptureBtn.setEnabled(false);
				mAnimPic.setImageResource(R.drawable.viewer_normal_clicking);
				
				// The mode stored in onResume picks the path: with auto focus the shot waits for
				// the focus callback, and with any other mode it is taken at once.
				if(mSettings.getParameter(Settings.KEY_FOCUS_MODE).equals(Camera.Parameters.FOCUS_MODE_AUTO))
				{
					mCamera.autoFocus(new Camera.AutoFocusCallback() 
					{			        
				        @Override
				        public void onAutoFocus(boolean success, Camera camera) 
				        {
							// The picture is taken whether or not focusing succeeded; only the
							// JPEG callback is supplied, so shutter and raw data are ignored.
							mCamera.takePicture(null, null, photoCallback);						
				        }
				    });
				}
				else
				{
					mCamera.takePicture(null, null, photoCallback);	
				}
			}
		});
		
		mAddBtn.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				// The picker's result returns in onActivityResult under SELECT_IMAGE.
				Intent intent = IntentUtils.getPickImageIntent(getApplicationContext());
				startActivityForResult(intent, SELECT_IMAGE);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
		});

		mAddTextBtn.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(CameraActivity.this, TextActivity.class);
				// Text, font and color come back in onActivityResult under SELECT_TEXT.
				startActivityForResult(intent, SELECT_TEXT);
			}
		});
		
		mDelBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				mDecorView.removeSelectedImage();
			}
		});
		
		mShareBtn.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				shareImage();
			}
		});
		
		mResetBtn.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				showResetDialog();
			}
		});
		
		mUpBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				mDecorView.moveSelectedItemUp();
			}
		});
		
		mDownBtn.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				mDecorView.moveSelectedItemDown();
			}
		});
		
		mDupBtn.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				mDecorView.duplicateSelectedImage();
			}
		});	
		
		mFBShareBtn.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				shareImageByFB();
			}
		});	
	}

	@Override
	public void decorItemSelected() 
	{
		// Called by the overlay through IDecorSelectionListener; the up, down and duplicate
		// buttons show only while an item is selected.
		mUpBtn.setVisibility(View.VISIBLE);
		mDownBtn.setVisibility(View.VISIBLE);
		mDupBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void decorItemDeselected() 
	{
		mUpBtn.setVisibility(View.GONE);
		mDownBtn.setVisibility(View.GONE);
		mDupBtn.setVisibility(View.GONE);
	}
	
	private void showSaveProgress(boolean status)
	{
		if(status)
		{
			mProgress.setVisibility(View.VISIBLE);
		}
		else
		{
			mProgress.setVisibility(View.GONE);
		}
	}
	
	private void shareImage()
	{
		// ShareActivity opens only when the storage folder already holds a file; otherwise
		// imagesCreated has already shown a toast.
		if(imagesCreated())
		{
			Intent intent = new Intent(this, ShareActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}
	
	private void shareImageByFB()
	{
		if(imagesCreated())
		{
			Intent intent = new Intent(this, ShareActivity.class);
			Bundle data = new Bundle();
			// Opens the same screen as shareImage, with KEY_USE_FB set to true in the extras.
			data.putBoolean(ShareActivity.KEY_USE_FB, true);
			intent.putExtras(data);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}
	
	private boolean imagesCreated()
	{
		boolean imagesPresent = true;
		// The same folder photoCallback writes to.
		File dirStickers = new File(Environment.getExternalStorageDirectory() + mImagePath);
		File[] sticker = dirStickers.listFiles();
		
		// listFiles returns null when the folder is missing or cannot be listed; any file at all,
		// not only saved photos, counts as present.
		if(sticker == null || sticker.length == 0)
		{
			Toast toast = Toast.makeText(getApplicationContext(), R.string.no_images, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			imagesPresent = false;
		}
		
		return imagesPresent;
	}
	
	/**
	 * One row of the settings list: a display name and the current value string.
	 */
	private class SettingModel
	{
		public String name;
		public String value;
	}
	
	Camera.PictureCallback photoCallback = new Camera.PictureCallback() 
	{		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			Calendar cal = Calendar.getInstance();
			String dirPath = Environment.getExternalStorageDirectory() + mImagePath;
			File dirFile = new File(dirPath);
			// mkdir creates only the last folder, so the parent folders of mImagePath must already
			// exist.
			if(!dirFile.exists())
			{
				dirFile.mkdir();
			}
			// The name is four-digit year, month, day, underscore, then hour, minute, second and
			// ".jpg". Calendar.MONTH counts from zero, hence the +1; the hour is the 24-hour
			// HOUR_OF_DAY. Two captures in the same second get the same name, and the later write
			// replaces the earlier file.
			String file = String.format("%04d", cal.get(Calendar.YEAR))  + String.format("%02d", cal.get(Calendar.MONTH) + 1) 
					+ String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "_" +
					String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE))+
					String.format("%02d", cal.get(Calendar.SECOND)) + ".jpg";
			
			// The controls are locked before the task starts and unlocked in its onPostExecute.
			imageProcessStarted();
			new SaveImageTask(dirPath, file, mMaxDimension).execute(data);
			// The camera stops its preview after takePicture, so the preview is restarted here
			// while the save runs in the background.
			camera.startPreview();
			
			// Restores the normal image that the capture button swapped out when pressed.
			mAnimPic.setImageResource(R.drawable.viewer_normal);
		}
	};
	
	/**
	 * Runs off the main thread: it decodes the JPEG at a reduced size, turns it upright from its
	 * EXIF orientation, draws the overlay onto it and writes it, then reports the result on the
	 * main thread.
	 */
	class SaveImageTask extends AsyncTask<byte[], Void, Boolean> 
    {
		private String mStoragePath;
		private String mFileName;
		/**
		 * -1 means no size limit; only a non-zero constructor value replaces it.
		 */
		private int mMaxDimen = -1;
		
		
		/**
		 * A null path falls back to the public Pictures folder and a null name to picture.jpg; a
		 * dimension of 0 keeps the -1 default.
		 */
		public SaveImageTask(String path, String filename, int dimen)
		{
			if(path != null)
				mStoragePath = path;
			else
				mStoragePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
			
			if(filename != null)
				mFileName = filename;
			else
				mFileName = "picture.jpg";	
			
			if(dimen != 0)
			{
				mMaxDimen = dimen;
			}	
		}
		
        @Override
        protected Boolean doInBackground(byte[]... jpeg) 
        {        	
        	BitmapFactory.Options opt = new BitmapFactory.Options();
        	float scaleFactor = 1.0f;
            
            // The first pass reads only the image size and allocates no pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length, opt);
            int origWidth = opt.outWidth;
            int origHeight = opt.outHeight;
            // Scales only when both sides reach the limit, dividing the longer side by it: a
            // 3264x2448 photo with a limit of 1024 gives 3264/1024 = 3.19 and a sample size of 3,
            // while a limit of 3000 fails on the 2448 side and keeps the factor at 1.
            if(mMaxDimen <= origWidth && mMaxDimen <= origHeight)
            {
            	if(origWidth > origHeight)
                {
                	scaleFactor = (float)origWidth / (float)mMaxDimen;
                }
                else
                {
                	scaleFactor = (float)origHeight / (float)mMaxDimen;
                }   
            }
                   
            opt.inJustDecodeBounds = false;
            // Applies the scale as a sample size; the decoder rounds it down to a power of two.
            // Without a max dimension (-1) the factor is negative, which decodes at full size.
            opt.inSampleSize = (int)scaleFactor;
            
            opt.inMutable = true;
            opt.inScaled = false;
            // RGB_565 uses two bytes per pixel, half of ARGB_8888, and keeps no alpha channel.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            // The second pass decodes the pixels with that sample size into a mutable bitmap.
            Bitmap bmp = BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length, opt);            
            
            File bitMapFile = new File(mStoragePath, mFileName);
            FileOutputStream fos = null;
            // Decodes the bounds again so opt.outWidth holds the decoded (sampled) JPEG width,
            // before any EXIF rotation; the decorations are drawn using that width.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length, opt);
            
            Matrix m = null;
            try {
                // EXIF is read from the original bytes; any read failure is printed and leaves m
                // null.
                Metadata metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(new ByteArrayInputStream(jpeg[0])), false);
                
                ExifIFD0Directory exifIFD0Directory = metadata.getDirectory(ExifIFD0Directory.class);

                // query Exif tags
                if (exifIFD0Directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                    int orientation = exifIFD0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                    m = new Matrix();

                    // The cases follow the EXIF orientation values; 1, or any value not listed,
                    // leaves m as an identity matrix.
                    switch (orientation) {
                        case 2: // Flip X
                            m.postScale(-1.0f, 1.0f);
                            break;
                        case 3: // PI rotation
                            m.postRotate(180.0f);
                            break;
                        case 4: // Flip Y
                            m.postRotate(180.0f);
                            m.postScale(-1.0f, 1.0f);
                            break;
                        case 5: // - PI/2 and Flip X
                            m.postRotate(90.0f);
                            m.postScale(1.0f, -1.0f);
                            break;
                        case 6: // -PI/2 and -width
                            m.postRotate(90.0f);
                            break;
                        case 7: // PI/2 and Flip
                            m.postRotate(270.0f);
                            m.postScale(1.0f, -1.0f);
                            break;
                        case 8: // PI / 2
                            m.postRotate(270.0f);
                            break;
                    }
                }

            } catch (ImageProcessingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (MetadataException e) {
                e.printStackTrace();
            }
            
            // Copies the whole bitmap through m, which swaps width and height for the 90 and 270
            // degree cases; the decoded bitmap is then recycled.
            Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
            bmp.recycle();            
            int width = 0;
            int height = 0;
            
            String deviceMfg = Build.MANUFACTURER;
            
            // The overlay height depends on the reported manufacturer: for the first pair of names
            // it is the preview view's height, and otherwise it equals the overlay width.
            if(deviceMfg.equalsIgnoreCase("samsung") || deviceMfg.equalsIgnoreCase("sony") )
            {
            	width = mDecorView.getWidth();
            	height = mPreview.getHeight();
            }
            else if(deviceMfg.equalsIgnoreCase("HTC") || deviceMfg.equalsIgnoreCase("LGE"))
            {
            	width = mDecorView.getWidth();
            	height = mDecorView.getWidth();
            }
            else
            {
            	width = mDecorView.getWidth();
            	height = mDecorView.getWidth();
            }
            
            // The canvas draws straight into rotatedBmp; the overlay gets the sampled width from
            // the second bounds pass and the height chosen above.
            Canvas c = new Canvas(rotatedBmp);
            mDecorView.getDecoratedImage(c, opt.outWidth, height);
            
            
            try 
            {
                // FileOutputStream replaces any file of that name; the bitmap goes out as a JPEG
                // at quality 50 of 100 and is recycled once the stream closes.
                fos = new FileOutputStream(bitMapFile);
                // Write to SD Card
                rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                fos.flush();
                fos.close();
                rotatedBmp.recycle();
                // Also inserts a copy into the MediaStore image collection under the file name;
                // imageSaved then asks the media scanner to index the written file.
                MediaStore.Images.Media.insertImage(getContentResolver(), bitMapFile.getAbsolutePath(), 
                		mFileName, null);
            }
            
            catch (IOException e) 
            {
                Log.i(TAG, "Exception while storing image");
                try { if(fos != null) fos.close(); } catch (IOException e1) { }
                // Returning false makes onPostExecute show the error toast; the controls are
                // unlocked in either case.
                return false;
            }

            imageSaved(bitMapFile.getAbsolutePath());
            Log.i(TAG, "Image saved");
            
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) 
        {
        	// Runs on the main thread, so the controls and the overlay are re-enabled here.
        	imageProcessFinished();
        	Toast toast;
        	if(result)
        	{
        		toast = Toast.makeText(CameraActivity.this, R.string.saved_gallery, Toast.LENGTH_LONG);	
        	}
        	else
        	{
        		toast = Toast.makeText(CameraActivity.this, R.string.saved_gallery_error, Toast.LENGTH_LONG);
        	}
        	toast.setGravity(Gravity.CENTER, 0, 0 );
        	toast.show();
        }
        
        private Bitmap scaleImage(Bitmap bitMap, int maxDimen)
        {
        	System.gc();
        	int origWidth = bitMap.getWidth();
            int origHeight = bitMap.getHeight();
            int destWidth, destHeight;
            
            if(origWidth >= maxDimen || origHeight >= maxDimen)
            {	            
	          float scaleFactor = 1.0f;
	          if(origWidth > origHeight) 
	            {
	          	scaleFactor = (float)origWidth / (float)maxDimen;
	          	destWidth = maxDimen;
	          	destHeight = Math.round(origHeight/scaleFactor);
	            }
	            else
	            {
	          	scaleFactor = (float)origHeight / (float)maxDimen;
	          	destWidth = Math.round(origWidth/scaleFactor);
	          	destHeight = maxDimen;
	            }
	            
	            try            
	            {
	            	Bitmap tempBitmap;
	            	tempBitmap = Bitmap.createScaledBitmap(bitMap, destWidth, destHeight, true);
		          	bitMap.recycle();
		          	bitMap = tempBitmap;
	            }
	            catch(OutOfMemoryError e)
	            {
	          	Log.i(TAG, "OutofMemoryError" + e.getMessage());
	          	e.printStackTrace();
	            }
            }
            
            return bitMap;
        }
        
    }
	
	/**
	 * Opens the shared ImageHelper database that the decoration lookups in onActivityResult use;
	 * closeDatabase, called from onDestroy, closes it.
	 */
	private void setupDatabase()
	{
		ImageHelper imHelper = ImageHelper.getInstance(getApplicationContext());
		imHelper.openDatabase();
	}
	
	private void closeDatabase()
	{
		ImageHelper imHelper = ImageHelper.getInstance(getApplicationContext());
		imHelper.closeDatabase();
	}
	
	/**
	 * Choices for one setting: the camera parameter key and its supported values; index i matches
	 * row i of mSettingsData.
	 */
	private class OptionsModel
	{
		String optionName;
		List<String> options;
		int optionIndex;
	}

	/**
	 * Delegates to the AppCamera singleton; onResume acquires the camera through it and onPause
	 * releases it through releaseCamera.
	 */
	private Camera getCameraInstance()
	{
		return AppCamera.getInstance().getCameraInstance();       
    }
	
	private void releaseCamera(Camera camera)
	{
		AppCamera.getInstance().releaseCamera(camera);
	}
	
	/**
	 * Reads from its own list reference instead of ArrayAdapter's storage; the super constructor
	 * gets no items, so getCount and getView are overridden to use mData.
	 */
	private class SettingsAdapter extends ArrayAdapter<SettingModel>
	{
		Context mContext;
		int mResId;
		ArrayList<SettingModel> mData;
		
		public SettingsAdapter(Context context, int resId, ArrayList<SettingModel> data)
		{
			super(context, resId);
			mContext = context;
			mResId = resId;
			mData = data;
		}
		
		/**
		 * Swaps the list and redraws; onResume and the option listener pass the same list after
		 * changing it.
		 */
		public void setData(ArrayList<SettingModel> data)
		{
			mData = data;
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(mResId, null);
			SettingModel model = mData.get(position);
			
			TextView txt = (TextView)row.findViewById(R.id.setting_name);
			txt.setText(model.name);		
			
			txt = (TextView)row.findViewById(R.id.setting_value);
			txt.setText(model.value);
			
			return row;
		}

		
		@Override
		public int getCount()
		{
			// The count comes from mData because ArrayAdapter's own list is empty.
			return mData.size();
		}
	}
	
	@Override
	public void onSurfaceCreated(int width, int height) 
	{
		// Determine width of the camera preview screen
			
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int hMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics) + 0.5f);
	    int vMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics) + 0.5f);
		
	    Point screen = new Point();
		// The preview is the screen width less 15dp on each side, and its height follows the
		// surface's width-to-height ratio: at 1080 px wide and density 3, hMargin is 45 and
		// screen.x is 990, and a 1280x960 surface gives 990 x 1.333 + 0.5, truncated to 1320.
		screen.x = getResources().getDisplayMetrics().widthPixels - 2*hMargin;
		screen.y = (int) (screen.x * ((float)width/(float)height) + 0.5f);
		
		RelativeLayout.LayoutParams relLp = new RelativeLayout.LayoutParams(screen.x, screen.y);
		relLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		
		mCameraPreview.setLayoutParams(relLp);
		mCameraPreview.requestLayout();
		
		// Gives the container a fixed id so the overlay's alignment rules below can refer to it.
		mCameraPreview.setId(0x0000001D);

		// The overlay gets the same size and all four edges aligned to the container, so
		// decorations sit exactly over the preview.
		RelativeLayout.LayoutParams relDecor = new RelativeLayout.LayoutParams(screen.x, screen.y);
		relDecor.addRule(RelativeLayout.CENTER_IN_PARENT);
		relDecor.addRule(RelativeLayout.ALIGN_LEFT, 0x0000001D);
		relDecor.addRule(RelativeLayout.ALIGN_RIGHT, 0x0000001D);
		relDecor.addRule(RelativeLayout.ALIGN_BOTTOM, 0x0000001D);
		relDecor.addRule(RelativeLayout.ALIGN_TOP, 0x0000001D);
		
		mDecorView.setId(0x00000017);
		// Added after the preview container, so it draws above it; the controls are then moved
		// back on top.
		mRootView.addView(mDecorView, relDecor);
		bringButtonsToFront();
	}
	
	@Override
	public void onSurfaceChanged(int width, int height) {
		
	}
	
	private void bringButtonsToFront()
	{
		// RelativeLayout draws children in the order they were added, so removing and re-adding
		// each control places it after the overlay; each keeps its existing layout params, and the
		// settings button and menu are raised with bringToFront.
		mRootView.removeView(mCaptureBtn);
		mRootView.removeView(mAddBtn);
		mRootView.removeView(mDelBtn);
		mRootView.removeView(mAddTextBtn);
		mRootView.removeView(mResetBtn);
		mRootView.removeView(mShareBtn);
		mRootView.removeView(mUpBtn);
		mRootView.removeView(mDownBtn);
		mRootView.removeView(mDupBtn);
		mRootView.removeView(mAnimPic);
		mRootView.removeView(mProgress);
		mRootView.removeView(mFBShareBtn);
		
		mRootView.addView(mCaptureBtn);
		mRootView.addView(mAddBtn);
		mRootView.addView(mDelBtn);
		mRootView.addView(mAddTextBtn);
		mRootView.addView(mResetBtn);
		mRootView.addView(mShareBtn);
		mRootView.addView(mUpBtn);
		mRootView.addView(mDownBtn);
		mRootView.addView(mDupBtn);
		mRootView.addView(mAnimPic);
		mRootView.addView(mProgress);	
		mRootView.addView(mFBShareBtn);
		mSettingsBtn.bringToFront();
		mLeftMenu.bringToFront();
	}
	
	
	/**
	 * Asks for a media scan of the saved file so media queries can find it; the completion
	 * callback does nothing.
	 */
	public void imageSaved(String picturePath) 
	{
		MediaScannerConnection.scanFile(this, new String[] { picturePath }, null,
        		new MediaScannerConnection.OnScanCompletedListener() 
				{
					@Override
					public void onScanCompleted(String path, Uri uri) 
					{
						
					}
				});
	}
	
	/**
	 * Shows the progress view, disables the capture, editing and share controls and the overlay,
	 * and hides the capture image while a save runs; imageProcessFinished reverses each step.
	 */
	public void imageProcessStarted()
	{
		showSaveProgress(true);
		mCaptureBtn.setEnabled(false);
		mAddBtn.setEnabled(false);
		mAddTextBtn.setEnabled(false);
		mDelBtn.setEnabled(false);
		mResetBtn.setEnabled(false);
		mShareBtn.setEnabled(false);
		mUpBtn.setEnabled(false);
		mDownBtn.setEnabled(false);
		mDupBtn.setEnabled(false);
		mDecorView.setEnabled(false);	
		mFBShareBtn.setEnabled(false);
		mAnimPic.setVisibility(View.GONE);
	}
	
	public void imageProcessFinished()
	{
		showSaveProgress(false);
		mCaptureBtn.setEnabled(true);
		mAddBtn.setEnabled(true);
		mAddTextBtn.setEnabled(true);
		mDelBtn.setEnabled(true);
		mResetBtn.setEnabled(true);
		mShareBtn.setEnabled(true);
		mUpBtn.setEnabled(true);
		mDownBtn.setEnabled(true);
		mDupBtn.setEnabled(true);
		mDecorView.setEnabled(true);
		mFBShareBtn.setEnabled(true);
		mAnimPic.setVisibility(View.VISIBLE);
	}
}
