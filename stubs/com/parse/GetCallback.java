// Stand-in for the Parse Android SDK (com.parse): callback of a fetch or a single-object query, run on the main thread.
package com.parse;

public interface GetCallback<T extends ParseObject> {
    void done(T object, ParseException e);
}
