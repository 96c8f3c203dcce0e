/*
 * Shows one service's content drawer: a toolbar and a list of section rows. The rows come either
 * from a JSON list embedded in the arguments or, when a page key is given, from an asynchronous
 * fetch through the cache helper. newInstance stores the four arguments that onCreateView reads
 * back to choose between these two paths. Tapping a feed row opens it as a section, and tapping a
 * folder row opens a further service page. A toolbar menu entry opens a sign-out dialog, and its
 * confirm action depends on serviceId and on the flag set in onCreateView.
 */
package app.tile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import dk.StringFormatter;

import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSession;

import java.util.List;

import dialogs.AlertDialogFragment;
import dialogs.DialogListenerAdapter;

import app.startup.IntentNavigator;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import json.JsonUtil;

public class ServiceDrawerFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private FLToolbar toolbar;

    /**
     * Set from the arguments in onCreateView; showSignOutDialog and its confirm listeners read it,
     * so the view must be created before the menu is used.
     */
    String serviceId;
    /**
     * Set only in the page-key branch of onCreateView, so it stays false for drawers built from an
     * embedded list; it picks both the menu label and the dialog branch.
     */
    private boolean isGoogleReader;

    /**
     * Fills view's adapter with the section list for pageKey. Both outcomes hop to the main thread
     * through runOnMainThreadNow because they touch views. A null list, an empty list and an error
     * all end in the same no-sections message.
     */
    private void loadSections(final ContentDrawerView view, final ConfigService service, String pageKey) {
        final UserSession userSession = FlipboardManager.getInstance().getCurrentUser();
        FlipboardManager.getInstance().getCacheHelper().fetchSectionLists(userSession, service, pageKey, new FlapClient.SectionListsCallback() {
            @Override
            public void onSuccess(final SectionListResult result) {
                final List<ContentDrawerListItem> items = result.getItems();
                if (items != null && !items.isEmpty()) {
                    // For this one service id, the user's account with the same id goes in front
                    // of the rows; if the user has no such account, it is null and addItems adds
                    // no extra row.
                    if (service.id.equals("flipboard")) {
                        Account account = FlipboardManager.getInstance().getCurrentUser().findAccount("flipboard");
                        addItems(items, result.pageKey, account);
                    } else {
                        addItems(items, result.pageKey, null);
                    }
                } else {
                    showNoSections();
                }
            }

            void addItems(final List<ContentDrawerListItem> items, final String pageKey, final Account account) {
                // Order inside the runnable: the account row first, then the page key, then the
                // items in result order.
                FlipboardManager.getInstance().runOnMainThreadNow(new Runnable() {
                    @Override
                    public void run() {
                        if (account != null) {
                            view.adapter.addItem(account);
                        }
                        // Takes the page key carried by the result, not the one passed to
                        // loadSections.
                        view.setPageKey(pageKey);
                        for (ContentDrawerListItem item : items) {
                            view.adapter.addItem(item);
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                // The error text is not shown; the user sees only the generic no-sections message.
                showNoSections();
            }

            private void showNoSections() {
                FlipboardManager.getInstance().runOnMainThreadNow(new Runnable() {
                    @Override
                    public void run() {
                        view.showMessage(StringIds.no_sections_message, false);
                    }
                });
            }
        });
    }

    /** Signs the current user out of the service: the server drops it, and its account leaves the user's accounts. */
    private static void removeAccount(String serviceId) {
        UserSession user = FlipboardManager.getInstance().getCurrentUser();
        Account account = user.findAccount(serviceId);
        // Does nothing when the user holds no account for the id.
        if (account != null) {
            // A null callback is passed, so the server's reply is not handled here, and the local
            // account list is updated on the next line without waiting for it.
            FlipboardManager.getInstance().getFlapClient().removeService(user, serviceId, null);
            user.removeAccounts(java.util.Collections.singletonList(account));
        }
    }

    /**
     * Each value is stored under the key that onCreateView reads back. list is a JSON
     * SectionListItem and is used only when pageKey is empty.
     */
    public static ServiceDrawerFragment newInstance(String serviceId, String pageKey, String title, String list) {
        Bundle args = new Bundle();
        args.putString("service_id", serviceId);
        args.putString("pageKey", pageKey);
        args.putString("title", title);
        args.putString("sectionListItem", list);

        ServiceDrawerFragment drawerFragment = new ServiceDrawerFragment();
        drawerFragment.setArguments(args);

        return drawerFragment;
    }

    public void showSignOutDialog() {
        // No dialog is built while isTouchActive reports true.
        if (FlipboardManager.getInstance().isTouchActive()) {
            return;
        }

        // The name is looked up before any branch, although the flagged branch below never uses
        // it.
        String serviceName = FlipboardManager.getInstance().getConfigService(serviceId).getName();
        final FlipboardActivity activity = (FlipboardActivity) getActivity();
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setNegativeText(StringIds.sign_out_negative);

        // Three confirm actions follow. The flagged service and ordinary services remove the
        // account and then finish the activity. The service id compared below instead finishes the
        // activity and calls logoutAndRestart.
        if (isGoogleReader) {
            dialog.setTitle(activity.getString(StringIds.google_reader_sign_out_title));
            dialog.setMessage(activity.getString(StringIds.google_reader_sign_out_message));
            dialog.setPositiveText(StringIds.google_reader_sign_out_action);
            dialog.setListener(new DialogListenerAdapter() {
                @Override
                public void onPositive(DialogFragment dialogFragment) {
                    dialogFragment.dismiss();
                    removeAccount(serviceId);
                    getActivity().finish();
                }
            });
        } else {
            dialog.setTitle(StringFormatter.format(activity.getString(StringIds.sign_out_title_format), serviceName));
            dialog.setPositiveText(StringIds.sign_out_action);

            // The null check lets a missing serviceId fall through to the ordinary branch.
            if (serviceId != null && serviceId.equals("flipboard")) {
                dialog.setMessage(StringIds.flipboard_sign_out_message);
                dialog.setListener(new DialogListenerAdapter() {
                    @Override
                    public void onPositive(DialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                        activity.finish();
                        FlipboardManager.getInstance().logoutAndRestart(getActivity());
                    }
                });
            } else {
                dialog.setMessage(StringFormatter.format(activity.getString(StringIds.sign_out_message_format), serviceName));
                dialog.setListener(new DialogListenerAdapter() {
                    @Override
                    public void onPositive(DialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                        removeAccount(serviceId);
                        getActivity().finish();
                    }
                });
            }
        }
        // Shown through the host activity's fragment manager under the tag sign_out.
        dialog.show(activity.getSupportFragmentManager(), "sign_out");
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        FlipboardActivity activity = getHostActivity();
        if (activity != null) {
            // The host activity takes this fragment's toolbar; this is skipped when
            // getHostActivity returns null.
            activity.setToolbar(toolbar);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first leaves the single sign-out entry as the only item, labelled by the flag.
        menu.clear();
        int logoutStringId = isGoogleReader ? StringIds.google_reader_sign_out_action : StringIds.sign_out_action;
        menu.add(Menu.NONE, ViewIds.sign_out_menu_item, Menu.NONE, logoutStringId);

        // Handles only the sign-out item id and returns false for any other item, so that item is
        // not consumed here.
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == ViewIds.sign_out_menu_item) {
                    showSignOutDialog();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the root is a ContentDrawerView whose adapter both branches
        // below fill.
        ContentDrawerView view = (ContentDrawerView) View.inflate(getActivity(), LayoutIds.content_drawer_layout, null);
        toolbar = view.findViewById(ViewIds.toolbar);
        listView = view.findViewById(ViewIds.list_view);

        setHasOptionsMenu(true);
        final Bundle args = getArguments();
        serviceId = args.getString("service_id");
        final ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
        listView.setOnItemClickListener(this);
        String title = args.getString("title");
        String pageKey = args.getString("pageKey");
        // A null or empty page key builds the list at once from the JSON argument, and nothing is
        // fetched.
        if (TextUtils.isEmpty(pageKey)) {
            toolbar.setTitle(title);
            // If parsing yields null, the list stays empty.
            SectionListItem sectionListItem = JsonUtil.fromJson(args.getString("sectionListItem"), SectionListItem.class);
            if (sectionListItem != null) {
                for (ContentDrawerListItem child : sectionListItem.getChildren()) {
                    view.adapter.addItem(child);
                }
            }
        } else {
            // A missing title falls back to a fixed label for three ids, or to the service's name
            // otherwise; an empty but non-null title is kept as it is.
            if (title == null) {
                if ("bluesky".equals(service.id)) {
                    title = "Bluesky (beta)";
                } else if ("pixelfed".equals(service.id)) {
                    title = "Pixelfed (beta)";
                } else if ("mastodon".equals(service.id)) {
                    title = "Mastodon (beta)";
                } else {
                    title = service.getName();
                }
            }
            toolbar.setTitle(title);
            // service and serviceId are dereferenced in this branch, so the id argument must
            // resolve to a config service here.
            isGoogleReader = serviceId.equals("googlereader");
            // This reads the same arguments key as pageKey above, so it passes the same value.
            loadSections(view, service, args.getString("pageKey"));
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows that are not a SectionListItem are ignored.
        Object clicked = listView.getItemAtPosition(position);
        if (!(clicked instanceof SectionListItem)) {
            return;
        }
        SectionListItem itemAtPosition = (SectionListItem) clicked;
        // Only the feed and folder types act; any other type falls through and does nothing.
        if (itemAtPosition.type.equals("feed")) {
            SectionLauncher.fromDrawerItem(itemAtPosition).open(view.getContext(), "toc");
        } else if (itemAtPosition.type.equals("folder")) {
            ConfigService service = FlipboardManager.getInstance().getConfigService(itemAtPosition.getService());
            // A folder without its own page key opens as a single item; with a page key, it opens
            // a service list titled with the item's title.
            if (itemAtPosition.pageKey == null) {
                IntentNavigator.openServiceItem(getActivity(), service, itemAtPosition);
            } else {
                IntentNavigator.openServiceList(getActivity(), service, itemAtPosition.pageKey, itemAtPosition.getTitle());
            }
        }
    }
}
