package com.daltedor.apper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.GridView;

import com.daltedor.apper.fileupload.FileUploadInterface;
import com.daltedor.apper.select.media.ImageGallaryActivity;

import java.io.File;
import java.nio.file.Files;

import media.MediaStoreProvider;
import upload.UploadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android would (MainApplication, then the launcher MainActivity) and prints what
 * MainActivity shows. Given -Dpictures=FOLDER it also plays the page and the user: it starts the
 * media store and upload server stand-ins, calls the bridge, taps -Dtaps in the picker the app
 * opens, presses OK and hands the result back, then prints what reached the WebView. Run it with
 * the commands in README.md; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView webView = shadowOf(activity.webView);
        System.out.println("page loaded: " + webView.getLastLoadedUrl());
        String bridge = MainActivity.JAVASCRIPT_INTERFACE_NAME;
        System.out.println("bridge: window." + bridge + " -> " + webView.getJavascriptInterface(bridge).getClass().getName());

        String pictures = System.getProperty("pictures");
        if (pictures == null)
            return;
        MediaStoreProvider.register(new File(pictures));
        File received = Files.createTempDirectory("received").toFile();
        try (UploadServer server = new UploadServer(Integer.getInteger("port", 0), received)) {
            boolean multi = Boolean.parseBoolean(System.getProperty("multi", "true"));
            FileUploadInterface uploader = (FileUploadInterface) webView.getJavascriptInterface(bridge);
            uploader.executeFileUpload(multi, Integer.getInteger("limit", 0), server.url(), "onUploaded", "");
            shadowOf(Looper.getMainLooper()).idle();

            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            ImageGallaryActivity picker = Robolectric.buildActivity(ImageGallaryActivity.class, request.intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            GridView grid = picker.findViewById(R.id.gallery_grid);
            for (String tap : System.getProperty("taps", "0").split(",")) {
                int position = Integer.parseInt(tap.trim());
                grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
            }
            if (!picker.isFinishing())
                picker.onOkClick(null);
            shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

            for (int i = 0; i < 300 && !webView.getLastLoadedUrl().startsWith("javascript:"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("upload server: " + server.url() + ", files kept in " + received);
            System.out.println("javascript to the page: " + webView.getLastLoadedUrl());
            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(notifications).getAllNotifications())
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
    }
}
