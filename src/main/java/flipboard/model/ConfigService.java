/*
 * Holds one service's configuration as deserialized data and shows it in the content drawer as a
 * folder item. Text shown to the user is mostly stored as translation keys, and each matching
 * accessor resolves its key through FlipboardManager's translateString on every call. getIcon and
 * getName first check the inherited icon and title fields, then fall back to this class's own
 * fields. copy() returns a clone cast to this type, so a caller can get a separate instance to
 * edit.
 */
package flipboard.model;

import dk.CollectionUtils;

import flipboard.service.FlipboardManager;

import java.util.List;

public class ConfigService extends ContentDrawerListItemBase implements Cloneable {

    public static final String AUTHENTICATION_MODE_NATIVE = "native";
    public static final String AUTHENTICATION_USERNAME_KEY_DEFAULT = "username";

    /**
     * Last fallback for getName, used when neither title nor a display name resolves.
     */
    public String id;
    /**
     * Sized icon URLs; getIcon checks them from largest to smallest and returns the first non-null
     * one.
     */
    public String icon16URL;
    public String icon24URL;
    public String icon32URL;
    public String icon48URL;
    public String icon64URL;
    public String icon64OpaqueURL;
    public String icon96URL;
    public String icon128URL;

    public String iconAttributionGrayURL;
    public String tocServiceTileColor;
    /**
     * Translated only when displayName is null; a literal displayName always wins over this key.
     */
    public String displayNameKey;
    public String displayName;
    public String tocSignInTextKey;

    /**
     * Each ...Key field here is a translation key that the accessor of the same name without the
     * suffix resolves on every call, so the text follows the current translation.
     */
    public String pluralShareItemStringKey;
    public String pluralShareTargetDisplayNameKey;
    public String primaryShareButtonTitleKey;
    public String shareItemPlaceholderStringKey;
    public String singularShareItemStringKey;
    public String pastTenseShareAlertTitleKey;

    public String secondaryShareButtonTitleKey;
    public boolean newestCommentsFirst;

    public String verifiedImageURL;
    public boolean hideLikesInSocialCard;

    public String authenticationMode;
    public String authenticationUserNameKey;

    public boolean supportsShareTargets;
    public String shareIconStyle;
    public boolean supportsMultipleSelectedShareTargets;
    public String shareActionType;


    public String pastTenseLikeAlertTitleKey;
    /**
     * These flags start true and stay true unless something assigns them, unlike the other
     * booleans here, which start false.
     */
    public boolean supportsLike = true;
    public boolean supportsUnlike = true;
    public String likeIconStyle;
    public String likeActionType;

    public boolean supportsUnreadCounts;
    public boolean defaultShareTextEnabled;
    public boolean canShare;
    /**
     * Starts true, like showSignIn below, so reading and sign-in are on unless turned off.
     */
    public boolean canRead = true;
    public boolean showSignIn = true;

    public String subsectionMethodName;

    /**
     * All four tablet login page sizes start at this value, giving a 500 by 500 window in both
     * orientations unless set.
     */
    private static final int DEFAULT_LOGIN_WINDOW_SIZE = 500;
    public int loginPageTabletPortraitWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletPortraitHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeHeight = DEFAULT_LOGIN_WINDOW_SIZE;

    public List<String> whitelistedDeviceNames;
    public String authenticationEndPoint;
    public List<String> contentDomainURLs;
    public String minAndroidVersion;


    /**
     * Returns the result of clone() cast to this type, or null if cloning throws
     * CloneNotSupportedException, so callers should be ready for null.
     */
    public ConfigService copy() {
        try {
            return (ConfigService)clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public String displayName() {
        // A literal name is used as is; otherwise the key is translated, so the result depends on
        // the current translation.
        if (displayName != null) {
            return displayName;
        } else {
            return FlipboardManager.getInstance().translateString(displayNameKey);
        }
    }

    @Override
    public String getIcon() {
        // An explicit inherited icon overrides every sized URL below.
        if (icon != null) {
            return icon;
        }

        // Prefer the largest available icon size
        String url = icon128URL;
        if (url == null) {
            url = icon96URL;
        }
        if (url == null) {
            url = icon64URL;
        }
        if (url == null) {
            url = icon48URL;
        }
        if (url == null) {
            url = icon32URL;
        }
        if (url == null) {
            url = icon24URL;
        }
        if (url == null) {
            url = icon16URL;
        }
        // Example: with only icon48URL and icon16URL set, the 128, 96 and 64 checks find null and
        // icon48URL is returned; with no URL set the result is null.
        return url;
    }

    /**
     * Resolves tocSignInTextKey on each call; the accessors below follow the same pattern, each
     * with its own key.
     */
    public String tocSignInText() {
        return FlipboardManager.getInstance().translateString(tocSignInTextKey);
    }

    public String pluralShareItemString() {
        return FlipboardManager.getInstance().translateString(pluralShareItemStringKey);
    }

    public String pluralShareTargetDisplayName() {
        return FlipboardManager.getInstance().translateString(pluralShareTargetDisplayNameKey);
    }

    public String primaryShareButtonTitle() {
        return FlipboardManager.getInstance().translateString(primaryShareButtonTitleKey);
    }

    public String shareItemPlaceholderString() {
        return FlipboardManager.getInstance().translateString(shareItemPlaceholderStringKey);
    }

    public String singularShareItemString() {
        return FlipboardManager.getInstance().translateString(singularShareItemStringKey);
    }

    public String pastTenseShareAlertTitle() {
        return FlipboardManager.getInstance().translateString(pastTenseShareAlertTitleKey);
    }

    public String pastTenseLikeAlertTitle() {
        return FlipboardManager.getInstance().translateString(pastTenseLikeAlertTitleKey);
    }

    public String secondaryShareButtonTitle() {
        return FlipboardManager.getInstance().translateString(secondaryShareButtonTitleKey);
    }

    @Override
    public int getItemType() {
        // Constant item type for drawer rendering, distinct from the 6 in ConfigServices and the
        // 10 in GuideSwitch.
        return 5;
    }

    @Override
    public String getName() {
        // Name order is title, then displayName(), then id passed through
        // CollectionUtils.toStringOrEmpty.
        if (title != null) {
            return title;
        }
        String displayName = displayName();
        return displayName != null ? displayName : CollectionUtils.toStringOrEmpty(id);
    }


    @Override
    public boolean isFolder() {
        // Always reports a folder, so the base rule of checking getChildren() for non-null does
        // not apply here.
        return true;
    }


    public String getVerifiedImageURLOrDefault() {
        // Uses a fixed default image URL when no verifiedImageURL is configured.
        return verifiedImageURL == null ? "https://cdn.flipboard.com/serviceIcons/twitter-verified-small.png" : verifiedImageURL;
    }
}
