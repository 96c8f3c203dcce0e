/*
 * Drawer item that shows the current content edition and invites the user to switch.
 */
package flipboard.model;

import flipboard.service.ContentGuideSettings;
import flipboard.service.FlipboardManager;

import res.StringIds;

public class GuideSwitch extends ContentDrawerListItemBase {
  public GuideSwitch() {
    // A null edition leaves title null; the description always comes from a string resource read
    // through the app context.
    ConfigEdition edition = ContentGuideSettings.getCurrentEdition();
    title = edition != null ? edition.displayName : null;
    description = String.valueOf(FlipboardManager.getInstance().getAppContext().getString(StringIds.tap_to_switch_editions));
  }

  @Override
  public int getItemType() {
    return 10;
  }
}
