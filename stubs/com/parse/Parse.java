// Stand-in for the Parse Android SDK (com.parse): SDK start-up. There is no network: every call is
// answered by the in-process com.parse.ParseServer.
package com.parse;

import android.content.Context;

public final class Parse {
    private static Context applicationContext;
    private static boolean localDatastoreEnabled;

    private Parse() {}

    public static void enableLocalDatastore(Context context) { localDatastoreEnabled = true; }

    public static boolean isLocalDatastoreEnabled() { return localDatastoreEnabled; }

    public static void initialize(Context context) { applicationContext = context.getApplicationContext(); }

    public static Context getApplicationContext() { return applicationContext; }
}
