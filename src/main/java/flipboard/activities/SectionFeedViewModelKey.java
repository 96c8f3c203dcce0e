/*
 * Returns a constant string: SectionFeedViewModel's fully qualified class name.
 */
package flipboard.activities;

public final class SectionFeedViewModelKey {
  public static String key() {
    return "flipboard.activities.SectionFeedViewModel";
  }
}
