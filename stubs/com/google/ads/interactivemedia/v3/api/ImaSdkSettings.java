package com.google.ads.interactivemedia.v3.api;

/** Stand-in for the IMA SDK's settings (Google IMA is not served here): it only keeps its values. */
public class ImaSdkSettings {
    private String language = "en";

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
