/*
 * Assigns the push notification fragment its magazine repository directly into the field. This has
 * to run before the fragment reads that field.
 */
package settings;

import app.settings.PushNotificationsFragment;
import coremagazine.CoreMagazineRepository;

public final class PushNotificationsInjector {
    /**
     * Sets the fragment's @Inject field.
     */
    public static void inject(PushNotificationsFragment instance, CoreMagazineRepository magazineRepository) {
        instance.magazineRepository = magazineRepository;
    }
}
