/*
 * Keeps every server-tunable app setting as a private field with a built-in fallback, readable
 * only through plain getters, plus one static, unmodifiable single-entry map from a config key to
 * a preference key. No method of the class changes a field, so an instance reports either what the
 * config parser put into it or the initial values written here. Collection getters hand back the
 * held object rather than a copy, so a change a caller makes to one is seen by every later reader
 * of that instance. Most collections start as empty, mutable ArrayLists or HashMaps; the three
 * exceptions are marked where they are declared.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's app configuration (config.json), read by ConfigManager with JsonUtil. Each field is
 * named as its key in the file; a key the file leaves out keeps the default below, which is also
 * what the app runs with when no config has been loaded yet.
 *
 * Durations are in the unit their name gives (seconds, millis) or, for the happy/active user
 * settings, in days. happyUserHasOwnLocale is the happy-user camera requirement: when set, only a
 * device with a front-facing camera counts as happy (see UserEngagement).
 */
public class ConfigSetting {
    /**
     * Boolean keys of config.json that ConfigManager also copies into the global shared
     * preferences (config key to preference key), for code that runs before the config is parsed:
     * BranchFactory reads the Branch flag when the app's graph is built.
     */
    public static final Map<String, String> booleanConfigFlagsToSharedPrefMap =
            Collections.singletonMap("enableBranchSDK", "pref_key_config_boolean_enable_branch_sdk");

