/*
 * Fragment that loads and pages a list of suggested users to follow and shows them through
 * FriendListAdapter. The list comes either from the server for a service or from a lookup of the
 * device's contact emails. onCreate reads uid, listType and serviceId from the arguments.
 * onCreateView picks the usage source, builds the list and empty-state views, subscribes to
 * session updates and starts the first load. loadNextPage is guarded by hasMore and loading, and
 * the results reach onSuccess or onError, which apply them on the main thread. items, hasMore,
 * loading and failed are shared with the adapter and with updateEmptyState, which chooses the
 * empty message and action.
 */
package flipboard.gui.section;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.AccountUserSession;
import flipboard.service.ConfigProvider;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.SectionRequest;
import flipboard.service.ServiceRequest;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialActions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import json.JsonUtil;
import res.R;
import dk.CollectionUtils;
import dk.StringFormatter;

public class SuggestedFollowersFragment extends BaseFragment implements FlapClient.FlapCallback<Map<String, Object>> {
    private LinearLayoutManager layoutManager;
    /**
     * Read directly by FriendListAdapter; items are appended only in onSuccess's main-thread
     * runnable, which then calls notifyDataSetChanged.
     */
    final ArrayList<FeedSectionLink> items = new ArrayList<>();
    /**
     * Starts true. It is cleared when a non-email list gets no next page key, when the contacts
     * cursor runs out, on error, or when a non-Flipboard service has no account. It is set back to
     * true when that service's account session arrives. The adapter shows its footer row while it
     * is true.
     */
    boolean hasMore = true;
    private RecyclerView recyclerView;
    String usageSource;
    String uid;
    flipboard.service.FlapClient.FollowSuggestionType listType;
    FriendListAdapter adapter;
    /**
     * Server paging cursor passed to followList; it is null for the first request and is reset to
     * null after an error.
     */
    String pageKey;
    /**
     * Keeps requests from overlapping: it is set in loadNextPage and cleared in the success and
     * error runnables.
     */
    boolean loading;
    boolean failed;
    private ViewGroup emptyContainer;
    private TextView messageView;
    private TextView actionView;
    String serviceId;
    /**
     * Kept open across pages so that each email batch continues where the last one stopped; it is
     * closed in onDestroy.
     */
    private Cursor contactsCursor;
    private ContentResolver resolver;
    /**
     * Set when the service login screen returns RESULT_OK, so that the next success or error logs
     * a connect event; logConnectEvent clears it.
     */
    private boolean contactsPermissionGranted = false;
    /**
     * Registered in a field initializer, during construction, because result launchers must be
     * registered before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPermissionResult);

    /**
     * Turns the action view into a share-app button; a click shares a download message through the
     * host activity and does nothing if there is no host.
     */
    private void showPermissionHint() {
        actionView.setVisibility(View.VISIBLE);
        actionView.setText(R.string.share_app_link);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipboardActivity flipboardActivity = getHostActivity();
                if (flipboardActivity != null) {
                    SocialActions.shareText(flipboardActivity, getString(R.string.download_app_button),
                            getString(R.string.download_app_link_message), null);
                }
            }
        });
    }

    private void onPermissionResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            contactsPermissionGranted = true;
        }
    }

    /**
     * Logs one connect event for serviceId: success 1 with the item count when a list arrived, or
     * success 0 on an error or an unparsable result. It then clears the flag so that later pages
     * do not log again.
     */
    private void logConnectEvent(List<FeedSectionLink> items) {
        UsageEvent log = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);
        if (items != null) {
            log.set(UsageEvent.CommonEventData.success, 1);
            log.set(UsageEvent.CommonEventData.num_items, items.size());
        } else {
            log.set(UsageEvent.CommonEventData.success, 0);
        }
        log.submit();
        contactsPermissionGranted = false;
    }


    /**
     * Collects emails contact by contact until at least pageNum addresses are gathered or the
     * contacts run out. Each contact is taken whole, so the result can go past pageNum: with
     * pageNum 3, two contacts with two addresses each give 4. It is synchronized with onDestroy,
     * which closes the same cursor.
     */
    public synchronized ArrayList<String> readContactEmails(int pageNum) {
        String contactID;
        // Get the ContentResolver
        ArrayList<String> retList = new ArrayList<String>();
        if (resolver == null) {
            resolver = getActivity().getContentResolver();
        }
        if (contactsCursor == null) {
            contactsCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        while (retList.size() < pageNum && hasMore) {
            // A cursor closed by onDestroy is treated the same as the end of the contacts, so no
            // further pages are attempted.
            if (contactsCursor.isClosed() || !contactsCursor.moveToNext()) {
                hasMore = false;
                break;
            }
            contactID = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
            Cursor emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactID}, null);
            while (emailCursor.moveToNext()) {
                String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                if (!CollectionUtils.isEmpty(email)) {
                    retList.add(email);
                }
            }
            emailCursor.close();
        }
        return retList;
    }


    @Override
    public void onSuccess(Map<String, Object> response) {
        // The JSON round trip maps the raw response map onto UserListResult; a null result is
        // treated as an empty page with no next key.
        final UserListResult result = JsonUtil.fromJson(JsonUtil.toJson(response), UserListResult.class);
        final List<FeedSectionLink> newItems = (result != null) ? result.items : null;
        if (contactsPermissionGranted) {
            logConnectEvent(newItems);
        }
        final String nextPageKey = (result != null) ? result.pageKey : null;
        // The list changes are posted to the main thread because the adapter reads items there.
        FlipboardManager.getInstance2().postToMainThreadRunnable(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (newItems != null) {
                    items.addAll(newItems);
                }

                pageKey = nextPageKey;
                // Email lookups get no server page key, so for them paging goes on until
                // readContactEmails runs out of contacts; the other lists stop when no next key
                // comes back.
                if (pageKey == null && listType != FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    hasMore = false;
                }
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    /**
     * Does nothing while a request is in flight or when no more pages exist. The email path reads
     * a batch of contacts on an IO thread and then calls the client from the main thread with it;
     * the server path passes the current pageKey.
     */
    public void loadNextPage() {
        if (hasMore && !loading) {
            loading = true;

            if (listType == FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                FlipboardManager.getInstance2().subscribeRunnableIo(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<String> emails = readContactEmails(ConfigProvider.getConfigSetting().getMaxNumberEmailsPerLookupRequest());
                        FlipboardManager.getInstance2().postToMainThreadRunnable(new Runnable() {
                            @Override
                            public void run() {
                                flipboard.service.FlapClient flapClient = FlipboardManager.getInstance2().getCacheHelper();
                                flapClient.suggestFollowsFromEmail(uid, emails, serviceId, SuggestedFollowersFragment.this);
                            }
                        });

                    }
                });
            } else {
                // Non-user services are included only for the Flipboard list or when no serviceId
                // was given.
                boolean includeNonUserService = serviceId == null || serviceId.equals("flipboard");
                FlipboardManager.getInstance2().getCacheHelper().followList(uid, pageKey, listType, includeNonUserService, serviceId, this);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Sets a default usage source from the list type; it is overridden below whenever
        // serviceId is non-empty.
        switch (listType) {
            case SUGGESTED_FOLLOWERS:
                usageSource = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                usageSource = "find_friends_contacts";
                break;
            default:
                break;
        }
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.follow_user_list_fragment, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.follow_list);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        emptyContainer = (ViewGroup) view.findViewById(R.id.follow_empty_container);
        messageView = (TextView) view.findViewById(R.id.empty_message);
        actionView = (TextView) view.findViewById(R.id.follow_action_view);

        // True whenever serviceId is non-empty, including "flipboard".
        boolean leaveServiceNameIndicator = !CollectionUtils.isEmpty(serviceId);
        if(listType == flipboard.service.FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS){
            boolean isInvalidService=( leaveServiceNameIndicator && !"flipboard".equals(serviceId));
            boolean hasAccount=FlipboardManager.getInstance2().getCurrentUser().hasAccount(serviceId);
            // A non-Flipboard service without a connected account has nothing to load.
            if (isInvalidService && !hasAccount) {
                hasMore = false;
            }
        }
        // Pick the usage source from the service id, if there is one.
        if(leaveServiceNameIndicator) {
            if(serviceId.equals(FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                usageSource = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "flipboard":
                        usageSource = "find_friends_flipboard";
                        break;
                    case "weibo":
                        usageSource = "find_friends_weibo";
                        break;
                    case "twitter":
                        usageSource = "find_friends_twitter";
                        break;
                    default:
                        usageSource = "find_friends";
                        break;
                }
            }
        }
        adapter = new FriendListAdapter(this, usageSource);
        recyclerView.setAdapter(adapter);
        // The footer sits at position items.size(), so reaching it asks for the next page;
        // repeated scroll events are ignored by loadNextPage while loading is set.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // when the last item appeared, load next page
                if (lastVisibleItemPosition == items.size()) {
                    loadNextPage();
                }
            }
        });
        // Handles session updates on the main thread. A SectionRequest copies the section's follow
        // state into each item whose remoteid matches it. An account session for this list's
        // serviceId turns paging back on and starts a load.
        util.RxExtensionsKt.bindSourceToActivity(UserSession.updates.getStream(), this)
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new io.reactivex.rxjava3.functions.Consumer<ServiceRequest>() {
                                  @Override
                                  public void accept(ServiceRequest request) {
                                      if (request instanceof SectionRequest) {
                                          Section section = ((SectionRequest) request).getSection();
                                          for (int i = 0; i < items.size(); i++) {
                                              FeedSectionLink link = items.get(i);
                                              if (link.remoteid.equals(section.getRemoteId())) {
                                                  link.isFollowingAuthor = section.isFollowing();
                                              }
                                          }
                                      } else if (request instanceof AccountUserSession) {
                                          if (serviceId != null && serviceId.equals(((AccountUserSession) request).getAccount().getService())) {
                                              hasMore = true;
                                              loadNextPage();
                                              adapter.notifyDataSetChanged();
                                          }

                                      }
                                  }
                              }

                ).subscribe();
        // The first page is requested at once, so the following updateEmptyState sees loading set
        // and keeps the empty view hidden, unless hasMore was already cleared above.
        loadNextPage();
        updateEmptyState();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Without arguments, listType stays null. valueOf throws if the stored name is missing or
        // is not a FollowSuggestionType constant.
        Bundle args = getArguments();
        if (args != null) {
            uid = args.getString("uid");
            listType = flipboard.service.FlapClient.FollowSuggestionType.valueOf(args.getString("listType"));
            serviceId = args.getString("serviceId");
        }

    }

    /**
     * The empty container shows only when there are no items and no load is running. After a
     * failure the message depends on whether the network is offline. Otherwise, only the user's
     * own list gets a message and action; for other users' lists these are left unchanged.
     */
    void updateEmptyState() {
        if (items.isEmpty() && !loading) {
            emptyContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }
        if (failed) {
            if (FlipboardManager.getInstance2().getNetworkManager().isOffline()) {
                messageView.setText(R.string.follow_error_no_connection);
            } else {
                messageView.setText(R.string.follow_error);
            }
            actionView.setVisibility(View.GONE);
        } else {
            boolean myFollowList = FlipboardManager.getInstance2().getCurrentUser().uid.equals(uid);
            if (listType == flipboard.service.FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS) {
                if (myFollowList) {
                    // Unlike the variable of the same name in onCreateView, this one treats
                    // "flipboard" as not set.
                    boolean leaveServiceNameIndicator = !CollectionUtils.isEmpty(serviceId) && !"flipboard".equals(serviceId);
                    boolean hasAccount = FlipboardManager.getInstance2().getCurrentUser().hasAccount(serviceId);
                    if (leaveServiceNameIndicator && !hasAccount) {
                        // There is no corresponding service login, request the service login
                        ConfigService service = FlipboardManager.getInstance2().getConfigService(serviceId);
                        messageView.setText(StringFormatter.format(getString(R.string.suggest_follow_list_reauth, service.displayName())));
                        actionView.setVisibility(View.VISIBLE);
                        actionView.setText(R.string.connect);
                        actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The login screen's result returns through permissionLauncher to
                                // onPermissionResult.
                                Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                                intent.putExtra("service", serviceId);
                                permissionLauncher.launch(intent);
                            }
                        });
                    } else if (!leaveServiceNameIndicator) {
                        messageView.setText(R.string.no_suggest_follow_list_message);
                        showPermissionHint();
                    } else {
                        ConfigService service = FlipboardManager.getInstance2().getConfigService(serviceId);
                        messageView.setText(StringFormatter.format(FlipboardManager.getInstance2().getAppContext().getString(R.string.no_suggest_follow_list_message_service), service.displayName()));
                        showPermissionHint();
                    }
                }
            } else if (listType == flipboard.service.FlapClient.FollowSuggestionType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                if (myFollowList) {
                    messageView.setText(R.string.no_suggest_follow_list_message_email);
                    showPermissionHint();
                }
            }
        }
    }

    /**
     * Logs a failed connect event if one is pending, then on the main thread marks the list failed
     * and stops paging with pageKey reset. After that, only an account session update for this
     * service sets hasMore again.
     */
    @Override
    public void onError(String error) {
        if (contactsPermissionGranted) {
            logConnectEvent(null);
        }
        FlipboardManager.getInstance2().postToMainThreadRunnable(new Runnable() {
            @Override
            public void run() {
                failed = true;
                loading = false;
                hasMore = false;
                pageKey = null;
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor under the same lock as readContactEmails, so a running read is never
        // cut off mid-row; a later read sees the closed cursor and stops.
        synchronized (this) {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
    }
}
