/*
 * Sets up process-wide state once at launch: a single Volley queue and a data provider built on
 * it, both reached through static getters. The getters read the instance stored in onCreate, so
 * calling them before the Application is created throws a NullPointerException.
 */
package com.jallevel.app.core;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application: holds the application context, one Volley queue for the data provider
 * and the downloads, and the data provider.
 */
public class GslAppController extends Application {

    private static GslAppController instance;
    private RequestQueue requestQueue;
    private GslDataProvider dataProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        requestQueue = Volley.newRequestQueue(this);
        dataProvider = new GslDataProvider(this, requestQueue);
    }

    public static RequestQueue getRequestQueue() {
        return instance.requestQueue;
    }

    public static GslDataProvider getMainDataProvider() {
        return instance.dataProvider;
    }
}