    /**
     * Renaming any field below unlinks it from its config key: the file's value would then be
     * ignored and the initial value here would always apply.
     */
    private String accountHelpURLString = "https://help.flipboard.com/";
    /**
     * The two active-user thresholds are separate keys with defaults 3 and 7; a config that sets
     * only one keeps the built-in value of the other.
     */
    private int activeUserMinimumAppUsesLastPeriod = 3;
    private int activeUserMinimumAppUsesPeriod = 7;
    /**
     * Both override maps start empty, so looking up any key without a loaded config gives null
     * instead of failing on a missing map.
     */
    private Map<String, String> adEngineeringOverrides = new HashMap<>();
    private Map<String, String> adProductOverrides = new HashMap<>();
    /**
     * Each NGL field pairs with the field of the same name without that suffix and starts with the
     * same value (1 for insertion range, 2 for prep, an empty map for pacing), but the config sets
     * each one on its own.
     */
    private int adInsertionRange = 1;
    private int adInsertionRangeNGL = 1;
    private Map<String, List<Integer>> adPacing = new HashMap<>();
    private Map<String, List<Integer>> adPacingNGL = new HashMap<>();
    /**
     * Its getter sits further down with the later additions; with the empty default, asking for
     * any language's word list returns null.
     */
    private Map<String, List<String>> adBrandSafetyUselessWords = new HashMap<>();
    private int adPrep = 2;
    private int adPrepNGL = 2;
    /**
     * Both sharing flags start false, so neither is allowed until a config sets it true.
     */
    private boolean allowSharingImageData = false;
    private boolean allowUsingPreloadedArticleContent = false;
    /**
     * The video allow-lists start empty, so before a config arrives no file extension or MIME type
     * appears on them.
     */
    private List<String> allowedVideoFileExtensions = new ArrayList<>();
    private List<String> allowedVideoMimeTypes = new ArrayList<>();
    /**
     * The download, version and rating values here start as null, not as empty strings, so every
     * caller has to cope with null when the config leaves them out.
     */
    private String appDownloadURL = null;
    private String appDownloadUrlForShareItem = null;
    private String appDownloadUrlForShareMagazine = null;
    private String appDownloadUrlForSharePackage = null;
    private String appLatestVersion = null;
    private String appMinimumVersion = null;
    private String appRatingURL = null;
    /**
     * The briefing and DFP MRAID timeouts both start at 10 seconds but are separate keys, so
     * tuning one leaves the other at its own value.
     */
    private int briefingMraidAdsTimeoutSeconds = 10;
    private String communityGuidelinesURLString = "https://about.flipboard.com/community-guidelines/";
    /**
     * The debug user list starts empty, so no user is on it until the config names some.
     */
    private List<String> debugUsers = new ArrayList<>();
    private String defaultMagazineImageURLString = null;
    /**
     * The two banner minimum versions are maps from a string key to a version string, while the
     * other seven DFP minimum versions are single strings starting as null.
     */
    private Map<String, String> dfpMinAppVersionBanner = new HashMap<>();
    private Map<String, String> dfpMinAppVersionBannerBriefing = new HashMap<>();
    private String dfpMinAppVersionFSACustomTemplate = null;
    private String dfpMinAppVersionNative = null;
    private String dfpMinAppVersionNativeBriefing = null;
    private String dfpMinAppVersionNativeCustomTemplate = null;
    private String dfpMinAppVersionNativeCustomTemplateBriefing = null;
    private String dfpMinAppVersionPromotedCollectionCustomTemplate = null;
    private String dfpMinAppVersionPromotedStoryboardCustomTemplate = null;
    private int dfpMraidAdsTimeoutSeconds = 10;
    /**
     * Every disable flag in this class, including the three declared further down, starts false,
     * so a missing key never turns anything off.
     */
    private boolean disableAdReportAttachmentUpload = false;
    private boolean disableAdReportButton = false;
    private boolean disableConsentCCPA = false;
    private boolean disableConsentGDPR = false;
    private boolean disableRenderRateFlipBeforeFirstAd = false;
    private boolean disableUserCommsApi = false;
    private List<String> domainsToAllowAutoPlayInWebView = new ArrayList<>();
    /**
     * Its name equals the single key of the static map above, so renaming the field or that key
     * alone separates the two.
     */
    private boolean enableBranchSDK = false;
    private boolean enableBriefingDfpPersistentVideoAds = false;
    private boolean enableFlipboardIconInAppDrawerFromBriefing = false;
    private boolean enableVenetiaMagazineAdvancement = false;
    private boolean enableVenetiaNotes = false;
    /**
     * The only enable flag here that starts true; the five other enable flags start false.
     */
    private boolean enableWebViewJavascript = true;
    /**
     * The initial and repeat delays share the value 86400 while the count of times starts at 1;
     * all three are plain ints.
     */
    private int firstRunNotificationInitialDelay = 86400;
    private int firstRunNotificationMaxTimes = 1;
    private int firstRunNotificationRepeatDelay = 86400;
    /**
     * The item cap starts at 20, and the local remote id below starts null.
     */
    private int flipboardTVMaxItemsToShow = 20;
    private String flipboardTvLocalRemoteId = null;
    /**
     * All four For You display counts start at 5 and are set independently by the config.
     */
    private int forYouRecommendedMagazineDisplayCount = 5;
    private int forYouRecommendedTopicDisplayCount = 5;
    private int forYouSearchMagazineDisplayCount = 5;
    private int forYouSearchTopicDisplayCount = 5;
    private boolean happyUserHasOwnLocale = false;
    /**
     * The happy-user crash thresholds start at 3 days and 10 detail views.
     */
    private int happyUserMinimumDaysSinceLastCrash = 3;
    private int happyUserMinimumDetailViewsSinceLastCrash = 10;
    private int historyMaxItemCount = 500;
    private List<String> imageAttributionDomainBlacklist = new ArrayList<>();
    private float imageMaxFullBleedRatioDifference = 0.2f;
    private boolean installFlipboardShortcutFromBriefing = false;
    /**
     * Two separate keys in different units with the same default: 1800000 ms here and 1800 s below
     * both equal 30 minutes, yet the config can change one without the other.
     */
    private long itemStateRestoreMaximumAgeIntervalMillis = 1800000L;
    private int maxFavoritesCount = 20;
    private int maxNumberEmailsPerLookupRequest = 100;
    private int maxStateRestoreAgeSeconds = 1800;
    /**
     * The rate-me and update prompts start with caps of 3, launch minimums of 10 and 5, and two
     * rate-me minimum times that both start at 604800.
     */
    private int maxTimesToDisplayRateMe = 3;
    private int maxUpdateAlerts = 3;
    private int minLaunchesToDisplayRateMe = 10;
    private int minLaunchesToDisplayUpdate = 5;
    private int minTimeToDisplayRateMe = 604800;
    private int minTimeToDisplayRateMeAfterRateLater = 604800;
    /**
     * The mute-immune list starts empty, so no domain is on it until the config lists some.
     */
    private List<String> muteImmuneDomainList = new ArrayList<>();
    /**
     * With the default of 6, a five-character password falls below the minimum and a six-character
     * one meets it.
     */
    private int passwordMinLength = 6;
    private List<String> photoSaveDomainBlacklist = new ArrayList<>();
    private int playerAutoPlayCountDownSeconds = 5;
    /**
     * Preroll pacing starts with no minimum content duration, no required gap between ads and a
     * call percentage of 100, while the minimum app version starts null.
     */
    private int prerollVideoAdMinContentDuration = 0;
    private int prerollVideoAdPacingMinSecondsBetweenAds = 0;
    private int prerollVideoAdPacingPercentToCallAd = 100;
    private String prerollVideoMinAppVersion = null;
    private String privacyPolicyURLString = "https://about.flipboard.com/privacy/";
    private boolean readerEduEnabled = false;
    private boolean sendAdUsageEventsToFlint = false;
    private int showPersistentVideoTimeoutSeconds = 5;
    /**
     * Both thanks flags start false and are separate keys.
     */
    private boolean showThanks = false;
    private boolean showThanksForNonSamsungDevices = false;
    private String termsOfUseURLString = "https://about.flipboard.com/terms/";
    private int undoScrollToTopThreshold = 5;
    /**
     * All five brand-safety format flags start false, so no ad format is marked for brand safety
     * until the config sets its flag.
     */
    private boolean useBrandSafetyWith300x250BannerAds = false;
    private boolean useBrandSafetyWith300x600BannerAds = false;
    private boolean useBrandSafetyWith360x470BannerAds = false;
    private boolean useBrandSafetyWithFullscreenBannerAds = false;
    private boolean useBrandSafetyWithNativeSystemTemplateAds = false;
    /**
     * The web view intent blacklist starts empty, so with no config nothing is on it.
     */
    private List<String> webViewAppIntentBlacklist = new ArrayList<>();

