/*
 * Shows the portal in a WebView and connects it to phone features: device registration, QR
 * scanning, dialling, photo upload, audio recording and file download. onCreate sets up the
 * WebView and buttons, then either opens a page named by a notification extra or starts
 * registration through registerFCM and tokenReceiver into sendData. A successful sendData reply
 * loads an info page built from a derived token. Pages call back through GslJavaScriptInterface to
 * open the image picker, whose result returns through onActivityResult and is uploaded and handed
 * to the page's carga function, or to show the recording controls. Fields carry state between
 * these steps: fotoID and _estado from envioFoto to the upload, tokenFireBase to every resend, and
 * a non-null netWorkDialog as the signal for onResume to retry.
 */
package com.jallevel.app;

import android.Manifest;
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
import android.support.annotation.NonNull;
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

/**
 * Every WebView callback, Volley listener and JavaScript bridge method below reaches this activity
 * through send.this, so they all read and write the same fields.
 */
public class send extends GslBaseActivity {

    private WebView webView;

    /**
     * Non-null only after sendData or registerFromQR found no network; onResume treats that as a
     * pending retry, dismisses it and sets it back to null.
     */
    private AlertDialog netWorkDialog;

    private Button callButton;
    private View optionsLl;
    private Button qrButton;
    private Button cancelButton;
    private TextView mRecordingPrompt;

    /**
     * Number that callButton dials; it stays empty until a failed registration reply or a session
     * reset fills it with the CCP value.
     */
    private String currentCCPPhoneNumber = "";
    /**
     * Set together with _estado by envioFoto before the picker opens and read when the picked
     * photo is uploaded, so the upload is tied to the page item that asked for it.
     */
    private String fotoID = "";
    private String _estado = "";

    /**
     * Public and static, so it can be read without a reference to this activity; envioAudio stores
     * the page's GUID here before the recording controls appear.
     */
    public static String audioID = "";
    /**
     * Request code for the READ_PHONE_STATE prompt; onRequestPermissionsResult matches it to
     * resume sendData.
     */
    private static final int REQUEST_PHONE_STATE = 44500;

    /**
     * Last known push token, set by registerFCM or tokenReceiver; the resend paths in onResume,
     * registerFromQR and onRequestPermissionsResult pass it to sendData as it stands, which may
     * still be null.
     */
    private String tokenFireBase;

    private View backRecordLl;

    private FloatingActionButton mRecordButton = null;

    private int mRecordPromptCount = 0;


    /**
     * True means the next tap starts a recording; the click handler flips it after each onRecord
     * call, so taps alternate start, stop, start.
     */
    private boolean mStartRecording = true;


    private boolean mPauseRecording = true;


