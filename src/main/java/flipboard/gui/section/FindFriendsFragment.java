/*
 * Fragment that shows a tabbed pager of suggested people to follow, with one
 * SuggestedFollowersFragment per tab. newInstance packs the user id and the navigation source into
 * arguments, and onCreate reads them back. onCreateView builds the tab list: Flipboard and
 * Twitter, plus a contacts-email tab only when READ_CONTACTS is already granted. It then wires an
 * adapter that creates and caches each tab's fragment on demand, and binds the tab strip to the
 * pager. A show usage event is logged only the first time this fragment instance creates its view.
 */
package flipboard.gui.section;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import flipboard.activities.BaseFragment;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlapClient;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

import pager.IconPagerAdapter;
import res.R;

/**
 * A tabbed view of user's friends and other relevant people to follow.
 */
public class FindFriendsFragment extends BaseFragment {
    /**
     * userId and tabTypes are read by the adapter below; tabTypes must be set before the pager
     * asks for its count.
     */
    String userId;
    private String navFrom;
    /**
     * Caches created tab fragments by position so that getItem returns the same instance for a
     * position; it is replaced with an empty map each time the view is created.
     */
    SparseArray<Fragment> fragments;
    List<String> tabTypes;
    /**
     * Zero until the first view creation; the usage event below is sent only while it is still
     * zero.
     */
    private long lastShowTime = 0;

    public static FindFriendsFragment newInstance(String userId, String navFrom) {
        FindFriendsFragment f = new FindFriendsFragment();

        Bundle args = new Bundle();
        args.putString("argument_user_id", userId);
        args.putString("argument_nav_from", navFrom);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        userId = args.getString("argument_user_id");
        navFrom = args.getString("argument_nav_from");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The contacts tab is added only when the permission is already granted; no permission is
        // requested here.
        if (getActivity().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            tabTypes = Arrays.asList("flipboard", "twitter", FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
        } else {
            tabTypes = Arrays.asList("flipboard", "twitter");
        }
        fragments = new SparseArray<>();

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.find_friends_fragment, null);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.find_friends_pager);

        IconPagerAdapter adapter = new IconPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The contacts tab switches listType to the email kind, while the other tabs keep
                // the default list type and pass the tab name as serviceId. Example: position 1
                // gives listType SUGGESTED_FOLLOWERS with serviceId "twitter".
                Fragment f = fragments.get(position);
                if (f == null) {
                    f = new SuggestedFollowersFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("uid", userId);
                    arguments.putString("listType", FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS.name());
                    String type = tabTypes.get(position);
                    if (type.equals(FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        arguments.putString("listType", FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        arguments.putString("serviceId", type);
                    }
                    f.setArguments(arguments);
                    fragments.put(position, f);
                }

                return f;
            }

            @Override
            public int getCount() {
                return tabTypes.size();
            }

            @Override
            public int getPageIcon(int position) {
                // Maps a tab name to its icon, and returns 0 for any name that has no icon listed
                // here.
                String type = tabTypes.get(position);
                if ("flipboard".equals(type)) {
                    return R.drawable.flipboard_wordmark_tiny;
                } else if ("twitter".equals(type)) {
                    return R.drawable.twitter_logo_large;
                } else {
                    FlapClient.FollowSuggestionType suggestedFollowersFromEmail = FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
                    if (suggestedFollowersFromEmail.name().equals(type)) {
                        return R.drawable.ic_phone_address_book;
                    } else if ("weibo".equals(type)) {
                        return R.drawable.weibo_logo_large;
                    }
                }
                return 0;
            }
        };
        viewPager.setAdapter(adapter);

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.find_friends_tabs);
        slidingTabLayout.setViewPager(0, viewPager, adapter);
        if (lastShowTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit();
        }
        // Updated on every view creation, so a view recreated in the same fragment instance does
        // not log a second show event.
        lastShowTime = SystemClock.elapsedRealtime();

        return view;
    }
}