    /**
     * Each getter returns its field as it is; boolean getters also use the get prefix, so Kotlin
     * code reads them as properties named like the field, such as allowSharingImageData.
     */
    public String getAccountHelpURLString() {
        return accountHelpURLString;
    }

    public int getActiveUserMinimumAppUsesLastPeriod() {
        return activeUserMinimumAppUsesLastPeriod;
    }

    public int getActiveUserMinimumAppUsesPeriod() {
        return activeUserMinimumAppUsesPeriod;
    }

    public Map<String, String> getAdEngineeringOverrides() {
        return adEngineeringOverrides;
    }

    public Map<String, String> getAdProductOverrides() {
        return adProductOverrides;
    }

    public int getAdInsertionRange() {
        return adInsertionRange;
    }

    public int getAdInsertionRangeNGL() {
        return adInsertionRangeNGL;
    }

    public Map<String, List<Integer>> getAdPacing() {
        return adPacing;
    }

    public Map<String, List<Integer>> getAdPacingNGL() {
        return adPacingNGL;
    }

    public int getAdPrep() {
        return adPrep;
    }

    public int getAdPrepNGL() {
        return adPrepNGL;
    }

    public boolean getAllowSharingImageData() {
        return allowSharingImageData;
    }

    public boolean getAllowUsingPreloadedArticleContent() {
        return allowUsingPreloadedArticleContent;
    }

    public List<String> getAllowedVideoFileExtensions() {
        return allowedVideoFileExtensions;
    }

    public List<String> getAllowedVideoMimeTypes() {
        return allowedVideoMimeTypes;
    }

    public String getAppDownloadURL() {
        return appDownloadURL;
    }

    public String getAppDownloadUrlForShareItem() {
        return appDownloadUrlForShareItem;
    }

    public String getAppDownloadUrlForShareMagazine() {
        return appDownloadUrlForShareMagazine;
    }

    public String getAppDownloadUrlForSharePackage() {
        return appDownloadUrlForSharePackage;
    }

    public String getAppLatestVersion() {
        return appLatestVersion;
    }

    public String getAppMinimumVersion() {
        return appMinimumVersion;
    }

    public String getAppRatingURL() {
        return appRatingURL;
    }

    public int getBriefingMraidAdsTimeoutSeconds() {
        return briefingMraidAdsTimeoutSeconds;
    }

    public String getCommunityGuidelinesURLString() {
        return communityGuidelinesURLString;
    }

