/*
 * Keeps a prepackaged SQLite sticker database on the device and offers queries and updates over
 * it. getInstance builds the single helper. createDatabase compares the Version row of any
 * existing file with the version held in preferences, and copies the bundled asset over the file
 * when the file is missing or the versions differ. openDatabase then caches one read-write handle,
 * which later calls reuse through getDatabase. The other methods read and write image groups,
 * image blobs, preview images, pack metadata with download flags, in-app item availability and
 * lock flags, and purchase entitlement rows.
 */
package com.privanix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.amazon.device.iap.model.Product;
import com.privanix.helper.Logger;
import com.privanix.helper.PreferenceUtils;
import com.privanix.model.ImageGroupModel;
import com.privanix.model.ImagePack;
import com.privanix.model.InappModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Schema and seed rows come from the bundled asset, not from SQLiteOpenHelper callbacks. The
 * constructor is private, so the helper is reached only through the instance from getInstance.
 * Methods returning a Cursor leave closing it to the caller, while the boolean and int lookups
 * close their own cursors.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";

    /**
     * Passed to SQLiteOpenHelper only. Whether the asset is copied again is decided by the Version
     * table compared against preferences in checkDatabase.
     */
    private static int DATABASE_VERSION = 1;
    /**
     * Used both as the asset name read by copyDatabase and as the file name under mDbPath, so the
     * bundled asset must carry exactly this name.
     */
    private static final String DATABASE_NAME = "StickerDatabase";

    //Table names
    public static final String TABLE_IMAGE_GROUP = "ImageGroup";
    public static final String TABLE_IMAGES = "ImageTable";
    public static final String TABLE_INAPP = "InappImageTable";

    public static final String TABLE_ENTITLEMENTS = "Entitlements";

    // InappImage table columns
    public static final String COLUMN_INAPP_ID = "_id";
    public static final String COLUMN_INAPP_NAME = "inapp_name";
    public static final String COLUMN_INAPP_AVAILABLE = "available";
    public static final String COLUMN_INAPP_LOCKED = "locked";
    public static final String COLUMN_INAPP_GROUP_ID = "groupId";

    // Group table columns
    public static final String COLUMN_GROUP_ID = "_id";
    public static final String COLUMN_GROUP_ID_INTEGER = "groupId";


    public static final String COLUMN_GROUP_NAME = "name";

    // Image table columns
    public static final String COLUMN_IMAGE_ID = "_id";
    public static final String COLUMN_IMAGE_NAME = "name";
    public static final String COLUMN_IMAGE_DISPLAY_NAME = "displayName";
    public static final String COLUMN_IMAGE_GROUP_ID = "groupId";
    public static final String COLUMN_IMAGE_ID_INTEGER = "imageId";
    public static final String COLUMN_IMAGE_WIDTH = "width";
    public static final String COLUMN_IMAGE_HEIGHT = "height";
    public static final String COLUMN_IMAGE_LOCKED = "locked";
    public static final String COLUMN_IMAGE_BLOB = "imageBlob";
    public static final String COLUMN_IMAGE_CAN_ROTATE = "canRotate";
    public static final String COLUMN_IMAGE_CAN_SCALE = "canScale";
    public static final String COLUMN_IMAGE_ORIGINAL_SCALE = "originalScale";
    public static final String COLUMN_IMAGE_EXTRA = "imageExtra";

    public static final String COLUMN_ENTITLEMENT_ID = "_id";
    public static final String COLUMN_ENTITLEMENT_SKU = "sku";
    public static final String COLUMN_ENTITLEMENT_PURCHASE_DATE = "purchase_date";
    public static final String COLUMN_ENTITLEMENT_CANCEL_DATE = "cancel_date";
    public static final String COLUMN_ENTITLEMENT_USER_ID = "user_id";
    public static final String COLUMN_ENTITLEMENT_RECEIPT_ID = "receipt_id";

    private static final String GET_SKUS = "select inapp_name from InappImageTable  where available=1";
    /**
     * Filled with String.format using Locale.ENGLISH, so the numbers are written with ASCII digits
     * whatever the device locale is.
     */
    private static final String GET_IMAGE = "select * from ImageTable where groupId='%d' AND imageId='%d'";
    private static final String GET_IMAGE_BY_GROUP_ID = "select * from ImageTable where groupId='%d'";
    private static final String GET_SKU_BY_GROUP_ID = "select * from InappImageTable where groupId='%d'";
    private static final String GET_ALL_GROUPS = "select * from ImageGroup order by groupId ASC";
    /**
     * Read by checkDatabase and getVersion, which use only the first column of the first row.
     */
    private static final String GET_VERSION = "SELECT * from Version";

    /**
     * The single shared helper, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static DatabaseHelper instance;

    private Context mContext;
    /**
     * Cached read-write handle. It is null until openDatabase runs and becomes null again after
     * closeDatabase.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Directory holding the database file. It ends in a separator so DATABASE_NAME can be appended
     * directly.
     */
    private String mDbPath;


    /**
     * The order matters: createDatabase must put the file in place before openDatabase.
     * openDatabase opens an existing file without a create flag and throws SQLiteException if none
     * is there. Later calls return the same instance and ignore the Context passed in.
     */
    public static DatabaseHelper getInstance(Context c) {
        if (instance == null) {
            instance = new DatabaseHelper(c);
            instance.createDatabase();
            instance.openDatabase();
        }
        return instance;
    }

    private DatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = ctx;
        // Derives the databases directory from the files directory, for example
        // /data/user/0/app/files becomes /data/user/0/app/databases/. String.replace swaps every
        // occurrence of the text "files" in the path, not only the last segment.
        mDbPath = mContext.getFilesDir().getAbsolutePath()
                .replace("files", "databases")
                + File.separator;
    }


    /**
     * All queries go through here, so a handle closed by closeDatabase is reopened on the next
     * call without the caller doing anything.
     */
    private SQLiteDatabase getDatabase() {
        return openDatabase();
    }

    /**
     * Opens the SQLite database stored in this package
     *
     * @return An open {@link SQLiteDatabase}
     * @throws SQLiteException if the database could not be opened
     */
    public SQLiteDatabase openDatabase() {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        // Opens the copied file read-write. NO_LOCALIZED_COLLATORS skips the locale collator
        // setup, so the asset file needs no locale metadata table.
        mDatabase = SQLiteDatabase.openDatabase(mDbPath + DATABASE_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return mDatabase;
    }

    /**
     * close the database if it is open
     */
    public void closeDatabase() {
        // Acts only when a handle is cached. Nulling the field lets openDatabase reopen later, and
        // close() also releases any handle the SQLiteOpenHelper base class opened itself.
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
            close();
        }
    }


    /**
     * Copies the asset only when checkDatabase() fails. getReadableDatabase() runs first so the
     * helper creates the databases directory and an empty file. That handle is closed before the
     * copy overwrites the file, so no open handle or journal of the empty file is left on it.
     */
    public void createDatabase() {
        // checkDatabase returns false both when the file is absent or unreadable and when its
        // Version differs from preferences. A version change in preferences therefore makes the
        // asset replace the whole file, including rows written at runtime such as entitlements and
        // pack download flags.
        boolean dbExist = checkDatabase();
        if (!dbExist) {
            this.getReadableDatabase();
            this.close();
            copyDatabase();
        }
    }

    private void copyDatabase() {
        try {
            InputStream myInput = mContext.getAssets().open(DATABASE_NAME);

            String outFileName = mDbPath + DATABASE_NAME;

            //Open the empty db as the output stream
            File file = new File(outFileName);
            if(!file.exists()) {
                file.mkdir();
            }
            OutputStream myOutput = new FileOutputStream(outFileName);

            //transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop. Each chunk of up to
            // 1024 bytes is written exactly as read, so the file becomes a byte copy of the asset.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            // Failures are only printed. createDatabase still returns normally, and the following
            // openDatabase works on whatever file is present.
            e.printStackTrace();
        }
    }

    private boolean checkDatabase() {
        SQLiteDatabase checkDB = null;
        boolean result = false;
        try {
            // Read-only open of the existing file. A missing file, or one without a Version table,
            // throws SQLiteException, which is caught below as false.
            checkDB = SQLiteDatabase.openDatabase(mDbPath + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = checkDB.rawQuery(GET_VERSION, null);
            // An empty Version table leaves result false, which also leads to a copy. Example: if
            // Version holds 3 and preferences return 3, the file is kept; if preferences return 4,
            // the asset is copied over it.
            if (cursor != null && cursor.moveToFirst()) {
                int v = cursor.getInt(0);
                int current = PreferenceUtils.getVersion(mContext);
                if (v == current) {
                    result = true;
                } else {
                    result = false;
                }
            }
            cursor.close();
        } catch (SQLiteException ex) {
            result = false;
        }

        // checkDB stays null when the open itself failed, which forces the result to false.
        if (checkDB != null) {
            checkDB.close();
        } else {
            result = false;
        }
        return result;
    }


    /**
     * Left empty because the tables arrive with the copied asset; the create and upgrade hooks add
     * nothing.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Returns the first column of the first Version row. It returns 0 when the table is empty or
     * any exception occurs, since every failure is swallowed.
     */
    public int getVersion() {
        int version = 0;
        try {
            Cursor cursor = getDatabase().rawQuery(GET_VERSION, null);
            if (cursor != null && cursor.moveToFirst()) {
                version = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
        }
        return version;
    }

    /**
     * Rows come in ascending groupId order; the caller closes the cursor.
     */
    public Cursor getAllGroups() {
        return getDatabase().rawQuery(GET_ALL_GROUPS, null);
    }

    /**
     * Both flags are stored as 1 or 0, so the boolean is passed as the text "1" or "0". Only packs
     * whose preview has been downloaded are returned, split by whether the full pack is
     * downloaded.
     */
    public Cursor getAllPreviewGroups(boolean downloaded) {
        String where = "downloaded=? and preview_downloaded=1";
        String downloadedFlag = downloaded ? "1" : "0";
        return getDatabase().query("ImagePackTable", null, where, new String[] {downloadedFlag}, null, null, null);
    }

    /**
     * Selects every column of the group's image rows, including the image blob.
     */
    public Cursor getAllImages(int groupId) {
        return getDatabase().rawQuery(String.format(Locale.ENGLISH, GET_IMAGE_BY_GROUP_ID, groupId), null);
    }

    /**
     * Reads preview rows from the separate table filled by insertPreviewImage, not from
     * ImageTable.
     */
    public Cursor getAllPreviewImages(int groupId) {
        String where = "groupId=?";
        return getDatabase().query("ImagePreviewTable", null, where, new String[] {String.valueOf(groupId)}, null, null, null);
    }

    /**
     * Matches on both groupId and imageId. imageId values come from insertImage, which numbers
     * them across the whole table.
     */
    public Cursor getImage(int groupId, int imageId) {
        return getDatabase().rawQuery(String.format(Locale.ENGLISH, GET_IMAGE, groupId, imageId), null);
    }

    /**
     * A group with no InappImageTable row counts as unlocked. When several rows share the groupId,
     * only the first one is read.
     */
    public boolean isGroupLocked(int groupId) {
        boolean result;
        String where = "groupId=?";
        Cursor cursor = getDatabase().query(TABLE_INAPP, null, where, new String[] {String.valueOf(groupId)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(COLUMN_INAPP_LOCKED);
            result = 1 == cursor.getInt(index);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            result = false;
        }
        return result;
    }

    /**
     * When an ImagePackTable row exists, the pack's downloaded flag decides. Otherwise the group
     * counts as downloaded if ImageTable holds at least one image for it, which covers groups that
     * have images but no pack row.
     */
    public boolean isGroupDownloaded(int groupId) {
        boolean res;
        String where = "groupId=?";
        Cursor cursor = getDatabase().query("ImagePackTable", null, where, new String[]{String.valueOf(groupId)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("downloaded");
            res = 1 == cursor.getInt(index);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // The first cursor is closed before it is replaced, and the shared close below handles
            // whichever cursor remains.
            cursor = getDatabase().query(TABLE_IMAGES, null, where, new String[]{String.valueOf(groupId)}, null, null, null);
            res = cursor != null && cursor.moveToFirst();
        }
        if (cursor != null) {
            cursor.close();
        }
        return res;
    }

    /**
     * A missing pack row reads as not free. A pack is free only when its free column is exactly 1.
     */
    public boolean isImagePackFree(int groupId) {
        boolean result;
        String where = "groupId=?";
        Cursor cursor = getDatabase().query("ImagePackTable", null, where, new String[] {String.valueOf(groupId)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("free");
            result = 1 == cursor.getInt(index);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            result = false;
        }
        return result;
    }

    /**
     * Clears available on every InappImageTable row. markItemsAvailable can then set it back for
     * the items still offered.
     */
    public void disableAllSKUs() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INAPP_AVAILABLE, 0);
        getDatabase().update(TABLE_INAPP, values, null, null);
    }

    /**
     * Returns inapp_name for every row, whatever its available flag; any filtering on availability
     * is left to the caller.
     */
    public Cursor getAvailableSKUs() {
        Cursor c = getDatabase().query(TABLE_INAPP, new String[] {COLUMN_INAPP_NAME}, null, null, null, null, null);
        return c;
    }

    /**
     * Returns all columns of each in-app row tied to the group; the caller closes the cursor.
     */
    public Cursor getSkuForGroup(int groupId) {
        String SEARCH_WORD = String.format(Locale.ENGLISH, GET_SKU_BY_GROUP_ID, groupId);
        Cursor c = getDatabase().rawQuery(SEARCH_WORD, null);
        return c;
    }

    /**
     * Rows for this user and sku are ordered newest purchase first, so the first row is the latest
     * record.
     */
    public Cursor getLatestEntitlementRecordBySku(String userId, String sku) {
        Cursor cursor = getDatabase().query(TABLE_ENTITLEMENTS,
                null,
                "user_id = ? and sku = ?",
                new String [] {userId, sku},
                null, null,
                "purchase_date desc");
        return cursor;
    }

    public Cursor getEntitlementRecordByReceiptId(String receiptId) {
        String where = "receipt_id= ?";
        Cursor cursor = getDatabase().query(TABLE_ENTITLEMENTS,
                null,
                where,
                new String [] {receiptId},
                null, null, null);
        return cursor;
    }

    /**
     * Sets cancel_date on every row with this receipt and returns how many rows changed, which is
     * 0 when the receipt is unknown. A positive cancel_date is what
     * insertOrUpdateEntitlementRecord treats as final.
     */
    public int cancelEntitlement(String receiptId, long cancelDate) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ENTITLEMENT_CANCEL_DATE, cancelDate);
        int updated = getDatabase().update(TABLE_ENTITLEMENTS,
                values, "receipt_id = ?",
                new String[] {receiptId});
        Log.d(TAG, "cancelEntitlement: updated " + updated);
        return updated;
    }

    /**
     * Runs one update per sku, reusing the same values object. An empty set does nothing, and a
     * sku with no row changes nothing.
     */
    public void markItemsUnavailable(Set<String> disabledSkus) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INAPP_AVAILABLE, 0);
        for(String s: disabledSkus) {
            getDatabase().update(TABLE_INAPP, values, "inapp_name = ?", new String [] {s});
        }
    }

    /**
     * Only the Product values are used, each matched on its getSku() value, so the map keys play
     * no part.
     */
    public void markItemsAvailable(Map<String, Product> enabledSkus) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INAPP_AVAILABLE, 1);
        for(Product p : enabledSkus.values()) {
            getDatabase().update(TABLE_INAPP, values,
                    "inapp_name = ?", new String[] {p.getSku()});
        }
    }

    /**
     * Returns the number of rows whose inapp_name matched. This can exceed 1 when several groups
     * share a sku.
     */
    public int lockSkuItem(String skuName) {
        return setlockForSku(skuName, 1);
    }

    public int unlockSkuItem(String skuName) {
        return setlockForSku(skuName, 0);
    }

    /**
     * Sets locked on every in-app row and returns how many rows that was.
     */
    public int lockAllSkuItems() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INAPP_LOCKED, 1);
        int updated = getDatabase().update(TABLE_INAPP, values, null, null);
        return updated;
    }

    /**
     * Returns -1 when no row has this sku. With several matching rows, the first row's groupId is
     * used.
     */
    public int getGroupIdForSku(String sku) {
        String where = "inapp_name=?";
        Cursor cursor = getDatabase().query(TABLE_INAPP, null, where, new String[] {sku}, null, null, null);
        int groupId = -1;
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(DatabaseHelper.COLUMN_INAPP_GROUP_ID);
            groupId = cursor.getInt(index);
        }
        if (cursor != null) {
            cursor.close();
        }
        return groupId;
    }

    /**
     * Shared by lockSkuItem and unlockSkuItem: val 1 locks and 0 unlocks every row carrying this
     * inapp_name.
     */
    private int setlockForSku(String skuName, int val) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INAPP_LOCKED, val);
        int updated = getDatabase().update(TABLE_INAPP, values, "inapp_name = ?", new String[] {skuName});
        Logger.info(TAG, "total groups updated for SKU: " + skuName + ", count:" + updated);
        return updated;
    }

    /**
     * A receipt whose stored row already has cancel_date above 0 is left untouched, so a later
     * purchase update cannot undo a cancellation. Otherwise the row is written with
     * CONFLICT_REPLACE, which deletes any row that breaks a uniqueness constraint on the new
     * values before inserting; without such a constraint it simply adds a row. Example: after
     * cancelEntitlement(r, 5000), calling this with r and cancelDate 0 only logs a warning.
     */
    public void insertOrUpdateEntitlementRecord(String receiptId, String userId, String sku, long purchaseDate, long cancelDate) {
        Log.d(TAG, "insertOrUpdateEntitlementRecord: receiptId (" + receiptId +
            "),userId (" + userId + ")");
        // in case we have entry with receipt id with a cancel date
        Cursor cursor = getDatabase().query(TABLE_ENTITLEMENTS,
                null,
                "receipt_id = ? and cancel_date > 0",
                new String[] {receiptId},
                null, null, null);
        int count = cursor.getCount();
        cursor.close();
        if (count > 0) { // final state
            Log.w(TAG, "Record already in final state");
        } else {
            ContentValues values = new ContentValues();
            values.put(COLUMN_ENTITLEMENT_RECEIPT_ID, receiptId);
            values.put(COLUMN_ENTITLEMENT_USER_ID, userId);
            values.put(COLUMN_ENTITLEMENT_SKU, sku);
            values.put(COLUMN_ENTITLEMENT_PURCHASE_DATE, purchaseDate);
            values.put(COLUMN_ENTITLEMENT_CANCEL_DATE, cancelDate);
            getDatabase().insertWithOnConflict(TABLE_ENTITLEMENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * True when at least one ImagePackTable row has this groupId.
     */
    public boolean imagePackExists(int groupNo) {
        boolean result;
        String where = "groupId=?";
        Cursor cursor = getDatabase().query("ImagePackTable", null,
                where, new String[] {String.valueOf(groupNo)},
                null, null, null);
        result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    /**
     * New packs always start with both download flags at 0. insert returns the new row id, or -1
     * on failure, so only a positive id counts as success.
     */
    public boolean insertImagePack(ImagePack pack) {
        ContentValues values = new ContentValues();
        values.put("title", pack.getTitle());
        values.put("inapp_name", pack.getInapp_name());
        values.put("groupId", pack.getGroupNo());
        values.put("available", pack.getAvailable());
        values.put("free", pack.getFree());
        values.put("pack_preview_url", pack.getZip_url_preview());
        values.put("pack_url", pack.getZipurl());
        values.put("md5", pack.getMd5());
        values.put("downloaded", 0);
        values.put("preview_downloaded", 0);

        long id = getDatabase().insert("ImagePackTable", null, values);
        return id > 0;
    }

    /**
     * Updates metadata only. groupId, downloaded and preview_downloaded are not touched, so a
     * refreshed pack keeps its download state. A groupId with no row updates nothing.
     */
    public void updateImagePack(ImagePack pack) {
        ContentValues values = new ContentValues();
        values.put("title", pack.getTitle());
        values.put("inapp_name", pack.getInapp_name());
        values.put("available", pack.getAvailable());
        values.put("free", pack.getFree());
        values.put("pack_preview_url", pack.getZip_url_preview());
        values.put("pack_url", pack.getZipurl());
        values.put("md5", pack.getMd5());
        getDatabase().update("ImagePackTable", values, "groupId=?", new String[] {String.valueOf(pack.getGroupNo())});
    }

    public void updateInappTable(ImagePack pack) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_INAPP_NAME, pack.getInapp_name());
        values.put(COLUMN_INAPP_AVAILABLE, pack.getAvailable());
        // locked follows the free flag: free 0 gives locked 1, and any other value gives locked 0.
        // On an existing row this overwrites the current lock, so a row unlocked earlier by
        // unlockSkuItem is locked again when the pack is not free.
        if (pack.getFree() == 0) {
            values.put(COLUMN_INAPP_LOCKED, 1);
        } else {
            values.put(COLUMN_INAPP_LOCKED, 0);
        }

        // Existing rows are matched on groupId. The groupId column is set only on insert, where no
        // row supplies it yet.
        if (inappExists(pack.getGroupNo())) {
            String where = "groupId=?";
            int res = getDatabase().update(TABLE_INAPP, values, where, new String[] {String.valueOf(pack.getGroupNo())});
            // Logs only when exactly one row changed.
            if (res == 1) {
                Logger.info(TAG, "Image pack " + pack.getTitle() + " updated");
            }
        } else {
            values.put(COLUMN_INAPP_GROUP_ID, pack.getGroupNo());
            // insert
            if (getDatabase().insert(TABLE_INAPP, null, values) == 1) {
                Logger.info(TAG, "Image pack " + pack.getTitle() + " updated");
            }
        }
    }

    /**
     * True when InappImageTable has any row for the group; the cursor is closed before returning.
     */
    public boolean inappExists(int groupId) {
        boolean result;
        String where = "groupId=?";
        Cursor cursor = getDatabase().query(TABLE_INAPP, null, where, new String[] {String.valueOf(groupId)}, null, null, null);
        result = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns all packs whose downloaded flag equals 1 or 0, as chosen; the caller closes the
     * cursor.
     */
    public Cursor getImagePacks(boolean downloaded) {
        String downloadedFlag = downloaded ? "1" : "0";
        String where = "downloaded=?";
        return getDatabase().query("ImagePackTable", null, where, new String[] {downloadedFlag}, null, null, null);
    }

    /**
     * Reports the pack's preview_downloaded flag, where only 1 means true. A missing pack row
     * gives false.
     */
    public boolean packInfoDownloaded(int groupId) {
        boolean result;
        String where = "groupId=?";
        Cursor cursor = getDatabase().query("ImagePackTable", null, where, new String[] {String.valueOf(groupId)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("preview_downloaded");
            result = 1 == cursor.getInt(index);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            result = false;
        }
        return result;
    }

    /**
     * Writes the given value as-is into downloaded, and readers treat only 1 as downloaded. If no
     * row exists for groupNo, nothing changes.
     */
    public void updatePackDownload(int groupNo, int downloaded) {
        ContentValues values = new ContentValues();
        values.put("downloaded", downloaded);
        String where = "groupId=?";
        getDatabase().update("ImagePackTable", values, where, new String[] {String.valueOf(groupNo)});
    }

    /**
     * Same as updatePackDownload but for preview_downloaded, which packInfoDownloaded and
     * getAllPreviewGroups read.
     */
    public void updatePreviewPackDownload(int groupNo, int downloaded) {
        ContentValues values = new ContentValues();
        values.put("preview_downloaded", downloaded);
        String where = "groupId=?";
        getDatabase().update("ImagePackTable", values, where, new String[] {String.valueOf(groupNo)});
    }

    /**
     * True when an ImagePackTable row exists for the group. It checks the pack row, not
     * ImagePreviewTable.
     */
    private boolean previewPackExists(int groupNo) {
        boolean result = false;
        String where = "groupId=?";
        Cursor cursor = getDatabase().query("ImagePackTable", null, where, new String[] {String.valueOf(groupNo)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            result = true;
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Matches on file name within one group, so the same name may exist in other groups.
     */
    public boolean imageExists(String name, int groupId) {
        boolean b;
        String where = "name=? and groupId=?";
        Cursor cursor = getDatabase().query(TABLE_IMAGES, null, where, new String[] {name, String.valueOf(groupId)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            b = true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            b = false;
        }
        return b;
    }

    /**
     * Same check as imageExists, but against ImagePreviewTable.
     */
    public boolean previewImageExists(String name, int groupId) {
        boolean b;
        String where = "name=? and groupId=?";
        Cursor cursor = getDatabase().query("ImagePreviewTable", null, where, new String[] {name, String.valueOf(groupId)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            b = true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            b = false;
        }
        return b;
    }

    public boolean insertImage(byte[] content, String fileName, int groupId) {
        boolean result;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds makes decodeByteArray read only the image header, filling outWidth
        // and outHeight without allocating a bitmap.
        BitmapFactory.decodeByteArray(content, 0, content.length, options);

        ContentValues values = new ContentValues();
        // imageId is one above the largest imageId in the whole table, not per group. With a
        // maximum of 41 the new image gets 42, and an empty table gives 1.
        values.put(COLUMN_IMAGE_ID_INTEGER, getLastImageID() + 1);
        values.put(COLUMN_IMAGE_NAME, fileName);
        values.put(COLUMN_IMAGE_DISPLAY_NAME, fileName);
        values.put(COLUMN_IMAGE_WIDTH, options.outWidth);
        values.put(COLUMN_IMAGE_HEIGHT, options.outHeight);
        values.put(COLUMN_IMAGE_GROUP_ID, groupId);
        // New images start unlocked and allow rotation and scaling; displayName starts equal to
        // the file name.
        values.put(COLUMN_IMAGE_LOCKED, 0);
        values.put(COLUMN_IMAGE_CAN_ROTATE, 1);
        values.put(COLUMN_IMAGE_CAN_SCALE, 1);
        // set original scale
        int maxDimen = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
        float scale = 500 / (float) maxDimen;
        scale = scale * 1/4f;
        values.put(COLUMN_IMAGE_ORIGINAL_SCALE, scale);
        values.put(COLUMN_IMAGE_BLOB, content);
        long id = getDatabase().insert(TABLE_IMAGES, null, values);
        result = id > 0;

        return result;
    }

    /**
     * Stores only group, name, size and blob, so preview rows get no imageId or scale fields.
     * Returns true for any positive row id.
     */
    public boolean insertPreviewImage(byte[] content, String fileName, int groupId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(content, 0, content.length, options);

        ContentValues values = new ContentValues();
        values.put(COLUMN_IMAGE_GROUP_ID, groupId);
        values.put(COLUMN_IMAGE_NAME, fileName);
        values.put(COLUMN_IMAGE_WIDTH, options.outWidth);
        values.put(COLUMN_IMAGE_HEIGHT, options.outHeight);
        values.put(COLUMN_IMAGE_BLOB, content);

        long id = getDatabase().insert("ImagePreviewTable", null, values);
        boolean res = false;
        if (id > 0) {
            res = true;
        }
        return res;

    }

    /**
     * An empty table yields a NULL maximum, which the cursor reads as 0.
     */
    private int getLastImageID() {
        Cursor cursor = getDatabase().rawQuery("select max(" + COLUMN_IMAGE_ID_INTEGER + ") as maxId from " + TABLE_IMAGES, null);
        int index = cursor.getColumnIndex("maxId");
        int maxVal = 0;
        if (cursor != null && cursor.moveToFirst()) {
            maxVal = cursor.getInt(index);
        }
        cursor.close();
        return maxVal;
    }

    /**
     * In-app rows inserted here always start locked, whatever the model holds; availability comes
     * from the model.
     */
    public boolean insertInappRecord(InappModel model) {
        boolean result;

        ContentValues values = new ContentValues();
        values.put(COLUMN_INAPP_GROUP_ID, model.getGroupId());
        values.put(COLUMN_INAPP_NAME, model.getInappName());
        values.put(COLUMN_INAPP_AVAILABLE, model.getAvailable());
        values.put(COLUMN_INAPP_LOCKED, 1);

        long id = getDatabase().insert(TABLE_INAPP, null, values);
        result = id > 0 ? true : false;

        return result;
    }

    /**
     * Stores the model's groupId and name, and returns true for a positive row id.
     */
    public boolean insertGroupRecord(ImageGroupModel model) {
        boolean result;

        ContentValues values = new ContentValues();
        values.put(COLUMN_GROUP_ID_INTEGER, model.getGroupId());
        values.put(COLUMN_GROUP_NAME, model.getName());

        long id = getDatabase().insert(TABLE_IMAGE_GROUP, null, values);
        result = id > 0;

        return result;
    }

    /**
     * Returns the column value boxed by its stored SQLite type: Integer for integers, Float for
     * reals, String for text, byte[] for blobs. A missing row, an unknown column name (index -1)
     * or a NULL value gives null. Example: getImagePackVal("title", 3) returns the pack's title as
     * a String, and getImagePackVal("downloaded", 3) returns Integer 1 or 0.
     */
    public Object getImagePackVal(String columnName, int groupId) {
        Object result = null;

        int index = -1;

        String where = "groupId=?";
        Cursor cursor = getDatabase().query("ImagePackTable", null, where, new String[]{String.valueOf(groupId)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {

            index = cursor.getColumnIndex(columnName);
            if (index >= 0) {
                int type = cursor.getType(index);

                switch(type) {
                    case Cursor.FIELD_TYPE_BLOB:
                        result = cursor.getBlob(index);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        // getInt narrows the stored 64-bit integer to an int.
                        result = cursor.getInt(index);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        result = cursor.getFloat(index);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        result = cursor.getString(index);
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Returns the full pack row for groupNo; the caller closes the cursor.
     */
    public Cursor getImagePackCursor(int groupNo) {
        String where = "groupId=?";
        return getDatabase().query("ImagePackTable", null, where, new String[] {String.valueOf(groupNo)}, null, null, null);
    }

    /**
     * True when ImageGroup holds a row with this groupId.
     */
    public boolean groupExists(int groupId) {
        boolean b;
        String where = "groupId=?";
        Cursor cursor = getDatabase().query(TABLE_IMAGE_GROUP, null, where, new String[] {String.valueOf(groupId)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            b = true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            b = false;
        }
        return b;
    }
}
