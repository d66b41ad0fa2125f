/*
 * Stand-in for the Facebook SDK (not available here): no network and no real sign-in.
 * Clicked, it opens the active session with its read permissions and hands the signed-in user to
 * its callback.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private UserInfoChangedCallback userInfoChangedCallback;
    private List<String> readPermissions = new ArrayList<String>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        this.userInfoChangedCallback = callback;
    }

    public void setReadPermissions(List<String> permissions) {
        this.readPermissions = permissions;
    }

    void logIn() {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session();
            Session.setActiveSession(session);
        }
        session.openForRead(readPermissions);
        if (userInfoChangedCallback != null) {
            // Here the callback gets a fixed user at once, unlike the SDK's button, which calls it
            // only after requesting the user from the Graph API.
            userInfoChangedCallback.onUserInfoFetched(new GraphUser() {
                @Override
                public String getName() {
                    return "LUX3D User";
                }
            });
        }
    }
}