    public List<String> getDebugUsers() {
        return debugUsers;
    }

    public String getDefaultMagazineImageURLString() {
        return defaultMagazineImageURLString;
    }

    /**
     * Unlike the other DFP minimum-version getters, this and the next return maps, which are empty
     * rather than null without a config.
     */
    public Map<String, String> getDfpMinAppVersionBanner() {
        return dfpMinAppVersionBanner;
    }

    public Map<String, String> getDfpMinAppVersionBannerBriefing() {
        return dfpMinAppVersionBannerBriefing;
    }

    public String getDfpMinAppVersionFSACustomTemplate() {
        return dfpMinAppVersionFSACustomTemplate;
    }

    public String getDfpMinAppVersionNative() {
        return dfpMinAppVersionNative;
    }

    public String getDfpMinAppVersionNativeBriefing() {
        return dfpMinAppVersionNativeBriefing;
    }

    public String getDfpMinAppVersionNativeCustomTemplate() {
        return dfpMinAppVersionNativeCustomTemplate;
    }

    public String getDfpMinAppVersionNativeCustomTemplateBriefing() {
        return dfpMinAppVersionNativeCustomTemplateBriefing;
    }

    public String getDfpMinAppVersionPromotedCollectionCustomTemplate() {
        return dfpMinAppVersionPromotedCollectionCustomTemplate;
    }

    public String getDfpMinAppVersionPromotedStoryboardCustomTemplate() {
        return dfpMinAppVersionPromotedStoryboardCustomTemplate;
    }

    public int getDfpMraidAdsTimeoutSeconds() {
        return dfpMraidAdsTimeoutSeconds;
    }

    public boolean getDisableAdReportAttachmentUpload() {
        return disableAdReportAttachmentUpload;
    }

    public boolean getDisableAdReportButton() {
        return disableAdReportButton;
    }

    public boolean getDisableConsentCCPA() {
        return disableConsentCCPA;
    }

    public boolean getDisableConsentGDPR() {
        return disableConsentGDPR;
    }

    public boolean getDisableRenderRateFlipBeforeFirstAd() {
        return disableRenderRateFlipBeforeFirstAd;
    }

    public boolean getDisableUserCommsApi() {
        return disableUserCommsApi;
    }

    public List<String> getDomainsToAllowAutoPlayInWebView() {
        return domainsToAllowAutoPlayInWebView;
    }

    public boolean getEnableBranchSDK() {
        return enableBranchSDK;
    }

    public boolean getEnableBriefingDfpPersistentVideoAds() {
        return enableBriefingDfpPersistentVideoAds;
    }

    public boolean getEnableFlipboardIconInAppDrawerFromBriefing() {
        return enableFlipboardIconInAppDrawerFromBriefing;
    }

    public boolean getEnableVenetiaMagazineAdvancement() {
        return enableVenetiaMagazineAdvancement;
    }

    public boolean getEnableVenetiaNotes() {
        return enableVenetiaNotes;
    }

    public boolean getEnableWebViewJavascript() {
        return enableWebViewJavascript;
    }

    public int getFirstRunNotificationInitialDelay() {
        return firstRunNotificationInitialDelay;
    }

    public int getFirstRunNotificationMaxTimes() {
        return firstRunNotificationMaxTimes;
    }

    public int getFirstRunNotificationRepeatDelay() {
        return firstRunNotificationRepeatDelay;
    }

    public int getFlipboardTVMaxItemsToShow() {
        return flipboardTVMaxItemsToShow;
    }

    public String getFlipboardTvLocalRemoteId() {
        return flipboardTvLocalRemoteId;
    }

    public int getForYouRecommendedMagazineDisplayCount() {
        return forYouRecommendedMagazineDisplayCount;
    }

    public int getForYouRecommendedTopicDisplayCount() {
        return forYouRecommendedTopicDisplayCount;
    }

    public int getForYouSearchMagazineDisplayCount() {
        return forYouSearchMagazineDisplayCount;
    }

    public int getForYouSearchTopicDisplayCount() {
        return forYouSearchTopicDisplayCount;
    }

    public boolean getHappyUserHasOwnLocale() {
        return happyUserHasOwnLocale;
    }

    public int getHappyUserMinimumDaysSinceLastCrash() {
        return happyUserMinimumDaysSinceLastCrash;
    }

