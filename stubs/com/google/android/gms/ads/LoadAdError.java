package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (not served here): why a request failed; code 3 is "no fill".
 */
public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
