/*
 * Supplies defaults for drawer list items: plain getters over description, icon and title, fixed
 * values for the remaining flags, and a folder test based on getChildren(). Subclasses override
 * getChildren, getName or getIcon to change how an item is shown. Because getName calls getTitle
 * and isFolder calls getChildren, overriding those methods also changes the derived results.
 */
package flipboard.model;

import java.util.List;

import json.BaseModel;

/**
 * Base implementation for {@link ContentDrawerListItem} objects.
 */
public abstract class ContentDrawerListItemBase extends BaseModel implements ContentDrawerListItem {

    public String description;
    public String icon;
    public String title;

    /**
     * Transient fields are skipped by Java serialization; they hold runtime state such as cached
     * children and visibility.
     */
    public transient List<ContentDrawerListItem> children;

    public transient boolean invisible;

    public transient boolean clipRound = false;

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Null means no children, which makes isFolder() return false unless a subclass overrides
        // it.
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getName() {
        // Goes through getTitle(), so a subclass that overrides getTitle also changes the name.
        return getTitle();
    }

    @Override
    public String getService() {
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setIsInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public boolean isFolder() {
        return getChildren() != null;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public void setTitle(String title) {
        // String.valueOf turns a null argument into the text "null", so title is never null after
        // this call.
        this.title = String.valueOf(title);
    }

    public void setName(String name) {
        setTitle(name);
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }
}