    public int getHappyUserMinimumDetailViewsSinceLastCrash() {
        return happyUserMinimumDetailViewsSinceLastCrash;
    }

    public int getHistoryMaxItemCount() {
        return historyMaxItemCount;
    }

    public List<String> getImageAttributionDomainBlacklist() {
        return imageAttributionDomainBlacklist;
    }

    /**
     * Returns a primitive float, so a caller always gets a number, 0.2 when the config omits the
     * key.
     */
    public float getImageMaxFullBleedRatioDifference() {
        return imageMaxFullBleedRatioDifference;
    }

    public boolean getInstallFlipboardShortcutFromBriefing() {
        return installFlipboardShortcutFromBriefing;
    }

    /**
     * Returns long, unlike the int seconds getter for the other restore age, so compare the two
     * only after converting units: 1800 s is 1800000 ms.
     */
    public long getItemStateRestoreMaximumAgeIntervalMillis() {
        return itemStateRestoreMaximumAgeIntervalMillis;
    }

    public int getMaxFavoritesCount() {
        return maxFavoritesCount;
    }

    public int getMaxNumberEmailsPerLookupRequest() {
        return maxNumberEmailsPerLookupRequest;
    }

    public int getMaxStateRestoreAgeSeconds() {
        return maxStateRestoreAgeSeconds;
    }

    public int getMaxTimesToDisplayRateMe() {
        return maxTimesToDisplayRateMe;
    }

    public int getMaxUpdateAlerts() {
        return maxUpdateAlerts;
    }

    public int getMinLaunchesToDisplayRateMe() {
        return minLaunchesToDisplayRateMe;
    }

    public int getMinLaunchesToDisplayUpdate() {
        return minLaunchesToDisplayUpdate;
    }

    public int getMinTimeToDisplayRateMe() {
        return minTimeToDisplayRateMe;
    }

    public int getMinTimeToDisplayRateMeAfterRateLater() {
        return minTimeToDisplayRateMeAfterRateLater;
    }

    public List<String> getMuteImmuneDomainList() {
        return muteImmuneDomainList;
    }

    public int getPasswordMinLength() {
        return passwordMinLength;
    }

    public List<String> getPhotoSaveDomainBlacklist() {
        return photoSaveDomainBlacklist;
    }

    public int getPlayerAutoPlayCountDownSeconds() {
        return playerAutoPlayCountDownSeconds;
    }

    public int getPrerollVideoAdMinContentDuration() {
        return prerollVideoAdMinContentDuration;
    }

    public int getPrerollVideoAdPacingMinSecondsBetweenAds() {
        return prerollVideoAdPacingMinSecondsBetweenAds;
    }

    public int getPrerollVideoAdPacingPercentToCallAd() {
        return prerollVideoAdPacingPercentToCallAd;
    }

    public String getPrerollVideoMinAppVersion() {
        return prerollVideoMinAppVersion;
    }

    public String getPrivacyPolicyURLString() {
        return privacyPolicyURLString;
    }

    public boolean getReaderEduEnabled() {
        return readerEduEnabled;
    }

    public boolean getSendAdUsageEventsToFlint() {
        return sendAdUsageEventsToFlint;
    }

    public int getShowPersistentVideoTimeoutSeconds() {
        return showPersistentVideoTimeoutSeconds;
    }

    public boolean getShowThanks() {
        return showThanks;
    }

    public boolean getShowThanksForNonSamsungDevices() {
        return showThanksForNonSamsungDevices;
    }

    public String getTermsOfUseURLString() {
        return termsOfUseURLString;
    }

    public int getUndoScrollToTopThreshold() {
        return undoScrollToTopThreshold;
    }

    public boolean getUseBrandSafetyWith300x250BannerAds() {
        return useBrandSafetyWith300x250BannerAds;
    }

    public boolean getUseBrandSafetyWith300x600BannerAds() {
        return useBrandSafetyWith300x600BannerAds;
    }

    public boolean getUseBrandSafetyWith360x470BannerAds() {
        return useBrandSafetyWith360x470BannerAds;
    }

    public boolean getUseBrandSafetyWithFullscreenBannerAds() {
        return useBrandSafetyWithFullscreenBannerAds;
    }

