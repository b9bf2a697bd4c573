/*
 * Covers the recording controls and RecordingService, the map intent, launching from a work-order
 * notification, and the send screen's start. Bridge methods are called directly on the
 * "JSInterface" object taken from MainActivity's web view, and the results are read from
 * Robolectric shadows. Tests that need permissions call preparePhone first; the one that leaves it
 * out exercises the request path.
 */
package com.jallevel.app;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jallevel.app.Services.RecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Paths;

import server.GslServer;

import static com.jallevel.app.AppHost.BASE_URL;
import static com.jallevel.app.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingMapAndSendTest {

    /**
     * Robolectric's application, whose shadow records every service that is started or stopped.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * Builds a fresh activity into the field that visibility and recordIcon then read.
     */
    private MainActivity.GslJavaScriptInterface launchBridge() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        return (MainActivity.GslJavaScriptInterface) shadowOf(webView).getJavascriptInterface("JSInterface");
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int recordIcon() {
        ImageView button = activity.findViewById(R.id.btnRecord);
        // The resource id the drawable was created from tells the microphone icon from the stop
        // icon.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordButtonStartsThenStopsTheRecordingService() {
        AppHost.preparePhone();
        // With permissions granted, envioAudio shows the panel, the cancel button and the record
        // button.
        launchBridge().envioAudio("audio-7");
        assertEquals(View.VISIBLE, visibility(R.id.backRecordLl));
        assertEquals(View.VISIBLE, visibility(R.id.cancelButton));
        assertEquals(View.VISIBLE, visibility(R.id.btnRecord));

        // The first click starts RecordingService, switches to the stop icon and hides cancel, so
        // the recording can't be dropped halfway.
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(RecordingService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_media_stop, recordIcon());
        assertEquals(View.GONE, visibility(R.id.cancelButton));

        // The second click stops the service, restores the microphone icon and hides the controls.
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(RecordingService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_mic_white_36dp, recordIcon());
        assertEquals(View.GONE, visibility(R.id.btnRecord));
        assertEquals(View.GONE, visibility(R.id.backRecordLl));
    }

    @Test
    public void cancelHidesTheRecordingControls() {
        AppHost.preparePhone();
        launchBridge().envioAudio("audio-7");
        // Cancel before recording hides every control without starting a service.
        activity.findViewById(R.id.cancelButton).performClick();
        assertEquals(View.GONE, visibility(R.id.backRecordLl));
        assertEquals(View.GONE, visibility(R.id.cancelButton));
        assertEquals(View.GONE, visibility(R.id.btnRecord));
    }

    @Test
    public void audioWithoutPermissionsRequestsThemAndKeepsTheControlsHidden() {
        launchBridge().envioAudio("audio-7");
        // Without preparePhone nothing is granted, so three permissions are requested: as many as
        // checkPermissions asks for when none are granted.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(View.GONE, visibility(R.id.btnRecord));
        assertEquals(View.GONE, visibility(R.id.backRecordLl));
    }

    @Test
    public void recordingServiceRecordsTheMicrophoneUntilDestroyed() {
        // The static id is set before the service starts, because startRecording reads it for the
        // file name.
        MainActivity.audioID = "audio-7";
        // startCommand passes flags 0 and startId 1, which reaches startRecording because
        // mRecorder is still null.
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class).create().startCommand(0, 1);
        // The private recorder field is read by reflection to inspect its shadow.
        MediaRecorder recorder = ReflectionHelpers.getField(service.get(), "mRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        // The file lands in GSLRecorder on external storage, named from audioID with ".mp4".
        assertEquals(new File(Environment.getExternalStorageDirectory(), "GSLRecorder/audio-7.mp4").getPath(), shadow.getOutputPath());
        service.destroy();
        // destroy stops and then releases the recorder, which leaves the shadow released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
    }

    @Test
    public void openMapShowsTheCoordinates() {
        // Latitude and longitude are passed as strings and placed in the query unchanged, as the
        // expected URI shows.
        launchBridge().openMap("19.4326", "-99.1332");
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?q=loc:19.4326,-99.1332 (mapa)", map.getDataString());
    }

    @Test
    public void workOrderFromANotificationLoadsItAndSkipsTheRegistration() {
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first so the test can show that opening from a work order
        // clears it.
        notifications.notify(1, new Notification.Builder(application).setContentTitle("OT").build());
        Intent intent = new Intent(application, MainActivity.class).putExtra("idOT", "OT-42");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // With an "idOT" extra, the loaded page is the base URL plus "/" and the id.
        assertEquals(BASE_URL + "/OT-42", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // No permission request is made on this path, so the registration step is skipped.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void sendScreenOpensItsPortalAndRegistersThePhone() throws Exception {
        // The server serves the working directory, and the finally block frees port 8080 for the
        // next test.
        GslServer server = new GslServer(8080, Paths.get("."));
        try {
            AppHost.preparePhone();
            send screen = Robolectric.buildActivity(send.class).setup().get();
            WebView webView = screen.findViewById(R.id.webView);
            // The send screen opens its own portal rather than MainActivity's start page.
            assertEquals("https://app.portal.example", shadowOf(webView).getLastLoadedUrl());
            // The options row turning visible within the wait is what this test takes as the
            // phone's registration having completed.
            assertTrue(idleUntil(() -> screen.findViewById(R.id.optionsLl).getVisibility() == View.VISIBLE));
        } finally {
            server.stop();
        }
    }
}
