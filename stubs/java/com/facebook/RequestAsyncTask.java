/*
 * Stand-in for the Facebook SDK (not available here): no network and no real sign-in.
 * Sends nothing: each request is logged and completed on the main thread without an error.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.TreeSet;

public class RequestAsyncTask {
    static final String LOGCAT = "RequestAsyncTask";
    private final Request[] requests;

    public RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    public RequestAsyncTask execute() {
        for (final Request request : requests) {
            Log.d(LOGCAT, request.httpMethod + " " + request.graphPath + " " + new TreeSet<String>(request.parameters.keySet()) + " message="
                    + request.parameters.getString("message"));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (request.callback != null) {
                        request.callback.onCompleted(new Response(null));
                    }
                }
            });
        }
        return this;
    }
}
