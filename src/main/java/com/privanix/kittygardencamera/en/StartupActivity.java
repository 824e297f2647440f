/*
 * Runs the launcher screen, which leads to the camera (after a runtime permission check) and to
 * the gallery. At creation it requests storage permission and then builds and opens the image
 * database on a worker thread behind a progress fragment. When that finishes, performResume runs
 * the license check for FET_PAID builds and opens a pack if a notification launched the activity.
 * For the KITTY_GARDEN flavor, it asks NetworkService for available packs, saves them, requests
 * preview downloads, and posts a notification for each downloaded pack that relaunches this
 * activity with GROUP_ID. A rating prompt appears on every seventh launch unless the user declined
 * it.
 */
package com.privanix.kittygardencamera.en;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.privanix.AppConstants;
import com.privanix.AppFlavor;
import com.privanix.data.ImageHelper;
import com.privanix.fragments.ProgressFragment;
import com.privanix.helper.PreferenceUtils;
import com.privanix.model.ImagePack;
import com.privanix.network.NetworkService;

import net.fet.android.licensing.AESObfuscator;
import net.fet.android.licensing.AcquireLicenseHelper;
import net.fet.android.licensing.LicenseChecker;
import net.fet.android.licensing.LicenseCheckerCallback;
import net.fet.android.licensing.Obfuscator;

public class StartupActivity extends FragmentActivity {

    private static final String TAG = "StartupActivity";
    /**
     * Request codes that tell the two permission results apart in onRequestPermissionsResult.
     */
    private static final int MANIFEST_CAMERA_REQUEST_CODE = 1;
    private static final int MANIFEST_EXTERNAL_STORAGE_REQUEST_CODE = 2;

