/*
 * Prepares the Robolectric phone before an activity is built, and lets a test wait for main-thread
 * callbacks. preparePhone sets the IMEI and line number that the telephony service reports and
 * grants four permissions. idleUntil alternates running queued main-looper work with short sleeps,
 * so that background network threads can answer in between.
 */
package com.jallevel.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: the simulated phone, the user's permission grants, and idling the
 * main looper until an answer from the stand-in server has arrived.
 */
final class AppHost {

    static final String IMEI = "356938035643809";
    static final String LINE = "5512345678";
    /**
     * Tests compare loaded URLs against this base; the GslServer instances in the tests listen on
     * the same port, 8080.
     */
    static final String BASE_URL = "http://localhost:8080";

    private AppHost() {
    }

    static void preparePhone() {
        Application application = RuntimeEnvironment.getApplication();
        TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setImei(IMEI);
        shadowOf(telephonyManager).setLine1Number(LINE);
        // Tests that skip this call run with no grants, which is how they reach the
        // permission-request path.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Idles the main looper until the condition holds, for at most about ten seconds. */
    static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        return idleUntil(10000, condition);
    }

    static boolean idleUntil(long millis, Callable<Boolean> condition) throws Exception {
        // The limit is counted in 50 ms rounds: 10000 gives 200 rounds, and any value under 50
        // gives none, so false is returned without checking even once.
        for (long i = 0; i < millis / 50; i++) {
            // Idling runs posted work, including Volley's deliveries, before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
