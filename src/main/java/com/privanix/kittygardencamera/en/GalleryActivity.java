/*
 * Lets the user pick a photo from the device gallery, place images and text over it in a
 * DecorationView, and save the combined result as a JPEG in a folder on external storage. onCreate
 * inflates the layout, adds the decoration view and wires the buttons. The photo picker result is
 * decoded, down-sampled, turned upright from its EXIF tag and stored in mBmp. The image view and
 * the decoration view are both sized to the same on-screen rectangle. A non-null mBmp gates
 * saving, adding, text entry and the exit prompt, and SaveImageTask draws the decorations straight
 * into mBmp's pixels before writing the file.
 */
package com.privanix.kittygardencamera.en;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.camera.model.DecorationModel;
import com.camera.model.SelectionResultModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.privanix.AppConstants;
import com.privanix.contracts.IConfirmUpdate;
import com.privanix.contracts.IDecorSelectionListener;
import com.privanix.data.DatabaseHelper;
import com.privanix.data.ImageHelper;
import com.privanix.dialog.ErrorFragment;
import com.privanix.helper.FontUtils;
import com.privanix.helper.IntentUtils;
import com.privanix.views.DecorationView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi")
public class GalleryActivity extends FragmentActivity implements IConfirmUpdate, IDecorSelectionListener {

	private static final String TAG = "CameraActivity";
	
	/**
	 * Dialog ids passed to ErrorFragment and compared only in yesClicked, so sharing the value 1
	 * with SELECT_IMAGE causes no clash with the request codes.
	 */
	private static final int CONFIRM_EXIT = 1;
	private static final int CONFIRM_RESET = 2;
	
	/**
	 * Request codes for startActivityForResult and matched in onActivityResult: 1 is the
	 * decoration picker, 100 the system photo picker and 101 the text editor.
	 */
	private static final int SELECT_IMAGE = 1;
	private static final int SELECT_PHOTO = 100;
	private static final int SELECT_TEXT = 101;
	/**
	 * Folder path read from a string resource and appended to the external storage root, both when
	 * saving and when checking for saved images before sharing.
	 */
	private String mImagePath;
	
	
	/*
	 * Whether the camera is in capture or gallery mode
	 * 0: Camera mode
	 * 1: Gallery mode
	 */
	private int mMode = APP_MODE_CAMERA;
	
	DecorationView mDecorView;
	private RelativeLayout mRootView;
	private FrameLayout mCameraPreview;
	private ImageView mGalleryBtn;
	private ImageView mSaveBtn;
	private ImageView mGalleryImg;
	private ScrollView mLeftMenu;
	private ImageView mAddBtn;
	private ImageView mDelBtn;
	private ImageView mAddTextBtn;
	private ImageView mResetBtn;
	private ImageView mShareBtn;
	private ImageView mUpBtn;
	private ImageView mDownBtn;
	private ImageView mDupBtn;
	private ImageView mFBShareBtn;
	
	public static final String APP_MODE = "app_mode";
	public static final int APP_MODE_CAMERA = 0;
	public static final int APP_MODE_GALLERY = 1; 
	public static final String KEY_PATH = "key_path";
	public final static String KEY_FILE_NAME = "file_name";
	public final static String KEY_MAX_DIMEN = "max_dimen";
	
	DatabaseHelper mHelper;
	
	/**
	 * The loaded picture after down-sampling and rotation. Null means no picture yet, and several
	 * buttons refuse to act until it is set. A save draws the decorations permanently into these
	 * pixels.
	 */
	private Bitmap mBmp;
	
	/**
	 * Overlay shown while a save runs. bringButtonsToFront also moves it so it stays above the
	 * decoration view.
	 */
	private RelativeLayout mProgress;
	
