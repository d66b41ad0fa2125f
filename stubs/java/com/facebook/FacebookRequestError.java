/*
 * Stand-in for the Facebook SDK (not available here): no network and no real sign-in.
 * An error a Graph request answered with.
 */
package com.facebook;

public class FacebookRequestError {
    private final String message;

    public FacebookRequestError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + message;
    }
}
