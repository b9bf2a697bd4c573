package com.jallevel.app;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void opensTheStartPageWithTheBridgeAndHiddenControls() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://app.fieldservice.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("JSInterface"));
        assertEquals(View.GONE, activity.findViewById(R.id.optionsLl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.backRecordLl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cancelButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnRecord).getVisibility());
    }
}
