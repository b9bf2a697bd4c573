/*
 * Runs when the push token changes and broadcasts the new token as the extra "token" on the action
 * "tokenReceiver", inside this process only. Only a receiver registered with LocalBroadcastManager
 * at that moment gets it; if none is registered, the token is not kept here.
 */
package com.jallevel.app.Services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Hands a refreshed push token to the open activity through the local broadcast "tokenReceiver".
 */
public class GslFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent("tokenReceiver");
        intent.putExtra("token", FirebaseInstanceId.getInstance().getToken());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
