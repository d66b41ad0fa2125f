/*
 * Stand-in for the Facebook SDK (not available here): no network and no real sign-in.
 * The answer to a Graph request.
 */
package com.facebook;

public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
