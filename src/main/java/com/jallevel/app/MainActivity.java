/*
 * Hosts the app's web pages in a WebView and gives them native features through a JavaScript
 * bridge: map links, photo upload, audio recording and session reset. Device registration runs
 * through sendData, which needs the phone-state permission and a network, sends IMEI, phone number
 * and push token, and on success stores an ID and derived token and then loads the data page. When
 * the server rejects the device, call and QR options appear, and a scanned QR goes through
 * registerFromQR before sendData runs again. Scanner and image-picker results both return through
 * onActivityResult, where the scanner's parser tells them apart. fotoID and _estado, set from the
 * page, must be in place before a picked photo is uploaded, and every sendData retry reuses
 * tokenFireBase.
 */
package com.jallevel.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jallevel.app.Services.BaseVolleyRequest;
import com.jallevel.app.Services.RecordingService;
import com.jallevel.app.core.GslAppController;
import com.jallevel.app.core.GslAppShared;
import com.jallevel.app.entities.GslParameterInfo;
import com.jallevel.app.entities.GslServiceErrorResponse;
import com.jallevel.app.entities.GslServiceSuccessResponse;
import com.jallevel.app.entities.GslUploadPhotoResponse;
import com.jallevel.app.utils.GslUitils;
import com.melnykov.fab.FloatingActionButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import static android.Manifest.permission.READ_PHONE_STATE;

public class MainActivity extends GslBaseActivity {

    private WebView webView;
    private Button callButton;
    private View optionsLl;
    private Button qrButton;
    /**
     * Number used by the dial button; it is filled from the server's CCP value when registration
     * is rejected, and from stored preferences on a session reset.
     */
    private String currentCCPPhoneNumber = "";
    /**
     * Work-order photo id and state passed by the page in envioFoto; they are read back when the
     * picked image is uploaded and stay set until the next call.
     */
    private String fotoID = "";
    private String _estado = "";
    /**
     * Set only while a no-network dialog is showing; onResume treats a non-null value as the sign
     * to retry, then clears it.
     */
    private AlertDialog netWorkDialog;
    private Button cancelButton;
    /**
     * Latest push token, taken from registerFCM or the token broadcast; it may still be null when
     * a retry of sendData sends it.
     */
    private String tokenFireBase;
    private FloatingActionButton mRecordButton = null;
    private TextView mRecordingPrompt;
    private int mRecordPromptCount = 0;
    /**
     * True when the next press of the record button starts a recording; the click handler flips it
     * after each onRecord call.
     */
    private boolean mStartRecording = true;
    private boolean mPauseRecording = true;
    /**
     * Request code that ties the permission result back to sendData.
     */
    private static final int REQUEST_PHONE_STATE = 44500;
    /**
     * Id of the item the next recording belongs to, set by the page through envioAudio; being
     * static, it can be read from other classes without this activity.
     */
    public static String audioID = "";
    private View backRecordLl;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        backRecordLl = findViewById(R.id.backRecordLl);
        webView = findViewById(R.id.webView);
        callButton = findViewById(R.id.callButton);
        optionsLl = findViewById(R.id.optionsLl);
        qrButton = findViewById(R.id.qrButton);
        cancelButton = findViewById(R.id.cancelButton);

