/*
 * Opens the login screen for a named service on the main thread, from an activity that the
 * subclass supplies. Nothing opens if that activity is null or not resumed. The intent carries the
 * service name and a relogin origin for usage logging.
 */
package flipboard.service;

import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

/**
 * Base class for launching a service login activity.
 */
public abstract class ServiceLoginLauncher implements FlapClient.FlapCallback<Map<String, Object>> {

    public void showServiceLogin(String serviceName, final String from) {
        FlipboardManager.getInstance().runOnMainThreadNow(() -> {
            FlipboardActivity flipboardActivity = getActivity();
            if (flipboardActivity == null || !flipboardActivity.isResumed()) {
                return;
            }

            // Open service login Activity for service name
            Intent intent = new Intent(flipboardActivity,
                    ServiceLoginActivity.class);
            intent.putExtra("service", serviceName);
            intent.putExtra(
                    "extra_usage_login_opened_from",
                    "usageSocialLoginOriginRelogin");
            flipboardActivity.startActivity(intent);
        });
    }

    protected abstract FlipboardActivity getActivity();
}
