/*
 * Same as SectionFeedViewModelKeyProvider: supplies SectionFeedViewModelKey's string, null-checked
 * by Dagger.
 */
package flipboard.activities;

import dagger.internal.Preconditions;

import vl.GeneratedFactory;

public final class ViewModelKeyProvider implements GeneratedFactory {
  public static String provideKey() {
    return Preconditions.checkNotNullFromProvides(SectionFeedViewModelKey.key());
  }
}
