/*
 * Hosts one fragment chosen by an integer type passed in the launching intent. createIntent packs
 * the title, type, navigation source and toolbar style into extras. onCreate reads them back,
 * builds the matching fragment, picks one of three layouts depending on whether the type has a
 * toolbar and which style is asked for, sets the title and commits the fragment into the
 * container. The stored type also drives getScreenName and the exit animation in finish, so
 * fragmentType has to be set in onCreate before those run. onDestroy clears the visible hint that
 * onCreate set.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import dk.CollectionUtils;

import app.tile.SocialAccountsFragment;

import flipboard.gui.NameEntryFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.FindFriendsFragment;
import flipboard.gui.section.PlaceholderFragment;
import flipboard.gui.section.SectionFragment;
import flipboard.gui.section.SuggestedFollowersFragment;

import java.util.List;

import res.AnimIds;
import res.LayoutIds;
import res.ViewIds;

import meldetor.ui.MeldeTorInstanceSelectorFragment;
import app.mastodon.connect.MastodonConnectFragment;

public class GenericFragmentActivity extends BaseActivity {

    /**
     * Type codes are not contiguous, and only these values are recognized by onCreate and
     * getScreenName; any other value, including the default 0, builds no fragment and reports the
     * screen name "unnamed_generic".
     */
    public static final int TYPE_ACCOUNTS = 2;
    public static final int TYPE_REQUEST_LOG = 3;
    public static final int TYPE_USER_LIST = 4;
    public static final int TYPE_FILL_PROFILE = 5;
    public static final int TYPE_MAGAZINE_GRID = 10;
    public static final int TYPE_MAGAZINE_EMPTY = 12;
    public static final int TYPE_LICENSES = 15;
    public static final int TYPE_MAGAZINE_CONTRIBUTORS = 16;
    public static final int TYPE_PIN_VALIDATOR = 18;
    public static final int TYPE_DISCOVER_GENERIC = 26;
    public static final int TYPE_WEBVIEW = 27;
    public static final int TYPE_MASTODON_CONNECT = 28;
    public static final int TYPE_MELDETOR_SERVICE_INSTANCE_SELECTOR = 29;

    /**
     * Extra keys shared between createIntent and onCreate. The value of EXTRA_TYPE is also written
     * as a literal string in onCreate and used as the fragment tag, so changing it here alone
     * would make onCreate read 0.
     */
    public static final String EXTRA_FRAGMENT_TITLE = "fragment_title";
    public static final String EXTRA_TYPE = "generic_fragment_type";
    public static final String EXTRA_NAV_FROM = "extra_nav_from";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_SERVICE_ID = "extra_service_id";
    public static final String EXTRA_SECTION_ID = "extra_section_id";
    public static final String EXTRA_USER_ID = "extra_user_id";
    public static final String EXTRA_TOOLBAR_STYLE = "extra_toolbar_style";

    // Types whose layout has no toolbar
    private static final List<Integer> noToolbarTypes = CollectionUtils.listOf(new Integer[]{
            TYPE_MAGAZINE_CONTRIBUTORS,
            TYPE_DISCOVER_GENERIC
    });

    /**
     * Built in onCreate; stays null when the intent has no extras or the type matches no case,
     * which is why commit and both setUserVisibleHint calls are guarded.
     */
    private Fragment fragment;
    /**
     * Left at 0 when extras are missing, so getScreenName then falls to its default and finish
     * uses the default animation.
     */
    private int fragmentType;

    /**
     * Style 0 makes onCreate pick the standard toolbar layout.
     */
    public static Intent createIntent(Context context, String title, int type, String navFrom) {
        return createIntent(context, title, type, navFrom, 0);
    }

    /**
     * Only title, type, navFrom and style are set; types that read EXTRA_URL, EXTRA_SECTION_ID,
     * EXTRA_USER_ID or EXTRA_SERVICE_ID need those put on the returned intent separately, or they
     * read null.
     */
    public static Intent createIntent(Context context, String title, int type, String navFrom, int toolbarStyle) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_TITLE, title);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_NAV_FROM, navFrom);
        intent.putExtra(EXTRA_TOOLBAR_STYLE, toolbarStyle);
        return intent;
    }

    @Override
    public String getScreenName() {
        String name;
        // Names do not always mirror the constant: TYPE_FILL_PROFILE reports "suggested_users" and
        // the MeldeTor selector reports "activity_pub_instance_selector".
        switch (fragmentType) {
            case TYPE_ACCOUNTS: name = "accounts"; break;
            case TYPE_REQUEST_LOG: name = "request_log"; break;
            case TYPE_USER_LIST: name = "user_list"; break;
            case TYPE_FILL_PROFILE: name = "suggested_users"; break;
            case TYPE_PIN_VALIDATOR: name = "pin_validator"; break;
            case TYPE_LICENSES: name = "licenses"; break;
            case TYPE_WEBVIEW: name = "generic_webview"; break;
            case TYPE_MAGAZINE_GRID: name = "magazine_grid"; break;
            case TYPE_DISCOVER_GENERIC: name = "discover_generic"; break;
            case TYPE_MAGAZINE_CONTRIBUTORS: name = "magazine_contributors"; break;
            case TYPE_MAGAZINE_EMPTY: name = "magazine_empty"; break;
            case TYPE_MASTODON_CONNECT: name = "mastodon_connect"; break;
            case TYPE_MELDETOR_SERVICE_INSTANCE_SELECTOR: name = "activity_pub_instance_selector"; break;
            default: name = "unnamed_generic";
        }
        return name;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the discover type swaps the exit transition for its own pair
        // of animations; every other type keeps the default.
        if (fragmentType == TYPE_DISCOVER_GENERIC) {
            overridePendingTransition(AnimIds.discoverFinishEnter, AnimIds.discoverFinishExit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Without extras there is no type to host, yet super.onCreate still runs before finish
        // because Android requires every onCreate to call through to the superclass.
        if (extras == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        // An absent type gives 0, which no case matches, so fragment stays null and only the
        // layout is shown.
        fragmentType = extras.getInt("generic_fragment_type", 0);

        String navFrom = extras.getString(EXTRA_NAV_FROM);
        switch (fragmentType) {
            case TYPE_ACCOUNTS:
                fragment = SocialAccountsFragment.newInstance(false);
                break;
            case TYPE_USER_LIST:
                fragment = new SuggestedFollowersFragment();
                // The user list is the only type that gets the entire extras bundle as its
                // fragment arguments.
                fragment.setArguments(extras);
                break;
            case TYPE_REQUEST_LOG:
                fragment = new RequestLogFragment();
                break;
            case TYPE_FILL_PROFILE:
                fragment = FindFriendsFragment.newInstance(extras.getString(EXTRA_USER_ID), navFrom);
                // Within this activity, only this type and the discover type clear the inherited
                // interceptTouches flag.
                interceptTouches = false;
                break;
            case TYPE_PIN_VALIDATOR:
                fragment = NameEntryFragment.newInstance();
                break;
            case TYPE_LICENSES:
                fragment = LicensesFragment.newInstance();
                break;
            case TYPE_WEBVIEW:
                fragment = FLWebViewFragment.newInstance(extras.getString(EXTRA_URL), navFrom);
                break;
            case TYPE_MAGAZINE_GRID:
                fragment = SectionFragment.newInstance(extras.getString(EXTRA_SECTION_ID), navFrom);
                break;
            case TYPE_DISCOVER_GENERIC:
                fragment = new DiscoverGenericFragment();
                interceptTouches = false;
                break;
            case TYPE_MAGAZINE_CONTRIBUTORS:
                fragment = MagazineContributorsFragment.newInstance(extras.getString(EXTRA_SECTION_ID));
                break;
            case TYPE_MAGAZINE_EMPTY:
                fragment = new PlaceholderFragment();
                break;
            case TYPE_MASTODON_CONNECT:
                fragment = new MastodonConnectFragment();
                break;
            case TYPE_MELDETOR_SERVICE_INSTANCE_SELECTOR:
                // Null when the launcher did not add EXTRA_SERVICE_ID to the intent.
                String serviceId = extras.getString(EXTRA_SERVICE_ID);
                fragment = MeldeTorInstanceSelectorFragment.newInstance(serviceId);
                break;
        }
        String title = extras.getString(EXTRA_FRAGMENT_TITLE);

        FLToolbar toolbar = null;
        // For the contributors and discover types the toolbar stays null, so a title passed in the
        // extras is never shown.
        if (noToolbarTypes.contains(fragmentType)) {
            setContentView(LayoutIds.genericFragmentActivityNoToolbar);
        } else {
            // Style 0, the default from the four-argument createIntent, picks the standard layout;
            // any nonzero value picks the alternate one. Example: createIntent(ctx, "T",
            // TYPE_LICENSES, "x", 1) loads the alternate toolbar layout.
            if(extras.getInt(EXTRA_TOOLBAR_STYLE, 0) == 0) {
                setContentView(LayoutIds.genericFragmentActivity);
            } else {
                setContentView(LayoutIds.genericFragmentActivityAltToolbar);
            }
            toolbar = findViewById(ViewIds.toolbar);
            setToolbar(toolbar);

            // The empty-magazine placeholder is the only type that turns on the toolbar divider.
            if (fragmentType == TYPE_MAGAZINE_EMPTY) {
                toolbar.setDividerEnabled(true);
            }
        }

        // A null title leaves the toolbar with whatever title the layout and setToolbar gave it.
        if (title != null && toolbar != null) {
            toolbar.setTitle(title);
        }

        if (fragment != null) {
            // replace swaps out anything already in the container instead of stacking on it; the
            // tag reuses the type key string.
            getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, fragment, "generic_fragment_type").commit();
            // The hint is set straight after commit, which runs asynchronously, so the fragment
            // gets it before it is attached.
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the hint set in onCreate once teardown has run.
        super.onDestroy();
        if (fragment != null) {
            fragment.setUserVisibleHint(false);
        }
    }

}
