package com.google.ads.interactivemedia.v3.api;

/** Stand-in for the IMA SDK's factory (Google IMA is not served here): it makes plain settings. */
public class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }
}
