/*
 * Shows one image group as a grid of pictures, with buttons to unlock it, download it, or get it
 * free through sharing. The arguments bundle supplies the group id, the already selected item ids,
 * a forced-unlock flag and whether items can be selected. onCreateView must run first, since it
 * builds the adapter, grid and buttons that refreshGroupState uses. refreshGroupState loads the
 * group's images or previews from ImageHelper, has the adapter decode them at reduced size, and
 * then sets the lock and download state and button visibility. It runs on every resume and
 * whenever updatePurchases is called. Taps on an unlocked, downloaded group toggle the item's id
 * in the selection list and report the group and item to the host activity.
 */
package com.privanix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.camera.model.ImageModel;
import com.privanix.AppConstants;
import com.privanix.AppFlavor;
import com.privanix.amazoninapp.AmazonInappManager;
import com.privanix.contracts.IDataPurchaser;
import com.privanix.contracts.IPackDownloader;
import com.privanix.contracts.IPurchaseListener;
import com.privanix.contracts.IResultConsumer;
import com.privanix.data.ImageHelper;
import com.privanix.dialog.ErrorFragment;
import com.privanix.helper.DataUtil;
import com.privanix.helper.Logger;
import com.privanix.helper.NetworkUtil;
import com.privanix.helper.PreferenceUtils;
import com.privanix.kittygardencamera.en.BuildConfig;
import com.privanix.kittygardencamera.en.R;
import com.privanix.kittygardencamera.en.ShareFBActivity;

import java.util.ArrayList;

/**
 * As an IPurchaseListener it is registered only in the STICKER flavor, between onResume and
 * onPause, and each purchase update reruns refreshGroupState.
 */
public class DecorationsFragment extends Fragment implements IPurchaseListener
{
    private static final String TAG = "DecorationsFragment";
    /**
     * These are the argument keys read in onCreateView. A missing GROUP_ID reads as 0, a missing
     * selection list becomes an empty list, and a missing selectable flag leaves items selectable.
     */
    public static final String GROUP_FORCED_UNLOCKED = "forcedUnlocked";
    public static final String GROUP_SELECTED_ITEMS = "selectedItems";
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_NAME = "group_name";
    public static final String GROUP_SELECTABLE = "items_selectable";

    /**
     * refreshGroupState replaces this list. If the group neither exists nor has downloaded
     * previews, it keeps its earlier value, which is empty at first.
     */
    ArrayList<ImageModel> mImageData = new ArrayList<ImageModel>();
    private ImageAdapter mAdapter;
    /**
     * This is set only in refreshGroupState's non-forced branch. With a forced unlock it keeps its
     * earlier value, false at first.
     */
    private boolean mGroupLocked;
    /**
     * This starts from the arguments. For groups 9 and 10 in the free builds, onCreateView
     * overwrites it with the AND of three preference flags.
     */
    private boolean mForceUnlocked;
    private boolean mDownloaded;
    private int mGroupId;

    /**
     * Item ids are stored as strings. The same list object is handed to the adapter and changed in
     * place by item taps.
     */
    private ArrayList<String> mSelectedItems;
    private IResultConsumer mResultConsumer;
    private IDataPurchaser mPurchaser;
    private IPackDownloader mDownloader;
    private boolean mItemSelectable = true;

    private Button mFreeBtn;
    private Button mUnlockBtn;
    private Button mDownloadBtn;

    /**
     * getItem always returns null, so callers fetch models through getImageAtPos.
     */
    public class ImageAdapter extends BaseAdapter
    {
        private Context mContext;
        private ArrayList<ImageModel> mData;
        private ArrayList<String> mSelectedItems;
        private int maxDimen = 200;
        private LayoutInflater mInflater;

        private boolean mLocked;
        private boolean mDownloaded;
        private int mGroupId;
        private float mScaleMultiplier = 1f;
        float screenHeight;
        float screenWidth;

