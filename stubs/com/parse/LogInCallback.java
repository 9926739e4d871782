// Stand-in for the Parse Android SDK (com.parse): callback of a log-in, run on the main thread.
package com.parse;

public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
