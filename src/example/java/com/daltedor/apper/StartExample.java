package com.daltedor.apper;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android would (MainApplication, then the launcher MainActivity) and prints what
 * MainActivity shows. Run it with the command in README.md; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView webView = shadowOf(activity.webView);
        System.out.println("page loaded: " + webView.getLastLoadedUrl());
        String bridge = MainActivity.JAVASCRIPT_INTERFACE_NAME;
        System.out.println("bridge: window." + bridge + " -> " + webView.getJavascriptInterface(bridge).getClass().getName());
    }
}
