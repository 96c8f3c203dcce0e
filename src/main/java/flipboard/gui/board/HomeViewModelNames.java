package flipboard.gui.board;

/**
 * Class name of the home view model.
 */
public final class HomeViewModelNames {
  public static String viewModelClassName() {
    // Binary name of the nested HomeViewModel class ('$' separator); it must follow any rename or
    // move of either class.
    return "flipboard.gui.board.HomeCarouselActivity$HomeViewModel";
  }
}