    /**
     * Listens for local broadcasts with the action tokenReceiver and is registered only when the
     * activity opens without an idOT extra.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                tokenFireBase = token;
                // The token is always stored, but only sent while getOnRegister reports false;
                // sendData calls setOnRegister after a successful registration, which stops later
                // tokens from being posted.
                if (!GslUitils.getOnRegister(send.this))
                    sendData(token);
            }

        }
    };

    /**
     * Builds the UI and then routes the launch: an idOT extra loads that page and clears
     * notifications, and any other launch listens for tokens and starts registration. The portal
     * is loaded first, so the idOT page load replaces it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
        // onRecord gets the flag before it is flipped, so the first tap starts a recording and the
        // second stops it.
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecord(mStartRecording);
                mStartRecording = !mStartRecording;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);


        GslJavaScriptInterface jsInterface = new GslJavaScriptInterface(this);
        webView.getSettings().setJavaScriptEnabled(true);

        // Pages loaded in this WebView can call the methods marked @JavascriptInterface through
        // the name "JSInterface"; shouldOverrideUrlLoading keeps those pages to the app's own sites.
        webView.addJavascriptInterface(jsInterface, "JSInterface");

        // Together with LOAD_NO_CACHE and the clearCache call in onPageFinished, this makes pages
        // come from the network rather than from a stored copy.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Setting a WebChromeClient, even the base class, lets the page's JavaScript alert dialogs
        // appear.
        webView.setWebChromeClient(new WebChromeClient());


        // Home page of the portal; onResume loads the same address again after a no-network
        // dialog.
        webView.loadUrl("https://app.portal.example");

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setScrollContainer(false);


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The true argument also deletes cached files on disk, after each page finishes
                // loading.
                view.clearCache(true);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                // A page that fails to load shows a blank page instead of the WebView error page;
                // this older callback serves API levels before 23.
                view.loadUrl("about:blank");

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed image or script leaves the page as it is.
                if (request.isForMainFrame()) {
                    view.loadUrl("about:blank");
                }
            }

            // Left empty, so an HTTP error status such as 404 keeps the server's returned page on
            // screen; only the connection-level errors above blank the view.
            @Override
            public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }

            // Loading the blank page replaces the load whose certificate failed, and the handler
            // is not told to proceed.
            @Override
            public void onReceivedSslError(final WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
               view.loadUrl("about:blank");
            }

            // Checks run in order: outside link, resetSession marker, archivo= download; the first
            // match returns true so the WebView does not navigate, and only a URL matching none of
            // them loads normally. For example, a link holding archivo=12 is fetched by Volley
            // instead of being opened.
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, final String url){
                // Other sites open in the browser, so only the app's own pages reach JSInterface.
                if (openedOutside(url, "https://app.portal.example")) {
                    return true;
                }
                if (url.contains("resetSession")) {
                    resetSessionActive();
                    return true;
                }
                else if (url.contains("archivo=")) {
                    try
                    {
                        // The progress indicator stays until createLocalFile hides it before
                        // opening a viewer, or the Volley error listener hides it.
                        showProgress();
                        Toast.makeText(send.this, "Descargado...", Toast.LENGTH_SHORT).show();
                        RequestQueue queue = GslAppController.getRequestQueue();

                        // NetworkResponse keeps the raw body bytes and the headers, which the file
                        // name and content below need.
                        BaseVolleyRequest request = new BaseVolleyRequest(url,
                                new Response.Listener<NetworkResponse>() {
                                    @Override
                                    public void onResponse(NetworkResponse response) {
                                        // The file name comes from the Content-Disposition header:
                                        // everything after "filename=" with quotes removed, so
                                        // attachment; filename="a.pdf" gives a.pdf. A response
                                        // without that header or without "filename=" saves nothing
                                        // and the user is told.
                                        String header = response.headers.get("Content-Disposition");
                                        if (header == null || header.split("filename=").length < 2) {
                                            downloadFailed();
                                            return;
                                        }

                                        // Only the text between the first and any second filename=
                                        // is kept, and parameters after it stay in the name:
                                        // attachment; filename="a.pdf"; size=10 gives a.pdf;
                                        // size=10.
                                        String fileName = header.split("filename=")[1];
                                        fileName = fileName.replace("\"","");
                                        // The whole body is already in memory; wrapping it lets
                                        // createLocalFile copy it with its stream loop.
                                        InputStream in = new ByteArrayInputStream(response.data);
                                        createLocalFile(in,fileName);
                                    }
                                }
                                ,
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.e("Volley", error.toString());
                                        hideProgress();
                                    }
                                });

                        // 25000 ms timeout and zero retries: the request is tried once, then the
                        // error listener runs.
                        request.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        queue.add(request);


                    } catch (Exception ex){

                        ex.fillInStackTrace();
                    }
                    // The download is consumed, so the WebView stays on its page.
                    return true;
                }
                return false;
            }
        });


        // ACTION_DIAL only opens the dialer with the number filled in; nothing happens when
        // checkPermissions returns false.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!GslUitils.checkPermissions(send.this)) {
                    return;
                }
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", currentCCPPhoneNumber, null));
                startActivity(callIntent);
            }
        });
        // The scan result returns through onActivityResult, where
        // IntentIntegrator.parseActivityResult picks it out from other results.
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!GslUitils.checkPermissions(send.this)) {
                    return;
                }
                IntentIntegrator integrator = new IntentIntegrator(send.this);
                integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                integrator.setPrompt("Escanea el código");
                integrator.setOrientationLocked(false);
                integrator.setBeepEnabled(false);
                integrator.initiateScan();
            }
        });

        // Hides the recording panel and resets the button icon; mStartRecording is not changed
        // here, so the next tap on the record button still follows the current flag.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButton.setVisibility(View.GONE);
                backRecordLl.setVisibility(View.GONE);

                mRecordButton.setImageResource(R.drawable.ic_mic_white_36dp);
                mRecordButton.setVisibility(View.GONE);

            }
        });

        // The page is the base URL and the id joined by a slash: with base B and idOT 57 the
        // WebView loads B/57.
        if (getIntent().hasExtra("idOT")) {
            String redirectURL = String.format("%s/%s", getString(R.string.gsl_base_url), getIntent()
                    .getStringExtra("idOT"));
            webView.loadUrl(redirectURL);

            // Clears every notification this app is showing, including the one that opened this
            // page.
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

        } else {
            // Registered before registerFCM, so a token broadcast while registration runs is
            // caught; onDestroy unregisters it.
            LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));

            registerFCM();
        }
    }

    /**
     * Writes the downloaded bytes to a folder named gsl on external storage and then opens the
     * file in an app that handles its MIME type. An IOException at any step is reported through
     * downloadFailed.
     */
    private void createLocalFile(InputStream in, String fileName) {
        try {
            String path = Environment.getExternalStorageDirectory().toString();
            File folder = new File(path, "gsl");
            // The mkdir result is not checked; it returns false when the folder already exists,
            // which is the usual case after the first download.
            folder.mkdir();
            File file = fileInside(folder, fileName);
            // When the file already exists createNewFile returns false, and the FileOutputStream
            // then truncates it, so a second download with the same name replaces the first.
            file.createNewFile();

            FileOutputStream fout = new FileOutputStream(file);
            //copy bytes from inputstream to outputstream using a byte array
            byte[] buffer = new byte[1024];
            // ByteArrayInputStream.read returns -1 once the data is used up, which ends the copy
            // loop.
            int len;
            //read bytes from in to buffer
            while ((len = in.read(buffer)) > 0){
                //write bytes from buffer to fout
                fout.write(buffer, 0, len);
            }

            // The stream is only closed on success; an IOException while copying skips the close
            // and the viewer.
            fout.close();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A name whose extension MimeTypeMap does not know gives a null type, and the intent
            // is sent with only the URI.
            String type = getMimeType(fileName);

            // A content URI from the app's provider: Android 7 and later refuse a file:// URI
            // handed to another app.
            intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", file), type);
            // NEW_TASK starts the viewer in its own task, and the read grant lets it open the
            // content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // hideProgress runs before startActivity, so the indicator is gone even when no app
            // can open the file; in that case the file stays saved and no message is shown.
            try{
                hideProgress();
                startActivity(intent);
            } catch (ActivityNotFoundException e){
            }


        } catch (IOException ex) {
            downloadFailed();
        }

    }

