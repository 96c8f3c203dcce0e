/*
 * Base for screens that show one item from a section. onCreate finds the section from the "sid"
 * extra through the current user, then finds the item from "extra_current_item" and unwraps
 * activity items. Subclasses read section, currentItem and currentItemId after super.onCreate.
 * Each of these stays null when its extra is missing or the section is not found. When the window
 * detaches, the section is marked read.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.FeedItemHelper;
import flipboard.service.Section;

public abstract class SectionItemActivity extends BaseActivity {
    protected String currentItemId;
    protected FeedItem currentItem;
    public Section section = null;

    @Override public Section getCurrentSection() {
        return section;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Stops here if the base onCreate has already finished the activity.
        if (isFinishing()) {
            return;
        }
        Intent intent = getIntent();
        String sectionId = intent.getStringExtra("sid");
        if (sectionId != null) {
            section = FlipboardManager.getInstance2().getCurrentUser().getSectionById(sectionId);
        }
        String currentItemId = intent.getStringExtra("extra_current_item");
        if (currentItemId != null && section != null) {
            this.currentItemId = currentItemId;
            currentItem = section.findItemByIdOrDefault(currentItemId);
            currentItem = FeedItemHelper.unwrapActivityItem(currentItem);
        }
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FlipboardManager.getInstance2().markItemRead(section, null);
    }
}
