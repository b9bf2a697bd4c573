/*
 * Immutable result of a photo upload; url is an empty string when the answer had no URL field,
 * even if success is true.
 */
package com.jallevel.app.entities;

/**
 * The server's answer to a photo upload: whether it was kept, and the URL it is served under.
 */
public class GslUploadPhotoResponse {

    private final boolean success;
    private final String url;

    public GslUploadPhotoResponse(boolean success, String url) {
        this.success = success;
        this.url = url;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getUrl() {
        return url;
    }
}
