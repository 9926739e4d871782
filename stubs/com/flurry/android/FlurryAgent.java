// Stand-in for the Flurry analytics SDK (com.flurry.android): events go to the log only.
package com.flurry.android;

import android.util.Log;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        Log.i("FlurryAgent", "logEvent: " + eventId);
    }
}
