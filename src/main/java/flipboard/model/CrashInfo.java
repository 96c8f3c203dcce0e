/*
 * Records context for crash reports: the last screen, section and item, plus two bounded
 * histories. Breadcrumbs hold the latest 20 entries and the network list holds the latest 50 URLs.
 * Each new entry is also sent to FirebaseCrashlytics' log. getUserIdForCrash picks the identifier
 * to attach to a report from the current user session.
 */
package flipboard.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSession;

import java.util.LinkedList;
import java.util.Queue;

import json.BaseModel;

public class CrashInfo extends BaseModel {
    public String lastEnteredScreen;
    public String lastSectionId;
    public String lastItemId;
    public String lastItemSourceUrl;
    public String lastItemSectionId;
    public final Breadcrumbs breadcrumbs = new Breadcrumbs();

    public static class Breadcrumbs extends BaseModel {
        private static final int CRUMB_LIMIT = 20;
        public final Queue<String> crumbs = new LinkedList<>();

        /**
         * Drops the oldest crumb once 20 are held, so the queue never grows beyond the limit.
         * Example: adding a 21st crumb polls the first one, then offers the new one.
         */
        public void add(String crumb) {
            if (crumbs.size() >= CRUMB_LIMIT) {
                crumbs.poll();
            }
            crumbs.offer(crumb);
            FirebaseCrashlytics.getInstance().log(crumb);
        }
    }

    public static final int NETWORK_URL_LIMIT = 50;
    public final LinkedList<String> networkRequestUrls = new LinkedList<>();
    public void trackNetworkUrl(String url) {
        // Locks the list itself, so concurrent callers cannot both see size 49 and grow the list
        // past 50.
        synchronized (networkRequestUrls) {
            if (networkRequestUrls.size() >= NETWORK_URL_LIMIT) {
                networkRequestUrls.poll();
            }

            networkRequestUrls.offer(url);
            FirebaseCrashlytics.getInstance().log(url);
        }
    }


    public static String getUserIdForCrash() {
        UserSession user = FlipboardManager.getInstance().getCurrentUser();
        // Prefers the screen name of the account found by findAccount, and otherwise falls back to
        // the session uid.
        Account flipboardAccount = user.findAccount("flipboard");
        return flipboardAccount != null ? flipboardAccount.getScreenname() : user.uid;
    }
}
