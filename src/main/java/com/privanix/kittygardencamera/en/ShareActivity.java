/*
 * Shows a grid of thumbnails for gallery images whose stored path matches the app's storage folder
 * and shares the tapped image. The KEY_USE_FB extra chooses the path: either a Facebook
 * ShareDialog, which first requires a logged-in AccessToken, or a plain ACTION_SEND chooser. The
 * ImageAdapter keeps the image ids and a parallel array of thumbnails loaded in setData; the click
 * handlers rebuild each image's MediaStore content URI from the id at the tapped position.
 */
package com.privanix.kittygardencamera.en;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.privanix.data.ImageHelper;

import java.io.IOException;

public class ShareActivity extends FragmentActivity{

    public static final String KEY_USE_FB = "key_use_fb";
    private GridView mGridview;
    private ImageAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image);

        String folderName = getResources().getString(R.string.storage_path);

        // The folder name is passed as a pattern surrounded by % wildcards, so ids come back for
        // images whose path contains it anywhere.
        int[] ids = ImageHelper.getInstance(getApplicationContext()).getImageIdsFromFolder("%" + folderName + "%");

        mGridview = (GridView) findViewById(R.id.gridView);
        mAdapter = new ImageAdapter(this);
        mAdapter.setData(ids);
        mGridview.setAdapter(mAdapter);

        Bundle extrasBundle = this.getIntent().getExtras();
        // The Facebook path runs only when extras exist; with extras but no KEY_USE_FB the default
        // true selects it, while an Intent without extras gets the chooser.
        if(extrasBundle != null && extrasBundle.getBoolean(KEY_USE_FB, true)){
            FacebookSdk.sdkInitialize(getApplicationContext());
            mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    // With no token the user is sent to ShareFBActivity only to log in, and
                    // nothing is shared; the image must be tapped again afterwards.
                    if(accessToken == null){
                        Intent i = new Intent(ShareActivity.this, ShareFBActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(ShareFBActivity.KEY_ONLY_LOGIN, true);
                        i.putExtras(bundle);
                        startActivity(i);
                        ShareActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        return;
                    }

                    // The content URI is the external images URI with the id appended, e.g. id 42
                    // becomes that URI plus "/42".
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.encode(Integer.toString(mAdapter.getIdAtPos(position))));
                    try{
                        // The full-size bitmap is decoded before the dialog opens; if reading
                        // fails, a short toast replaces the dialog.
                        Bitmap bmp = MediaStore.Images.Media.getBitmap(ShareActivity.this.getContentResolver(), uri);
                        SharePhoto photo = new SharePhoto.Builder()
                                .setBitmap(bmp)
                                .build();
                        SharePhotoContent content = new SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .build();

                        ShareDialog.show(ShareActivity.this, content);
                    }catch(IOException e){
                        e.printStackTrace();
                        Toast.makeText(ShareActivity.this, R.string.image_load_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else{
            mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.encode(Integer.toString(mAdapter.getIdAtPos(position))));

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // The MIME type is always image/jpeg, whatever format the stored file has.
                    shareIntent.setType("image/jpeg");
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                }
            });
        }
    }

    @Override
    public void onBackPressed(){
        finish();
        // Plays the reverse slide after finishing, matching the slide used to open screens from
        // here.
        ShareActivity.this.overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse);
    }

    /**
     * Keeps the ids and their thumbnails in two arrays of the same length, indexed by grid
     * position.
     */
    private class ImageAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater mInflater;
        int[] mIds;
        Bitmap[] mBmps;

        public ImageAdapter(Context context){
            mContext = context;
            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setData(int[] ids){
            mIds = ids;

            if(mIds != null){
                // Every thumbnail is fetched at once; with null ids both arrays stay null and the
                // grid shows nothing.
                mBmps = new Bitmap[mIds.length];

                for(int i = 0; i < mBmps.length; i++){
                    mBmps[i] = MediaStore.Images.Thumbnails.getThumbnail(
                            ShareActivity.this.getContentResolver(), mIds[i], MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
            }
        }

        public int getIdAtPos(int position){
            // Gives -1 when there is no data, though a tap cannot happen then because getCount is
            // 0.
            return mIds != null ? mIds[position] : -1;
        }

        @Override
        public int getCount() {
            return mIds != null ? mIds.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mIds != null ? Integer.valueOf(mIds[position]) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ImageView imageView;

            // A new cell stores its ImageView in a ViewHolder tag, so recycled cells skip
            // findViewById.
            if(convertView == null) {
                v = mInflater.inflate(R.layout.item_grid_share, parent, false);
                imageView = (ImageView)v.findViewById(R.id.imgView);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                ViewHolder holder = new ViewHolder();
                holder.imageView = imageView;

                v.setTag(holder);
            }else{
                v = convertView;
                ViewHolder holder = (ViewHolder)v.getTag();
                imageView = holder.imageView;
            }

            // A null thumbnail entry leaves the cell without an image.
            imageView.setImageBitmap(mBmps[position]);

            return v;
        }

        public class ViewHolder {
            ImageView imageView;
        }

    }
}