        public class ViewHolder
        {
            ImageView view;
            ImageView lockShadow;
            ImageView downloadShadow;
        }

        /**
         * The context must be an Activity, because it is cast to one to read the display. Any
         * other Context throws ClassCastException.
         */
        public ImageAdapter(Context c)
        {
            mContext = c;
            mData = new ArrayList<ImageModel>();
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Activity a = (Activity) c;
            Display display = a.getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();

            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) c).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            float maxDensity;
            // The larger of the two dpi values is used. For example, xdpi 320 and ydpi 318 give
            // 320, so the multiplier becomes 320 / 200 = 1.6. At 200 dpi or below it stays 1.
            if (metrics.xdpi >= metrics.ydpi)
            {
                maxDensity = metrics.xdpi;
            }
            else
            {
                maxDensity = metrics.ydpi;
            }

            if (maxDensity > 200f)
            {
                mScaleMultiplier = maxDensity / 200f;
            }
        }

        public boolean isLocked()
        {
            return mLocked;
        }

        /**
         * notifyDataSetChanged makes every visible cell redraw its lock overlay.
         */
        public void setLocked(boolean locked)
        {
            mLocked = locked;
            notifyDataSetChanged();
        }

        public boolean isDownloaded()
        {
            return mDownloaded;
        }

        public void setDownloaded(boolean downloaded)
        {
            mDownloaded = downloaded;
            notifyDataSetChanged();
        }

        /**
         * Each model's bmp is replaced by a bitmap decoded from its blob, so every imageBlob must
         * be non-null. This does not notify the grid, because refreshGroupState sets the adapter
         * on the grid right after calling it.
         */
        public void setData(ArrayList<ImageModel> data, int groupId)
        {
            mGroupId = groupId;
            mData = data;
            BitmapFactory.Options options = new BitmapFactory.Options();

            for (ImageModel im : mData)
            {
                // The bounds-only pass fills outWidth and outHeight without allocating pixels. The
                // flag is reset on every loop, because the final decode below clears it.
                options.inJustDecodeBounds = true;
                int scaleVal = 1;
                options.inSampleSize = 1;

                BitmapFactory.decodeByteArray(im.imageBlob, 0, im.imageBlob.length, options);

                int maxDimen = (options.outWidth > options.outHeight) ? options.outWidth : options.outHeight;

                // halve the sample size until the larger side is below 400px
                while (maxDimen >= 400)
                {
                    maxDimen /= 2;
                    scaleVal *= 2;
                }
                // Example: a 1000x700 blob gives 1000, then 500 with scale 2, then 250 with scale
                // 4. The result is inSampleSize 4 and a bitmap of about 250x175.
                options.inSampleSize = scaleVal;
                options.inJustDecodeBounds = false;

                im.bmp = BitmapFactory.decodeByteArray(im.imageBlob, 0, im.imageBlob.length, options);
            }
        }

        public void setSelectedItems(ArrayList<String> selectedItems)
        {
            mSelectedItems = selectedItems;
            notifyDataSetChanged();
        }

        public int getGroupId()
        {
            return mGroupId;
        }

        /**
         * The result is null only when mData is null. A position outside the list throws
         * IndexOutOfBoundsException.
         */
        public ImageModel getImageAtPos(int position)
        {
            if (mData == null)
                return null;

            return mData.get(position);
        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Cells are reused through ViewHolder, so the overlay click listeners are attached only
         * once per inflated view. Every visual state below is set explicitly, because a recycled
         * cell still carries its last one.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.item_pick_image, parent, false);
                holder = new ViewHolder();
                holder.view = (ImageView) convertView.findViewById(R.id.image);
                holder.lockShadow = (ImageView) convertView.findViewById(R.id.locked_shadow);
                holder.lockShadow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.unlock_ins_text), Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();

                    }
                });

                holder.downloadShadow = (ImageView) convertView.findViewById(R.id.download_shadow);
                holder.downloadShadow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Toast t = Toast.makeText(mContext, mContext.getResources().getText(R.string.download_ins_text), Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }
                });
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            ImageModel model = mData.get(position);
            holder.view.setImageBitmap(model.bmp);

            // The lock overlay takes precedence. An undownloaded group shows the download overlay
            // only when it is not locked.
            if (mLocked)
            {
                holder.lockShadow.setVisibility(View.VISIBLE);
                holder.downloadShadow.setVisibility(View.GONE);
            }
            else if (!mDownloaded)
            {
                holder.downloadShadow.setVisibility(View.VISIBLE);
                holder.lockShadow.setVisibility(View.GONE);
            }
            else
            {
                holder.lockShadow.setVisibility(View.GONE);
                holder.downloadShadow.setVisibility(View.GONE);
            }

            String id = String.valueOf(model.id);
            // Selection is matched by the model id as a string. mSelectedItems must already be
            // set, which onCreateView does before any data is loaded.
            if (mSelectedItems.contains(id))
            {
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.kitty_pink_trans));
            }
            else
            {
                convertView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            }

            return convertView;
        }

        /**
         * Every decoded bitmap is released. This runs from onDestroy, after which the grid must
         * not draw these models again.
         */
        public void recycleImages()
        {

            for (ImageModel im : mData)
            {
                im.bmp.recycle();
            }
        }
    }

    /**
     * This is used as the Intent context for the free button.
     */
    private FragmentActivity mParent;

    /**
     * The host must implement IResultConsumer, or the cast throws ClassCastException. The
     * purchaser and downloader stay null when the host lacks them, which turns unlockPack and
     * downloadPack into no-ops.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mParent = (FragmentActivity) activity;
        mResultConsumer = (IResultConsumer) activity;

        if (activity instanceof IDataPurchaser)
            mPurchaser = (IDataPurchaser) activity;

        if (activity instanceof IPackDownloader)
            mDownloader = (IPackDownloader) activity;
    }

    private GridView mGridView;

    /**
     * getArguments must return a bundle, or reading GROUP_ID throws a NullPointerException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View output = inflater.inflate(R.layout.fragment_decoration_table, container, false);
        mGridView = (GridView) output.findViewById(R.id.gridView);

        Bundle args = getArguments();
        mAdapter = new ImageAdapter(getActivity());

        mGroupId = args.getInt(GROUP_ID);
        mSelectedItems = args.getStringArrayList(GROUP_SELECTED_ITEMS);
        if (mSelectedItems == null)
            mSelectedItems = new ArrayList<String>();

        mForceUnlocked = args.getBoolean(GROUP_FORCED_UNLOCKED, false);
        // The key is checked first, so an absent flag keeps the default of true.
        if (args.containsKey(GROUP_SELECTABLE))
        {
            mItemSelectable = args.getBoolean(GROUP_SELECTABLE);
        }
        // The adapter gets the same list instance, so in-place changes from item taps are visible
        // to it.
        mAdapter.setSelectedItems(mSelectedItems);

        mUnlockBtn = (Button) output.findViewById(R.id.unlockBtn);
        mUnlockBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                unlockPack();
            }
        });

        mDownloadBtn = (Button) output.findViewById(R.id.downloadBtn);
        mDownloadBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Marks the button as downloading before starting. Recording the group in DataUtil
                // lets a recreated fragment show the same state (see the isGroupDownloading check
                // below).
                if (NetworkUtil.isOnline(getActivity()))
                {
                    Toast t = Toast.makeText(getActivity(), R.string.download_begin_noti, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                    mDownloadBtn.setEnabled(false);
                    mDownloadBtn.setText(R.string.downloading);
                    DataUtil.getInstance().addGroup(mGroupId);
                    downloadPack();
                }
                else
                {
                    ErrorFragment err = new ErrorFragment();
                    err.setData(R.string.no_conn_title, R.string.no_conn_msg, 0, true);
                    err.show(getActivity().getSupportFragmentManager(), null);
                }
            }
        });

        // When items are not selectable, no click listener is attached and taps on the grid do
        // nothing.
        if (mItemSelectable)
        {
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // setResult fires before the toggle on every tap, so the host gets the same
                    // call whether the item is being selected or deselected.
                    if (!mGroupLocked && mDownloaded)
                    {
                        ImageModel model = mAdapter.getImageAtPos(position);
                        setResult(mAdapter.getGroupId(), model.id);
                        if (mSelectedItems.contains(String.valueOf(model.id)))
                        {
                            mSelectedItems.remove(String.valueOf(model.id));
                        }
                        else
                        {
                            mSelectedItems.add(String.valueOf(model.id));
                        }

                        mAdapter.setSelectedItems(mSelectedItems);
                    }
                    else if (mGroupLocked)
                    {
                        Toast t = Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.unlock_ins_text), Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }
                    else if (!mGroupLocked && !mDownloaded)
                    {
                        Toast t = Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.download_ins_text), Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }
                }
            });

        }

        // Each group's root view gets its own id. For example, group 9 gives 109.
        output.setId(mGroupId + 100);

        // The downloading state is restored from DataUtil, so a recreated view keeps the button
        // disabled while that group is recorded there.
        if (DataUtil.getInstance().isGroupDownloading(mGroupId))
        {
            mDownloadBtn.setEnabled(false);
            mDownloadBtn.setText(R.string.downloading);
        }

        mFreeBtn = (Button) output.findViewById(R.id.getFree);
        mFreeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent i = new Intent(mParent, ShareFBActivity.class);
                startActivity(i);
            }
        });

        // The & evaluates all three preferences, and forced unlock needs all three to be true.
        // setFreeUI still runs here. If the result was true, IsPromotional now returns false, and
        // the refresh on resume then hides the free button through the forced branch.
        if (IsPromotional())
        {
            mForceUnlocked = PreferenceUtils.getFBLoggedIn(getActivity()) & PreferenceUtils.getSharedVideo1(getActivity()) & PreferenceUtils.getSharedVideo2(getActivity());

            setFreeUI();

        }
        else
        {
            mFreeBtn.setVisibility(View.GONE);
        }

        return output;
    }

    /**
     * The group state is rebuilt on every resume, so purchases or downloads finished elsewhere
     * show up when the fragment returns.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (BuildConfig.appFlavor == AppFlavor.STICKER)
            AmazonInappManager.getInstance(getActivity()).registerReceiver(this);
        refreshGroupState();
        Logger.info(TAG, "My tag is: " + getTag());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (BuildConfig.appFlavor == AppFlavor.STICKER)
            AmazonInappManager.getInstance(getActivity()).unregisterReceiver(this);
    }

    /**
     * The adapter's bitmaps are released here. That requires onCreateView to have created the
     * adapter.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mAdapter.recycleImages();
    }

    /**
     * Loads the full images if the group exists, otherwise the previews if they are downloaded. If
     * neither applies, mImageData keeps its previous value (at first an empty list).
     */
    public void refreshGroupState()
    {
        ImageHelper helper = ImageHelper.getInstance(getActivity());
        if (!helper.groupExists(mGroupId))
        {
            boolean preview = helper.getGroupPreviewDownloaded(mGroupId);
            if (preview)
                mImageData = helper.getAllPreviewImages(mGroupId);
        }
        else
        {
            mImageData = helper.getAllImagesByGroup(mGroupId);
        }

        // Every refresh decodes all bitmaps again, and setting the adapter on the grid redraws it
        // from the start.
        mAdapter.setData(mImageData, mGroupId);
        mGridView.setAdapter(mAdapter);
        if (!mForceUnlocked)
        {
            mGroupLocked = ImageHelper.getInstance(getActivity()).isGroupLocked(mGroupId);

            // A free pack is never treated as locked, whatever isGroupLocked returns.
            boolean isFree = ImageHelper.getInstance(getActivity()).isImagePackFree(mGroupId);
            if (isFree)
                mGroupLocked = false;
            // At this point mDownloaded still holds the previous refresh's value, because it is
            // reread only below. The next two checks then settle the final state. A locked group
            // shows unlock and hides download. An unlocked, undownloaded group shows download and
            // leaves unlock invisible. An unlocked, downloaded group hides both.
            if (mGroupLocked || (mDownloaded && !mGroupLocked))
            {
                mUnlockBtn.setVisibility(View.VISIBLE);
                mDownloadBtn.setVisibility(View.GONE);
            }

            mDownloaded = ImageHelper.getInstance(getActivity()).isGroupDownloaded(mGroupId);

            if (!mDownloaded && !mGroupLocked)
            {
                mDownloadBtn.setVisibility(View.VISIBLE);
                mUnlockBtn.setVisibility(View.INVISIBLE);
            }

            if (mDownloaded && !mGroupLocked)
            {
                mDownloadBtn.setVisibility(View.GONE);
                mUnlockBtn.setVisibility(View.GONE);
            }

            mAdapter.setLocked(mGroupLocked);
            mAdapter.setDownloaded(mDownloaded);
        }
        else
        {
            // mGroupLocked is left unchanged in this branch, so the log below shows its earlier
            // value.
            mAdapter.setLocked(false);
            mDownloaded = ImageHelper.getInstance(getActivity()).isGroupDownloaded(mGroupId);

            mAdapter.setDownloaded(mDownloaded);
            if (!mDownloaded)
            {
                mDownloadBtn.setVisibility(View.VISIBLE);
                mUnlockBtn.setVisibility(View.INVISIBLE);
            }
            else
            {
                mDownloadBtn.setVisibility(View.GONE);
                mUnlockBtn.setVisibility(View.GONE);
            }
            mFreeBtn.setVisibility(View.GONE);
        }

        logInfo("Pack status for group: " + mGroupId);
        logInfo("Downloaded: " + mDownloaded);
        logInfo("Locked: " + mGroupLocked);

        // For promotional groups this runs last, so it overrides the button visibility set above.
        if (IsPromotional())
        {
            setFreeUI();
        }
    }

    private boolean IsPromotional()
    {
        // groups 9 and 10 are promotional in the free builds unless already unlocked
        boolean isPromo = !mForceUnlocked &&
                ((mGroupId == 10 || mGroupId == 9) && (BuildConfig.appType == AppConstants.PLAY_FREE || BuildConfig.appType == AppConstants.AMAZON_FREE));
        return isPromo;
    }

    /**
     * INVISIBLE keeps the unlock button's space in the layout, while GONE frees the download
     * button's space.
     */
    private void setFreeUI()
    {
        mFreeBtn.setVisibility(View.VISIBLE);
        mDownloadBtn.setVisibility(View.GONE);
        mUnlockBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * This forwards the choice to the host activity given in onAttach.
     */
    public void setResult(int groupId, int fileId)
    {
        mResultConsumer.setResult(groupId, fileId);
    }

    public int getGroupId()
    {
        return mGroupId;
    }

    /**
     * This does nothing when the host does not implement IDataPurchaser. In the STICKER flavor,
     * purchase results come back through updatePurchases.
     */
    public void unlockPack()
    {
        if (mPurchaser != null)
            mPurchaser.purchaseItem(mGroupId);
    }

    /**
     * This does nothing when the host does not implement IPackDownloader. The button was already
     * disabled and the group already added to DataUtil before this call.
     */
    public void downloadPack()
    {
        if (mDownloader != null)
            mDownloader.downloadPack(mGroupId);
    }

    /**
     * This reruns the full refresh so the lock state and buttons reflect the new purchases.
     */
    @Override
    public void updatePurchases()
    {
        refreshGroupState();
    }

    private void logInfo(String message)
    {
        Log.i(TAG, message);
    }
}
