/*
 * Stand-in for the Facebook SDK (not available here): no network and no real sign-in.
 * The answer to a Graph request.
 */
package com.facebook;

public class Response {
    private final Request request;
    private final FacebookRequestError error;

    Response(Request request, FacebookRequestError error) {
        this.request = request;
        this.error = error;
    }

    public Request getRequest() {
        return request;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
