/*
 * Checks what each screen does on launch without any server: the start URL, the "JSInterface"
 * bridge and hidden controls on MainActivity, and for both MainActivity and send, how links are
 * routed and which load errors blank the page. Links on the screen's own site stay in the web
 * view, while other sites go to an outside viewer.
 */
package com.jallevel.app;

import android.app.Activity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void opensTheStartPageWithTheBridgeAndHiddenControls() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // MainActivity's start page; send's page is checked in RecordingMapAndSendTest.
        assertEquals("https://app.fieldservice.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("JSInterface"));
        assertEquals(View.GONE, activity.findViewById(R.id.optionsLl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.backRecordLl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cancelButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnRecord).getVisibility());
    }

    /**
     * Every call on the proxy returns mainFrame, so isForMainFrame reports that value.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void otherSitesOpenOutsideTheBridgeAndOnlyAFailedPageBlanksIt() {
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, send.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            WebView webView = activity.findViewById(R.id.webView);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            String page = shadowOf(webView).getLastLoadedUrl();
            // A path under the loaded page returns false, so the web view loads it itself.
            assertFalse(client.shouldOverrideUrlLoading(webView, page + "/ordenes"));
            // Another host returns true, and an intent carrying the full URL, query included, is
            // started instead.
            assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/?resetSession=1"));
            assertEquals("https://other.example/?resetSession=1", shadowOf(activity).getNextStartedActivity().getDataString());

            // An error on a subresource leaves the loaded page as it is.
            client.onReceivedError(webView, request(false), null);
            assertEquals(page, shadowOf(webView).getLastLoadedUrl());
            // Only a main-frame error replaces the page with about:blank.
            client.onReceivedError(webView, request(true), null);
            assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        }
    }
}
