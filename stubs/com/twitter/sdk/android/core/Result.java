// Stand-in for Twitter Kit (not served here): only the members the app calls. Sign-in is unavailable:
// authorize() answers with a TwitterException.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
