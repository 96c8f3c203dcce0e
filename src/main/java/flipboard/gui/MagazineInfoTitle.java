/*
 * Builds a title by translating the view-model class name that MagazineInfoViewModelNames returns.
 */
package flipboard.gui;

import providers.TitleProvider;

import localization.Translations;

public final class MagazineInfoTitle implements TitleProvider {
    public static String provideTitle() {
        return Translations.translate(MagazineInfoViewModelNames.getViewModelClassName());
    }
}
