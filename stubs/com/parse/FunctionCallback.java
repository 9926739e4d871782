// Stand-in for the Parse Android SDK (com.parse): callback of a cloud function call, run on the main thread.
package com.parse;

public interface FunctionCallback<T> {
    void done(T object, ParseException e);
}
