// Stand-in for Twitter Kit (not served here): only the members the app calls. Sign-in is unavailable:
// authorize() answers with a TwitterException.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
