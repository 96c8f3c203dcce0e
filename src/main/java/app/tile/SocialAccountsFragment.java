/*
 * Lists the user's services in two groups: services with a signed-in account, shown with avatar
 * and screen name, and services offered for sign-in. The service catalogue arrives asynchronously
 * from the dynamic resource fetched in onActivityCreated. onContents parses it, keeps it in
 * services and builds the rows, and later account updates from the user session rebuild the rows
 * from that stored list. The adapter is created before the fetch starts, because onContents writes
 * into it. Tapping a service with no account starts a login, while tapping one with an account
 * opens that service's list page.
 */
package app.tile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.PageTrackingFragment;
import flipboard.gui.ContentDrawerAdapter2;
import flipboard.gui.CustomToast;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemBase;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.AccountUserSession;
import flipboard.service.BaseUserSessionA;
import flipboard.service.ConfigServiceRegistry;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteFile;
import flipboard.service.ServiceRequest;
import flipboard.service.UpdateAndRatePrompts;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dialogs.AlertDialogFragment;
import dialogs.DialogListenerAdapter;

import app.messaging.ObservableBinder;
import app.startup.IntentNavigator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

import json.JsonUtil;

import res.LayoutIds;
import res.StringIds;

public class SocialAccountsFragment extends PageTrackingFragment implements RemoteFile.Listener, AdapterView.OnItemClickListener {
    private static FlipLogger LOG = FlipLogger.getLog("social_networks");

    /**
     * The last parsed catalogue; it is null until onContents runs, which is why the update handler
     * checks it.
     */
    List<ConfigService> services;
    private ListView listView;
    /**
     * Kept so that onDestroyView can unregister this fragment as the resource's listener.
     */
    private RemoteFile servicesRequest;
    ContentDrawerAdapter2 adapter;
    /**
     * Read from the arguments in onCreate; it only decides whether markResumed submits a usage
     * event.
     */
    private boolean isTab;

