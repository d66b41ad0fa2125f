/*
 * Stand-in for the Facebook SDK (not available here): no network and no real sign-in.
 * A session opens at once when asked and is granted every permission it asks for.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Only an opened session is kept between uses. */
    public static Session openActiveSessionFromCache(Context context) {
        return activeSession != null && activeSession.isOpened() ? activeSession : null;
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** Opens the session with the read permissions asked for. */
    public void openForRead(List<String> readPermissions) {
        permissions.addAll(readPermissions);
        // The token is built from the object's identity hash rather than issued by Facebook, so it
        // only tells sessions apart.
        accessToken = "token-" + System.identityHashCode(this);
        setState(SessionState.OPENED);
    }

    /**
     * This grants at once and moves to OPENED_TOKEN_UPDATED even from CREATED, with no dialog or
     * open-session check as in the SDK.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        permissions.addAll(request.permissions);
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    private void setState(SessionState state) {
        this.state = state;
        for (StatusCallback callback : callbacks) {
            callback.call(this, state, null);
        }
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }
}
