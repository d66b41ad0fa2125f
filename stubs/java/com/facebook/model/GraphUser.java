/*
 * Stand-in for the Facebook SDK (not available here): no network and no real sign-in.
 */
package com.facebook.model;

public interface GraphUser {
    String getName();
}
