package flipboard.activities;

import ei.ProviderChecks;

import vl.GeneratedFactory;

public final class SectionFeedViewModelKeyProvider implements GeneratedFactory {
  /**
   * Returns the section feed view model key after a non-null check.
   */
  public static String provideKey() {
    return ProviderChecks.checkNotNull(SectionFeedViewModelKey.key());
  }
}
