/*
 * Provides SectionFeedViewModelKey's string through Dagger's provides null check, which throws on
 * a null value.
 */
package flipboard.activities;

import dagger.internal.Preconditions;

import vl.GeneratedFactory;

public final class SectionFeedViewModelKeyProvider implements GeneratedFactory {
  public static String provideKey() {
    return Preconditions.checkNotNullFromProvides(SectionFeedViewModelKey.key());
  }
}
