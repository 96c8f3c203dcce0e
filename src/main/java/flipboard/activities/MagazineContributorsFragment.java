/*
 * Shows a magazine section's owner and contributors in a list and lets the section's owner remove
 * contributors with a confirm-then-undo flow. onCreate resolves the section from the id argument
 * and sets canModerate; onCreateView builds ContributorAdapter from that section, so onCreate must
 * run first. A long press on a contributor calls removeContributor; confirming drops the row
 * locally, parks it in pendingCommentary and calls showUndoRemoval. Undo clears the pending row
 * and reloads; dismissal of the undo bar or onPause calls commitPendingRemoval, which sends the
 * removal to the server and reloads the list if that fails.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import flipboard.gui.CoverTextView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FollowButton;
import flipboard.gui.actionbar.FLToolbar;
import app.startup.MagazineActions;
import flipboard.gui.CustomToast;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import res.ColorIds;
import res.DimenRes;
import res.DrawableIds;
import res.LayoutIds;
import res.MenuRes;
import res.StringIds;
import res.ViewIds;

import dk.StringFormatter;

public class MagazineContributorsFragment extends BaseFragment {
    private ListView listView;
    /**
     * Set in onCreate; onCreateView, the menu and every adapter reload read it.
     */
    Section section;
    /**
     * Created in onCreateView; the snackbar callbacks and the menu use it.
     */
    ContributorAdapter adapter;
    /**
     * A contributor already removed from the adapter but not yet from the server; non-null only
     * between confirming a removal and the undo or commit that clears it.
     */
    Commentary pendingCommentary;
    /**
     * True when the current user owns the section; it keeps the manage item in the menu and allows
     * long-press removal.
     */
    boolean canModerate;
    private FLToolbar toolbar;

    /**
     * The id travels under "extra_section_id", the key onCreate reads back.
     */
    public static MagazineContributorsFragment newInstance(String sectionId) {
        MagazineContributorsFragment fragment = new MagazineContributorsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_section_id", sectionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Opens the section a row points to: the owner row uses the magazine's profile link, any other
     * row its first section link. A row without links, or a fragment no longer attached (null
     * context), opens nothing; for example a contributor whose link list is empty is ignored.
     */
    void openContributorProfile(Commentary commentary) {
        if (commentary == null) {
            return;
        }
        FeedSectionLink targetLink = null;
        if (commentary.getType().equals("owner")) {
            targetLink = section.getMeta().getProfileSectionLink();
        } else {
            if (commentary.getSectionLinks() != null && !commentary.getSectionLinks().isEmpty()) {
                targetLink = commentary.getSectionLinks().get(0);
            }
        }
        final Context context = getContext();
        if (context != null && targetLink != null) {
            SectionLauncher.fromFeedLink(targetLink).open(context, "contributor_list");
        }
    }

    /**
     * Shows an indefinite, non-dismissible undo bar for the staged removal. Undo reloads from the
     * section, whose contributor list the local removal did not touch, so the row comes back. When
     * the bar is dismissed, commitPendingRemoval runs; after an undo it finds pendingCommentary
     * null and sends nothing.
     */
    void showUndoRemoval() {
        SnackbarManager.show(Snackbar.with(getActivity())
                .duration(Snackbar.Duration.LENGTH_INDEFINITE)
                .backgroundColor(ColorIds.snackbarBackground)
                .text(StringIds.contributorRemoved)
                .textColor(ColorIds.snackbarText)
                .textTypeface(FlipboardManager.getInstance2().getMediumTypeface())
                .actionLabel(StringIds.undo)
                .actionColor(ColorIds.undoAction)
                .actionTypeface(FlipboardManager.getInstance2().getMediumTypeface())
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        // Cleared before reloading so the later dismissal does not commit the
                        // removal.
                        pendingCommentary = null;
                        adapter.loadContributors(section);
                        adapter.notifyDataSetChanged();
                    }
                })
                .eventListener(new EventListener() {
                    @Override
                    public void onShow(Snackbar snackbar) {
                    }

                    @Override
                    public void onDismissed(Snackbar snackbar) {
                        commitPendingRemoval();
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                    }

                    @Override
                    public void onDismiss(Snackbar snackbar) {
                    }

                    @Override
                    public void onShowByReplace(Snackbar snackbar) {
                    }

                    @Override
                    public void onDismissByReplace(Snackbar snackbar) {
                    }
                })
                .attachToListView(listView)
                .dismissible(false));
    }

    /**
     * Asks for confirmation with a long-duration snackbar. Only tapping Remove stages the removal:
     * the contributor is held as pending, dropped from both adapter lists, and the undo bar is
     * shown; if the prompt times out, nothing changes.
     */
    void removeContributor(final Commentary contributor) {
        SnackbarManager.show(Snackbar.with(getActivity())
                .duration(Snackbar.Duration.LENGTH_LONG)
                .backgroundColor(ColorIds.snackbarBackground)
                .text(StringIds.removeContributorPrompt)
                .textColor(ColorIds.snackbarText)
                .textTypeface(FlipboardManager.getInstance2().getMediumTypeface())
                .actionLabel(StringIds.remove)
                .actionColor(ColorIds.removeAction)
                .actionTypeface(FlipboardManager.getInstance2().getMediumTypeface())
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        pendingCommentary = contributor;
                        adapter.removeItem(pendingCommentary);
                        adapter.notifyDataSetChanged();
                        showUndoRemoval();
                    }
                })
                .attachToListView(listView)
                .dismissible(false));
    }

    /**
     * Sends the staged removal to the server. The pending value is copied and cleared first, so
     * its several triggers (undo bar dismissal, onPause) send at most one request for it.
     */
    void commitPendingRemoval() {
        if (pendingCommentary == null) {
            return;
        }
        Commentary contributor = pendingCommentary;
        pendingCommentary = null;
        section.removeContributor(contributor, new FlapClient.FlapCallback<Map<String, Object>>() {
            // Nothing to do on success: the row was already removed from the list.
            @Override
            public void onSuccess(Map<String, Object> result) {
            }

            @Override
            public void onError(String error) {
                // The toast is shown only while the host activity is still active.
                FlipboardActivity activity = getHostActivity();
                if (activity != null && activity.isActive()) {
                    CustomToast.showErrorToastOnActivity(activity, activity.getString(StringIds.removeContributorError));
                }
                // The list is rebuilt and the change announced on the main thread, where the list
                // view reads it.
                FlipboardManager.getInstance2().postToMainThreadRunnable(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadContributors(section);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar comes from the fragment's own layout, inflated in onCreateView, and is
        // installed as the host activity's toolbar.
        FlipboardActivity activity = getHostActivity();
        if (activity != null) {
            activity.setToolbar(toolbar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        // Expects the bundle set by newInstance.
        String sectionId = arguments.getString("extra_section_id");
        section = FlipboardManager.getInstance2().getCurrentUser().getSection(sectionId, "magazine", null, null, null, false);
        // Ownership decides moderation rights for the whole screen.
        canModerate = section.isOwnedBy(FlipboardManager.getInstance2().getCurrentUser());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        toolbar.inflateMenu(MenuRes.contributorsMenu);
        if (!canModerate) {
            menu.removeItem(ViewIds.manageContributorsItem);
        }
        // The count includes the three synthetic rows (two headers and the owner), so search
        // appears from seven contributors on: 7 + 3 = 10 rows keeps it, 6 + 3 = 9 removes it.
        if (adapter.getCount() < 10) {
            menu.removeItem(ViewIds.searchItem);
        } else {
            MenuItem item = menu.findItem(ViewIds.searchItem);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Filtering runs only when a query is submitted; typing alone, handled below by
                // returning false, leaves the list as it is.
                @Override
                public boolean onQueryTextSubmit(String query) {
                    adapter.getFilter().filter(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    return false;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus collapses the search item and clears its text without
                    // submitting, so no new filter runs.
                    if (!hasFocus) {
                        item.collapseActionView();
                        searchView.setQuery("", false);
                    }
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.contributorsFragment, container, false);
        toolbar = view.findViewById(ViewIds.toolbar);
        listView = view.findViewById(ViewIds.contributorList);
        toolbar.setTitle(StringIds.contributorsTitle);
        adapter = new ContributorAdapter();
        // Reads section, so onCreate must have run.
        adapter.loadContributors(section);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FlipboardActivity activity = getHostActivity();
        if (activity != null) {
            // The item is present only for moderators; it opens
            // MagazineActions.addSectionToMagazine for this section.
            if (item.getItemId() == ViewIds.manageContributorsItem) {
                MagazineActions.addSectionToMagazine(activity, section, null, "magazine_contributors");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen commits any staged removal rather than waiting for the undo bar.
        commitPendingRemoval();
    }

    /**
     * Backs the list with two lists: allItems holds every row (owner header, owner, contributors
     * header, contributors) and visibleItems the rows shown, either all of them or a filtered
     * subset from getFilter.
     */
    class ContributorAdapter extends BaseAdapter implements Filterable {
        final List<Commentary> allItems = new ArrayList<>();
        final List<Commentary> visibleItems = new ArrayList<>();

        /**
         * Removes from both lists so clearing the filter cannot bring the row back; List.remove
         * drops the first equal element.
         */
        public void removeItem(Commentary item) {
            visibleItems.remove(item);
            allItems.remove(item);
        }

        /**
         * Rebuilds both lists from the section, discarding any filter and local removal. Rows are:
         * a header, the owner built from the section's author name and its cover item's author
         * image and username, a header with the contributor count, then the contributors. For
         * example three contributors give six rows.
         */
        public void loadContributors(Section section) {
            final List<Commentary> contributors = section.getContributors();
            visibleItems.clear();
            allItems.clear();

            int resId = StringIds.ownerHeader;
            Commentary header1 = new Commentary();
            header1.setType("header");
            header1.setAuthorDisplayName(FlipboardManager.getInstance2().getAppContext().getString(resId));
            allItems.add(header1);

            Commentary ownerCommentary = new Commentary();
            ownerCommentary.setType("owner");
            ownerCommentary.setAuthorDisplayName(section.getAuthorName());
            FeedItem cover = section.getPrimaryItem();
            // Without a cover item the owner row has only a name.
            if (cover != null) {
                ownerCommentary.setAuthorImage(cover.getPrimaryItem().getAuthorImage());
                ownerCommentary.setAuthorUsername(cover.getPrimaryItem().getAuthorUsername());
            }
            allItems.add(ownerCommentary);

            Commentary header = new Commentary();
            header.setType("header");
            int numberR = contributors != null ? contributors.size() : 0;
            // Exactly one contributor gets the singular header; every other count, including zero
            // for a null list, is formatted into the plural string.
            if (numberR == 1) {
                resId = StringIds.oneContributorHeader;
                header.setAuthorDisplayName(FlipboardManager.getInstance2().getAppContext().getString(resId));
            } else {
                resId = StringIds.contributorsCountHeader;
                header.setAuthorDisplayName(StringFormatter.format(FlipboardManager.getInstance2().getAppContext().getString(resId), numberR));
            }
            allItems.add(header);
            if (contributors != null) {
                allItems.addAll(contributors);
            }
            // visibleItems starts as a full copy of allItems, so the list shows everything until a
            // filter is published.
            visibleItems.addAll(allItems);
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Commentary getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Type 1 marks header rows, 0 everything else; with getViewTypeCount returning 2, the
         * ListView recycles a view only into a row of the same type, which keeps the holder casts
         * in getView valid.
         */
        @Override
        public int getItemViewType(int position) {
            return "header".equals(getItem(position).getType()) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Commentary commentary = getItem(position);
            View view = convertView;
            // Recycled views already carry the holder that matches their type in their tag.
            if (getItemViewType(position) == 0) {
                CommentaryViewHolder holder;
                if (view == null) {
                    view = View.inflate(parent.getContext(), LayoutIds.contributorItem, null);
                    holder = new CommentaryViewHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (CommentaryViewHolder) view.getTag();
                }
                holder.bind(commentary);
            } else {
                HeaderViewHolder holder;
                if (view == null) {
                    view = View.inflate(parent.getContext(), LayoutIds.contributorHeader, null);
                    holder = new HeaderViewHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) view.getTag();
                }
                holder.title.setText(commentary.getAuthorDisplayName());
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Header rows are disabled, so the list does not treat them as clickable.
         */
        @Override
        public boolean isEnabled(int position) {
            return !"header".equals(getItem(position).getType());
        }

        /**
         * Builds a new Filter on each call. filterBy matches case-insensitively on display name
         * across allItems, headers and the owner included, so a header's text can match too; an
         * empty query returns allItems itself. For example the query "Bo" keeps rows whose
         * lowercased name contains "bo".
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                private List<Commentary> filterBy(CharSequence constraint) {
                    if (constraint.length() == 0) {
                        return allItems;
                    }
                    String query = constraint.toString().toLowerCase();
                    List<Commentary> visible = new ArrayList<>();
                    for (Commentary commentary : allItems) {
                        if (commentary.getAuthorDisplayName().toLowerCase().contains(query)) {
                            visible.add(commentary);
                        }
                    }
                    return visible;
                }

                // Android's Filter runs this step off the main thread and publishResults on it, so
                // the visible list only changes in publishResults.
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Commentary> visible = filterBy(constraint);
                    final FilterResults results = new FilterResults();
                    results.values = visible;
                    results.count = visible.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Clearing then copying works even when the results hold allItems itself,
                    // because visibleItems is a separate list.
                    visibleItems.clear();
                    visibleItems.addAll((List<Commentary>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Binds a contributor row and handles its clicks; it keeps the bound commentary so the
         * click handlers act on the row currently shown, since recycled views are rebound.
         */
        class CommentaryViewHolder implements View.OnClickListener, View.OnLongClickListener {
            CoverTextView name;
            CoverTextView username;
            FLMediaView avatar;
            FollowButton followButton;
            private Commentary commentary;

            CommentaryViewHolder(View itemView) {
                name = itemView.findViewById(ViewIds.nameText);
                username = itemView.findViewById(ViewIds.usernameText);
                avatar = itemView.findViewById(ViewIds.avatar);
                followButton = itemView.findViewById(ViewIds.followButton);

                // Listeners are set once here; bind only swaps the commentary they use.
                itemView.setBackgroundResource(DrawableIds.itemBackground);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);

                // The avatar is forced to a square of the avatarSize dimension.
                int avatarSize = FlipboardManager.getInstance2().getAppResources().getDimensionPixelSize(DimenRes.avatarSize);
                ViewGroup.LayoutParams layoutParams = avatar.getLayoutParams();
                layoutParams.width = avatarSize;
                layoutParams.height = avatarSize;
                avatar.setVisibility(View.VISIBLE);
                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }

            void bind(Commentary commentary) {
                this.commentary = commentary;
                name.setText(commentary.getAuthorDisplayName());
                username.setText(commentary.getAuthorUsername());

                // Cleared first so a recycled row does not keep the previous contributor's image
                // while the new one loads.
                avatar.clearImage();
                ImageLoader.createRequestFactory(getContext())
                        .circleCrop()
                        .placeholderResId(DrawableIds.avatarPlaceholder)
                        .fromImage(commentary.getAuthorImage())
                        .intoMediaView(avatar);

                // The follow button appears only for non-anonymous users and only on rows with a
                // section link; it follows the first link's section and carries the magazine's
                // remote id as the feed id.
                if (!FlipboardManager.getInstance2().getCurrentUser().isAnonymous() && commentary.getSectionLinks() != null && !commentary.getSectionLinks().isEmpty()) {
                    FeedSectionLink link = commentary.getSectionLinks().get(0);
                    Section section = FlipboardManager.getInstance2().getCurrentUser().getOrCreateSectionFromFeedLink(link);
                    followButton.setSection(section);
                    followButton.setFeedId(MagazineContributorsFragment.this.section.getRemoteId());
                    followButton.setVisibility(View.VISIBLE);
                } else {
                    followButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View v) {
                openContributorProfile(commentary);
            }

            /**
             * Long press removes only for moderators and never for the owner row; returning true
             * consumes the press, and false leaves it unhandled.
             */
            @Override
            public boolean onLongClick(View v) {
                if (!canModerate) {
                    return false;
                }
                if ("owner".equals(commentary.getType())) {
                    return false;
                } else {
                    removeContributor(commentary);
                    return true;
                }
            }
        }

        class HeaderViewHolder {
            CoverTextView title;

            HeaderViewHolder(View itemView) {
                title = itemView.findViewById(ViewIds.headerTitle);
            }
        }
    }
}
