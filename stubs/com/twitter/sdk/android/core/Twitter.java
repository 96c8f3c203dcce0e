// Stand-in for Twitter Kit (not served here): only the members the app calls. Sign-in is unavailable:
// authorize() answers with a TwitterException.
package com.twitter.sdk.android.core;

public class Twitter {
    public static void initialize(TwitterConfig config) {
    }
}