    /**
     * Example: report.pdf gives the extension pdf and the type application/pdf.
     */
    public static String getMimeType(String url)
    {
        String type = null;
        // getFileExtensionFromUrl returns an empty string rather than null when it finds no
        // extension, and the lookup then gives null.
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
        // Without network nothing happens here; the dialog stays up and the next resume checks
        // again.
        if (GslUitils.isNetworkAvailable(this)) {
            // Reloading and resending happen once after a no-network dialog was shown; a normal
            // resume does nothing.
            if (netWorkDialog != null) {
                netWorkDialog.dismiss();
                netWorkDialog = null;
                webView.loadUrl("https://app.portal.example");
                sendData(tokenFireBase);
            }
        }
    }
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
    /**
     * getToken reads the token synchronously and can return null before one exists; in that case
     * nothing is sent here, and sending is left to tokenReceiver.
     */
    private void registerFCM() {

        try {

            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            tokenFireBase = refreshedToken;
            // The token is stored even when null, so later resends pass whatever value is held at
            // that time.
            if (refreshedToken != null) {
                sendData(refreshedToken);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three gates in order: phone-state permission, network, then the request. A missing
     * permission triggers the prompt and returns, and onRequestPermissionsResult calls back here
     * with the stored token once it is granted.
     */
    private void sendData(String token) {
        if (!GslUitils.isPhoneStatePermissionGranted(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
            return;
        }
        // The dialog is kept in netWorkDialog so onResume can dismiss it and retry once the
        // network returns.
        if (!GslUitils.isNetworkAvailable(this)) {
            netWorkDialog = GslUitils.showNotInternetProviderEnableDialog(this);

            return;
        }
        // The request carries the IMEI, the phone number and the push token, each read from
        // GslUitils or passed in.
        GslParameterInfo parameterInfo = new GslParameterInfo();
        parameterInfo.setImei(GslUitils.getImei(this));
        parameterInfo.setPhoneNumber(GslUitils.getPhoneNumber(this));
        parameterInfo.setFirebaseToken(token);

        Log.v("", "IMEI: " + GslUitils.getImei(this));

        // The String overload of onSuccess does nothing; the overload taking the response object
        // handles both outcomes.
        GslAppShared.OnSendPhoneDataListener onSendPhoneDataListener = new GslAppShared.OnSendPhoneDataListener() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onSuccess(GslServiceSuccessResponse gslServiceSuccessResponse) {
                // A reply with isSuccess false still carries a CCP number; it becomes the
                // callButton target, is saved, and optionsLl is shown.
                if (!gslServiceSuccessResponse.isSuccess()) {
                    Toast.makeText(send.this, getString(R.string
                            .gls_data_sent_error_register), Toast.LENGTH_LONG).show();
                    optionsLl.setVisibility(View.VISIBLE);

                    currentCCPPhoneNumber = gslServiceSuccessResponse.getCCP();
                    GslUitils.setCCPPhoneNumber(send.this, currentCCPPhoneNumber);

                } else {
                    //Aceptar CCP
                    GslUitils.setCCPPhoneNumber(send.this, gslServiceSuccessResponse.getCCP());

                    optionsLl.setVisibility(View.GONE);
                    // The ID and IMEI are joined with no separator and hashed twice: ID 7 and IMEI
                    // 123 give md5(md5("7123")).
                    String authString = String.format("%s%s", gslServiceSuccessResponse.getID(), gslServiceSuccessResponse.getIMEI());
                    String token = GslUitils.md5(GslUitils.md5(authString));
                    // After this, tokenReceiver stops posting new tokens, because getOnRegister
                    // now reports true.
                    GslUitils.setOnRegister(send.this);
                    GslUitils.setId(send.this, gslServiceSuccessResponse.getID());
                    GslUitils.setToken(send.this, token);
                    // The info URL is the base URL plus gsl_data_info_url filled with IMEI, ID and
                    // token, so that format string must take three values in that order.
                    String url =
                    String.format("%s%s",getString(R.string.gsl_base_url),String.format(getString(R.string.gsl_data_info_url),
                            gslServiceSuccessResponse.getIMEI(), gslServiceSuccessResponse.getID(), token));

                    webView.loadUrl(url);

                }
            }

            @Override
            public void onFailed(GslServiceErrorResponse errorResponse) {
                Toast.makeText(send.this, getString(R.string
                        .gls_data_no_sent), Toast.LENGTH_LONG).show();
            }
        };

        GslAppController.getMainDataProvider().sendPhoneData(parameterInfo, onSendPhoneDataListener);
    }

    /**
     * The server gets the scanned text with the IMEI appended. A successful reply saves the CCP
     * number and runs sendData again, so the normal registration follows; a failed reply is
     * handled as in sendData.
     */
    private void registerFromQR(String data) {
        if (!GslUitils.isNetworkAvailable(this)) {
            netWorkDialog = GslUitils.showNotInternetProviderEnableDialog(this);
            return;
        }

        GslAppShared.OnRegisterFromQRListener onRegisterFromQRListener = new GslAppShared.OnRegisterFromQRListener() {
            @Override
            public void onSuccess(GslServiceSuccessResponse gslServiceSuccessResponse) {
                if (!gslServiceSuccessResponse.isSuccess()) {
                    Toast.makeText(send.this, getString(R.string
                            .gls_data_sent_error_register), Toast.LENGTH_LONG).show();
                    optionsLl.setVisibility(View.VISIBLE);

                    currentCCPPhoneNumber = gslServiceSuccessResponse.getCCP();
                    GslUitils.setCCPPhoneNumber(send.this, currentCCPPhoneNumber);
                } else {
                    //Aceptar CCP
                    GslUitils.setCCPPhoneNumber(send.this, gslServiceSuccessResponse.getCCP());
                    // Uses the token held at that moment, which may be null if none has arrived
                    // yet.
                    sendData(tokenFireBase);
                }
            }

            @Override
            public void onFailed(GslServiceErrorResponse errorResponse) {
                Toast.makeText(send.this, getString(R.string
                        .gls_data_no_sent), Toast.LENGTH_LONG).show();
            }
        };

        GslAppController.getMainDataProvider().registerFromQR(data, onRegisterFromQRListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only a granted, single-permission result for READ_PHONE_STATE resumes sendData; a denial
        // ends the flow until something calls sendData again.
        if (requestCode == REQUEST_PHONE_STATE && grantResults.length == 1 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
            sendData(tokenFireBase);
        }
    }

    /**
     * Handles two kinds of result: parseActivityResult returns non-null only for the scanner, and
     * anything else goes to the picker branch, which needs request code 99 as used by showCamera.
     * A cancelled scan has null contents and does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                String contents = result.getContents();
                String imei = GslUitils.getImei(this);
                // Scanned text ABC and IMEI 123 are sent as ABC123.
                registerFromQR(String.format("%s%s", contents, imei));
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
            if ( requestCode == 99 && resultCode == RESULT_OK && data != null)
            {
                ArrayList<Image>  list = (ArrayList<Image>) ImagePicker.getImages(data);
                // An empty or missing selection returns before the progress indicator is shown.
                if (list == null || list.size() == 0){ return; }

                try {
                    showProgress();
                    // Only the first image is used, which matches the picker's single and limit(1)
                    // settings.
                    Uri requestedUri = Uri.parse(list.get(0).getPath());
                    Bitmap photo = GslUitils.loadLocalFileIntoImageView(requestedUri.getPath());
                    photo.getByteCount();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // JPEG quality 60 shrinks the upload; Base64.DEFAULT then breaks the encoded
                    // text into lines of 76 characters.
                    photo.compress(Bitmap.CompressFormat.JPEG, 60,baos);
                    byte[] imgByte = baos.toByteArray();
                    String encodedImage = Base64.encodeToString(imgByte, Base64.DEFAULT);    //encoding image to base64 string

                    if (encodedImage != null) {

                        GslAppShared.OnSendPhotoListener onSendPhotoListener = new GslAppShared.OnSendPhotoListener() {
                            @Override
                            public void onSuccess(GslUploadPhotoResponse gslUploadPhotoResponse) {
                                hideProgress();
                                if (!gslUploadPhotoResponse.isSuccess()) {
                                    Toast.makeText(send.this, getString(R.string
                                            .gls_data_no_sent), Toast.LENGTH_LONG).show();
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        // The returned URL is passed inside single quotes to the
                                        // page's carga function: through evaluateJavascript from
                                        // KitKat on, and through a javascript: URL before it.
                                        String jScript = "carga('" + gslUploadPhotoResponse.getUrl() + "')";
                                        webView.evaluateJavascript(jScript, null);
                                    } else {
                                        String jScriptUrl = "javascript:carga('" + gslUploadPhotoResponse.getUrl() + "')";
                                        webView.loadUrl(jScriptUrl);
                                    }
                                    Toast.makeText(send.this, getString(R.string
                                            .gls_data_upload_photo_success), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailed(GslServiceErrorResponse errorResponse) {
                                hideProgress();
                                Toast.makeText(send.this, getString(R.string
                                        .gls_data_no_sent), Toast.LENGTH_LONG).show();
                            }
                        };
                        // fotoID and _estado are the values envioFoto stored when the page asked
                        // for the photo.
                        GslAppController.getMainDataProvider().sendPhotoData(fotoID,_estado, encodedImage, onSendPhotoListener);
                    }
                } catch (Exception ex) {
                    Toast.makeText(this, "No fue posible cargar las fotos", Toast.LENGTH_LONG).show();
                    hideProgress();
                }
            }
        }
    }

    /**
     * Runs its work on the UI thread because it is reached both from the WebView client and from
     * the JavaScript bridge, whose calls arrive on a background thread. It calls
     * GslUitils.resetRegister, reloads the CCP number for callButton and shows optionsLl.
     */
    private void resetSessionActive() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GslUitils.resetRegister(send.this);
                currentCCPPhoneNumber = GslUitils.getCCPPhoneNumber(send.this);
                optionsLl.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Request code 99 routes the result to the picker branch of onActivityResult; single and
     * limit(1) allow one image, and showCamera(true) also offers taking a new photo.
     */
    private void showCamera() {
        ImagePicker.create(this).returnAfterFirst(true).folderMode(true)
                .folderTitle("FOTOS")
                .imageTitle("Tap para seleccionar")
                .single()
                .limit(1)
                .showCamera(true)
                .imageDirectory("Camara")
                .start(99); // start image picker activity with request code
    }

    /**
     * Its methods are called by page scripts on a WebView background thread, not the UI thread, so
     * any method that changes views posts the change with runOnUiThread.
     */
    public class GslJavaScriptInterface {
        private Activity activity;

        public GslJavaScriptInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface // must be added for API 17 or higher
        public void resetSession() {
            resetSessionActive();
        }

        /**
         * audioID is stored before the permission check, so it holds the GUID even when the
         * controls stay hidden.
         */
        @JavascriptInterface
        public void envioAudio(String audioGuid){
            audioID = audioGuid;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!GslUitils.checkPermissions(send.this)) {
                        return;
                    }
                    cancelButton.setVisibility(View.VISIBLE);
                    backRecordLl.setVisibility(View.VISIBLE);
                    mRecordButton.setVisibility(View.VISIBLE);

                }
            });
        }

        /**
         * Stores the two values for the upload step and opens the picker; the result comes back to
         * onActivityResult.
         */
        @JavascriptInterface
        public void envioFoto(String estado, String fotoID)
        {
            send.this.fotoID = fotoID;
            send.this._estado = estado;
            showCamera();
        }

        @JavascriptInterface
        public void openMap(){


        }

        /**
         * The query is loc:lat,lng followed by a label, so lat 4.6 and lng -74.1 give
         * loc:4.6,-74.1 and the label; if no app can open it, the catch ends the call quietly.
         */
        @JavascriptInterface
        public void openMap(String lat,String lng){
            try {
                String strUri = "http://maps.google.com/maps?q=loc:" + lat + "," + lng + " (mapa)";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
                startActivity(intent);
            } catch (Exception ex){
                    ex.fillInStackTrace();
            }

        }
    }

    /**
     * Start swaps in the stop icon, hides the cancel button, makes sure the GSLRecorder folder
     * exists and starts RecordingService. Stop hides the panel and button, restores the mic icon
     * and stops the service.
     */
    private void onRecord(boolean start){
        Intent intent = new Intent(this, RecordingService.class);

        if (start) {
            cancelButton.setVisibility(View.GONE);
            mRecordButton.setImageResource(R.drawable.ic_media_stop);
            mRecordButton.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Grabación iniciada", Toast.LENGTH_SHORT).show();
            // The folder is created only when missing and the mkdir result is not checked.
            File folder = new File(Environment.getExternalStorageDirectory() + "/GSLRecorder");
            if (!folder.exists()) {
                folder.mkdir();
            }
            startService(intent);
            mRecordPromptCount++;
        }  else {
           backRecordLl.setVisibility(View.GONE);
            Toast.makeText(this, "Grabación terminada", Toast.LENGTH_SHORT).show();

            mRecordButton.setImageResource(R.drawable.ic_mic_white_36dp);
            mRecordButton.setVisibility(View.GONE);

            // Both branches build an explicit intent for RecordingService, so stopService reaches
            // the service that startService began.
            stopService(intent);
        }
    }
}
