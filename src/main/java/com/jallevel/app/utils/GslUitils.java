/*
 * Stateless static helpers for the activities: permission checks and requests, phone identity from
 * TelephonyManager, a connectivity check, a no-connection dialog, an MD5 hex digest and bitmap
 * decoding. Registration state lives in one private preferences file under four keys. Each setter
 * writes its own key, while resetRegister clears three of them together. A permission request is
 * answered later in the activity's callback, not by any return value here.
 */
package com.jallevel.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Phone, permission and network helpers, and the registration state kept in SharedPreferences.
 */
public class GslUitils {

    /**
     * The request code the activity sees in its permission-result callback for requests made by
     * checkPermissions.
     */
    private static final int REQUEST_PERMISSIONS = 44501;
    /**
     * Renaming the file or any key below leaves values already stored out of reach.
     */
    private static final String PREFERENCES = "gsl_preferences";
    private static final String KEY_CCP = "ccp";
    private static final String KEY_ON_REGISTER = "onRegister";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";

    /**
     * True when camera, microphone and storage are granted; otherwise asks for the missing ones.
     */
    public static boolean checkPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        // READ_PHONE_STATE is not in this list; isPhoneStatePermissionGranted checks it
        // separately.
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Only the missing permissions are requested. With the camera granted and the other two
        // denied, the dialog asks for two, and false is returned before the user has answered.
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        return false;
    }

    public static boolean isPhoneStatePermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getImei exists from API 26 on; older releases only offer getDeviceId. Both need
        // READ_PHONE_STATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return telephonyManager.getImei();
        }
        return telephonyManager.getDeviceId();
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Tells that there is no connection and offers the phone's network settings.
     */
    public static AlertDialog showNotInternetProviderEnableDialog(final Activity activity) {
        // The dialog is already showing when it is returned, so the caller keeps it only to
        // dismiss it; Cancel just closes it.
        return new AlertDialog.Builder(activity)
                .setTitle("Sin conexión")
                .setMessage("No hay conexión a Internet. Activa los datos móviles o el Wi-Fi.")
                .setPositiveButton("Configuración", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    public static String md5(String text) {
        try {
            // Encoding as UTF-8 makes the digest independent of the device's default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            // BigInteger with signum 1 reads the 16 bytes as unsigned but drops leading zeros, and
            // %032x pads them back. A digest starting with byte 0x0a prints as "0a…" in 32 digits,
            // not 31.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected; the exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static void setCCPPhoneNumber(Context context, String ccp) {
        // apply writes to disk in the background, but a later read in this process already sees
        // the value.
        preferences(context).edit().putString(KEY_CCP, ccp).apply();
    }

    public static String getCCPPhoneNumber(Context context) {
        // An empty string when no CCP was ever stored.
        return preferences(context).getString(KEY_CCP, "");
    }

    public static void setOnRegister(Context context) {
        preferences(context).edit().putBoolean(KEY_ON_REGISTER, true).apply();
    }

    public static boolean getOnRegister(Context context) {
        // False until setOnRegister runs, and false again after resetRegister.
        return preferences(context).getBoolean(KEY_ON_REGISTER, false);
    }

    /**
     * Forgets the registration, its ID and its token; the support number stays.
     */
    public static void resetRegister(Context context) {
        // All three removals share one editor, so they are applied together.
        preferences(context).edit().remove(KEY_ON_REGISTER).remove(KEY_ID).remove(KEY_TOKEN).apply();
    }

    public static void setId(Context context, String id) {
        preferences(context).edit().putString(KEY_ID, id).apply();
    }

    public static void setToken(Context context, String token) {
        preferences(context).edit().putString(KEY_TOKEN, token).apply();
    }

    /**
     * The bitmap decoded from the file, or null when it can't be read.
     */
    public static Bitmap loadLocalFileIntoImageView(String path) {
        // Decodes at full size with no sampling, so a large photo uses its full pixel count in
        // memory.
        return BitmapFactory.decodeFile(path);
    }

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE limits the file to this app; every helper opens the same file by name.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
