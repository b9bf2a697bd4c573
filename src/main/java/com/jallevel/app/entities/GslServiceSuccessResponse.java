/*
 * Immutable result of a registration answer. success comes from the required boolean; as
 * GslDataProvider builds it, ID, IMEI and CCP hold empty strings rather than null when the answer
 * lacked them.
 */
package com.jallevel.app.entities;

/**
 * The server's answer to the phone data and to a QR registration. success is false for a phone
 * that is not registered; CCP is the support number to call.
 */
public class GslServiceSuccessResponse {

    private final boolean success;
    private final String id;
    private final String imei;
    private final String ccp;

    public GslServiceSuccessResponse(boolean success, String id, String imei, String ccp) {
        this.success = success;
        this.id = id;
        this.imei = imei;
        this.ccp = ccp;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getID() {
        return id;
    }

    public String getIMEI() {
        return imei;
    }

    public String getCCP() {
        return ccp;
    }
}
