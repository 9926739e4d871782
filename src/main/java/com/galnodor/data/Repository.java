package com.galnodor.data;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Access to the signed-in user for the start screens, and the channel through which a failed
 * session load ({@code MobAppsApplication.loadUserSession()}) reaches the screen waiting for it.
 */
public class Repository {

    /** Told when loading the user's session fails. */
    public interface SessionLoadListener {
        void onSessionLoadFailed(ParseException e);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private SessionLoadListener sessionLoadListener;

    public void setSessionLoadListener(@Nullable SessionLoadListener listener) {
        this.sessionLoadListener = listener;
    }

    /** Passes a session-load failure to the listener (on the main thread). */
    public void notifySessionLoadFailed(ParseException e) {
        mainHandler.post(() -> {
            SessionLoadListener listener = sessionLoadListener;
            if (listener != null) listener.onSessionLoadFailed(e);
        });
    }

    /**
     * Refreshes the signed-in user from the server. The callback runs on the main thread with
     * (null, null) when nobody is signed in, (user, null) on success and (null, e) on failure; an
     * expired session gives {@link ParseException#INVALID_SESSION_TOKEN}.
     */
    public void fetchCurrentUser(GetCallback<ParseUser> callback) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            mainHandler.post(() -> callback.done(null, null));
            return;
        }
        user.fetchInBackground((GetCallback<ParseUser>) (fetched, e) -> {
            if (e == null) {
                callback.done(fetched, null);
            } else {
                callback.done(null, e);
            }
        });
    }
}
