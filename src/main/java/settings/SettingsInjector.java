package settings;

import app.settings.PushNotificationsFragment;

/**
 * Injection contract of the push notification settings.
 */
public interface SettingsInjector {
    void inject(PushNotificationsFragment fragment);
}
