/*
 * Starts MainActivity under Robolectric and checks three things: it loaded the upload page, it
 * registered its own uploader object as the page's bridge under the fixed interface name, and it
 * runs inside the app's MainApplication.
 */
package com.daltedor.apper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.daltedor.apper.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThePageWithTheUploaderBridge() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView webView = shadowOf(activity.webView);

        assertEquals(Constants.FILE_UPLOAD_PAGE_URL, webView.getLastLoadedUrl());
        assertSame(activity.fileUploader, webView.getJavascriptInterface(MainActivity.JAVASCRIPT_INTERFACE_NAME));
        // MainApplication.getInstance must return the very application object Robolectric created
        // for this activity.
        assertSame(activity.getApplication(), MainApplication.getInstance());
    }
}
