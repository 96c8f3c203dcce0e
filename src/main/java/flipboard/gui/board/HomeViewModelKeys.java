/*
 * Returns the home view model's key, the fixed class name from HomeViewModelNames, failing if it
 * is null.
 */
package flipboard.gui.board;

import dagger.internal.Preconditions;

import vl.GeneratedFactory;

/** Key of the home view model. */
public final class HomeViewModelKeys implements GeneratedFactory {
  public static String viewModelKey() {
    return Preconditions.checkNotNullFromProvides(HomeViewModelNames.viewModelClassName());
  }
}
