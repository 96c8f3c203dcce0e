package com.helpshift;

import android.app.Activity;
import android.app.Application;

import java.util.Map;

/**
 * Stand-in for the Helpshift support SDK (not served here): only the members the app calls. Support
 * chat is unavailable, so nothing is installed or shown and pushes are dropped.
 */
public final class Helpshift {
    private Helpshift() {
    }

    public static void install(Application application, String platformId, String domain, Map<String, Object> config) {
    }

    public static void login(Map<String, ?> userData) {
    }

    public static void logout() {
    }

    public static void showConversation(Activity activity, Map<String, ?> config) {
    }

    public static void showFaqs(Activity activity, Map<String, ?> config) {
    }

    public static void showFaqSection(Activity activity, String sectionId, Map<String, ?> config) {
    }

    public static void handlePush(Map<String, String> data) {
    }

    public static void registerPushToken(String token) {
    }
}
