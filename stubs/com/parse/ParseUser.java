// Stand-in for the Parse Android SDK (com.parse): a user (a row of class "_User") signed up and logged in
// against the users held by the in-process com.parse.ParseServer; the current user is kept in memory.
package com.parse;

@ParseClassName("_User")
public class ParseUser extends ParseObject {
    /** set by setPassword, sent with the next sign-up/save, never kept in the fields */
    String password;
    String sessionToken;

    public ParseUser() { super(); }

    public static ParseUser getCurrentUser() { return ParseServer.currentUser(); }

    public String getUsername() { return getString("username"); }

    public void setUsername(String username) { put("username", username); }

    public void setPassword(String password) { this.password = password; }

    public String getEmail() { return getString("email"); }

    public void setEmail(String email) { put("email", email); }

    public String getSessionToken() { return sessionToken; }

    /** Creates the user on the server and makes it the current user. */
    public void signUp() throws ParseException { ParseServer.signUp(this); }

    public void signUpInBackground(SignUpCallback callback) {
        ParseServer.async(() -> { signUp(); return null; }, (r, e) -> callback.done(e));
    }

    /** Wrong username or password: OBJECT_NOT_FOUND. */
    public static ParseUser logIn(String username, String password) throws ParseException {
        return ParseServer.logIn(username, password);
    }

    public static void logInInBackground(String username, String password, LogInCallback callback) {
        ParseServer.async(() -> logIn(username, password), callback::done);
    }

    public static void logOut() { ParseServer.logOut(); }
}
