/*
 * Mutable holder whose three fields GslDataProvider.sendPhoneData reads into its request body.
 * Each field stays null until its setter runs, and nothing here checks them before sending.
 */
package com.jallevel.app.entities;

/**
 * What the phone sends to register itself: IMEI, line number and push token.
 */
public class GslParameterInfo {

    private String imei;
    private String phoneNumber;
    private String firebaseToken;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }
}
