/*
 * Carries one message: the Volley error's text, or an exception message, which can be null, for an
 * unreadable answer.
 */
package com.jallevel.app.entities;

/**
 * A request that failed: the network or the server's answer could not be read.
 */
public class GslServiceErrorResponse {

    private final String message;

    public GslServiceErrorResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
