/*
 * Runs ImageHelper against a fresh asset database for each test and checks its rules. Packs are
 * built with pack(), whose in-app name is derived from the group number. The tests cover how the
 * SKU and pack tables decide locked, free and downloaded, how SKU lock calls report matches, how
 * entitlement records behave once cancelled, how saved packs update in place, and that read
 * methods close their cursors.
 */
package com.privanix.data;

import android.database.Cursor;

import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.privanix.TestSupport;
import com.privanix.model.ImageGroupModel;
import com.privanix.model.ImagePack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The asset database holds groups 1, 2 (free, shipped), 3 and 9 (sticker_pack_3 and sticker_pack_9,
 * locked) and no image packs.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {

    private ImageHelper helper;

    @Before
    public void setUp() {
        helper = TestSupport.setUpDatabase(RuntimeEnvironment.getApplication());
    }

    static ImagePack pack(int groupNo, String title, int free) {
        ImagePack p = new ImagePack();
        p.setGroupNo(groupNo);
        p.setTitle(title);
        // The in-app name follows the asset database's pattern, for example group 4 becomes
        // sticker_pack_4.
        p.setInapp_name("sticker_pack_" + groupNo);
        p.setAvailable(1);
        p.setFree(free);
        p.setZipurl("http://127.0.0.1/" + groupNo + "/stickers.zip");
        p.setZip_url_preview("http://127.0.0.1/" + groupNo + "/preview.zip");
        return p;
    }

    @Test
    public void lockedFreeAndDownloadedFollowTheSkuAndPackTables() {
        // Groups 4 and 6 are saved into both the pack table and the in-app table.
        helper.saveImagePacks(new ImagePack[] {pack(4, "Free", 1), pack(6, "Paid", 0)});
        helper.saveInappInfo(new ImagePack[] {pack(4, "Free", 1), pack(6, "Paid", 0)});

        assertTrue(helper.isGroupLocked(3));
        assertFalse(helper.isGroupLocked(1));
        // Free pack 4 is unlocked even though it has a SKU, while paid pack 6 is locked.
        assertFalse(helper.isGroupLocked(4));
        assertTrue(helper.isGroupLocked(6));

        assertTrue(helper.isImagePackFree(4));
        assertFalse(helper.isImagePackFree(6));
        // Group 1 has no row in the pack table, so it is not counted as free even though it is
        // unlocked.
        assertFalse(helper.isImagePackFree(1));

        // Shipped group 1 counts as downloaded. Group 4 counts only after updatePackDownloaded,
        // and unknown group 42 does not count.
        assertTrue(helper.isGroupDownloaded(1));
        assertFalse(helper.isGroupDownloaded(4));
        assertFalse(helper.isGroupDownloaded(42));
        helper.updatePackDownloaded(4, 1);
        assertTrue(helper.isGroupDownloaded(4));
    }

    @Test
    public void skuItemsLockUnlockAndMapToTheirGroups() {
        // A true return means a row matched the SKU, and an unknown SKU returns false.
        assertTrue(helper.unlockSkuItem("sticker_pack_3"));
        assertFalse(helper.isGroupLocked(3));
        assertTrue(helper.isGroupLocked(9));
        assertFalse(helper.unlockSkuItem("no_such_sku"));

        assertTrue(helper.lockSkuItem("sticker_pack_3"));
        assertTrue(helper.isGroupLocked(3));

        helper.unlockSkuItem("sticker_pack_3");
        helper.unlockSkuItem("sticker_pack_9");
        // The expected 2 is the number of SKU rows lockAllSkuItems changed, that is, both packs.
        assertEquals(2, helper.lockAllSkuItems());
        assertTrue(helper.isGroupLocked(3) && helper.isGroupLocked(9));

        // After disableAllSKUs, group 9's row reads available 0 and locked 1, and the test still
        // expects two entries from getAvailableSKUs.
        helper.disableAllSKUs();
        Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getSkuForGroup(9);
        c.moveToFirst();
        assertEquals(0, c.getInt(c.getColumnIndex("available")));
        assertEquals(1, c.getInt(c.getColumnIndex("locked")));
        c.close();
        assertEquals(2, helper.getAvailableSKUs().size());

        assertEquals(9, helper.getGroupIdForSku("sticker_pack_9"));
        // An unknown SKU gives group -1, and a group without a SKU, such as 1, gives a null name.
        assertEquals(-1, helper.getGroupIdForSku("no_such_sku"));
        assertEquals("sticker_pack_3", helper.getSkuName(3));
        assertNull(helper.getSkuName(1));
    }

    @Test
    public void entitlementRecordsAreKeptCancelledOnceAndReadLatestFirst() {
        // Two open receipts for the same user and SKU, purchased at 1000 and 2000 ms.
        Receipt older = new Receipt("r1", "sticker_pack_3", ProductType.ENTITLED, new Date(1000), null);
        Receipt newer = new Receipt("r2", "sticker_pack_3", ProductType.ENTITLED, new Date(2000), null);
        helper.insertOrUpdateEntitlementRecord(older, "user");
        helper.insertOrUpdateEntitlementRecord(newer, "user");

        assertEquals(-1, helper.getEntitlementRecordByReceiptId("r1").getCancelDate());
        assertNull(helper.getEntitlementRecordByReceiptId("r3"));
        // The latest record is the one with the later purchase date, r2, and it is kept per user,
        // so "other" gets null.
        assertEquals("r2", helper.getLatestEntitlementRecordBySku("user", "sticker_pack_3").getReceiptId());
        assertNull(helper.getLatestEntitlementRecordBySku("other", "sticker_pack_3"));

        // Cancelling returns true for a stored receipt and false for r3, which was never stored.
        assertTrue(helper.cancelEntitlement(newer, 5000));
        assertEquals(5000, helper.getEntitlementRecordByReceiptId("r2").getCancelDate());
        assertFalse(helper.cancelEntitlement(new Receipt("r3", "sticker_pack_3", ProductType.ENTITLED, null, null), 5000));

        // a cancelled record is final: the same receipt, open again, does not reopen it
        helper.insertOrUpdateEntitlementRecord(newer, "user");
        assertEquals(5000, helper.getEntitlementRecordByReceiptId("r2").getCancelDate());
        // an open one is replaced
        helper.insertOrUpdateEntitlementRecord(new Receipt("r1", "sticker_pack_3", ProductType.ENTITLED,
                new Date(1000), new Date(3000)), "user");
        assertEquals(3000, helper.getEntitlementRecordByReceiptId("r1").getCancelDate());
    }

    /**
     * Saves a pack, marks its preview downloaded, then saves the pack again with new data.
     */
    @Test
    public void savedPacksAreUpdatedInPlaceAndDownloadableUntilDownloaded() {
        // The null entry in the array is skipped, and packs 4 and 5 are both saved.
        helper.saveImagePacks(new ImagePack[] {pack(4, "Coral", 1), null, pack(5, "Lime", 1)});
        helper.updatePreviewPackDownloaded(4, 1);
        helper.saveImagePacks(new ImagePack[] {pack(4, "Coral 2", 0)});

        ImagePack[] packs = helper.getDownloadablePacks();
        assertEquals(2, packs.length);
        // The second save replaced pack 4's title and free flag but kept its preview-downloaded
        // flag.
        assertEquals("Coral 2", packs[0].getTitle());
        assertEquals(0, packs[0].getFree());
        assertEquals("http://127.0.0.1/4/stickers.zip", helper.getGroupZipUrl(4));
        assertTrue(helper.getGroupPreviewDownloaded(4));
        assertFalse(helper.getGroupPreviewDownloaded(5));

        // Once pack 4 is marked downloaded, only pack 5 is left as downloadable.
        helper.updatePackDownloaded(4, 1);
        packs = helper.getDownloadablePacks();
        assertEquals(1, packs.length);
        assertEquals(5, packs[0].getGroupNo());
    }

    @Test
    public void storedImagesPreviewsAndGroupsAreFoundByNameAndGroup() throws Exception {
        // The image is read from a path relative to the test's working directory.
        byte[] png = Files.readAllBytes(new File("stubs/packserver/packs/lime/lime_circle.png").toPath());
        int before = helper.getAllImagesByGroup(1).size();

        // Images are keyed by name and group, so the same name in group 2 is not found.
        assertTrue(helper.insertImage(png, "lime_circle.png", 1));
        assertTrue(helper.imageExists("lime_circle.png", 1));
        assertFalse(helper.imageExists("lime_circle.png", 2));
        assertEquals(before + 1, helper.getAllImagesByGroup(1).size());

        assertTrue(helper.insertPreviewImage(png, "lime_circle.png", 5));
        assertTrue(helper.previewImageExists("lime_circle.png", 5));
        assertFalse(helper.previewImageExists("lime_circle.png", 4));

        assertFalse(helper.groupExists(5));
        assertTrue(helper.insertGroup(new ImageGroupModel(5, "Lime", "")));
        assertTrue(helper.groupExists(5));
        // The new group is expected at index 3 of the list returned for false.
        assertEquals("Lime", helper.getAllImageGroups(false).get(3).name);
    }

    /** Each open cursor holds an open close guard, which Robolectric keeps until it is closed. */
    @Test
    public void packAndImageReadsCloseTheirCursors() throws Exception {
        // This reads Robolectric's private set of open close guards, one for each cursor that is
        // still open.
        Field f = ShadowCloseGuard.class.getDeclaredField("openCloseGuards");
        f.setAccessible(true);
        Set<?> open = (Set<?>) f.get(null);
        // The data is set up and the file is read before the count is taken, so their guards do
        // not affect the comparison.
        helper.saveImagePacks(new ImagePack[] {pack(4, "Coral", 1)});
        helper.saveInappInfo(new ImagePack[] {pack(4, "Coral", 1)});
        byte[] png = Files.readAllBytes(new File("stubs/packserver/packs/lime/lime_circle.png").toPath());
        int before = open.size();

        helper.getGroupPreviewDownloaded(4);
        helper.getAllPreviewImages(4);
        helper.getDownloadablePacks();
        helper.getPackTitle(4);
        helper.isGroupDownloaded(4);
        helper.isGroupDownloaded(1);
        helper.isImagePackFree(7);
        helper.packInfoDownloaded(4);
        helper.imageExists("lime_circle.png", 4);
        helper.previewImageExists("lime_circle.png", 4);
        helper.groupExists(4);
        helper.getGroupIdForSku("sticker_pack_4");
        helper.getVersion();
        helper.insertImage(png, "lime_circle.png", 4);
        // An equal count means every read above closed its cursor, including reads for groups or
        // SKUs that do not exist.
        assertEquals(before, open.size());
    }
}
