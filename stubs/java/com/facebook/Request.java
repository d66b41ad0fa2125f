/*
 * Stand-in for the Facebook SDK (not available here): no network and no real sign-in.
 * A Graph request: path, parameters and method, answered through its callback.
 */
package com.facebook;

import android.os.Bundle;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    final String graphPath;
    final Bundle parameters;
    final HttpMethod httpMethod;
    final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }
}