	/**
	 * Pixel width of mBmp as it appears upright: the decoded width, or the decoded height for
	 * images turned by a quarter turn. The save passes it to the decoration view together with the
	 * view's own on-screen width.
	 */
	private int outWidthImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.activity_gallery);

		// The ad is always requested and then only hidden for the paid build type.
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();		
		adView.loadAd(adRequest);
		
    	if (com.privanix.kittygardencamera.en.BuildConfig.appType == AppConstants.PAID) {
    		adView.setVisibility(View.GONE);
    	}
		
		
		mRootView = (RelativeLayout)findViewById(R.id.camera_view);
		
		mCameraPreview = (FrameLayout)findViewById(R.id.container);
		mGalleryBtn = (ImageView)findViewById(R.id.gallery_btn);
		mGalleryImg = (ImageView) findViewById(R.id.capture_image);
		mSaveBtn  = (ImageView) findViewById(R.id.save_btn);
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
				
		// Added after the inflated children, so it draws above the buttons until
		// bringButtonsToFront re-adds them after a photo loads.
		mDecorView = new DecorationView(this);
		mDecorView.setBackgroundDrawable(null);
		mDecorView.setDecorSelectionListener(this);
		
		mRootView.addView(mDecorView);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Resources r = getResources();
		params.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
		params.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics());
		
		setUpButtons();
		
		mImagePath = getResources().getString(R.string.storage_path);
	}
	
	@Override
	protected void onDestroy() {
		// Frees the picture's pixel memory when the activity is destroyed, unless a save still
		// draws on it (the save button stays disabled until the save task ends).
		if (mBmp != null && mSaveBtn.isEnabled()) {
			mBmp.recycle();
			mBmp = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only successful results are handled, so a cancelled picker leaves the current picture
		// and decorations unchanged.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
				case SELECT_PHOTO:
					// The previous picture's memory is released before the new one is decoded, so
					// two full bitmaps are not held at once.
					if (mBmp != null) {
						mBmp.recycle();
						mBmp = null;
					}
					// Get the image for display
					Uri selectedImage = intent.getData();
			    	
					// The picker's content URI is turned into a file path because decodeFile and
					// ExifInterface below both read by path.
					String imagePath = getRealPathFromURI(getApplicationContext(), selectedImage);
					try {
						InputStream imageStream = getContentResolver().openInputStream(selectedImage);
						
						// Read the image bounds first to pick a sample size for very large images
						BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
						// The first pass reads only the size from the content stream and allocates
						// no pixels. The stream is then closed, because the real decode reads the
						// file by path.
						bmpOpts.inJustDecodeBounds = true;
						Rect r = new Rect();
						BitmapFactory.decodeStream(imageStream, r, bmpOpts);
						try { imageStream.close(); } catch (IOException e) { }
						float extraScale = 1.0f;
						int width = bmpOpts.outWidth;
						int height = bmpOpts.outHeight;
						// Keeps the decoded image near 9 million pixels by doubling the sample
						// size. For example, 6000x4000 is 24,000,000 pixels, which gives 2, then 4
						// because 24e6 exceeds 18e6, and stops there because 24e6 is below 36e6.
						// The result decodes to about 1500x1000.
						if (width * height > 9000000) {
							extraScale = 2.0f;
							while (width*height > extraScale*9000000) {
								extraScale = extraScale * 2;	
							}
						}
						
						DisplayMetrics metrics = getResources().getDisplayMetrics();
						float imgPadding = 15.0f;
						int padding = (int) (TypedValue.applyDimension(
				                TypedValue.COMPLEX_UNIT_DIP, imgPadding, metrics) + 0.5f);
						
						float viewHeight = 60.0f;
						int autoMoveHeight = (int) (TypedValue.applyDimension(
				                TypedValue.COMPLEX_UNIT_DIP, viewHeight, metrics) + 0.5f);
						
						Point displaySize = new Point();
						// inMutable lets SaveImageTask's Canvas draw onto the decoded bitmap.
						// RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. inScaled
						// false stops density scaling from changing the pixel size.
						bmpOpts.inMutable = true;
						bmpOpts.inJustDecodeBounds = false;
						bmpOpts.inSampleSize = (int)extraScale;
						bmpOpts.inScaled = false;
						bmpOpts.inPreferredConfig = Bitmap.Config.RGB_565;
						Bitmap loadedBitmap = BitmapFactory.decodeFile(imagePath,bmpOpts);
						
						boolean rotated=false;
						// After the full decode these hold the sampled size, for example 1500x1000
						// rather than 6000x4000, and they describe the image before any EXIF
						// rotation.
						int outWidth = bmpOpts.outWidth;
						int outHeight = bmpOpts.outHeight;
						outWidthImage = bmpOpts.outWidth;
						Bitmap bmp = null;
						try {
						  ExifInterface exif = new ExifInterface(imagePath);
						  int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

						  // An upright image is used as decoded. Every other tag is redrawn
						  // through a matrix into a new bitmap.
						  if (orientation == ExifInterface.ORIENTATION_NORMAL) {
							  bmp = loadedBitmap;
						  } else {
						    Matrix matrix = new Matrix();

						    // Only the four tags that turn the image a quarter turn set rotated,
						    // because only they swap width and height on screen.
						    switch (orientation) {
						case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
							matrix.setScale(-1, 1);
						    break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							matrix.setRotate(180);
						    break;
						case ExifInterface.ORIENTATION_FLIP_VERTICAL:
							matrix.setRotate(180);
						    matrix.postScale(-1, 1);
						    break;
						case ExifInterface.ORIENTATION_TRANSPOSE:
							matrix.setRotate(90);
						    matrix.postScale(-1, 1);
						    rotated=true;
						    break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							matrix.setRotate(90);
						    rotated=true;
						    break;
						case ExifInterface.ORIENTATION_TRANSVERSE:
							matrix.setRotate(-90);
						    matrix.postScale(-1, 1);
						    rotated=true;
						    break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							matrix.setRotate(-90);
						    rotated=true;
						    break;
						default:
						    	break;
						    }							    

						    try {
								// The rotated copy replaces the decoded one, which is recycled at
								// once to free its memory. On OutOfMemoryError bmp stays null, so
								// the instruction text below stays visible.
								bmp = Bitmap.createBitmap(loadedBitmap, 0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight(), matrix, true); // rotating bitmap
								loadedBitmap.recycle();
								loadedBitmap = null;
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
						  }
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						

						int bmpHeight = 0;
						int bmpWidth = 0;
						// The width fills the screen minus 15dp padding on each side, and the
						// height keeps the aspect ratio. On a 1080-pixel-wide screen at density 3
						// the padding is 45, so the width is 990. A 1500x1000 image then gets a
						// height of 990*1000/1500 = 660.
						if(!rotated){
							bmpWidth = getResources().getDisplayMetrics().widthPixels - (padding * 2);
							bmpHeight = (int)(((float)(bmpWidth) * ((float)outHeight/(float)outWidth)) + 0.5f);
							displaySize.x = bmpWidth;
							displaySize.y = bmpHeight;
						}
						else{  // for rotated images the width and height of the image is reversed
							//the screen width limits the height of the image here
							bmpHeight = getResources().getDisplayMetrics().widthPixels - (padding * 2);
							//here we will set the width of image based on the height that is previously set
							bmpWidth = (int)(((float)(bmpHeight) * ((float)outHeight/(float)outWidth)) + 0.5f);
							displaySize.y = bmpHeight;
							displaySize.x = bmpWidth;
							outWidthImage = bmpOpts.outHeight; // for decorationView for rotated images
						}
						
						RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(displaySize.x,displaySize.y);
						pm.addRule(RelativeLayout.CENTER_IN_PARENT);
						mGalleryImg.setLayoutParams(pm);
						mGalleryImg.setId(29); // Assign some unique Id to the GalleryImage. Need to do this so we can align DecorView relative to GalleryImage
						mGalleryImg.setImageBitmap(bmp);
						
						// The decoration view gets the same size and is pinned to all four edges
						// of the image view, so decoration positions line up with the picture's
						// on-screen rectangle.
						RelativeLayout.LayoutParams lyParam = new RelativeLayout.LayoutParams(displaySize.x, displaySize.y);
						lyParam.addRule(RelativeLayout.ALIGN_LEFT, mGalleryImg.getId());
						lyParam.addRule(RelativeLayout.ALIGN_TOP, mGalleryImg.getId());
						lyParam.addRule(RelativeLayout.ALIGN_RIGHT, mGalleryImg.getId());
						lyParam.addRule(RelativeLayout.ALIGN_BOTTOM, mGalleryImg.getId());

						mDecorView.setId(23); // Assign some unique id to DecorView. Need to do this so we can place buttons
						// relative to it
						mDecorView.setLayoutParams(lyParam);
						
						// Stored only after layout is set. From here on the save, add and text
						// buttons and the exit prompt treat a picture as loaded.
						mBmp = bmp;
												
						// To make bring buttons to top
						bringButtonsToFront();
						
						if (bmp != null) {
							findViewById(R.id.insText).setVisibility(View.GONE);
						}
					} catch (FileNotFoundException e) {
						// The picture cannot be opened, so a short centred message is shown
						// instead of the image.
						Toast t = Toast.makeText(getApplicationContext(), getResources().getText(R.string.image_load_error), Toast.LENGTH_SHORT);
						t.setGravity(Gravity.CENTER, 0,0);
						t.show();
						e.printStackTrace();
					}
					break;
					
				case SELECT_TEXT:
					// Missing colour extras default to 0. The font name is turned into a typeface
					// through FontUtils.
					String fontName = intent.getStringExtra(TextActivity.FONT_NAME);
					String text = intent.getStringExtra(TextActivity.TEXT);
					int red = intent.getIntExtra(TextActivity.COLOR_RED, 0);
					int green = intent.getIntExtra(TextActivity.COLOR_GREEN, 0);
					int blue = intent.getIntExtra(TextActivity.COLOR_BLUE, 0);
					int alpha = intent.getIntExtra(TextActivity.COLOR_ALPHA, 0);
					
					mDecorView.addText(text, red, green, blue, alpha, FontUtils.getInstance(this).getFont(fontName));
					
					break;
					
				case SELECT_IMAGE:
					// Group and child ids arrive as strings and are parsed with Integer.parseInt,
					// which throws NumberFormatException on non-numeric text. Each child id looks
					// up one DecorationModel, which is added to the view.
					ArrayList<SelectionResultModel> selection = intent.getParcelableArrayListExtra(PickImageActivity.RESULT_EXTRA);
					if (selection != null) {
						for (SelectionResultModel sr : selection) {
							int groupId = Integer.parseInt(sr.getGroupId());
							for (String childId : sr.getChildIds()) {
								int imageId = Integer.parseInt(childId);
								DecorationModel dm = ImageHelper.getInstance(getApplicationContext()).getDecoration(groupId, imageId);
								mDecorView.addImage(dm, true);
							}
						}
					}
					break;
			}
		}
	}
	
	
	@Override
	protected void onResume() {	
		super.onResume();		
	}

	@Override
	protected void onPause() {
		super.onPause();				
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait is requested again on every configuration change, in addition to the request
		// made in onCreate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Log.d(TAG, "OnConfigurationChanges received:" + newConfig.orientation);		
	}
	
	@Override
	public void onBackPressed() {
		
		// With a picture loaded, leaving needs confirmation. The answer returns through yesClicked
		// with CONFIRM_EXIT.
		if (mBmp != null) {
			showConfirmationDialog();
		} else {
			finish();
			overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
		}
	}
	

	
	public void onImageCaptured() {
		
	}
	
	
	// IConfirmUpdate functions
	public void yesClicked(int id) {
		// Dispatches on the id given to ErrorFragment.setData: exit finishes with the reverse
		// slide, and reset removes every decoration.
		switch (id) {
		case CONFIRM_EXIT:
			finish();
			overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
			break;
		case CONFIRM_RESET:
			mDecorView.removeAllDecorations();
			break;
		}		
	}
	
	public void noClicked(int id) {
		// do nothing
	}
	
	/**
	 * The fragment calls back into this activity through setConfirmObject, so yesClicked and
	 * noClicked receive the id passed here.
	 */
	private void showConfirmationDialog() {
		ErrorFragment frag = new ErrorFragment();
		frag.setData(R.string.confirm, R.string.confirm_exit_message, CONFIRM_EXIT);
		frag.setConfirmObject(this);
		
		frag.show(getSupportFragmentManager(), null);
	}
	
	private void showResetDialog() {
		ErrorFragment frag = new ErrorFragment();
		frag.setData(R.string.confirm, R.string.confirm_reset_decor,CONFIRM_RESET);
		frag.setConfirmObject(this);		
		frag.show(getSupportFragmentManager(), null);
	}
	
	
	/**
	 * Creates the decoration database and then opens it through the shared ImageHelper instance.
	 * closeDatabase is its counterpart.
	 */
	private void setupDatabase() {
		ImageHelper imHelper = ImageHelper.getInstance(getApplicationContext());
		imHelper.createDatabase();
		imHelper.openDatabase();
	}
	
	private void closeDatabase()
	{
		ImageHelper imHelper = ImageHelper.getInstance(getApplicationContext());
		imHelper.closeDatabase();
	}
	
	
	private void setUpButtons() {
		mSaveBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A save needs a loaded picture, because the decorations are drawn into mBmp
				// itself.
				if (mBmp == null) {
					Toast t = Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_not_added_yet), Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					return ;
				}
				
				// Capture the image into file system
				String storagePath = Environment.getExternalStorageDirectory() + mImagePath;
				// mkdir creates only the last folder in the path, so its parent must already
				// exist.
				File dir = new File(storagePath);
				if (!dir.exists()) {
					dir.mkdir();
				}
				
				// Get the current date and time for file name
				Calendar cal = Calendar.getInstance();
				// Builds a name in the form yyyyMMdd_HHmmss.jpg. Calendar months start at 0, so
				// month index 2 becomes "03". Two saves within the same second get the same name,
				// and the later one overwrites the earlier file.
				String filename = String.format("%04d", cal.get(Calendar.YEAR)) 
										+ String.format("%02d", cal.get(Calendar.MONTH) + 1)
										+ String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))
										+ "_"
										+ String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))
										+ String.format("%02d", cal.get(Calendar.MINUTE))
										+ String.format("%02d", cal.get(Calendar.SECOND))										
										+ ".jpg";
				
				// Launch the save image task
				imageProcessStarted();
				// The buttons are disabled first, so no second save or edit starts while the
				// background task draws into mBmp. onPostExecute enables them again.
				new SaveImageTask(storagePath, filename, 0).execute(mBmp);
			}
		});

        mGalleryBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The result comes back as SELECT_PHOTO and is decoded in onActivityResult.
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		    	photoPickerIntent.setType("image/*");
		    	startActivityForResult(photoPickerIntent, SELECT_PHOTO);

				
			}
		});
		
		mAddBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mBmp == null) {
					Toast t = Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_not_added_yet), Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					return ;
				}
				
				// Decorations need a picture under them, so the picker opens only after a photo is
				// loaded.
				Intent intent = IntentUtils.getPickImageIntent(getApplicationContext());
				startActivityForResult(intent,SELECT_IMAGE);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				
			}
		});

		mDelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts on whichever decoration the view has selected.
				mDecorView.removeSelectedImage();
			}
		});
		
		mAddTextBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mBmp == null) {
					Toast t = Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_not_added_yet), Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					return ;
				}
				
				// The text editor returns its font, text and colour extras as SELECT_TEXT.
				Intent intent = new Intent(GalleryActivity.this, TextActivity.class);
				startActivityForResult(intent,SELECT_TEXT);
				
			}
		});

		mShareBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareImage();
			}
		});
		
		mResetBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Decorations are cleared only after the user confirms, through yesClicked with
				// CONFIRM_RESET.
				showResetDialog();
			}
		});
		
		mUpBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Up and down change the selected item's stacking order in the decoration view.
				// These buttons are visible only while an item is selected.
				mDecorView.moveSelectedItemUp();
				
			}
		});
		
		mDownBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDecorView.moveSelectedItemDown();
			}
		});
		
		mDupBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDecorView.duplicateSelectedImage();
				
			}
		});
		
		mFBShareBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Same as the share button, but it also sets the KEY_USE_FB flag for
				// ShareActivity.
				shareImageByFB();
			}
		});
	}
		
	private void showSaveProgress(boolean b) {
		if (b) {
			mProgress.setVisibility(View.VISIBLE);
		} else {
			mProgress.setVisibility(View.GONE);
		}
			
	}
	
	/**
	 * ShareActivity opens only if at least one saved image exists in the storage folder.
	 */
	private void shareImage() {
		if (imagesCreated()) {
			Intent intent = new Intent(this, ShareActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		}
	}

	private void shareImageByFB() {
		if (imagesCreated()) {
			Intent intent = new Intent(this, ShareActivity.class);
			Bundle b = new Bundle();
			b.putBoolean(ShareActivity.KEY_USE_FB, true);
			intent.putExtras(b);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
		}
	}	
		
	/**
	 * A folder that is missing makes listFiles return null, and an empty folder returns length 0.
	 * Both cases show the "no images" message and return false.
	 */
	private boolean imagesCreated() {
		boolean ok = true;
		File dir = new File( Environment.getExternalStorageDirectory() + mImagePath);
		File[] f = dir.listFiles();	
		if (f == null || f.length == 0) {
			Toast t = Toast.makeText(getApplicationContext(), R.string.no_images, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Queries the DATA column for the URI and returns the first row's path. The finally block
	 * closes the cursor even after the return statement.
	 */
	private String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
        try { 
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}
	
	/**
	 * After a successful save the decorations are already part of mBmp's pixels, so the overlay
	 * objects are removed and the screen keeps showing the same picture.
	 */
	private void clearDecorAfterSave() {
		mDecorView.removeAllDecorations();
	}
	/**
	 * Removing and re-adding each view puts it last in the child order, so it draws above the
	 * decoration view added in onCreate. The order of the adds fixes the stacking among these
	 * views.
	 */
	private void bringButtonsToFront() {
		mRootView.removeView(mAddBtn);
		mRootView.removeView(mDelBtn);
		mRootView.removeView(mAddTextBtn);
		mRootView.removeView(mResetBtn);
		mRootView.removeView(mShareBtn);
		mRootView.removeView(mUpBtn);
		mRootView.removeView(mDownBtn);
		mRootView.removeView(mDupBtn);	
		mRootView.removeView(mProgress);		
		mRootView.removeView(mSaveBtn);	
		mRootView.removeView(mGalleryBtn);	
		mRootView.removeView(mFBShareBtn);	
		
		mRootView.addView(mAddBtn);
		mRootView.addView(mDelBtn);
		mRootView.addView(mAddTextBtn);
		mRootView.addView(mResetBtn);
		mRootView.addView(mShareBtn);
		mRootView.addView(mUpBtn);
		mRootView.addView(mDownBtn);
		mRootView.addView(mDupBtn);	
		mRootView.addView(mProgress);		
		mRootView.addView(mSaveBtn);	
		mRootView.addView(mGalleryBtn);	
		mRootView.addView(mFBShareBtn);	
	}
	
	/**
	 * Runs the save away from the UI thread. It takes mBmp as its only argument and reports
	 * success or failure to onPostExecute.
	 */
	class SaveImageTask extends AsyncTask<Bitmap, Void, Boolean> {
		private String mStoragePath;
		private String mFileName;
		private int mImageWidth = -1;
		
		/**
		 * A null path falls back to the public Pictures folder, and a null name falls back to
		 * "picture.jpg". maxImageWidth is only stored.
		 */
		public SaveImageTask(String storagePath, String fileName, int maxImageWidth) {
			if (storagePath != null) {
				mStoragePath = storagePath;
			} else {
				mStoragePath = Environment.getExternalStoragePublicDirectory(
		                Environment.DIRECTORY_PICTURES).toString();
			}
			
			if (fileName != null) {
				mFileName = fileName;
			} else {
				mFileName = "picture.jpg";
			}
			
			mImageWidth = maxImageWidth;
		}
		
		@Override
		protected Boolean doInBackground(Bitmap... images) {
			File pictureFile = new File(mStoragePath, mFileName);
			Bitmap bmp = images[0];
		
			// The canvas draws into the bitmap itself, so the decorations permanently change
			// mBmp's pixels, whether or not the file write succeeds.
			Canvas c = new Canvas(bmp);
			mDecorView.getDecoratedImage(c, outWidthImage,mDecorView.getWidth());
			
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(pictureFile);
				// Writes the image as JPEG at quality 50. It then registers the file with
				// MediaStore.insertImage and starts a media scan through imageSaved.
				bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);				
				out.flush();
				out.close();
				
				// Add to media store
				MediaStore.Images.Media.insertImage(getContentResolver(), pictureFile.getAbsolutePath(), mFileName, null);
				
				// Initiate a media scan
				imageSaved(pictureFile.getAbsolutePath());
				
			} catch (IOException e) {
				Log.i(TAG, "Exception while storing image");
				// Closes the stream if it was opened, ignores a second failure, and reports false
				// so the error message is shown.
				try { if (out != null) out.close(); } catch (IOException e1) { }
				return false;
			}

			Log.i(TAG, "Image saved");
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The controls are enabled again first, which also tells onDestroy that no save is
			// running any more.
			imageProcessFinished();
			Toast t;
			if (result) {
				t = Toast.makeText(GalleryActivity.this, R.string.saved_gallery, Toast.LENGTH_LONG);
				// Clears the decorations only on success, so after a failure they stay in place
				// for another try.
				clearDecorAfterSave();
			} else {
				t = Toast.makeText(GalleryActivity.this, R.string.saved_gallery_error, Toast.LENGTH_LONG);
			}
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	}
	
	/**
	 * Asks the media scanner to index the new file. The completion callback does nothing.
	 */
	public void imageSaved(String path) {
		MediaScannerConnection.scanFile(this,
                new String[] { path }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
            	
            }
        });
	}

	/**
	 * The up, down and duplicate buttons appear only while the decoration view has an item
	 * selected. decorItemDeselected hides them again.
	 */
	@Override
	public void decorItemSelected() {
		mUpBtn.setVisibility(View.VISIBLE);
		mDownBtn.setVisibility(View.VISIBLE);
		mDupBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the progress overlay and disables every control until imageProcessFinished. onDestroy
	 * reads the save button's enabled state to tell whether a save is still running.
	 */
	public void imageProcessStarted() {
		showSaveProgress(true);
		mAddBtn.setEnabled(false);
		mDelBtn.setEnabled(false);
		mAddTextBtn.setEnabled(false);
		mShareBtn.setEnabled(false);
		mUpBtn.setEnabled(false);
		mDownBtn.setEnabled(false);
		mDupBtn.setEnabled(false);
		mResetBtn.setEnabled(false);
		mSaveBtn.setEnabled(false);
		mGalleryBtn.setEnabled(false);	
		mFBShareBtn.setEnabled(false);	
	}

	public void imageProcessFinished() {
		showSaveProgress(false);
		mAddBtn.setEnabled(true);
		mDelBtn.setEnabled(true);
		mAddTextBtn.setEnabled(true);
		mShareBtn.setEnabled(true);
		mUpBtn.setEnabled(true);
		mDownBtn.setEnabled(true);
		mDupBtn.setEnabled(true);
		mResetBtn.setEnabled(true);
		mSaveBtn.setEnabled(true);
		mGalleryBtn.setEnabled(true);	
		mFBShareBtn.setEnabled(true);	
	}
	
	@Override
	public void decorItemDeselected() {
		mUpBtn.setVisibility(View.GONE);
		mDownBtn.setVisibility(View.GONE);
		mDupBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Rounds up to the next power of two by copying the highest set bit into every lower bit and
	 * adding 1. For example, 5 becomes 4, then 7, then 8, while 8 stays 8. An input of 0 returns
	 * 0, and inputs above 2^30 overflow to Integer.MIN_VALUE.
	 */
	private int roundPowerOfTwo(int val) {
		val -= 1;
		val |= val >> 1;
		val |= val >> 2;
		val |= val >> 4;
		val |= val >> 8;
		val |= val >> 16;
		val += 1;
		
		return val;
		
	}
}
