/*
 * Tests NetworkService against a local pack server, with a fresh server per test reached through
 * the pack.info.url system property. Each request starts the service from an intent and passes a
 * ResultReceiver. That receiver puts success bundles into a per-request list and failure bundles
 * into the shared failures field. Helpers fetch the pack list, save it, request previews or a pack
 * download, and wait for the serial AsyncTask queue to drain. The picker tests then drive
 * PickImagePlayActivity to download Coral Pack and check the toast, the stickers and the selection
 * result.
 */
package com.privanix.network;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.camera.model.SelectionResultModel;
import com.privanix.TestSupport;
import com.privanix.data.ImageHelper;
import com.privanix.helper.DataUtil;
import com.privanix.kittygardencamera.en.PickImagePlayActivity;
import com.privanix.kittygardencamera.en.R;
import com.privanix.model.ImagePack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import packserver.PackServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pack server stand-in serves stubs/packserver/packs: Coral Pack (group 4, free), Lime Pack
 * (5, free) and Magenta Pack (6, paid), two PNGs each.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

    private Application app;
    private ImageHelper helper;
    private PackServer server;
    /**
     * Shared by every request in a test, so failures from several requests land in one list. It is
     * copy-on-write because receivers may add to it from another thread while the test reads it.
     */
    private final List<Bundle> failures = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        helper = TestSupport.setUpDatabase(app);
        // The port is read back through getPort, so the URL below follows whatever port the server
        // bound.
        server = new PackServer(0, new File("stubs/packserver/packs"));
        server.start();
        // Points pack requests at this server; tearDown clears the property again.
        System.setProperty("pack.info.url", "http://127.0.0.1:" + server.getPort() + "/client/getPacks");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("pack.info.url");
    }

    /** Starts NetworkService as Android does; the list collects what it reports back. */
    private List<Bundle> request(int type, Bundle extras) {
        // Filled from the sender's thread while the caller polls it, hence a copy-on-write list.
        final List<Bundle> results = new CopyOnWriteArrayList<>();
        extras.putInt(NetworkService.REQUEST_TYPE, type);
        // With a null Handler, ResultReceiver calls onReceiveResult directly on the thread that
        // sends, with no hop to a looper.
        extras.putParcelable(NetworkService.RESULT_RECEIVER_KEY, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                (resultCode == NetworkService.RESULT_SUCCESS ? results : failures).add(resultData);
            }
        });
        // startCommand only delivers the intent, and the work may go on after it returns, so
        // callers wait on the returned list.
        Robolectric.buildService(NetworkService.class, new Intent(app, NetworkService.class).putExtras(extras))
                .create().startCommand(0, 1);
        return results;
    }

    private ImagePack[] getPacks() throws Exception {
        List<Bundle> results = request(NetworkService.RequestTypes.GET_AVAILABLE_PACKS, new Bundle());
        // Polls until the service reports a success bundle; its DATA_IMAGE_PACKS array is the pack
        // list.
        TestSupport.idleUntil(() -> !results.isEmpty());
        return (ImagePack[]) results.get(0).getParcelableArray(NetworkService.DATA_IMAGE_PACKS);
    }

    /** The GET_AVAILABLE_PACKS request, its packs saved as StartupActivity saves them; returns the downloadable packs. */
    private ImagePack[] savePacks() throws Exception {
        ImagePack[] packs = getPacks();
        // The packs and their in-app info are both written before getDownloadablePacks reads them
        // back.
        helper.saveImagePacks(packs);
        helper.saveInappInfo(packs);
        return helper.getDownloadablePacks();
    }

    private List<Bundle> previews(ImagePack[] packs) {
        Bundle extras = new Bundle();
        extras.putParcelableArray(NetworkService.GROUP_INFO_KEY, packs);
        return request(NetworkService.RequestTypes.DOWNLOAD_PACK_PREVIEW, extras);
    }

    private List<Bundle> download(int groupId) {
        Bundle extras = new Bundle();
        extras.putInt(NetworkService.GROUP_ID_KEY, groupId);
        return request(NetworkService.RequestTypes.DOWNLOAD_PURCHASED_PACK, extras);
    }

    /** AsyncTask runs its tasks one after another: a later task runs once the earlier ones are done. */
    private static void awaitTasks() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // This task is queued behind every task already on the serial executor, so it runs only
        // after they finish. The following idle then runs whatever those tasks posted to the main
        // looper.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        TestSupport.idleUntil(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getAvailablePacksAnswersThePacksOfTheServer() throws Exception {
        ImagePack[] packs = getPacks();

        assertEquals(3, packs.length);
        assertEquals("Coral Pack", packs[0].getTitle());
        assertEquals("sticker_pack_4", packs[0].getInapp_name());
        assertEquals(4, packs[0].getGroupNo());
        assertEquals(1, packs[0].getFree());
        assertEquals(0, packs[2].getFree());
        // The zip URL must point back at this server, and the md5 must have 32 characters, the
        // length of a hex MD5 digest.
        assertTrue(packs[1].getZipurl().startsWith("http://127.0.0.1:" + server.getPort() + "/"));
        assertEquals(32, packs[1].getMd5().length());
    }

    @Test
    public void downloadPreviewStoresThePreviewsOfPacksNotYetPreviewedAndReportsEach() throws Exception {
        ImagePack[] packs = savePacks();
        // Group 4 is marked as already previewed, so the service must skip it: it reports no
        // bundle for 4 and stores no previews.
        helper.updatePreviewPackDownloaded(4, 1);
        // an earlier run that stopped half way stored one of Lime's previews
        byte[] png = Files.readAllBytes(new File("stubs/packserver/packs/lime/lime_circle.png").toPath());
        // Lime already holds one of its two previews, yet it must still be reported and end with
        // exactly two, so the stored one is not duplicated.
        helper.insertPreviewImage(png, "lime_circle.png", 5);

        List<Bundle> results = previews(packs);
        awaitTasks();

        List<Integer> reported = new ArrayList<>();
        for (Bundle b : results) reported.add(b.getInt(NetworkService.RESULT_DOWNLOADED_PACK_ID));
        // Only groups 5 and 6 are reported, in that order.
        assertEquals(Arrays.asList(5, 6), reported);
        assertEquals(0, helper.getAllPreviewImages(4).size());
        assertEquals(2, helper.getAllPreviewImages(5).size());
        assertEquals(2, helper.getAllPreviewImages(6).size());
        assertTrue(helper.getGroupPreviewDownloaded(6));
        // Storing previews alone does not mark the pack as downloaded.
        assertFalse(helper.isGroupDownloaded(6));
    }

    @Test
    public void downloadPackStoresItsStickersAndGroupAndMarksItDownloaded() throws Exception {
        savePacks();

        List<Bundle> results = download(4);
        TestSupport.idleUntil(() -> !results.isEmpty());

        assertEquals(4, results.get(0).getInt(NetworkService.RESULT_DOWNLOADED_PACK_GROUP));
        assertEquals(2, helper.getAllImagesByGroup(4).size());
        assertTrue(helper.imageExists("coral_triangle.png", 4));
        assertTrue(helper.groupExists(4));
        // Coral Pack is the fourth image group, at index 3, behind the three groups before it.
        assertEquals("Coral Pack", helper.getAllImageGroups(false).get(3).name);
        assertTrue(helper.isGroupDownloaded(4));
        // Three packs were downloadable; with Coral downloaded, two remain.
        assertEquals(2, helper.getDownloadablePacks().length);
    }

    @Test
    public void anUnreachableServerReportsFailuresAndNoCrash() throws Exception {
        ImagePack[] packs = savePacks();
        // Stopping the server after savePacks keeps the stored packs while every request below
        // fails to connect.
        server.stop();

        List<Bundle> list = request(NetworkService.RequestTypes.GET_AVAILABLE_PACKS, new Bundle());
        List<Bundle> previews = previews(packs);
        List<Bundle> pack = download(4);
        // One wait for the serial queue covers all three requests.
        awaitTasks();

        // one failure for the list (no packs in it) and one for group 4, in either order
        assertTrue(list.isEmpty());
        assertEquals(2, failures.size());
        String key = NetworkService.RESULT_DOWNLOADED_PACK_GROUP;
        // The list failure has no group and reads 0, while the download failure reads 4. Their sum
        // is 4 whichever failure came first.
        assertEquals(4, failures.get(0).getInt(key) + failures.get(1).getInt(key));
        assertTrue(previews.isEmpty());
        assertTrue(pack.isEmpty());
        // Neither the preview flag nor the download flag is set by the failed requests.
        assertFalse(helper.getGroupPreviewDownloaded(4));
        assertFalse(helper.isGroupDownloaded(4));
    }

    /** Turns the picker to Coral Pack's page and downloads the pack from there. */
    private View downloadCoralInPicker(PickImagePlayActivity activity) throws Exception {
        ViewPager pager = activity.findViewById(R.id.group_pager);
        int page = 0;
        while (!"Coral Pack".equals(pager.getAdapter().getPageTitle(page))) page++;
        pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        View coral = activity.findViewById(104);
        while (shadowOf(activity).getNextStartedService() != null) ; // the billing helper's bind

        coral.findViewById(R.id.downloadBtn).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        // Robolectric only records a started service's intent, so the test starts NetworkService
        // with that intent by hand.
        Robolectric.buildService(NetworkService.class, started).create().startCommand(0, 1);
        return coral;
    }

    @Test
    public void pickerDownloadOfAPreviewedFreePackShowsTheToastAndMakesItsStickersSelectable() throws Exception {
        List<Bundle> previewed = previews(savePacks());
        // Three reports, one per pack, mean every preview is stored before the picker opens.
        TestSupport.idleUntil(() -> previewed.size() == 3);
        PickImagePlayActivity activity = Robolectric.buildActivity(PickImagePlayActivity.class).setup().get();
        View coral = downloadCoralInPicker(activity);
        TestSupport.idleUntil(() -> "Sticker pack Coral Pack downloaded.".equals(ShadowToast.getTextOfLatestToast()));

        GridView grid = coral.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // Selects the second sticker, so done returns one child id in group "4", given as a
        // string.
        grid.performItemClick(null, 1, 1);
        activity.findViewById(R.id.doneBtn).performClick();
        ArrayList<SelectionResultModel> result = shadowOf(activity).getResultIntent()
                .getParcelableArrayListExtra(PickImagePlayActivity.RESULT_EXTRA);
        assertEquals("4", result.get(0).getGroupId());
        assertEquals(1, result.get(0).getChildIds().size());
    }

    @Test
    public void aPackZipWhoseMd5IsNotTheListedOneIsNotStoredAndThePickerSaysSo() throws Exception {
        ImagePack[] packs = getPacks();
        // Coral's listed md5 is replaced by Magenta's, so Coral's downloaded zip cannot match the
        // digest listed for it.
        packs[0].setMd5(packs[2].getMd5());
        helper.saveImagePacks(packs);
        helper.saveInappInfo(packs);
        List<Bundle> previewed = previews(helper.getDownloadablePacks());
        TestSupport.idleUntil(() -> previewed.size() == 3);
        PickImagePlayActivity activity = Robolectric.buildActivity(PickImagePlayActivity.class).setup().get();

        downloadCoralInPicker(activity);
        TestSupport.idleUntil(() -> "The sticker pack could not be downloaded.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(0, helper.getAllImagesByGroup(4).size());
        assertFalse(helper.isGroupDownloaded(4));
        // The group must not stay marked as downloading after the failed download.
        assertFalse(DataUtil.getInstance().isGroupDownloading(4));
    }
}
