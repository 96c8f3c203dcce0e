/*
 * Abstract fragment-level component type that joins Hilt's fragment component and view-model entry
 * point with the app's fragment-scoped injectors and callback interfaces.
 */
package app.inject;

import meldetor.MeldeTorInjector;
import zentafen.ZentaFenInjector;
import gallenex.GalleNexInjector;
import flipboard.gui.ResultCallback;
import mastodonconnect.MastodonInjector;
import settings.SectionContainer;
import settings.SettingsInjector;

public abstract class FragmentComponentBase implements MeldeTorInjector, MastodonInjector, ZentaFenInjector, dagger.hilt.android.components.FragmentComponent, dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.FragmentEntryPoint, dagger.hilt.internal.GeneratedComponent, GalleNexInjector, ResultCallback, SectionContainer, SettingsInjector {
}