    // Placeholder salt; supply the app's own value
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0
    };

    CallbackManager callbackManager;
    /**
     * Created only for FET_PAID builds and null otherwise, which is why onDestroy checks both the
     * app type and null.
     */
    private LicenseChecker mChecker;
    private boolean mDebug = true;
    /**
     * True while the worker thread builds the database; cleared on the UI thread when it finishes.
     */
    private boolean mCopying = false;
    ProgressFragment mProgressFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        RelativeLayout cameraBtn = (RelativeLayout) findViewById(R.id.cameraRootView);
        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts the cameras on the device; with none, a centred toast appears and no
                // permission is requested.
                if (!isCameraAvailable(StartupActivity.this)) {
                    Toast t = Toast.makeText(StartupActivity.this
                            , R.string.no_camera
                            , Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                } else {
                    checkCameraPermissions();
                }
            }
        });

        RelativeLayout galleryBtn = (RelativeLayout) findViewById(R.id.galleryRootView);
        galleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartupActivity.this, GalleryActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        ImageView helpBtn = (ImageView)findViewById(R.id.help_btn);
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from starting the view intent, for example when no app can handle
                // the link, is ignored.
                try {
                    String videoUrl = "https://youtu.be/vdiEsGtB3xA";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                    startActivity(intent);
                } catch(Exception e) {

                }
            }
        });

        // Runs before the pack check so the keep-alive setting is in place before any network
        // request starts.
        disableConnectionReuseIfNecessary();
        if (BuildConfig.appFlavor == AppFlavor.KITTY_GARDEN) {
            checkForNewPacks();
        }


        PreferenceUtils.incrementAppUsedCount(this);
        // The count is incremented before the test, so the prompt appears on launches 7, 14, 21
        // and so on; for example, the count goes from 6 to 7, and 7 % 7 == 0 shows the dialog.
        // Only PLAY_FREE and AMAZON_FREE builds show one, and a stored NEVER suppresses it.
        if (PreferenceUtils.getAppUsedCount(this) % 7 == 0
                && PreferenceUtils.getRateOption(this) != RateOption.NEVER) {
            if (BuildConfig.appType == AppConstants.PLAY_FREE) {
                showRateDialog(StartupActivity.this);
            } else if (BuildConfig.appType == AppConstants.AMAZON_FREE) {
                showAmazonRateDialog(StartupActivity.this);
            }
        }

        // Construct the LicenseChecker.
        if (BuildConfig.appType == AppConstants.FET_PAID) {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Obfuscator mObfuscator = new AESObfuscator(SALT, getPackageName(), deviceId);
            mChecker = new LicenseChecker(this, mObfuscator);
        }

        // Database setup waits on this permission, and everything in performResume waits on
        // database setup.
        checkStoragePermissions();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Called only after database setup completes, on the UI thread, not from onResume. The license
     * result arrives later in mLicenceCheckedCB. A GROUP_ID extra other than the default -1 opens
     * that pack's screen. Any exception is swallowed.
     */
    private void performResume() {
        try {
            if (BuildConfig.appType == AppConstants.FET_PAID) {
                mChecker.checkAccess(mLicenceCheckedCB);

            }
            ImageHelper imHelper = ImageHelper.getInstance(getApplicationContext());
            imHelper.openDatabase();
            // Started from the new-pack notification: show that pack.
            int groupId = getIntent().getIntExtra("GROUP_ID", -1);
            if (groupId != -1) {
                startActivity(new Intent(this, NewPackActivity.class).putExtra("GROUP_ID", groupId));
            }
        } catch (Exception ex) {

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes through the shared ImageHelper instance before disposing of it.
        closeDatabase();
        ImageHelper.dispose();
        if (BuildConfig.appType == AppConstants.FET_PAID) {
            if (mChecker != null)
                mChecker.onDestroy();
        }
    }


    private void checkStoragePermissions() {
        // Runtime permissions exist only from Marshmallow on; on earlier versions the install
        // grant is enough, so setup starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                setupDatabase();
            } else {
                String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, MANIFEST_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        } else {
            setupDatabase();
        }
    }


    private void checkCameraPermissions() {
        // Same version split as the storage check: earlier versions open the camera directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                loadCameraActivity();
            } else {
                String permissions[] = {Manifest.permission.CAMERA};
                requestPermissions(permissions, MANIFEST_CAMERA_REQUEST_CODE);
            }
        } else {
            loadCameraActivity();
        }
    }

    /**
     * Denying either permission, or an interrupted request (empty results), closes the whole
     * screen after a centered toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode
            , @NonNull String[] permissions
            , @NonNull int[] grantResults) {
        if (MANIFEST_CAMERA_REQUEST_CODE == requestCode) {
            // Each request asks for a single permission, so only the first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadCameraActivity();
            } else {
                Toast toast = Toast.makeText(this, R.string.required_camera_permission, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            }
        } else if (MANIFEST_EXTERNAL_STORAGE_REQUEST_CODE == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupDatabase();
            } else {
                Toast toast = Toast.makeText(this, R.string.required_storage_permission, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            }
        }
    }


    private void loadCameraActivity() {
        Intent intent = new Intent(StartupActivity.this, CameraActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void finishSelf() {
        finish();
    }


    /**
     * allow does nothing, so a licensed user just continues. dontAllow runs on the UI thread
     * because it starts the acquisition flow and finishes the activity. Both named reasons launch
     * the helper, and every reason, including unnamed ones, closes the screen.
     */
    private LicenseCheckerCallback mLicenceCheckedCB = new LicenseCheckerCallback() {
        @Override
        public void allow() {
        }

        @Override
        public void dontAllow(final LicenseCheckerCallback.DontAllowReason reason, final AcquireLicenseHelper helper) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "dontAllow");
                    Log.d(TAG, "DontAllowReasion: " + reason);
                    Log.d(TAG, "AcquireLicenseHelper: " + helper);
                    switch (reason) {
                        case MISSING_MARKET_CLIENT:
                            helper.helpAcquire(StartupActivity.this, "licensed_broadcast");
                            break;
                        case NO_LICENSE:
                            helper.helpAcquire(StartupActivity.this, "licensed_broadcast");
                            break;
                        default:
                            break;
                    }
                    finishSelf();
                }
            });
        }
    };

    /**
     * The context argument is not used; the answer depends only on the number of cameras.
     */
    public boolean isCameraAvailable(Context context) {
        return (Camera.getNumberOfCameras() > 0);
    }


    private void setupDatabase() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment p = getSupportFragmentManager().findFragmentByTag("Progress");
        if (p != null) ft.remove(p);
        ft.addToBackStack(null);
        // Shows a non-cancelable progress fragment over the content. commitAllowingStateLoss lets
        // this run from a permission callback even after state has been saved.
        mProgressFragment = ProgressFragment.newInstance(2);
        mProgressFragment.setCancelable(false);
        FragmentTransaction transactionFragment = getSupportFragmentManager().beginTransaction();
        transactionFragment.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transactionFragment.add(android.R.id.content, mProgressFragment).addToBackStack(null).commitAllowingStateLoss();

        // The database work runs on a plain thread so the copy does not block the UI thread.
        mCopying = true;
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                setupDatabaseAsync();
            }
        });
        t.start();
    }

    /**
     * Runs on the worker thread. It creates the database, opens it, and stores its version in
     * preferences. It then switches to the UI thread to hide the progress fragment (skipped if the
     * activity is finishing) and calls performResume.
     */
    private void setupDatabaseAsync() {
        ImageHelper imHelper = ImageHelper.getInstance(getApplicationContext());
        imHelper.createDatabase();
        imHelper.openDatabase();
        int currVer = imHelper.getVersion();
        PreferenceUtils.setVersion(this, currVer);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCopying = false;
                if (mProgressFragment != null && !StartupActivity.this.isFinishing()) mProgressFragment.dismiss();
                performResume();
            }
        });
    }

    private void closeDatabase() {
        ImageHelper imHelper = ImageHelper.getInstance(getApplicationContext());
        imHelper.closeDatabase();
    }

    /**
     * The service reports back through mIPReceiver, which is passed in the intent extras.
     */
    private void checkForNewPacks() {
        Intent serviceIntent = new Intent(this, NetworkService.class);
        Bundle extras = new Bundle();
        extras.putInt("request_type", NetworkService.RequestTypes.GET_AVAILABLE_PACKS);
        extras.putParcelable("result_receiver_key", mIPReceiver);
        serviceIntent.putExtras(extras);
        startService(serviceIntent);
    }

    /**
     * Built with a null Handler, so onReceiveResult runs on whatever thread delivers the result,
     * not necessarily the UI thread. On success with a non-null array, it saves the packs and
     * their in-app info and then asks for their previews.
     */
    private ResultReceiver mIPReceiver = new ResultReceiver(null) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == NetworkService.RESULT_SUCCESS) {
                ImagePack[] ips = (ImagePack[]) resultData.getParcelableArray("data_image_packs");

                if (ips != null) {
                    ImageHelper.getInstance(StartupActivity.this).saveImagePacks(ips);
                    ImageHelper.getInstance(StartupActivity.this).saveInappInfo(ips);
                    downloadPackInformation();
                }
            }
        }
    };

    private void downloadPackInformation() {
        Intent serviceIntent = new Intent(this, NetworkService.class);
        // A null result means there is nothing to download, and no service request is made.
        ImagePack[] ipsToCheck = ImageHelper.getInstance(this).getDownloadablePacks();
        if (ipsToCheck != null) {
            Bundle extras = new Bundle();
            extras.putInt("request_type", NetworkService.RequestTypes.DOWNLOAD_PACK_PREVIEW);
            extras.putParcelable("result_receiver_key", mPackDownloadReceiver);
            extras.putParcelableArray("group_info_key", ipsToCheck);
            serviceIntent.putExtras(extras);
            startService(serviceIntent);
        }
    }


    private ResultReceiver mPackDownloadReceiver = new ResultReceiver(null) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == NetworkService.RESULT_SUCCESS) {
                // Each success reports one pack id, which produces one notification.
                int groupId = resultData.getInt("downloaded_pack_id");
                showNotification(groupId);
            }
        }
    };

    /**
     * The pack title comes from the database. Tapping the notification relaunches this activity
     * with GROUP_ID, which performResume uses to open the pack. The groupId request code with
     * FLAG_UPDATE_CURRENT keeps a separate pending intent per pack. The notification id is groupId
     * + 100, so pack 5 gets id 105, and a repeat for the same pack replaces its earlier
     * notification.
     */
    private void showNotification(final int groupId) {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
        nb.setSmallIcon(R.drawable.noti_icon);
        String packTitle = ImageHelper.getInstance(this).getPackTitle(groupId);
        nb.setContentTitle(packTitle);
        String notificationText = getResources().getString(R.string.new_pack_noti_msg);
        nb.setContentText(notificationText);
        nb.setAutoCancel(true);

        Intent intent = new Intent(this, StartupActivity.class);
        intent.putExtra("GROUP_ID", groupId);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                groupId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nb.setContentIntent(pendingIntent);
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(groupId + 100, nb.build());
    }

    /**
     * Turns off HTTP keep-alive on versions older than Froyo.
     */
    private void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Values stored through PreferenceUtils. onCreate checks only for NEVER.
     */
    private static class RateOption {
        public static final int LATER = 1;
        public static final int NEVER = 2;
    }
    
    /*
    * Dialog apear for free version ask user to rate app
    * */
    public void showRateDialog(final Context context) {
        // Not cancelable, so the user must pick a button. "Rate Now" and "No, Thanks" both store
        // NEVER and stop future prompts. "Later" only dismisses, so the prompt returns at the next
        // multiple of seven launches. "Rate Now" opens the market details page for the package
        // name resource.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.rate_text).setTitle(R.string.rate_title)
                .setIcon(context.getApplicationInfo().icon)
                .setCancelable(false)
                .setPositiveButton("Rate Now",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                PreferenceUtils.setRateOption(StartupActivity.this, RateOption.NEVER);
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + StartupActivity.this.getResources().getString(R.string.app_package_name))));
                                dialog.dismiss();
                            }
                        }).setNeutralButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton("No, Thanks",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PreferenceUtils.setRateOption(StartupActivity.this, RateOption.NEVER);
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /*
    * Show dialog for users that use free version on amazon market place
    * */
    public void showAmazonRateDialog(final Context context) {
        // Same choices and stored values as showRateDialog, but "Rate Now" opens a web store link
        // built from the package name resource. FLAG_ACTIVITY_NEW_TASK is added to that intent.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.rate_text).setTitle(R.string.rate_title)
                .setIcon(context.getApplicationInfo().icon)
                .setCancelable(false)
                .setPositiveButton("Rate Now",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                PreferenceUtils.setRateOption(StartupActivity.this, RateOption.NEVER);
                                Intent goToAppstore = new Intent(
                                        Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="
                                        + getResources().getString(R.string.app_package_name)));
                                goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(goToAppstore);
                                dialog.dismiss();
                            }
                        }).setNeutralButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton("No, Thanks",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PreferenceUtils.setRateOption(StartupActivity.this, RateOption.NEVER);
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }
}
