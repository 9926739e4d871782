// Stand-in for the Parse Android SDK (com.parse): cloud function calls, answered by the in-process
// com.parse.ParseServer (getDriver, fareEstimateNew, capturePaymentPendent). The background form calls
// at once and posts only the callback to the main looper.
package com.parse;

import java.util.Map;

public final class ParseCloud {
    private ParseCloud() {}

    @SuppressWarnings("unchecked")
    public static <T> T callFunction(String name, Map<String, ?> params) throws ParseException {
        return (T) ParseServer.callFunction(name, params);
    }

    public static <T> void callFunctionInBackground(String name, Map<String, ?> params, FunctionCallback<T> callback) {
        ParseServer.async(() -> ParseCloud.<T>callFunction(name, params), callback::done);
    }
}
