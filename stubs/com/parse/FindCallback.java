// Stand-in for the Parse Android SDK (com.parse): callback of a list query, run on the main thread.
package com.parse;

import java.util.List;

public interface FindCallback<T extends ParseObject> {
    void done(List<T> objects, ParseException e);
}