    public boolean getUseBrandSafetyWithNativeSystemTemplateAds() {
        return useBrandSafetyWithNativeSystemTemplateAds;
    }

    public List<String> getWebViewAppIntentBlacklist() {
        return webViewAppIntentBlacklist;
    }

    /**
     * The capitalised name follows the rule that field names equal config keys, so it must stay as
     * spelled; with the default of 0, any uid of 1 or more is above the threshold.
     */
    private long NoDynamicHomeMinimumUidV2 = 0;

    /** Users with a uid above this may get the dynamic home experiment. */
    public long getNoDynamicHomeMinimumUidV2() {
        return NoDynamicHomeMinimumUidV2;
    }

    /**
     * The one map in the class that starts null rather than empty, so callers must check for null
     * before reading it.
     */
    private Map<String, List<String>> pushNotificationSettingsGrouped = null;

    /** Push notification setting keys by group title key; null when the config has none. */
    public Map<String, List<String>> getPushNotificationSettingsGrouped() {
        return pushNotificationSettingsGrouped;
    }

    /**
     * Per language, the words left out of the brand safety keywords of an item.
     */
    public Map<String, List<String>> getAdBrandSafetyUselessWords() {
        return adBrandSafetyUselessWords;
    }

    /**
     * These three disable flags start false like the earlier ones; adBrandSafetyMinAppVersion has
     * no initializer, so Java starts it at null.
     */
    private boolean disableOpenMeasurementSDK = false;
    private boolean disableAmazonTAM = false;
    private boolean disableAmazonTAMBriefing = false;
    private String adBrandSafetyMinAppVersion;

    /** Turns off Open Measurement: verification scripts are stripped from ads. */
    public boolean getDisableOpenMeasurementSDK() {
        return disableOpenMeasurementSDK;
    }

    /** Turns off Amazon TAM bids for the app's feeds. */
    public boolean getDisableAmazonTAM() {
        return disableAmazonTAM;
    }

    /** Turns off Amazon TAM bids for briefing. */
    public boolean getDisableAmazonTAMBriefing() {
        return disableAmazonTAMBriefing;
    }

    /** The lowest app version that sends brand safety keys with ad requests; null for none. */
    public String getAdBrandSafetyMinAppVersion() {
        return adBrandSafetyMinAppVersion;
    }

    private String prerollVideoAdTag;

    /** The GAM ad tag of preroll video ads; null when none is configured. */
    public String getPrerollVideoAdTag() {
        return prerollVideoAdTag;
    }

    /**
     * The reader starts enabled with an empty locale blacklist, so without a config no locale is
     * excluded from it.
     */
    private boolean readerEnabled = true;
    private List<String> readerLocaleBlacklist = new ArrayList<>();

    /** Whether the reader view (a story's text without the web page) is offered. */
    public boolean getReaderEnabled() {
        return readerEnabled;
    }

    /** Locales (e.g. "en_US") the reader view is not offered in. */
    public List<String> getReaderLocaleBlacklist() {
        return readerLocaleBlacklist;
    }

    /** The groups of the Flipboard TV home page for subscribers, in order. */
    private List<FlipboardTvContentGroup> flipboardTvHomeContents = Collections.emptyList();
    /** The groups of the Flipboard TV home page for everyone else. */
    private List<FlipboardTvContentGroup> flipboardTvHomeContentsNoSub = Collections.emptyList();

    /**
     * Returns the emptyList default when the config gives no groups; that list is immutable, so
     * adding to it throws UnsupportedOperationException, unlike the ArrayList defaults above.
     */
    public List<FlipboardTvContentGroup> getFlipboardTvHomeContents() {
        return flipboardTvHomeContents;
    }

    /**
     * Follows the same immutable-default rule as the getter above.
     */
    public List<FlipboardTvContentGroup> getFlipboardTvHomeContentsNoSub() {
        return flipboardTvHomeContentsNoSub;
    }

    /** How many notifications one fetch of the notifications feed asks for; null keeps the default. */
    private Integer notificationFetchLimitOverride = null;

    /**
     * A boxed Integer so that absence is null; unboxing it into an int without a null check throws
     * NullPointerException.
     */
    public Integer getNotificationFetchLimitOverride() {
        return notificationFetchLimitOverride;
    }
}
