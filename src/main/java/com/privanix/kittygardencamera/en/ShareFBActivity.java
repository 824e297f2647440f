/*
 * Runs the Facebook login, page-like and link-sharing screen, and records progress as preference
 * flags through PreferenceUtils. The Facebook SDK returns results to the activity through
 * onActivityResult, so each action first sets the mode field, and that field decides which
 * CallbackManager or FBLikeView receives the next result. The two share buttons each open a
 * ShareDialog. A success ticks a read-only checkbox and saves a flag. The unlock dialog appears
 * only once the login flag and both share flags are all true.
 */
package com.privanix.kittygardencamera.en;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareDialog;
import com.inthecheesefactory.lib.fblike.widget.FBLikeView;
import com.privanix.AppFlavor;
import com.privanix.helper.PreferenceUtils;

public class ShareFBActivity extends FragmentActivity {
    /**
     * Receives login results from the LoginButton; results reach it only while mode is 0.
     */
    CallbackManager callbackManager;
    CallbackManager shareVideo1;
    CallbackManager shareVideo2;
    /**
     * Read by onActivityResult to route a result. Any value other than 0, 1, 2 or 4 is forwarded
     * to nothing.
     */
    int mode;  // 0-login, 1-share video 1, 2-share video 2, 4-like view


    /**
     * Intent extra. When true, a successful login shows a toast and closes the screen instead of
     * revealing the share panel.
     */
    public static final String KEY_ONLY_LOGIN = "do_only_login";
    private boolean onlyLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before setContentView so the Facebook widgets in the layout (LoginButton,
        // LikeView) can be inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_share_fb);
        // Starts in login mode, so a login result coming back through onActivityResult reaches
        // callbackManager.
        mode = 0;
        callbackManager = CallbackManager.Factory.create();
        shareVideo1 = CallbackManager.Factory.create();
        shareVideo2 = CallbackManager.Factory.create();

        // getExtras is null when the activity is started with no extras; onlyLogin then stays
        // false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            onlyLogin = bundle.getBoolean(KEY_ONLY_LOGIN,false);
        }
        LoginButton lgBtn = (LoginButton) findViewById(R.id.fb_login_button);
        // Only the STICKER flavor shows the login button. Other flavors hide it and start in like
        // mode (4).
        if (BuildConfig.appFlavor == AppFlavor.STICKER) {
            lgBtn.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // After login, later results go to the like view rather than back to the login
                    // callback.
                    mode = 4;
                    PreferenceUtils.setFBLoggedIn(ShareFBActivity.this, true);
                    if (onlyLogin) {
                        Toast t = Toast.makeText(ShareFBActivity.this
                                , getString(R.string.fb_now_share)
                                , Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        finishSelf();
                    } else {
                        RelativeLayout sView = (RelativeLayout) findViewById(R.id.shareView);
                        sView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {

                }
            });
        } else {
            lgBtn.setVisibility(View.GONE);
            mode = 4;
        }

