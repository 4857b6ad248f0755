/*
 * Stand-in for the Facebook SDK's AccessToken: stands for the signed-in stand-in account (see
 * LoginManager) and is kept as the current token of the process.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String userId;
    // Profile of the account, answered by GraphRequest.newMeRequest.
    final String name;
    final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }
}
