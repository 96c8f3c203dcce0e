package flipboard.activities;

import ei.ProviderChecks;

import vl.GeneratedFactory;

public final class ViewModelKeyProvider implements GeneratedFactory {
  /**
   * Returns ViewModelKey.key() after a non-null check.
   */
  public static String provideKey() {
    return ProviderChecks.checkNotNull(ViewModelKey.key());
  }
}
