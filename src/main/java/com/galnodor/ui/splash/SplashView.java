/*
 * Callbacks the splash presenter drives: an error given as string resources, the fetched user
 * (possibly null), or an expired session.
 */
package com.galnodor.ui.splash;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.parse.ParseObject;

public interface SplashView {
    void showError(@StringRes int title, @StringRes int message);

    void onUserFetched(@Nullable ParseObject user);

    void showSessionExpired();
}
