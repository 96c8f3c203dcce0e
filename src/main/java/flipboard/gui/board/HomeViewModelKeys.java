package flipboard.gui.board;

import ei.ClassKeys;

import vl.KeyHolder;

/** Key of the home view model. */
public final class HomeViewModelKeys implements KeyHolder {
  public static String viewModelKey() {
    // The key is derived from the class-name string, so it changes whenever that string does.
    return ClassKeys.keyFor(HomeViewModelNames.viewModelClassName());
  }
}
