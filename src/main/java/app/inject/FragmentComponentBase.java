package app.inject;

import meldetor.MeldeTorInjector;
import zentafen.ZentaFenInjector;
import gallenex.GalleNexInjector;
import flipboard.gui.ResultCallback;
import mastodonconnect.MastodonInjector;
import settings.SectionContainer;
import settings.SettingsInjector;

/**
 * Declares no members; a concrete subclass must implement every listed fragment injector
 * interface.
 */
public abstract class FragmentComponentBase implements MeldeTorInjector, MastodonInjector, ZentaFenInjector, wh.c_2, ai.a_2.b_2, di.a_2, GalleNexInjector, ResultCallback, SectionContainer, SettingsInjector {
}
