package com.jallevel.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.jallevel.app.Services.GslFirebaseInstanceIdService;
import com.jallevel.app.utils.GslUitils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.Arrays;

import server.GslServer;

import static com.jallevel.app.AppHost.BASE_URL;
import static com.jallevel.app.AppHost.IMEI;
import static com.jallevel.app.AppHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private GslServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new GslServer(8080, Paths.get("."), "CODE-1");
        AppHost.preparePhone();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String lastUrl() {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private boolean toasted(int text) {
        return application.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private void launchUnregistered() throws Exception {
        launch();
        assertTrue(idleUntil(() -> visibility(R.id.optionsLl) == View.VISIBLE));
    }

    @Test
    public void unregisteredPhoneGetsTheOptionsBarAndTheSupportNumber() throws Exception {
        launchUnregistered();
        assertTrue(toasted(R.string.gls_data_sent_error_register));
        assertEquals(View.VISIBLE, visibility(R.id.callButton));
        assertEquals(View.VISIBLE, visibility(R.id.qrButton));
        assertEquals(GslServer.CCP, GslUitils.getCCPPhoneNumber(activity));
        assertFalse(GslUitils.getOnRegister(activity));
    }

    @Test
    public void registeredPhoneStoresItsTokenAndLoadsItsInfoPage() throws Exception {
        assertEquals("1", server.register(IMEI));
        launch();
        assertTrue(idleUntil(() -> lastUrl().contains("/info")));
        String token = "9cf00ab892efe3a25a2b13b1cb7cc8ed"; // md5(md5("1" + IMEI))
        assertEquals(BASE_URL + "/info?imei=" + IMEI + "&id=1&token=" + token, lastUrl());
        assertEquals(View.GONE, visibility(R.id.optionsLl));
        SharedPreferences preferences = activity.getSharedPreferences("gsl_preferences", Context.MODE_PRIVATE);
        assertEquals("1", preferences.getString("id", null));
        assertEquals(token, preferences.getString("token", null));
        assertTrue(GslUitils.getOnRegister(activity));
    }

    @Test
    public void missingPhoneStatePermissionIsRequestedAndAGrantSends() throws Exception {
        shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(44500, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(44500, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(idleUntil(() -> visibility(R.id.optionsLl) == View.VISIBLE));
    }

    @Test
    public void withoutNetworkTheDialogShowsAndOnlyTheNextResumeWithNetworkSends() throws Exception {
        server.register(IMEI);
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, send.class)) {
            shadowOf(connectivity).setActiveNetworkInfo(null);
            ActivityController<? extends Activity> screenController = Robolectric.buildActivity(screen).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());

            shadowOf(connectivity).setActiveNetworkInfo(network);
            screenController.pause().resume();
            assertFalse(dialog.isShowing());
            WebView webView = screenController.get().findViewById(R.id.webView);
            assertTrue(idleUntil(() -> shadowOf(webView).getLastLoadedUrl().contains("/info")));
            screenController.pause().resume();
            assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/info"));
        }
    }

    @Test
    public void serverDownGivesTheNotSentToast() throws Exception {
        server.stop();
        server = null;
        launch();
        assertTrue(idleUntil(() -> toasted(R.string.gls_data_no_sent)));
    }

    @Test
    public void tokenRefreshSendsAgainOnlyWhileUnregistered() throws Exception {
        // A new process on a phone: no receivers left by the activities of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        launchUnregistered();
        assertEquals(1, ShadowToast.shownToastCount());
        server.register(IMEI);
        Robolectric.buildService(GslFirebaseInstanceIdService.class).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> lastUrl().contains("/info")));

        server.stop();
        server = null;
        Robolectric.buildService(GslFirebaseInstanceIdService.class).create().startCommand(0, 2);
        assertFalse(idleUntil(1000, () -> ShadowToast.shownToastCount() > 1));

        GslUitils.resetRegister(activity);
        controller.destroy();
        Robolectric.buildService(GslFirebaseInstanceIdService.class).create().startCommand(0, 3);
        assertFalse(idleUntil(1000, () -> ShadowToast.shownToastCount() > 1));
    }

    @Test
    public void callButtonDialsTheSupportNumberFromTheServer() throws Exception {
        launchUnregistered();
        activity.findViewById(R.id.callButton).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + GslServer.CCP, dial.getDataString());
    }

    @Test
    public void callButtonWithoutPermissionsRequestsThemAndDialsNothing() throws Exception {
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        launchUnregistered();
        activity.findViewById(R.id.callButton).performClick();
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_DIAL, started.getAction());
        }
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private void scan(String contents) {
        activity.findViewById(R.id.qrButton).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    @Test
    public void scannedIssuedCodeRegistersThePhoneAndLoadsTheInfoPage() throws Exception {
        launchUnregistered();
        scan("CODE-1");
        assertTrue(idleUntil(() -> lastUrl().contains("/info")));
        assertTrue(lastUrl().contains("imei=" + IMEI + "&id=" + server.register(IMEI) + "&"));
        assertEquals(View.GONE, visibility(R.id.optionsLl));
    }

    @Test
    public void scannedUnknownCodeKeepsTheOptionsBar() throws Exception {
        launchUnregistered();
        scan("CODE-2");
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 2));
        assertTrue(toasted(R.string.gls_data_sent_error_register));
        assertEquals(View.VISIBLE, visibility(R.id.optionsLl));
        assertFalse(GslUitils.getOnRegister(activity));
    }

    @Test
    public void resetSessionLinkOrPageCallClearsTheRegistration() throws Exception {
        server.register(IMEI);
        launch();
        assertTrue(idleUntil(() -> GslUitils.getOnRegister(activity)));
        WebView webView = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, BASE_URL + "/salir?resetSession=1"));
        assertFalse(GslUitils.getOnRegister(activity));
        assertEquals(View.VISIBLE, visibility(R.id.optionsLl));

        GslUitils.setOnRegister(activity);
        activity.findViewById(R.id.optionsLl).setVisibility(View.GONE);
        ((MainActivity.GslJavaScriptInterface) shadowOf(webView).getJavascriptInterface("JSInterface")).resetSession();
        assertFalse(GslUitils.getOnRegister(activity));
        assertEquals(View.VISIBLE, visibility(R.id.optionsLl));
    }
}
