// Stand-in for the Parse Android SDK (com.parse): callback of a sign-up, run on the main thread.
package com.parse;

public interface SignUpCallback {
    void done(ParseException e);
}
