/*
 * Holds only callback interfaces: GslDataProvider calls onSuccess with the parsed answer or
 * onFailed with a message, and Volley delivers both on the main thread.
 */
package com.jallevel.app.core;

import com.jallevel.app.entities.GslServiceErrorResponse;
import com.jallevel.app.entities.GslServiceSuccessResponse;
import com.jallevel.app.entities.GslUploadPhotoResponse;

/**
 * Listeners through which the data provider hands the server's answers to the activities.
 */
public class GslAppShared {

    /**
     * A registration listener that also has a plain-text answer.
     */
    public interface OnSendPhoneDataListener extends OnRegisterFromQRListener {
        void onSuccess(String response);
    }

    public interface OnRegisterFromQRListener {
        void onSuccess(GslServiceSuccessResponse response);

        /**
         * Receives network errors and answers that lack a boolean success field alike.
         */
        void onFailed(GslServiceErrorResponse response);
    }

    public interface OnSendPhotoListener {
        void onSuccess(GslUploadPhotoResponse response);

        void onFailed(GslServiceErrorResponse response);
    }
}
