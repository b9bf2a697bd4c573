/*
 * Drives file downloads and photo uploads end to end against a GslServer on port 8080 that serves
 * a temporary "files" folder. Downloads start from links intercepted in the web view of
 * MainActivity or of send. Photos start from the page's JavaScript bridge and come back as a
 * picker result. Each test begins once the launch has produced its single toast. Failure cases
 * also use a local HttpServer on a free port and a stopped GslServer.
 */
package com.jallevel.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.GslServer;

import static com.jallevel.app.AppHost.BASE_URL;
import static com.jallevel.app.AppHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadAndPhotoTest {

    /**
     * A fresh folder per test, deleted afterwards, so files from one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GslServer server;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() throws Exception {
        // The server starts before the activity so that requests sent during launch find it
        // listening.
        server = new GslServer(8080, folder.newFolder("files").toPath());
        AppHost.preparePhone();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        // Launch must produce exactly one toast within the wait. Resetting afterwards means that
        // later toasted checks only see toasts from the step under test.
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 1));
        ShadowToast.reset();
    }

    @After
    public void stop() {
        // photoUploadErrorPaths stops the server itself and clears the field, so null here avoids
        // a second stop.
        if (server != null) {
            server.stop();
        }
    }

    private void openLink(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // True means the app takes the link instead of letting the web view load it, and a dialog
        // must then be showing.
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private send launchSend() throws Exception {
        send screen = Robolectric.buildActivity(send.class).setup().get();
        // The options row turning visible within the wait marks the send screen as ready.
        assertTrue(idleUntil(() -> screen.findViewById(R.id.optionsLl).getVisibility() == View.VISIBLE));
        return screen;
    }

    @Test
    public void downloadIsSavedUnderGslAndOpened() throws Exception {
        byte[] pdf = "%PDF-1.4 manual".getBytes(StandardCharsets.UTF_8);
        // The file is written into the folder the server was given, so the "archivo" parameter can
        // name it.
        Files.write(folder.getRoot().toPath().resolve("files/manual.pdf"), pdf);
        send portal = launchSend();
        // Both screens must handle a download link the same way.
        for (Activity screen : new Activity[]{activity, portal}) {
            openLink(screen.findViewById(R.id.webView), BASE_URL + "/descarga?archivo=manual.pdf");
            Dialog first = ShadowDialog.getLatestDialog();
            openLink(screen.findViewById(R.id.webView), BASE_URL + "/descarga?archivo=manual.pdf");
            // Opening the same link again closes the first dialog instead of stacking a second
            // one.
            assertFalse(first.isShowing());
            // Both clicks finish their download, so two viewer intents must be started, one per
            // answer.
            for (int answer = 0; answer < 2; answer++) {
                assertTrue(idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
                Intent view = shadowOf(screen).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                // The file is offered through a content URI of the app's provider under "gsl",
                // with the type taken from the ".pdf" name.
                assertEquals("content://com.jallevel.app.provider/gsl/manual.pdf", view.getDataString());
                assertEquals("application/pdf", view.getType());
            }
            // The saved bytes must equal the served bytes, at gsl/manual.pdf on external storage.
            assertArrayEquals(pdf, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "gsl/manual.pdf").toPath()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void downloadErrorsHideTheProgressTellTheUserAndWriteNothingOutsideGsl() throws Exception {
        // Port 0 picks a free port. "/named" sends the file name "../x" in Content-Disposition,
        // every other path sends no name, and both return a one-byte body.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/named")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"../x\"");
            }
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('x');
            exchange.close();
        });
        other.start();
        String failed = RuntimeEnvironment.getApplication().getString(R.string.gls_download_error);
        String base = "http://localhost:" + other.getAddress().getPort();
        try {
            for (Activity screen : new Activity[]{activity, launchSend()}) {
                // A file the server does not have must also end with the dialog hidden.
                openLink(screen.findViewById(R.id.webView), BASE_URL + "/descarga?archivo=missing.pdf");
                assertTrue(idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
                // Both a hostile name and a missing name must hide the dialog and show the
                // download-error toast.
                for (String url : new String[]{base + "/named?archivo=x", base + "/?archivo=x"}) {
                    ShadowToast.reset();
                    openLink(screen.findViewById(R.id.webView), url);
                    assertTrue(idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
                    assertTrue(toasted(failed));
                }
                // No viewer is started for any of the failed downloads.
                assertNull(shadowOf(screen).getNextStartedActivity());
            }
        } finally {
            // stop(0) closes at once without waiting for open exchanges.
            other.stop(0);
        }
        // Used as given, "../x" under "gsl" would resolve to "x" at the storage root, so that file
        // must not exist.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "x").exists());
    }

    private void pickPhoto(File file) {
        ((MainActivity.GslJavaScriptInterface) shadowOf(webView).getJavascriptInterface("JSInterface"))
                .envioFoto("cerrada", "17");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(99, picker.requestCode);
        // The chooser wraps an ACTION_GET_CONTENT intent in EXTRA_INTENT.
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked file is delivered as the chooser's result, the same way a real picker would
        // return it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private File jpeg() throws Exception {
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8×8 bitmap compressed as JPEG at quality 90 gives a file that decodes as an
            // image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedPhotoIsUploadedAndHandedToThePage() throws Exception {
        pickPhoto(jpeg());
        String success = RuntimeEnvironment.getApplication().getString(R.string.gls_data_upload_photo_success);
        assertTrue(idleUntil(() -> toasted(success)));
        // The expected address is built from the id and estado passed to envioFoto.
        String url = BASE_URL + "/fotos/17/cerrada.jpg";
        // After the upload, the page's carga function must be called with the stored photo's URL.
        assertEquals("carga('" + url + "')", shadowOf(webView).getLastEvaluatedJavascript());
        try (InputStream in = new URL(url).openStream()) {
            byte[] stored = in.readAllBytes();
            // The served file must begin with 0xFF 0xD8, the first two bytes of every JPEG, so the
            // stored upload is an image.
            assertEquals(0xFF, stored[0] & 0xFF);
            assertEquals(0xD8, stored[1] & 0xFF);
        }
        // The progress dialog must be gone once the upload is finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void photoUploadErrorPaths() throws Exception {
        // The shadow decoder then returns null for bad data, so the empty file fails to decode.
        // Its toast is checked without waiting because it appears without a network round trip.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        pickPhoto(folder.newFile("not-an-image.jpg"));
        assertTrue(toasted("No fue posible cargar las fotos"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the server stopped, the upload fails at the network level: the "not sent" toast
        // appears and no JavaScript is run.
        server.stop();
        server = null;
        pickPhoto(jpeg());
        String notSent = RuntimeEnvironment.getApplication().getString(R.string.gls_data_no_sent);
        assertTrue(idleUntil(() -> toasted(notSent)));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }
}
