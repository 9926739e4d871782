// Stand-in for the Parse Android SDK (com.parse): this device's installation (a row of class
// "_Installation"), saved to the in-process com.parse.ParseServer like any object.
package com.parse;

@ParseClassName("_Installation")
public class ParseInstallation extends ParseObject {

    public ParseInstallation() { super(); }

    public static ParseInstallation getCurrentInstallation() { return ParseServer.currentInstallation(); }

    /** An empty or null token is not stored. */
    public void setDeviceToken(String deviceToken) {
        if (deviceToken != null && !deviceToken.isEmpty()) {
            put("deviceToken", deviceToken);
        }
    }
}
