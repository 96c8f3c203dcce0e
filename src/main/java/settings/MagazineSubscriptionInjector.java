/*
 * Assigns the subscription settings fragment its magazine repository directly into the field. This
 * has to run before the fragment reads that field.
 */
package settings;

import app.settings.MagazineSubscriptionFragment;
import coremagazine.CoreMagazineRepository;

public final class MagazineSubscriptionInjector {
    /**
     * Sets the fragment's @Inject field.
     */
    public static void inject(MagazineSubscriptionFragment instance, CoreMagazineRepository magazineRepository) {
        instance.magazineRepository = magazineRepository;
    }
}
