/*
 * Each public method puts its fields into a string map, and post turns that map into a JSON body,
 * builds the URL from string resources and queues a JsonObjectRequest. One Answer object serves as
 * both the success and the error listener, so each request ends in one onSuccess or one onFailed
 * call. Volley sends on its own threads and calls back later, so none of these methods returns a
 * result.
 */
package com.jallevel.app.core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jallevel.app.R;
import com.jallevel.app.entities.GslParameterInfo;
import com.jallevel.app.entities.GslServiceErrorResponse;
import com.jallevel.app.entities.GslServiceSuccessResponse;
import com.jallevel.app.entities.GslUploadPhotoResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's data to the server as JSON posts to gsl_base_url plus each request's path, and
 * hands the answers to the listeners; a network error or an unreadable answer goes to onFailed.
 */
public class GslDataProvider {

    private final Context context;
    /**
     * The queue passed in by GslAppController, shared with the app's other requests.
     */
    private final RequestQueue requestQueue;

    public GslDataProvider(Context context, RequestQueue requestQueue) {
        this.context = context;
        this.requestQueue = requestQueue;
    }

    public void sendPhoneData(GslParameterInfo info, GslAppShared.OnSendPhoneDataListener listener) {
        Map<String, String> body = new HashMap<>();
        body.put("IMEI", info.getImei());
        body.put("phoneNumber", info.getPhoneNumber());
        body.put("token", info.getFirebaseToken());
        // The listener is taken as an OnRegisterFromQRListener, so the answer arrives through
        // onSuccess(GslServiceSuccessResponse).
        post(R.string.gsl_send_phone_data_path, body, registrationAnswer(listener));
    }

    public void registerFromQR(String qr, GslAppShared.OnRegisterFromQRListener listener) {
        Map<String, String> body = new HashMap<>();
        body.put("qr", qr);
        post(R.string.gsl_register_qr_path, body, registrationAnswer(listener));
    }

    /**
     * The image goes as one Base64 string field beside id and estado, so the whole photo sits in
     * memory inside the JSON body.
     */
    public void sendPhotoData(String id, String estado, String imageBase64, final GslAppShared.OnSendPhotoListener listener) {
        Map<String, String> body = new HashMap<>();
        body.put("id", id);
        body.put("estado", estado);
        body.put("image", imageBase64);
        post(R.string.gsl_send_photo_path, body, new Answer() {
            @Override
            void read(JSONObject json) throws JSONException {
                // success is required: without it getBoolean throws and the listener gets
                // onFailed. A missing URL only yields an empty string.
                listener.onSuccess(new GslUploadPhotoResponse(json.getBoolean("success"), json.optString("URL")));
            }

            @Override
            void failed(GslServiceErrorResponse error) {
                listener.onFailed(error);
            }
        });
    }

    /**
     * The answer to phone data and to a QR registration, which the server gives in one form.
     */
    private static Answer registrationAnswer(final GslAppShared.OnRegisterFromQRListener listener) {
        return new Answer() {
            @Override
            void read(JSONObject json) throws JSONException {
                // Only success is required; an absent ID, IMEI or CCP becomes an empty string.
                listener.onSuccess(new GslServiceSuccessResponse(json.getBoolean("success"), json.optString("ID"),
                        json.optString("IMEI"), json.optString("CCP")));
            }

            @Override
            void failed(GslServiceErrorResponse error) {
                listener.onFailed(error);
            }
        };
    }

    private void post(int pathId, Map<String, String> body, Answer answer) {
        String url = context.getString(R.string.gsl_base_url) + context.getString(pathId);
        // The same Answer is passed as the response listener and as the error listener.
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, url, new JSONObject(body), answer, answer));
    }

    /**
     * Reads one JSON answer; a parse error is reported like a network error.
     */
    private abstract static class Answer implements Response.Listener<JSONObject>, Response.ErrorListener {

        abstract void read(JSONObject json) throws JSONException;

        abstract void failed(GslServiceErrorResponse error);

        @Override
        public void onResponse(JSONObject json) {
            // A JSONException from read is turned into failed, so a malformed answer reaches the
            // caller the same way as a lost connection.
            try {
                read(json);
            } catch (JSONException e) {
                failed(new GslServiceErrorResponse(e.getMessage()));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // String.valueOf gives the error's toString, or "null" for a null error, as the
            // message.
            failed(new GslServiceErrorResponse(String.valueOf(error)));
        }
    }
}
