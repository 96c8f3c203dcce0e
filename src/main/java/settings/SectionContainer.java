package settings;

import app.settings.MagazineSubscriptionFragment;

/**
 * Injection contract of the magazine subscription settings.
 */
public interface SectionContainer {
    void inject(MagazineSubscriptionFragment fragment);
}
