package flipboard.model;

import java.util.List;

/**
 * An entry of the content drawer (a service, a section, a folder of entries, an edition switch).
 */
public interface ContentDrawerListItem {
    List<ContentDrawerListItem> getChildren();

    String getDescription();

    String getIcon();

    String getName();

    String getService();

    String getTitle();

    String getTitleSuffix();

    boolean isVerified();

    int getUnreadCount();

    boolean isDisabled();

    boolean isInvisible();

    void setIsInvisible(boolean invisible);

    boolean isFolder();

    boolean canEdit();

    void setTitle(String title);

    boolean hideImageURL();

    int getItemType();
}
