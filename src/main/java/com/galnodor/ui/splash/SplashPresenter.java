/*
 * Registering in the constructor makes the presenter the repository's session-load listener, so a
 * failed session load and a failed user fetch started by start() both reach onFailure. onFailure
 * is the single point that chooses between the session-expired dialog and the generic splash
 * error. retry() simply runs the same fetch again. On success, the user goes to the view
 * unchanged.
 */
package com.galnodor.ui.splash;

import com.galnodor.data.Repository;
import com.galnodor.data.SessionManager;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.passageiro.debug.R;
import com.parse.ParseException;

/**
 * Fetches the signed-in user and tells the view; a failed fetch or a failed session load shows
 * the error, an invalid session token the session-expired dialog.
 */
public class SplashPresenter implements Repository.SessionLoadListener {
    private final SplashView view;
    private final Repository repository;
    private final AppRoomDatabase database;
    private final SessionManager session;

    public SplashPresenter(SplashView view, Repository repository, AppRoomDatabase database, SessionManager session) {
        this.view = view;
        this.repository = repository;
        this.database = database;
        this.session = session;
        repository.setSessionLoadListener(this);
    }

    public void start() {
        // The callback gets either an error or the user; the view accepts a null user.
        repository.fetchCurrentUser((user, e) -> {
            if (e != null) {
                onFailure(e);
            } else {
                view.onUserFetched(user);
            }
        });
    }

    public void retry() {
        start();
    }

    @Override
    public void onSessionLoadFailed(ParseException e) {
        onFailure(e);
    }

    private void onFailure(ParseException e) {
        // Only INVALID_SESSION_TOKEN opens the session-expired dialog. Any other error code shows
        // the splash error title and message.
        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
            view.showSessionExpired();
        } else {
            view.showError(R.string.activity_splash_error_title, R.string.activity_splash_error_message);
        }
    }
}