    public static SocialAccountsFragment newInstance(boolean isFragmentTab) {
        SocialAccountsFragment fragment = new SocialAccountsFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("argument_is_tab", isFragmentTab);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void markResumed(boolean isBackground) {
        super.markResumed(isBackground);
        // The enter event is submitted only when the fragment is shown as a tab.
        if (isTab) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).set(UsageEvent.CommonEventData.type, "accounts").submit();
        }
    }

    /**
     * Builds rows in two passes. The first pass collects the sign-in candidates. The second walks
     * services in order: it drops excluded ids and moves each allowed service that has an account
     * out of signIn into a logged-in group under one header. Example: A with an account and B
     * without one but with showSignIn give logged-in header, A's row, sign-in header, B.
     */
    List<ContentDrawerListItem> buildItems(List<ConfigService> services) {
        List<ConfigService> signIn = new ArrayList<>(services.size());
        for (ConfigService service : services) {
            // add all sign in services except Flipboard
            if (service.showSignIn && !service.id.equals("flipboard") && ConfigServiceRegistry.isServiceAllowed(service)) {
                signIn.add(service);
            }
        }

        List<ContentDrawerListItem> items = new ArrayList<>(services.size());

        UserSession userSession = FlipboardManager.getInstance().getCurrentUser();
        boolean addedLoggedInHeader = false;
        for (ConfigService service : services) {
            // The account is looked up by service id in the current session.
            Account account = userSession.findAccount(service.id);
            //has service got logged in account
            LOG.info("    service %s: logged in = %s", service.id, account != null);
            // This id is dropped from both groups; removing it from signIn is harmless when it was
            // never added.
            if (service.id.equals("thanks")) {
                // don't show thanks
                signIn.remove(service);
                continue;
            }
            // This id is hidden when signed out, but it can still appear in the logged-in group
            // when an account exists.
            if (account == null && service.id.equals("googlereader")) {
                signIn.remove(service);
                continue;
            }
            //show if have account
            if (account != null && !service.id.equals("flipboard") && ConfigServiceRegistry.isServiceAllowed(service)) {
                ContentDrawerListItemBase logged = service.copy();
                // String.valueOf turns a null image URL or screen name into the text null instead
                // of throwing.
                logged.icon = String.valueOf(account.getProfileImageUrl());
                logged.clipRound = true;
                logged.description = String.valueOf(account.getScreenname());
                // The header is added once, just before the first logged-in row, so it never
                // appears when no account is shown.
                if (addedLoggedInHeader == false) {
                    String header_ = FlipboardManager.getInstance().getAppContext().getString(StringIds.logged_in_header);
                    items.add(new ContentDrawerListItemHeader("" + header_, null));
                    addedLoggedInHeader = true;
                }
                items.add(logged);
                // Removing the service here keeps a signed-in service out of the sign-in group.
                signIn.remove(service);// from signIn
            }
        }
        // The sign-in header appears only if at least one candidate remains; those candidates keep
        // the catalogue's order.
        if (signIn.size() > 0) {
            String signIn_ = FlipboardManager.getInstance().getAppContext().getString(StringIds.sign_in_header);
            items.add(new ContentDrawerListItemHeader(signIn_, null));
            items.addAll(signIn);
        }
        return items;
    }

    public void startLogin(ConfigService service) {
        // When offline, a toast is shown and no login starts.
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            CustomToast.showToastOnActivity(getHostActivity(), getString(StringIds.offline_message));
            return;
        }
        FlipboardActivity hostActivity = getHostActivity();
        if (hostActivity != null) {
            // Login starts on the host activity with an origin tag; nothing happens when there is
            // no host.
            UpdateAndRatePrompts.startServiceLogin(hostActivity, service.id, "usageSocialLoginOriginSocialPane");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FlipboardActivity hostActivity = getHostActivity();
        if (hostActivity == null) {
            return;
        }

        // The adapter starts empty; rows arrive later from onContents or from session updates.
        adapter = new ContentDrawerAdapter2(hostActivity, null, null, false);
        listView.setAdapter(adapter);

        // The result arrives in onContents. The listener is removed in onDestroyView.
        servicesRequest = FlipboardManager.getInstance().fetchDynamicResource("services.json", this);
        listView.setOnItemClickListener(this);

        // Session updates of the two account-related request types rebuild the rows on the main
        // thread, tied to this fragment's lifecycle through ObservableBinder. Updates that arrive
        // before the catalogue has loaded are ignored.
        UserSession.getUpdates().filter(new Predicate<ServiceRequest>() {
            @Override
            public boolean test(ServiceRequest serviceRequest) {
                return serviceRequest instanceof AccountUserSession || serviceRequest instanceof BaseUserSessionA;
            }
        }).compose(ObservableBinder.bind(this)).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<ServiceRequest>() {
            @Override
            public void accept(ServiceRequest session) {
                if (services != null) {
                    adapter.setItems(buildItems(services));
                }
            }
        }).subscribe();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the flag that newInstance stored.
        isTab = getArguments().getBoolean("argument_is_tab");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the ListView itself is the fragment's whole view.
        listView = (ListView) inflater.inflate(LayoutIds.social_accounts_list, null);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops further onContents calls from reaching an adapter whose view is gone.
        servicesRequest.removeListener(this);
    }

    @Override
    public void onError(String errorMessage) {
        // The failure is only logged, and the list keeps whatever rows it had.
        FlipLogger.mainLog.debug("Loading services failed");
    }

    @Override
    public void onContents(String localPath, byte[] data, boolean updated) throws IOException {
        // Data that parses to null is reported back to RemoteFile by throwing IOException.
        final ConfigServices configServices = JsonUtil.fromBytes(data, ConfigServices.class);
        if (configServices == null) {
            throw new IOException("Bad data in services.json");
        }

        // The rows are built on the calling thread; only the adapter update is posted to the main
        // thread.
        services = configServices.services;
        final List<ContentDrawerListItem> items = buildItems(services);
        FlipboardManager.getInstance().runOnMainThreadNow(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(items);
            }
        });
    }

    // AdapterView.OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every clicked row is treated as a ConfigService and looked up by its id.
        final ConfigService service = (ConfigService) adapter.getItem(position);

        UserSession userSession = FlipboardManager.getInstance().getCurrentUser();
        // With no account, login starts; a confirmation dialog comes first only for a logged-out
        // user on this one id.
        if (userSession.findAccount(service.id) == null) {
            if (userSession.isLoggedOut() && "twitter".equals(service.id)) {
                // The service name fills the placeholder in the format string.
                String message = String.format(getString(StringIds.twitter_sign_in_message_format), service.getName());
                AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                alertDialogFragment.setMessage(message);
                alertDialogFragment.setPositiveText(StringIds.twitter_sign_in_positive);
                alertDialogFragment.setNegativeText(StringIds.twitter_sign_in_negative);
                alertDialogFragment.setListener(new DialogListenerAdapter() {
                    @Override
                    public void onPositive(DialogFragment dialogFragment) {
                        startLogin(service);
                    }
                });
                alertDialogFragment.show(getParentFragmentManager(), "alert_dialog");
            } else {
                startLogin(service);
            }
        } else {
            // With an account, the service's own list page opens; its page key is getMyLists with
            // the service id as a query value.
            String pageKey = "getMyLists?service=" + service.id;
            IntentNavigator.openServiceList(getActivity(), service, pageKey, null);
        }
    }
}
