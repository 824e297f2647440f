/*
 * Turns rows from the DatabaseHelper singleton into model objects (image groups, images,
 * decorations, entitlement records, image packs) and forwards writes about packs, SKUs and
 * entitlements to it. Each method looks up DatabaseHelper again with the stored context and keeps
 * no data between calls, so every read reflects the current tables. Cursor-based reads walk the
 * rows, copy columns into fresh model objects and close the cursor before returning. One method
 * instead queries the MediaStore content provider for image ids under a folder path.
 */
package com.privanix.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.camera.model.DecorationModel;
import com.camera.model.GroupModel;
import com.camera.model.ImageModel;
import com.privanix.amazoninapp.model.EntitlementRecord;
import com.privanix.model.ImageGroupModel;
import com.privanix.model.ImagePack;
import com.privanix.model.InappModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageHelper {

	/**
	 * Created lazily by getInstance with no locking, and cleared by dispose.
	 */
	private static ImageHelper mInstance = null;
	/**
	 * The context given on first creation; DatabaseHelper lookups in every method use it.
	 */
	private Context mContext = null;

	private ImageHelper(Context context) {
		this.mContext = context;

	}

	/**
	 * The context argument only matters when no instance exists, on the first call or after
	 * dispose; otherwise it is ignored and the earlier context stays in use.
	 */
	public static ImageHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ImageHelper(context);
		}
		return mInstance;
	}

	public void openDatabase() {
		DatabaseHelper.getInstance(mContext).openDatabase();
	}

	public void closeDatabase() {
		DatabaseHelper.getInstance(mContext).closeDatabase();
	}

	public void createDatabase() {
		DatabaseHelper.getInstance(mContext).createDatabase();
	}

	/**
	 * Only drops the reference; the next getInstance builds a new helper around whatever context
	 * it is given.
	 */
	public static void dispose() {
		mInstance = null;
	}

	/**
	 * Builds one list of groups: regular groups first, then, if getPreview is true, preview groups
	 * appended after them. No deduplication is done, so the same groupId can appear twice.
	 */
	public ArrayList<GroupModel> getAllImageGroups(boolean getPreview) {
		ArrayList<GroupModel> data = new ArrayList<GroupModel>();
		Cursor c = DatabaseHelper.getInstance(mContext).getAllGroups();
		GroupModel gm;
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no name column,
		// while groupId uses getColumnIndex and gets -1 when missing.
		int nameColumnIndex = c.getColumnIndexOrThrow("name");
		int groupIdColumnIndex = c.getColumnIndex("groupId");

		while (c.moveToNext()) {
			gm = new GroupModel();
			gm.name = c.getString(nameColumnIndex);
			gm.id = c.getInt(groupIdColumnIndex);
			data.add(gm);
		}

		if (c != null) {
			c.close();
		}

		if (getPreview) {
			c = DatabaseHelper.getInstance(mContext).getAllPreviewGroups(false);
			groupIdColumnIndex = c.getColumnIndex("groupId");
			int titleColumnIndex = c.getColumnIndex("title");

			if (c != null) {
				while (c.moveToNext()) {
					gm = new GroupModel();
					// Preview groups take their display name from the title column rather than
					// name.
					gm.name = c.getString(titleColumnIndex);
					gm.id = c.getInt(groupIdColumnIndex);
					data.add(gm);
				}
				c.close();
			}
		}

		return data;
	}

	/**
	 * Returns null when DatabaseHelper gives no cursor, unlike getAllPreviewImages, which returns
	 * an empty list in that case.
	 */
	public ArrayList<ImageModel> getAllImagesByGroup(int groupId) {

		ArrayList<ImageModel> data = new ArrayList<ImageModel>();
		Cursor c = DatabaseHelper.getInstance(mContext).getAllImages(groupId);
		if (c == null) {
			return null;
		}

		ImageModel im;
		int imageIdColumnIndex = c.getColumnIndex("imageId");
		int imageNameColumnIndex = c.getColumnIndex("displayName");
		int imageBlobColumnIndex = c.getColumnIndex("imageBlob");
		int  locked = c.getColumnIndex("locked");

		while (c.moveToNext()) {
			im = new ImageModel();
			im.id = c.getInt(imageIdColumnIndex);
			im.name = c.getString(imageNameColumnIndex);
			im.imageBlob = c.getBlob(imageBlobColumnIndex);
			// Any non-zero value in locked counts as locked; for example 0 gives false and both 1
			// and 2 give true.
			im.locked=(c.getInt(locked)==0?false:true);
			data.add(im);
		}

		if (c != null) {
			c.close();
		}

		return data;

	}

	/**
	 * Fetch all preview images by group
	 * 
	 * @param groupId
	 * @return
	 */
	public ArrayList<ImageModel> getAllPreviewImages(int groupId) {

		// Only imageBlob is filled on each model; id, name and locked keep their defaults.
		ArrayList<ImageModel> data = new ArrayList<ImageModel>();
		Cursor c = DatabaseHelper.getInstance(mContext).getAllPreviewImages(groupId);
		if (c != null) {
			int imageBlobColumnIndex = c.getColumnIndex("imageBlob");
			ImageModel im;
			while (c.moveToNext()) {
				im = new ImageModel();
				im.imageBlob = c.getBlob(imageBlobColumnIndex);
				data.add(im);
			}
			c.close();
		}
		return data;
	}

	/**
	 * Reads the first row for the group and image id pair and builds a decoration ready for
	 * placement.
	 */
	public DecorationModel getDecoration(int groupId, int imageId) {
		DecorationModel dm = new DecorationModel();
		Cursor c = DatabaseHelper.getInstance(mContext).getImage(groupId, imageId);
		c.moveToFirst();
		// populate decoration object from row
		dm.id = c.getInt(c.getColumnIndex("imageId"));
		dm.height = c.getFloat(c.getColumnIndex("height"));
		dm.width = c.getFloat(c.getColumnIndex("width"));
		dm.imageBlob = c.getBlob(c.getColumnIndex("imageBlob"));
		// BitmapFactory.decodeByteArray returns null when the blob cannot be decoded, leaving bmp
		// null.
		dm.bmp = BitmapFactory.decodeByteArray(dm.imageBlob, 0, dm.imageBlob.length);
		dm.scale = c.getFloat(c.getColumnIndex("originalScale"));
		// The size and scale come from the row, but the pose always starts fixed: no rotation,
		// position (100, 100) and an identity Matrix.
		dm.rotationDegree = 0;
		dm.xPos = 100f;
		dm.yPos = 100f;
		dm.matrix = new Matrix();

		if (c != null) {
			c.close();
		}

		return dm;

	}

	public int getVersion() {
		return DatabaseHelper.getInstance(mContext).getVersion();
	}

	public boolean isGroupLocked(int groupId) {
		return DatabaseHelper.getInstance(mContext).isGroupLocked(groupId);
	}

	public boolean isGroupDownloaded(int groupId) {
		return DatabaseHelper.getInstance(mContext).isGroupDownloaded(groupId);
	}

	public void disableAllSKUs() {
		DatabaseHelper.getInstance(mContext).disableAllSKUs();
	}

	/**
	 * A HashSet collapses repeated inapp_name values, so two rows with the same SKU yield one
	 * entry.
	 */
	public Set<String> getAvailableSKUs() {
		Set<String> currentSKUs = new HashSet<String>();
		Cursor cursor = DatabaseHelper.getInstance(mContext).getAvailableSKUs();
		String sku;
		int index = cursor.getColumnIndex("inapp_name");
		while (cursor.moveToNext()) {
			sku = cursor.getString(index);
			currentSKUs.add(sku);
		}
		if (cursor != null) {
			cursor.close();
		}
		return currentSKUs;
	}

	/**
	 * Only the first row is read; with no rows the result stays null.
	 */
	public String getSkuName(int groupId) {
		String skuName = null;
		Cursor cursor = DatabaseHelper.getInstance(mContext).getSkuForGroup(groupId);
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex("inapp_name");
			skuName = cursor.getString(index);
		}

		if (cursor != null) {
			cursor.close();
		}

		return skuName;
	}

	/**
	 * Returns all image ids from specified folder in descending order
	 * 
	 * @param folder
	 * @return
	 */
	public int[] getImageIdsFromFolder(String folder) {
		// The selection uses SQL LIKE on the file path, so the folder argument needs a wildcard to
		// match files inside it, for example "/storage/pics/%"; without one only an exact path
		// matches. Results are ordered newest id first.
		String[] projection = new String[] { MediaStore.Images.ImageColumns._ID };
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.Media.DATA + " like ? ", new String[] { folder }, MediaStore.Images.Media._ID + " DESC");

		int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
		int i = 0;
		int[] imageIds = null;
		if (cursor != null) {
			// The array is sized from getCount before reading, so its length equals the number of
			// matching rows, and an empty match gives a zero-length array.
			imageIds = new int[cursor.getCount()];
			while (cursor.moveToNext()) {
				imageIds[i++] = cursor.getInt(idColumnIndex);
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return imageIds;
	}

	public final EntitlementRecord getLatestEntitlementRecordBySku(String userId, String sku) {
		Cursor cursor = DatabaseHelper.getInstance(mContext).getLatestEntitlementRecordBySku(userId, sku);
		EntitlementRecord record;
		// On an empty cursor moveToFirst fails and isAfterLast reports true, which selects the
		// null result.
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			record = null;
		} else {
			record = cursorToEntitlementRecord(cursor);
		}

		if (cursor != null) {
			cursor.close();
		}

		return record;
	}

	/**
	 * Issues one entitlement query per available SKU, in cursor order. SKUs with no record add a
	 * null entry, so three SKUs with one purchase give a three-element list with two nulls.
	 * Duplicate SKU rows are kept, since a List is used here rather than a Set.
	 */
	public final List<EntitlementRecord> getAllLatestEntitlementRecordsBySku(String userId) {
		List<EntitlementRecord> records = new ArrayList<EntitlementRecord>();
		Cursor cursor = DatabaseHelper.getInstance(mContext).getAvailableSKUs();
		String sku;
		int index = cursor.getColumnIndex("inapp_name");
		List<String> skus = new ArrayList<String>();
		while (cursor.moveToNext()) {
			sku = cursor.getString(index);
			skus.add(sku);
		}

		if (cursor != null) {
			cursor.close();
		}

		EntitlementRecord record;
		for (String _sku : skus) {
			record = getLatestEntitlementRecordBySku(userId, _sku);
			records.add(record);
		}

		return records;
	}

	public EntitlementRecord getEntitlementRecordByReceiptId(String receiptId) {
		Cursor cursor = DatabaseHelper.getInstance(mContext)
				.getEntitlementRecordByReceiptId(receiptId);
		EntitlementRecord record;
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			record = null;
		} else {
			record = cursorToEntitlementRecord(cursor);
		}

		if (cursor != null) {
			cursor.close();
		}

		return record;
	}

	public boolean cancelEntitlement(Receipt receipt, long cancelDate) {
		int updateCount = DatabaseHelper.getInstance(mContext)
				.cancelEntitlement(receipt.getReceiptId(), cancelDate);
		// True when at least one stored row was changed for the receipt id.
		return updateCount > 0 ? true : false;
	}

	public boolean lockSkuItem(String sku) {
		int updateCount = DatabaseHelper.getInstance(mContext).lockSkuItem(sku);
		return updateCount > 0 ? true : false;
	}

	public boolean unlockSkuItem(String sku) {
		int updateCount = DatabaseHelper.getInstance(mContext).unlockSkuItem(sku);
		return updateCount > 0 ? true : false;
	}

	/**
	 * Returns the raw update count, unlike lockSkuItem and unlockSkuItem, which reduce it to a
	 * boolean.
	 */
	public int lockAllSkuItems() {
		return DatabaseHelper.getInstance(mContext).lockAllSkuItems();
	}

	public int getGroupIdForSku(String sku) {
		return DatabaseHelper.getInstance(mContext).getGroupIdForSku(sku);
	}

	/**
	 * A date of -1 stands for no date. The purchase date is used only when the receipt has one,
	 * and the cancel date is read only for canceled receipts.
	 */
	public void insertOrUpdateEntitlementRecord(Receipt receipt, String userId) {
		long purchase_date = -1;
		long cancel_date = -1;
		if (receipt.getPurchaseDate() != null) {
			purchase_date = receipt.getPurchaseDate().getTime();
		}

		if (receipt.isCanceled()) {
			cancel_date = receipt.getCancelDate().getTime();
		}

		DatabaseHelper.getInstance(mContext).insertOrUpdateEntitlementRecord(receipt.getReceiptId(),
				userId, receipt.getSku(), purchase_date, cancel_date);
	}

	public void makeItemsUnavailable(Set<String> skus) {
		DatabaseHelper.getInstance(mContext).markItemsUnavailable(skus);
	}

	public void makeItemsAvailable(Map<String, Product> prodcutDataMap) {
		DatabaseHelper.getInstance(mContext).markItemsAvailable(prodcutDataMap);
	}

	/**
	 * Reads the cursor's current row, so the caller must have positioned it, as the two lookups
	 * above do with moveToFirst.
	 */
	private EntitlementRecord cursorToEntitlementRecord(Cursor cursor) {
		EntitlementRecord entitlementRecord = new EntitlementRecord();
		entitlementRecord.setReceiptId(cursor.getString(cursor
				.getColumnIndex("receipt_id")));
		entitlementRecord.setUserId(cursor.getString(cursor
				.getColumnIndex("user_id")));
		entitlementRecord.setSku(cursor.getString(cursor.getColumnIndex("sku")));
		entitlementRecord.setPurchaseDate(cursor.getLong(cursor
				.getColumnIndex("purchase_date")));
		entitlementRecord.setCancelDate(cursor.getLong(cursor
				.getColumnIndex("cancel_date")));
		return entitlementRecord;
	}

	/**
	 * Upserts each pack keyed by its group number: an update when the pack already exists, an
	 * insert otherwise. Null array entries are skipped.
	 */
	public void saveImagePacks(ImagePack[] packs) {
		DatabaseHelper dh = DatabaseHelper.getInstance(mContext);
		for (ImagePack ip : packs) {
			if (ip != null) {
				if (dh.imagePackExists(ip.getGroupNo())) {
					dh.updateImagePack(ip);
				} else {
					dh.insertImagePack(ip);
				}
			}
		}
	}

	/**
	 * Unlike saveImagePacks, this only updates and never inserts; null entries are skipped.
	 */
	public void saveInappInfo(ImagePack[] packs) {
		DatabaseHelper dh = DatabaseHelper.getInstance(mContext);
		for (ImagePack ip : packs) {
			if (ip != null) {
				dh.updateInappTable(ip);
			}
		}

	}

	/**
	 * Returns the pack_url of each row from getImagePacks(false) in cursor order, or null when no
	 * cursor is returned.
	 */
	public String[] getDownloadablePackURLs() {
		String[] packs = null;

		Cursor cursor = DatabaseHelper.getInstance(mContext).getImagePacks(false);
		if (cursor != null) {
			packs = new String[cursor.getCount()];
			int i = 0;
			int index = cursor.getColumnIndex("pack_url");
			while (cursor.moveToNext()) {
				packs[i++] = cursor.getString(index);
			}

			cursor.close();
		}

		return packs;

	}

	/**
	 * Same row source as getDownloadablePackURLs, so both arrays line up by index when the table
	 * is unchanged between calls.
	 */
	public ImagePack[] getDownloadablePacks() {
		ImagePack[] packs = null;

		Cursor cursor = DatabaseHelper.getInstance(mContext).getImagePacks(false);
		if (cursor != null) {
			packs = new ImagePack[cursor.getCount()];
			int i = 0, index_title = cursor.getColumnIndex("title"), index_inapp = cursor
					.getColumnIndex("inapp_name"), index_group = cursor
					.getColumnIndex("groupId"), index_free = cursor
					.getColumnIndex("free"), index_available = cursor
					.getColumnIndex("available"), index_downloaded = cursor
					.getColumnIndex("downloaded"), index_zip_url = cursor
					.getColumnIndex("pack_url"), index_zip_url_preview = cursor
					.getColumnIndex("pack_preview_url");

			ImagePack ip;
			while (cursor.moveToNext()) {
				ip = new ImagePack();
				ip.setTitle(cursor.getString(index_title));
				ip.setInapp_name(cursor.getString(index_inapp));
				ip.setGroupNo(cursor.getInt(index_group));
				ip.setFree(cursor.getInt(index_free));

				ip.setAvailable(cursor.getInt(index_available));
				ip.setDownloaded(cursor.getInt(index_downloaded));
				ip.setZipurl(cursor.getString(index_zip_url));
				ip.setZip_url_preview(cursor.getString(index_zip_url_preview));
				packs[i++] = ip;
			}
			cursor.close();
		}

		return packs;
	}

	public boolean packInfoDownloaded(int groupNo) {
		return DatabaseHelper.getInstance(mContext).packInfoDownloaded(groupNo);
	}

	public void updatePackDownloaded(int groupNo, int downloaded) {
		DatabaseHelper.getInstance(mContext).updatePackDownload(groupNo, downloaded);
	}

	/**
	 * getGroupPreviewDownloaded reads a pack's preview_downloaded value back and counts only 1 as
	 * downloaded.
	 */
	public void updatePreviewPackDownloaded(int groupNo, int downloaded) {
		DatabaseHelper.getInstance(mContext).updatePreviewPackDownload(groupNo, downloaded);
	}

	public boolean imageExists(String imageName, int groupNo) {
		return DatabaseHelper.getInstance(mContext).imageExists(imageName, groupNo);
	}

	public boolean previewImageExists(String imageName, int groupNo) {
		return DatabaseHelper.getInstance(mContext).previewImageExists(imageName, groupNo);
	}

	public boolean insertImage(byte[] img, String name, int groupNo) {
		return DatabaseHelper.getInstance(mContext).insertImage(img, name, groupNo);
	}

	public boolean insertPreviewImage(byte[] img, String name, int groupNo) {
		return DatabaseHelper.getInstance(mContext).insertPreviewImage(img, name, groupNo);
	}

	public boolean insertInappItem(InappModel item) {
		return DatabaseHelper.getInstance(mContext).insertInappRecord(item);
	}

	public boolean insertGroup(ImageGroupModel item) {
		return DatabaseHelper.getInstance(mContext).insertGroupRecord(item);
	}

	/**
	 * Any non-String stored value, or no value, gives null; the instanceof test alone already
	 * rejects null.
	 */
	public String getGroupZipUrl(int groupNo) {
		Object obj = DatabaseHelper.getInstance(mContext).getImagePackVal(
				"pack_url", groupNo);
		if (obj != null && obj instanceof String) {
			return (String) obj;
		} else {
			return null;
		}
	}

	/**
	 * False when there is no cursor, no row, or any value other than 1, for example 0 or 2. The
	 * cursor is closed on both the found and the not-found paths.
	 */
	public boolean getGroupPreviewDownloaded(int groupNo) {
		Cursor c = DatabaseHelper.getInstance(mContext).getImagePackCursor(groupNo);
		if (c != null) {
			if (c.moveToFirst()) {
				int value = c.getInt(c
						.getColumnIndex("preview_downloaded"));
				c.close();
				if (value == 1) {
					return true;
				} else {
					return false;
				}
			}
			c.close();
		}
		return false;

	}

	public String getPackTitle(int groupNo) {
		Object obj = DatabaseHelper.getInstance(mContext).getImagePackVal(
				"title", groupNo);
		if (obj != null && obj instanceof String) {
			return (String) obj;
		} else {
			return null;
		}

	}

	/**
	 * The md5 of the pack's sticker zip, as the pack list gave it; null when it is missing.
	 */
	public String getPackMd5(int groupNo) {
		Object obj = DatabaseHelper.getInstance(mContext).getImagePackVal(
				"md5", groupNo);
		// instanceof is false for null, so a missing value and a non-String value both give null.
		return obj instanceof String ? (String) obj : null;
	}

	public boolean isImagePackFree(int groupNo) {
		return DatabaseHelper.getInstance(mContext).isImagePackFree(groupNo);
	}

	public boolean groupExists(int groupNo) {
		return DatabaseHelper.getInstance(mContext).groupExists(groupNo);
	}
}
