/*
 * Issues a plain GET through Volley and hands the undecoded NetworkResponse, with status, body
 * bytes and headers, to the listener, so the caller reads the body itself. Volley calls
 * parseNetworkResponse on a worker thread and then deliverResponse with its result.
 */
package com.jallevel.app.Services;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * GET of a URL whose raw answer, bytes and headers, goes to the listener.
 */
public class BaseVolleyRequest extends Request<NetworkResponse> {

    private final Response.Listener<NetworkResponse> listener;

    public BaseVolleyRequest(String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The cache entry is built from the answer's own headers, so Volley caches by them.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