        mRecordButton = findViewById(R.id.btnRecord);
        mRecordButton.setColorNormal(getResources().getColor(R.color.colorPrimary));
        mRecordButton.setColorPressed(getResources().getColor(R.color.colorPrimaryDark));

        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses alternate between start and stop: the first press passes true and
                // starts, the second passes false and stops, which leaves the flag at true for the
                // next recording.
                onRecord(mStartRecording);
                mStartRecording = !mStartRecording;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);

        GslJavaScriptInterface jsInterface = new GslJavaScriptInterface(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposed to page JavaScript as "JSInterface"; every @JavascriptInterface method below is
        // callable by the loaded page, which shouldOverrideUrlLoading keeps to the app's own sites.
        webView.addJavascriptInterface(jsInterface, "JSInterface");
        // Caching is off here and onPageFinished also clears the cache, so each load fetches the
        // page from the server again.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // Start page; when the intent carries idOT, a work-order page replaces it further down in
        // onCreate.
        webView.loadUrl("https://app.fieldservice.example");
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setScrollContainer(false);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                view.clearCache(true);
            }

            // HTTP error statuses are ignored, so whatever page the server sent with the error
            // stays on screen.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }

            // Older platform versions call this overload; on newer ones the request-based overload
            // below is called instead.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A page that fails to load is replaced with a blank one; the page comes back only
                // when onResume reloads it after a network dialog.
                view.loadUrl("about:blank");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed image or script leaves the page as it is.
                if (request.isForMainFrame()) {
                    view.loadUrl("about:blank");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error replaces the requested page with a blank one.
                view.loadUrl("about:blank");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other sites open in the browser, so only the app's own pages reach JSInterface.
                if (openedOutside(url, "https://app.fieldservice.example")) {
                    return true;
                }
                // A link whose URL contains resetSession clears the stored registration and shows
                // the call and QR options instead of being loaded.
                if (url.contains("resetSession")) {
                    resetSessionActive();
                    return true;
                }
                // Download links are fetched with Volley and then opened; the WebView stays on its
                // page.
                if (url.contains("archivo=")) {
                    try {
                        // The progress dialog stays up until createLocalFile, downloadFailed or
                        // the error listener hides it.
                        showProgress();
                        Toast.makeText(MainActivity.this, "Descargado...", Toast.LENGTH_SHORT).show();

                        RequestQueue queue = GslAppController.getRequestQueue();
                        // The listener receives the raw NetworkResponse, so both the headers and
                        // the body bytes are at hand.
                        BaseVolleyRequest br = new BaseVolleyRequest(url, new Response.Listener<NetworkResponse>() {
                            @Override
                            public void onResponse(NetworkResponse response) {

                                // Needs a Content-Disposition header with "filename=". Without it
                                // nothing is saved and the user is told.
                                String disposition = response.headers.get("Content-Disposition");
                                if (disposition == null || disposition.split("filename=").length < 2) {
                                    downloadFailed();
                                    return;
                                }
                                // Example: the header attachment; filename="informe.pdf" splits
                                // into two parts, part 1 is "informe.pdf" with its quotes, and
                                // removing them leaves informe.pdf.
                                String fileName = response.headers.get("Content-Disposition").split("filename=")[1];
                                fileName = fileName.replace("\"", "");
                                // Wraps the body bytes so createLocalFile can copy them to disk in
                                // 1 KB chunks.
                                InputStream is = new ByteArrayInputStream(response.data);
                                createLocalFile(is, fileName);

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("Volley", error.toString());
                                // Unlike the missing-header path, a network failure shows no
                                // toast; only the progress dialog is hidden.
                                hideProgress();
                            }
                        });
                        // 25 second timeout, no retries, default backoff.
                        br.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        queue.add(br);

                    } catch (Exception ex){
                        // The exception is recorded but not shown, and the link is still consumed
                        // by returning true, so the WebView does not navigate to it.
                        ex.fillInStackTrace();
                    }
                    return true;
                }

                // Any other link loads inside the WebView as usual.
                return false;
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler stops here when GslUitils.checkPermissions reports that permissions
                // are missing.
                if (!GslUitils.checkPermissions(MainActivity.this)) return;


                // ACTION_DIAL opens the dialer with the CCP number filled in; the user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", currentCCPPhoneNumber, null));
                startActivity(intent);
            }
        });

        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GslUitils.checkPermissions(MainActivity.this)) return;
                // The scan result comes back through onActivityResult, where the QR text followed
                // by the IMEI is passed to registerFromQR.
                IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
                integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                integrator.setPrompt("Escanea el código");
                integrator.setOrientationLocked(false);
                integrator.setBeepEnabled(false);
                integrator.initiateScan();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button only dismisses a recording panel that has not started, because
                // onRecord hides this button as soon as a recording begins.
                MainActivity.this.cancelButton.setVisibility(View.GONE);
                MainActivity.this.backRecordLl.setVisibility(View.GONE);
                mRecordButton.setImageResource(R.drawable.ic_mic_white_36dp);
                mRecordButton.setVisibility(View.GONE);
            }
        });

        // With an idOT extra of, for example, 17, the page loaded is gsl_base_url + "/17" and all
        // of the app's notifications are cleared; registration is not started on this path.
        if (getIntent().hasExtra("idOT")) {
            String url = String.format("%s/%s", getString(R.string.gsl_base_url), getIntent().getStringExtra("idOT"));
            webView.loadUrl(url);
            NotificationManager nMgr = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancelAll();
        } else {
            // Without idOT, the activity listens for token broadcasts and first tries to register
            // with the token it already holds.
            LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
            registerFCM();
        }
    }

    /**
     * Writes the downloaded bytes under external storage "gsl" and opens them with a viewer. The
     * progress is hidden on both the open and the IOException path, which also tells the user.
     */
    private void createLocalFile(InputStream input, String fileName) {
        try {
            String extStorageDirectory = Environment.getExternalStorageDirectory()
                    .toString();
            File folder = new File(extStorageDirectory, "gsl");
            // The result of mkdir is not checked: an existing folder is fine, and a folder that
            // could not be made surfaces as an IOException when the file is created.
            folder.mkdir();


            // A name that leads outside the gsl folder throws an IOException here, which ends in
            // downloadFailed.
            File file = fileInside(folder, fileName);
            // createNewFile returns false for a file that already exists; the FileOutputStream
            // then overwrites its contents.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);

            int read;
            byte[] bytes = new byte[1024];
            // The loop ends when read returns -1 at end of stream; each pass writes only the count
            // actually read.
            while ((read = input.read(bytes)) > 0) {
                fos.write(bytes, 0, read);
            }
            // The stream is closed before the viewer starts, so the file is complete when another
            // app opens it.
            fos.close();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type may be null when the extension is unknown to the platform.
            String mimeType = getMimeType(fileName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(
                        getApplicationContext(),
                        this.getPackageName() + ".provider",
                        file);
                intent.setDataAndType(contentUri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(file), mimeType);
            }
            try {
                hideProgress();
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Reached when no installed app handles this data and type; the saved file stays
                // in the gsl folder.
                Toast.makeText(getApplicationContext(), "No se reconoce el tipo de archivo.", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            downloadFailed();
        }
    }

    /**
     * Looks up a MIME type by the extension in the URL or name; for example, informe.pdf gives
     * application/pdf, and the result is null when the platform's map does not know the extension.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads and re-sends registration only if a no-network dialog had been shown, i.e.
        // returning from network settings; the dialog reference is then cleared.
        if (GslUitils.isNetworkAvailable(this)) {
            if (netWorkDialog != null) {
                netWorkDialog.dismiss();
                netWorkDialog = null;
                webView.loadUrl("https://app.fieldservice.example");
                sendData(tokenFireBase);
            }
        }
    }

    /**
     * Lower-cased extension of a URL: the query is cut at '?', the text after the last '.' is
     * taken, and that is cut at '%' or '/'. For example, .../Doc.PDF?v=2 gives pdf, a.b/c gives b,
     * and a URL with no dot gives null.
     */
    private String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }

    private void registerFCM() {
        try {
            // getToken returns null until a token has been generated; sending then waits for
            // tokenReceiver or a later retry.
            tokenFireBase = FirebaseInstanceId.getInstance().getToken();
            if (tokenFireBase != null) {
                sendData(tokenFireBase);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registration passes three gates in order: phone-state permission, network, then the server
     * call. A missing permission triggers a request whose grant re-enters here through
     * onRequestPermissionsResult, and a missing network leaves a dialog that onResume uses to
     * retry.
     */
    private void sendData(final String token) {

        if (!GslUitils.isPhoneStatePermissionGranted(this)) {
            ActivityCompat.requestPermissions(this, new String[]{READ_PHONE_STATE}, REQUEST_PHONE_STATE);
            return;
        }

        if (!GslUitils.isNetworkAvailable(this)) {
            netWorkDialog = GslUitils.showNotInternetProviderEnableDialog(this);
            return;
        }
        // IMEI and phone number are read through GslUitils, which needs the phone-state permission
        // checked above.
        GslParameterInfo info = new GslParameterInfo();
        info.setImei(GslUitils.getImei(this));
        info.setPhoneNumber(GslUitils.getPhoneNumber(this));
        info.setFirebaseToken(token);
        Log.v("", "IMEI: " + GslUitils.getImei(this));
        GslAppShared.OnSendPhoneDataListener onSendPhoneDataListener = new GslAppShared.OnSendPhoneDataListener() {
            @Override
            public void onSuccess(GslServiceSuccessResponse response) {
                // When the server rejects the device, the call and QR options appear with the CCP
                // number from the response, so the user can phone or scan a code to register.
                if (!response.isSuccess()) {
                    Toast.makeText(MainActivity.this, getString(R.string.gls_data_sent_error_register), Toast.LENGTH_LONG).show();
                    optionsLl.setVisibility(View.VISIBLE);
                    currentCCPPhoneNumber = response.getCCP();
                    GslUitils.setCCPPhoneNumber(MainActivity.this, currentCCPPhoneNumber);
                    return;
                }
                GslUitils.setCCPPhoneNumber(MainActivity.this, response.getCCP());
                optionsLl.setVisibility(View.GONE);
                // The session token is md5 applied twice to the ID followed by the IMEI: with ID
                // 12 and IMEI 3456, md5 is taken of "123456" and then md5 of that result.
                String imeiToken = String.format("%s%s", response.getID(), response.getIMEI());
                String semiToken = GslUitils.md5(imeiToken);
                String token = GslUitils.md5(semiToken);
                // Marking the device as registered stops tokenReceiver from sending later tokens.
                GslUitils.setOnRegister(MainActivity.this);
                GslUitils.setId(MainActivity.this, response.getID());
                GslUitils.setToken(MainActivity.this, token);
                // The page URL is gsl_base_url followed by gsl_data_info_url, formatted with the
                // IMEI, the ID and the token in that order.
                String url = String.format("%s%s", getString(R.string.gsl_base_url), String.format(getString(R.string.gsl_data_info_url), response.getIMEI(), response.getID(), token));
                webView.loadUrl(url);
            }

            @Override
            public void onFailed(GslServiceErrorResponse response) {
                Toast.makeText(MainActivity.this, getString(R.string.gls_data_no_sent), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String response) {
            }
        };

        // The result arrives later through the listener; nothing after this call waits for it.
        GslAppController.getMainDataProvider().sendPhoneData(info, onSendPhoneDataListener);
    }

    /**
     * Sends the scanned code, built in onActivityResult, to the server. Once the server accepts
     * it, the CCP number is stored and sendData runs to finish registering with the current token.
     * The network check works the same way as in sendData.
     */
    private void registerFromQR(String qr) {
        if (!GslUitils.isNetworkAvailable(this)) {
            netWorkDialog = GslUitils.showNotInternetProviderEnableDialog(this);
            return;
        }
        GslAppShared.OnRegisterFromQRListener onRegisterFromQRListener = new GslAppShared.OnRegisterFromQRListener() {
            @Override
            public void onSuccess(GslServiceSuccessResponse response) {
                if (!response.isSuccess()) {
                    Toast.makeText(MainActivity.this, getString(R.string.gls_data_sent_error_register), Toast.LENGTH_LONG).show();
                    optionsLl.setVisibility(View.VISIBLE);
                    currentCCPPhoneNumber = response.getCCP();
                    GslUitils.setCCPPhoneNumber(MainActivity.this, currentCCPPhoneNumber);
                    return;
                }
                GslUitils.setCCPPhoneNumber(MainActivity.this, response.getCCP());
                sendData(tokenFireBase);
            }

            @Override
            public void onFailed(GslServiceErrorResponse response) {
                Toast.makeText(MainActivity.this, getString(R.string.gls_data_no_sent), Toast.LENGTH_LONG).show();
            }
        };
        GslAppController.getMainDataProvider().registerFromQR(qr, onRegisterFromQRListener);
    }


    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast with a non-null token extra replaces the stored token; it is sent
            // only while the device is not yet registered.
            String token = intent.getStringExtra("token");
            if (token != null) {
                tokenFireBase = token;
                if (!GslUitils.getOnRegister(MainActivity.this)) {
                    sendData(token);
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PHONE_STATE) {
            // Only the phone-state request is handled here. A grant resumes registration with the
            // stored token, while a denial leaves it stopped until sendData runs again.
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                sendData(tokenFireBase);
            }
        }
    }

    public class GslJavaScriptInterface {

        private Activity activity;

        public GslJavaScriptInterface(Activity activity) {
            this.activity = activity;
        }

        /**
         * A page call without coordinates lands on this overload and does nothing.
         */
        @JavascriptInterface
        public void openMap() {
        }

        @JavascriptInterface
        public void openMap(String lt, String lg) {
            try {
                // Builds a map query from the page's latitude and longitude strings; for example,
                // 19.4 and -99.1 become loc:19.4,-99.1 with the label (mapa). Any failure, such as
                // no app to open it, is swallowed.
                String geoUri = "http://maps.google.com/maps?q=loc:" + lt + "," + lg + " (mapa)";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                startActivity(i);
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }
        }

        @JavascriptInterface
        public void envioFoto(String estado, String id) {
            // The id and state are stored before the picker opens, so the upload in
            // onActivityResult sends them with the image.
            fotoID = id;
            _estado = estado;
            showCamera();


        }

        @JavascriptInterface
        public void resetSession() {
            // resetSessionActive posts its own work to the UI thread, so it can be called from
            // this background thread.
            resetSessionActive();
        }

        @JavascriptInterface
        public void envioAudio(String id) {
            // The id is set before the panel is shown, so it is already in place when recording
            // starts.
            audioID = id;
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If permissions are missing, the panel stays hidden, but audioID keeps the
                    // new value.
                    if (!GslUitils.checkPermissions(MainActivity.this)) {
                        return;
                    }
                    cancelButton.setVisibility(View.VISIBLE);
                    backRecordLl.setVisibility(View.VISIBLE);
                    mRecordButton.setVisibility(View.VISIBLE);
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes other than the scanner's, which sends
        // picker results (code 99) to the else branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents mean the scan was cancelled, and nothing is sent.
            if (result.getContents() != null) {
                // The code sent is the QR text followed by the IMEI; for example, ABC and 3567
                // give ABC3567.
                registerFromQR(String.format("%s%s", result.getContents(), GslUitils.getImei(this)));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 99 && resultCode == RESULT_OK && data != null) {
                ArrayList<Image> images = (ArrayList<Image>) ImagePicker.getImages(data);
                if (images != null && images.size() != 0) {
                    Bitmap miBitmap = null;
                    try {
                        showProgress();
                        // Only the first picked image is used; showCamera limits the pick to one.
                        Uri uri = Uri.parse(images.get(0).getPath());
                        miBitmap = GslUitils.loadLocalFileIntoImageView(uri.getPath());
                        // If the loader returned null, this throws, and the catch below shows a
                        // toast and hides the progress.
                        miBitmap.getByteCount();
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // JPEG at quality 60 keeps the upload small; Base64.DEFAULT inserts line
                        // breaks into the encoded text.
                        miBitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        if (encodedImage != null) {
                            GslAppShared.OnSendPhotoListener onSendPhotoListener = new GslAppShared.OnSendPhotoListener() {
                                @Override
                                public void onSuccess(GslUploadPhotoResponse response) {
                                    hideProgress();
                                    if (!response.isSuccess()) {
                                        Toast.makeText(MainActivity.this, getString(R.string.gls_data_no_sent), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    String js;
                                    // evaluateJavascript exists from KitKat on; older versions run
                                    // the same call through a javascript: URL. The page function
                                    // carga receives the uploaded photo URL in single quotes.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        js = "carga('" + response.getUrl() + "')";
                                        webView.evaluateJavascript(js, null);
                                    } else {
                                        js = "javascript:carga('" + response.getUrl() + "')";
                                        webView.loadUrl(js);
                                    }
                                    Toast.makeText(MainActivity.this, getString(R.string.gls_data_upload_photo_success), Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onFailed(GslServiceErrorResponse response) {
                                    hideProgress();
                                    Toast.makeText(MainActivity.this, getString(R.string.gls_data_no_sent), Toast.LENGTH_LONG).show();
                                }
                            };

                            GslAppController.getMainDataProvider().sendPhotoData(fotoID, _estado, encodedImage, onSendPhotoListener);
                        }
                    } catch (Exception ex) {
                        Toast.makeText(MainActivity.this, "No fue posible cargar las fotos", Toast.LENGTH_LONG).show();
                        hideProgress();
                    }
                }

            }
        }
    }

    /**
     * Posts its work to the UI thread because it is called both from shouldOverrideUrlLoading and
     * from the bridge's background thread. It clears the stored registration, takes the saved CCP
     * number for the call button and shows the options.
     */
    private void resetSessionActive() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                GslUitils.resetRegister(MainActivity.this);
                currentCCPPhoneNumber = GslUitils.getCCPPhoneNumber(MainActivity.this);
                optionsLl.setVisibility(View.VISIBLE);
            }
        });


    }

    private void showCamera() {
        // Request code 99 must match the check in onActivityResult, or the picked image is never
        // uploaded.
        ImagePicker.create(this)
                .returnAfterFirst(true) // return right after the first pick
                .folderMode(true) // folder mode
                .folderTitle("FOTOS") // folder selection title
                .imageTitle("Tap para seleccionar") // image selection title
                .single() // single mode
                .limit(1) // max images can be selected
                .showCamera(true) // show camera
                .imageDirectory("Camara") // directory name for captured image
                .start(99); // start image picker activity with request code
    }

    /*
      GRABACION DE AUDIO
     */

    private void onRecord(boolean start) {
        Intent intent = new Intent(this, RecordingService.class);

        // start is the value of mStartRecording before the click handler flips it.
        if (start) {
            cancelButton.setVisibility(View.GONE);
            // start recording
            mRecordButton.setImageResource(R.drawable.ic_media_stop);
            mRecordButton.setVisibility(View.VISIBLE);
            Toast.makeText(MainActivity.this, "Grabación iniciada", Toast.LENGTH_SHORT).show();
            // The GSLRecorder folder under external storage is created if it is absent before the
            // service starts.
            File folder = new File(Environment.getExternalStorageDirectory() + "/GSLRecorder");
            if (!folder.exists()) {
                folder.mkdir();
            }

            // The recording itself runs in RecordingService; stopping sends an intent for the same
            // service class.
            startService(intent);

            mRecordPromptCount++;
        } else {
            // Stopping hides both the panel and the button; they come back only when the page
            // calls envioAudio again.
            backRecordLl.setVisibility(View.GONE);
            // stop recording
            Toast.makeText(MainActivity.this, "Grabación terminada", Toast.LENGTH_SHORT).show();

            mRecordButton.setImageResource(R.drawable.ic_mic_white_36dp);
            mRecordButton.setVisibility(View.GONE);

            stopService(intent);
        }
    }
}
