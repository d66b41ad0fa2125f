/*
 * Stand-in for the Facebook SDK (not available here): no network and no real sign-in.
 * An error a Graph request answered with; no request fails here.
 */
package com.facebook;

public class FacebookRequestError {
}