        // Panel visibility follows the current access token, not the flavor, and the saved login
        // flag is rewritten to match. On non-STICKER flavors the panel therefore stays invisible
        // until a token already exists.
        RelativeLayout sView = (RelativeLayout) findViewById(R.id.shareView);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            sView.setVisibility(View.INVISIBLE);
            PreferenceUtils.setFBLoggedIn(this, false);
        } else {
            sView.setVisibility(View.VISIBLE);
            PreferenceUtils.setFBLoggedIn(this, true);
        }

        // Points the like button at the page named by the app_url resource.
        FBLikeView fbLikeView = (FBLikeView) findViewById(R.id.like_sc_fb);
        fbLikeView.getLikeView().setObjectIdAndType(
                getString(R.string.app_url),
                LikeView.ObjectType.PAGE);

        // The checkboxes only display progress: they start from the saved shares and, with
        // clicks disabled, only a share's success callback can tick them.
        CheckBox cb = (CheckBox) findViewById(R.id.like_tut1_text);
        cb.setClickable(false);
        cb.setChecked(PreferenceUtils.getSharedVideo1(this));
        CheckBox cb1 = (CheckBox) findViewById(R.id.like_tut2_text);
        cb1.setClickable(false);
        cb1.setChecked(PreferenceUtils.getSharedVideo2(this));
        // Handlers are attached after the checkboxes are set up, because their success callbacks
        // tick those same checkboxes.
        setShareButtons();
    }

    @Override
    public void onBackPressed() {
        // Back closes with the reverse slide animation, the same as finishSelf.
        finish();
        overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the manager matching the current mode gets the result. For example, a share result
        // arriving while mode is 1 goes to shareVideo1 and to no other manager.
        if (mode == 0) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (mode == 1) {
            shareVideo1.onActivityResult(requestCode, resultCode, data);
        } else if (mode == 2) {
            shareVideo2.onActivityResult(requestCode, resultCode, data);
        } else if (mode == 4) {
            FBLikeView.onActivityResult(requestCode, resultCode, data);
        }
        // Whatever mode a callback set while handling the result is replaced here, so the next
        // result defaults to the like view.
        mode = 4;
    }


    private void finishSelf() {
        this.finish();
        overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
    }

    private void setShareButtons() {
        Button shareBtn = (Button) findViewById(R.id.like_tut_yt_1);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the dialog opens so the returning result is routed to shareVideo1.
                mode = 1;

                String yt_link = getString(R.string.like_youtube_tutorial_1);
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(yt_link))
                        .build();
                // A new ShareDialog is built on every click. Its callback is bound to shareVideo1,
                // which only hears results while mode is 1.
                ShareDialog shareDialog = new ShareDialog(ShareFBActivity.this);
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                shareDialog.registerCallback(shareVideo1, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Toast.makeText(ShareFBActivity.this, "VIDEO 1", Toast.LENGTH_SHORT).show();
                        CheckBox cb = (CheckBox) findViewById(R.id.like_tut1_text);
                        cb.setChecked(true);
                        // Persisted so the checkbox starts ticked on the next visit and the unlock
                        // check can see it.
                        PreferenceUtils.setShareVideo1(ShareFBActivity.this, true);
                        // Shows nothing unless the login flag and the video 2 flag are also set.
                        showUnlockedDialog();
                    }

                    @Override
                    public void onCancel() {
                        // Cancel or error leaves the saved flag and the checkbox unchanged.
                        mode = 0;
                    }

                    @Override
                    public void onError(FacebookException error) {
                        mode = 0;
                    }
                });

            }
        });

        Button shareBtn1 = (Button) findViewById(R.id.like_tut_yt_2);
        shareBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the first button, but with mode 2, the second link, shareVideo2 and
                // the second flag.
                mode = 2;

                String yt_link = getString(R.string.like_youtube_tutorial_2);
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(yt_link))
                        .build();
                ShareDialog shareDialog = new ShareDialog(ShareFBActivity.this);
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                shareDialog.registerCallback(shareVideo2, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Toast.makeText(ShareFBActivity.this, "VIDEO 2", Toast.LENGTH_SHORT).show();
                        CheckBox cb = (CheckBox) findViewById(R.id.like_tut2_text);
                        cb.setChecked(true);
                        PreferenceUtils.setShareVideo2(ShareFBActivity.this, true);
                        showUnlockedDialog();
                    }

                    @Override
                    public void onCancel() {
                        mode = 0;
                    }

                    @Override
                    public void onError(FacebookException error) {
                        mode = 0;
                    }
                });

            }
        });

    }

    /**
     * Builds the Graph path "/{profile id}/likes/{page id}" and sends a GET asynchronously with
     * the current token; the response text is logged and shown in a long toast. It requires a
     * current Profile, since it reads its id without a check.
     */
    private void getPageLikes() {
        Profile profile = Profile.getCurrentProfile();
        String likesUri = "/" + profile.getId() + "/likes/" + getString(R.string.facebook_page_id);

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                likesUri,
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        String resStr = response.toString();
                        resStr += "ss";
                        Log.d("FBB", "Returned graph" + resStr);
                        Toast.makeText(getApplicationContext(), resStr, Toast.LENGTH_LONG).show();
                    }
                }
        );
        request.executeAsync();
    }

    private void showUnlockedDialog() {
        boolean unlocked = true;
        // Uses the non-short-circuit & on booleans, so all three flags are read. The result is
        // true only when all three are true. For example, logged in with video 1 shared but video
        // 2 not shared gives false, and no dialog appears.
        unlocked &= (PreferenceUtils.getFBLoggedIn(this) &
                PreferenceUtils.getSharedVideo1(this) &
                PreferenceUtils.getSharedVideo2(this));
        if (unlocked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.unlock_image_pack_text)
                    .setTitle(R.string.unlocked)
                    .setIcon(getApplicationInfo().icon)
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            Dialog dialog = builder.create();
            dialog.show();
        }
    }
}
