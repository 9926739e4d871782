/*
 * Splash screen that decides which screen the app opens on. onCreate builds a SplashPresenter,
 * registers for the session-loaded local broadcast and then starts the presenter, which reports
 * back through onUserFetched, showError or showSessionExpired. With a user, navigation waits for
 * the session broadcast; with none, it goes ahead at once. navigateNext then opens the pending
 * ride request, the ride in progress or the main screen. sessionReceived and userLoaded gate
 * navigation, and navigated limits it to one start.
 */
package com.galnodor.ui.splash;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnodor.MobAppsApplication;
import com.galnodor.common.ParseKeys;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.passageiro.debug.R;
import com.galnodor.ui.account.LoginActivity;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.galnodor.ui.riderequest.ConfirmarActivity;
import com.parse.ParseObject;

public class SplashActivity extends AppCompatActivity implements SplashView {
    private static String TAG = "SplashActivity";
    private boolean navigated = false;
    private boolean initialized = false;
    private boolean timedOut = false;
    private boolean sessionReceived = false;
    private boolean userLoaded = false;

    private AlertDialog alertDialog;

    private MobAppsApplication app;
    private SplashPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout is inflated with the splash style.
        setTheme(R.style.SplashTheme);
        setContentView(R.layout.splash_activity);
        this.app = (MobAppsApplication) getApplication();
        this.presenter = new SplashPresenter(
                this,
                app.getRepository(),
                AppRoomDatabase.getInstance(this),
                app.getSession()
        );
        // These flags let the layout extend under the status and navigation bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ParseKeys.ACTION_SESSION_LOADED);
        // The receiver is registered before presenter.start, so a broadcast sent after starting is
        // received. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver, filter);
        presenter.start();
    }
    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null) {
                if(action.equals(ParseKeys.ACTION_SESSION_LOADED)) {
                    sessionReceived = true;
                }

                // This can be called more than once, so navigateNext
                // guards against starting the next activity twice.
                SplashActivity.this.navigateNext();
            }
        }
    };

    /**
     * This is bound to the error dialog's only button, and that dialog cannot be cancelled, so
     * retrying is the only way out.
     */
    private void retryInit(DialogInterface dialog, int which) {
        presenter.retry();
    }
    /**
     * Clears the stored session and replaces the splash with the login screen.
     */
    private void logoutAndOpenLogin(DialogInterface dialog, int which) {
        app.clearSession();
        startActivity(LoginActivity.Companion.newIntent(this));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionReceiver);
    }

    @Override
    public void showError(@StringRes int title,@StringRes int message) {
        // A dialog is shown only while the activity is not finishing and no earlier dialog is
        // still on screen, so repeated errors do not stack dialogs.
        if(!isFinishing()) {
            if(this.alertDialog == null || !this.alertDialog.isShowing()) {
                this.alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle(getString(title))
                        .setMessage(getString(message))
                        .setPositiveButton(getString(R.string.activity_splash_try_again), (dialog, which) -> retryInit(dialog, which))
                        .setCancelable(false)
                        .show();
            }
        }
    }

    @Override
    public void onUserFetched(@Nullable ParseObject user) {
        app.setCurrentUser(user);
        // A fetched user means the session still has to load, so navigation waits for the
        // broadcast. With no user, userLoaded is false and navigateNext proceeds at once.
        if (user != null) {
            userLoaded = true;
            app.loadUserSession();
        } else {
            userLoaded = false;
            this.navigateNext();
        }
    }

    @Override
    public void showSessionExpired() {
        if(!isFinishing()) {
            if(this.alertDialog == null || !this.alertDialog.isShowing()) {
                this.alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.activity_main_session_invalid_dialog_title))
                    .setMessage(getString(R.string.activity_main_session_invalid_dialog_message))
                    .setPositiveButton(getString(R.string.master_ok), (dialog, which) -> logoutAndOpenLogin(dialog, which))
                    .setCancelable(false)
                    .show();
            }
        }
    }
    /**
     * The method is synchronized and guarded by navigated, so the receiver and onUserFetched
     * cannot both start an activity. Example: a fetched user sets userLoaded to true, so a call
     * does nothing until sessionReceived is true. The first call after that navigates, and any
     * later call returns early.
     */
    public synchronized void navigateNext() {
        if(sessionReceived || !userLoaded) {
            if (navigated) {
                return;
            } else {
                navigated = true;
            }
            Intent intent;
            // A pending request is checked before a ride in progress, so when both hold, the
            // confirmation screen wins and gets the resume extra.
            if (app.getSession().hasPendingRideRequest()) {
                intent = new Intent(this, ConfirmarActivity.class);
                intent.putExtra(ParseKeys.EXTRA_RESUME_REQUEST, true);
            } else if (app.getSession().hasRideInProgress()) {
                intent = new Intent(this, TrafficCorrida.class);
                intent.putExtra(ParseKeys.EXTRA_RESUME_RIDE, true);
            } else {
                intent = new Intent(this, MainActivity.class);
            }
            // finish removes the splash, so Back from the next screen does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
