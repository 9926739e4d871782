// Stand-in for the Parse Android SDK (com.parse): callback of a save or a pin, run on the main thread.
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
