/*
 * Drives whole uploads through the app. Setup writes two PNGs into a folder registered with
 * MediaStoreProvider, starts an UploadServer on a free port and creates MainActivity. Each test
 * then calls the JavaScript bridge, acts as the user in ImageGallaryActivity, feeds the picker's
 * result back to MainActivity, and watches the WebView, the progress dialog and the notification.
 * Results arrive asynchronously, so the helpers alternate between idling the main looper and short
 * sleeps until the callback appears or the dialog is removed. Teardown closes the server.
 */
package com.daltedor.apper;

import static com.daltedor.apper.select.media.GalleryPickerTest.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.daltedor.apper.common.Constants;
import com.daltedor.apper.fileupload.FileUploadInterface;
import com.daltedor.apper.select.media.ImageGallaryActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import media.MediaStoreProvider;
import upload.UploadServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File pictures, received;
    UploadServer server;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void start() throws Exception {
        pictures = tmp.newFolder("pictures");
        received = tmp.newFolder("received");
        // Ages 1 and 2 make second.png the newer picture, so the newest-first grid puts it at
        // position 0 and first.png at position 1.
        picture(pictures, "first.png", 0xFFFF0000, 1);
        picture(pictures, "second.png", 0xFF0000FF, 2);
        MediaStoreProvider.register(pictures);
        // Port 0 lets the server pick a free port; server.url() reports the address the tests
        // upload to.
        server = new UploadServer(0, received);
        // setup runs create, start and resume, so the page is loaded and the bridge is registered
        // before any test calls it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Plays the page's call and the user's taps (OK in multi mode), and hands the result back. */
    ShadowActivity.IntentForResult callTheBridge(boolean multi, String url) {
        // Fetches the uploader exactly as the page's script reaches it, through the name
        // MainActivity registered.
        FileUploadInterface bridge = (FileUploadInterface) shadowOf(main.webView).getJavascriptInterface(MainActivity.JAVASCRIPT_INTERFACE_NAME);
        // Limit 0 means no cap on the number of choices, as the picker tests show; the callback is
        // named uploaded, which is the prefix awaitCallback looks for.
        bridge.executeFileUpload(multi, 0, url, "uploaded", "");
        // Idling lets any work the call queued on the main thread run before the test looks for
        // the started picker.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FileUploadInterface.REQUEST_FILE_CHOOSER, request.requestCode);
        // The default is the opposite of multi, so a missing extra fails the check instead of
        // passing by chance.
        assertEquals(multi, request.intent.getBooleanExtra(FileUploadInterface.EXTRA_IS_MULTI_SELECT, !multi));
        return request;
    }

    void pickAndUpload(boolean multi, String url, int... taps) {
        ShadowActivity.IntentForResult request = callTheBridge(multi, url);
        // The picker is built from the very intent MainActivity started, so it sees the same
        // extras.
        ImageGallaryActivity picker = Robolectric.buildActivity(ImageGallaryActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = picker.findViewById(R.id.gallery_grid);
        // The tap position is used directly as a child index. This works only because both items
        // are on screen.
        for (int tap : taps)
            grid.performItemClick(grid.getChildAt(tap), tap, 0);
        // In single mode the tap itself returns the result, so OK is pressed only in multi mode.
        if (multi)
            picker.onOkClick(null);
        // The result is always reported as RESULT_OK with the picker's result intent, because
        // MainActivity ignores any other result code.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** Waits for what the upload leaves: the page's callback, or nothing within the time. */
    String awaitCallback() throws InterruptedException {
        // 100 rounds of 30 ms give the upload about three seconds; null means no callback arrived,
        // and the cancel test relies on that.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(main.webView).getLastLoadedUrl();
            if (url.startsWith("javascript:uploaded("))
                return url.substring("javascript:uploaded(".length(), url.length() - 1);
            Thread.sleep(30);
        }
        return null;
    }

    /** Robolectric's removeDialog forgets the dialog without dismissing it. */
    Dialog progressDialog() {
        // A null result therefore means the uploader removed the dialog, which the tests read as
        // the upload having ended.
        return shadowOf(main).getDialogById(Constants.PROGRESS_DIALOG_UPLOAD);
    }

    Notification notification() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(415);
    }

    String notificationTitle() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void twoChosenImagesReachTheServerAndTheCallbackInIndexOrder() throws Exception {
        // Taps position 1 (first.png) and then position 0 (second.png); the callback must list
        // first.png at index 0, so the indices follow tap order.
        pickAndUpload(true, server.url(), 1, 0);
        // The dialog must already be showing right after the result is handed back, before the
        // upload completes.
        assertNotNull(progressDialog());

        JSONArray results = new JSONArray(awaitCallback());
        assertEquals(2, results.length());
        for (int i = 0; i < 2; i++) {
            JSONObject part = results.getJSONObject(i).getJSONArray("parts").getJSONObject(0);
            assertEquals(i, results.getJSONObject(i).getInt("index"));
            assertEquals(i == 0 ? "first.png" : "second.png", part.getString("filename"));
            assertEquals("image/png", part.getString("contentType"));
            File sent = new File(pictures, part.getString("filename"));
            // Byte-for-byte equality shows the server stored each file unchanged under its
            // original name.
            assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(new File(received, sent.getName()).toPath()));
        }
        assertNull(progressDialog());
        // After a success the dialog is gone and the notification title starts with the file
        // count, 2.
        assertTrue(notificationTitle().startsWith("2"));

        // Tapping the notification of a finished upload must open MainActivity.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void oneImageGivesOneObjectWithoutIndex() throws Exception {
        // In single mode, tapping position 0 picks the newest picture, second.png; a single file
        // gives a bare object instead of an array.
        pickAndUpload(false, server.url(), 0);
        JSONObject result = new JSONObject(awaitCallback());
        assertFalse(result.has("index"));
        assertEquals("second.png", result.getJSONArray("parts").getJSONObject(0).getString("filename"));
    }

    @Test
    public void aFileGivenAsIntentDataIsUploadedAsAnItemOfThatFile() throws Exception {
        // Skips the picker and returns an Intent whose data is a media URI with id 1; the uploader
        // must resolve it to first.png.
        ShadowActivity.IntentForResult request = callTheBridge(false, server.url());
        Uri first = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(first));
        assertEquals("first.png", new JSONObject(awaitCallback()).getJSONArray("parts").getJSONObject(0).getString("filename"));
    }

    @Test
    public void serverErrorOrAReplyThatIsNotJsonRemovesTheDialogAndCancels() throws Exception {
        // A bare JDK server that answers every request with the plain text OK, which is not the
        // JSON reply the upload expects.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        plain.start();
        try {
            // Two kinds of failure: a path that UploadServer does not serve, and a 200 reply whose
            // body is not JSON.
            for (String url : new String[] {server.url().replace("/upload", "/missing"),
                    "http://127.0.0.1:" + plain.getAddress().getPort() + "/upload"}) {
                pickAndUpload(false, url, 0);
                assertNotNull(progressDialog());
                // Polls up to 100 times, 30 ms apart, for the uploader to remove the dialog.
                for (int i = 0; i < 100 && progressDialog() != null; i++) {
                    Thread.sleep(30);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertNull(url, progressDialog());
                assertEquals("업로드가 취소되었습니다", notificationTitle());
                // A failed upload must not call the page's callback.
                assertFalse(shadowOf(main.webView).getLastLoadedUrl().startsWith("javascript:"));
            }
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheUploadAndACloudUploadsTapReloads() throws Exception {
        pickAndUpload(false, server.url() + "?to=cloud", 0);
        // The notification's tap intent is captured now, while the cloud upload is still in
        // progress.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        // What the user's cancel runs, before any response can be delivered on the main looper.
        shadowOf(progressDialog()).getOnCancelListener().onCancel(progressDialog());
        assertEquals("업로드가 취소되었습니다", notificationTitle());
        // A null from awaitCallback confirms that no callback reached the page within its three
        // seconds.
        assertNull(awaitCallback());

        // Delivering the saved tap intent to the running activity must reload the page exactly
        // once, so that intent must carry isReload.
        controller.newIntent(tap);
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
    }
}
