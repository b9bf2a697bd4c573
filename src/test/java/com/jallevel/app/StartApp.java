package com.jallevel.app;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here, against the stand-in server that runs apart
 * (see the README): mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.preparePhone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        String startPage = shadowOf(webView).getLastLoadedUrl();
        AppHost.idleUntil(() -> ShadowToast.getLatestToast() != null || !startPage.equals(shadowOf(webView).getLastLoadedUrl()));
        System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl());
        for (int id : new int[]{R.id.optionsLl, R.id.callButton, R.id.qrButton}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + " visible: "
                    + (activity.findViewById(id).isShown()));
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
