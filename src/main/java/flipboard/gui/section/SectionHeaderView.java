/*
 * A custom ViewGroup for the top of a section screen that places a toolbar and an optional top bar
 * from the top edge, and a footer with a content view just above it from the bottom edge. Callers
 * pick what fills the content slot with one of the add methods: a community section header, a
 * franchise or ad package header built from a feed item, a profile header with a metrics bar, or a
 * topic section picker. The footer is looked up in onFinishInflate, so it must exist in the
 * inflated layout before any add or showActionHeader call, since each of them makes it visible.
 * The stacked flag, set only by the section and profile headers, changes measured height from the
 * sum of all children to the taller of the top group and the bottom group.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.flipboard.data.models.ValidSectionLink;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import dk.CollectionUtils;
import dk.StringFormatter;

import flipboard.activities.BaseActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.BoardActionsKt;
import flipboard.gui.board.ProfileHeaderView;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.Note;
import flipboard.model.SidebarGroup;
import flipboard.service.AdManager;
import flipboard.service.Section;
import flipboard.space.TopicSpacePage;
import flipboard.util.ImageLoader;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

import app.topicheader.TopicHeaderView;

import app.profile.FollowersView;

import app.startup.IntentNavigator;

import ni.R;

import java.util.ArrayList;
import java.util.List;


import kotlin.Unit;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * ViewGroup that lays out a toolbar and a top bar at the top, and a content view above a footer view at the bottom.
 */
public class SectionHeaderView extends MarginViewGroup {
    /**
     * Replaced through setToolbar, which removes any earlier toolbar view first.
     */
    private FLToolbar toolbar;
    /**
     * Stays null until showActionHeader runs, then points at the inflated follow-topic bar.
     */
    private View topBarView;
    /**
     * Inflated once and reused, so repeated showActionHeader calls only rebind text, color and
     * listeners.
     */
    private View actionHeaderView;
    private View footerView;
    /**
     * Points at the view added by the latest add method; earlier content views are still children
     * but no longer measured or laid out here.
     */
    private View contentView;
    /**
     * True makes onMeasure treat the top and bottom groups as overlapping; set by addSectionHeader
     * and addProfileHeader only.
     */
    private boolean stacked;

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLToolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        footerView = findViewById(R.id.last_refresh_date);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Toolbar and top bar are both placed from the same top position, so they share the top
        // edge rather than stacking.
        int vertPos = getPaddingTop();
        final int leftEdge = getPaddingLeft();
        final int innerWidth = right - left - getPaddingRight();

        layoutFromTop(toolbar, vertPos, leftEdge, innerWidth, 1);
        layoutFromTop(topBarView, vertPos, leftEdge, innerWidth, 1);

        // Bottom group works upward: the footer is placed against the bottom padding, and the
        // value returned for it is subtracted so the content is laid out from that raised bottom.
        vertPos = bottom - top - getPaddingBottom();
        vertPos -= layoutFromBottom(footerView, vertPos, leftEdge, innerWidth, 1);
        layoutFromBottom(contentView, vertPos, leftEdge, innerWidth, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(toolbar, widthMeasureSpec, heightMeasureSpec);
        measureChildWithMargins(topBarView, widthMeasureSpec, heightMeasureSpec);
        measureChildWithMargins(contentView, widthMeasureSpec, heightMeasureSpec);
        measureChildWithMargins(footerView, widthMeasureSpec, heightMeasureSpec);

        // Example with toolbar 56, top bar 0, content 200 and footer 20 pixels: stacked gives
        // max(max(56, 0), 200 + 20) = 220, unstacked gives 56 + 0 + 200 + 20 = 276. Width always
        // takes the size from the incoming spec.
        int height = stacked ?
                Math.max(
                        Math.max(getHeightWithMargins(toolbar), getHeightWithMargins(topBarView)),
                        getHeightWithMargins(contentView) + getHeightWithMargins(footerView))
                : (getHeightWithMargins(toolbar) + getHeightWithMargins(topBarView) + getHeightWithMargins(contentView) + getHeightWithMargins(footerView));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    public void setToolbar(FLToolbar toolbar) {
        if (this.toolbar != null) {
            removeView(this.toolbar);
        }
        this.toolbar = toolbar;
        addView(this.toolbar);
    }

    @Override
    protected ViewGroup.MarginLayoutParams generateDefaultLayoutParams() {
        // Children added without their own params fill the width and wrap their height.
        return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void showActionHeader(CharSequence message, int textColor, View.OnClickListener negListener, View.OnClickListener posListener) {
        // The footer is made visible alongside the bar, and the bar also becomes topBarView so it
        // joins measure and layout.
        footerView.setVisibility(VISIBLE);
        if (actionHeaderView == null) {
            actionHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.layout_follow_topic, this, false);
            topBarView = actionHeaderView;
            addView(actionHeaderView);
        }
        TextView negativeTextView = (TextView) actionHeaderView.findViewById(R.id.topic_dismiss);
        negativeTextView.setOnClickListener(negListener);
        negativeTextView.setTextColor(textColor);

        TextView textView = (TextView) actionHeaderView.findViewById(R.id.topic_text);
        textView.setText(message);
        textView.setTextColor(textColor);

        TextView posTextView = (TextView) actionHeaderView.findViewById(R.id.topic_follow);
        posTextView.setOnClickListener(posListener);
        posTextView.setTextColor(textColor);
    }

    public void addSectionHeader(Section section) {
        // Marks the header as stacked, so height becomes the larger of the top group and content
        // plus footer.
        app.community.SectionHeaderView sectionHeaderView = new app.community.SectionHeaderView(getContext());
        sectionHeaderView.bindSection(section);
        addView(sectionHeaderView);
        footerView.setVisibility(VISIBLE);
        contentView = sectionHeaderView;
        stacked = true;
    }

    public void addFeedItemHeader(Section section, FranchisePageArgs args) {
        Context context = getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false and added only at the end, after all children are
        // bound.
        View headerView = layoutInflater.inflate(R.layout.feed_item_header, this, false);
        ConstraintLayout headerContainer = headerView.findViewById(R.id.headerLayout);

        FLTextView subtitleTextView = headerContainer.findViewById(R.id.headerSubline);
        FLTextView titleTextView = headerContainer.findViewById(R.id.headerTitle);
        FLTextView morePackageButton = headerContainer.findViewById(R.id.morePackageBtn);
        FLChameleonImageView optOutButton = headerContainer.findViewById(R.id.optOut);
        FLChameleonImageView headerImageView = headerContainer.findViewById(R.id.headerImage);

        String title = args.title;
        String remoteId = args.remoteId;
        Note reason = args.item.getReason();

        FeedItem item = args.item;

        titleTextView.setText(title);
        final FeedSectionLink optOutLink = item.getOptOutSectionLink();
        // The click acts only with a non-null section. It casts the context to FlipboardActivity, so
        // the header must be hosted in one.
        if (optOutLink != null) {
            optOutButton.setVisibility(View.VISIBLE);
            optOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (section != null) {
                        BoardActionsKt.showFranchiseOptOutDialog((FlipboardActivity) getContext(), section, item, optOutLink, title);
                    }
                }
            });
        } else {
            optOutButton.setVisibility(View.GONE);
        }

        // When render hints carry a header image, the image replaces both side buttons: the
        // more-package and opt-out buttons are hidden here, and the remoteId branch below only
        // sets a listener and background on the more-package button, so it stays hidden.
        FeedItemRenderHints hint = item.getGroupRenderHints();
        if (hint != null) {
            Image headerImage = hint.headerImage;

            if (headerImage != null) {
                headerImageView.setVisibility(VISIBLE);

                // For ads the image click first reports a "logo" click on the custom template ad,
                // if one exists, then opens the author's profile section. The listener is set only
                // when an author username exists.
                if (item.getFlintAd() != null) {
                    ImageLoader.createRequestFactory(context)
                            .fromImage(headerImage)
                            .into(headerImageView);

                    if (item.getAuthorUsername() != null) {
                        headerImageView.setOnClickListener(v1 -> {
                            if (item.getDfpNativeCustomTemplateAd() != null) {
                                item.getDfpNativeCustomTemplateAd().performClick("logo");
                            }

                            SectionLauncher.fromSectionIdWithMap(
                                    Section.forUsername(item.getAuthorUsername()).getRemoteId(),
                                    "profile",
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    item.findAdditionalUsage()).open(context, "advertisement");
                        });
                    }
                } else {
                    ImageLoader.createRequestFactory(context)
                            .fromImage(headerImage)
                            .into(headerImageView);
                    // Non-ad images get no click action.
                    headerImageView.setOnClickListener(null);
                }

                morePackageButton.setVisibility(GONE);
                optOutButton.setVisibility(GONE);
            } else {
                headerImageView.setVisibility(GONE);
            }
        }

        String subtitle = null;
        // Subtitle rules: for an ad, the reason text wins; without it, a presented-by text P and
        // advertiser name A become "P A" with one space, and P falls back to a string resource
        // when the item has none. Non-ad items use the hint subtitle. An ad with neither a reason
        // nor an advertiser name gets no subtitle.
        if (item.getFlintAd() != null) {
            if (reason != null) {
                subtitle = reason.text;
            } else if (item.getAdvertiserName() != null) {
                String presentedBy = (item.getPresentedBy() != null) ? item.getPresentedBy() : context.getResources().getString(R.string.advertisement_presented_by);
                subtitle = presentedBy + " " + item.getAdvertiserName();
            }

            subtitleTextView.setAllCaps(false);
        } else if (hint != null) {
            subtitle = hint.subtitle;
        }

        // With no subtitle, the title's end is reconnected to the more-package button's start and
        // allowed two lines. Cloning first copies the container's existing constraints, so applyTo
        // keeps them and changes only this one link.
        if (CollectionUtils.isNullOrEmpty(subtitle)) {
            subtitleTextView.setVisibility(View.GONE);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(headerContainer); // headerLayout
            constraintSet.connect(R.id.headerTitle, ConstraintSet.END, R.id.morePackageBtn, ConstraintSet.START);
            constraintSet.applyTo(headerContainer);

            titleTextView.setMaxLines(2);
        } else {
            subtitleTextView.setVisibility(View.VISIBLE);
            subtitleTextView.setText(subtitle);
        }


        // A null remoteId hides the more-package button; otherwise the whole container gets touch
        // feedback, and a click opens the package section with the item's ad and then logs the ad
        // click.
        if (remoteId == null) {
            morePackageButton.setVisibility(View.GONE);
        } else {
            headerContainer.setBackgroundResource(R.drawable.white_feedback);
            morePackageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SectionLauncher.fromSectionIdWithAd(remoteId, null, title, null, null, item.getFlintAd(), section)
                            .open(context, "franchise_more");

                    AdManager.logAdClick(item.getClickValue(), item.getClickTrackingUrls(), item.getFlintAd(), false);
                }
            });
        }

        addView(headerView);
        contentView = headerView;
    }


    public void addProfileHeader(final Section section) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View headerView = layoutInflater.inflate(R.layout.profile_header_item, this, false);

        ProfileHeaderView profileHeader = headerView.findViewById(R.id.profile);
        MetricBar metricBar = headerView.findViewById(R.id.mag_metrics);

        // Unknown metric types do nothing. Package and video lists are opened by appending the
        // curator's user id to a fixed section id and are skipped when that id is null; the likes
        // screen is opened with the id even if it is null.
        metricBar.setOnMetricClickListener(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String type) {
                String curatorUserId = section.getUserId();
                switch (type) {
                    case "magazineCount":
                        IntentNavigator.openSectionInfo(getContext(), section, "profile");
                        break;

                    case "packageCount":
                        if (curatorUserId != null) {
                            SectionLauncher.fromSectionId("flipboard/list%2Fpackage%2F" + curatorUserId).open(getContext(), "profile");
                        }
                        break;

                    case "favorite":
                        IntentNavigator.openCuratorLikes(getContext(), curatorUserId, "profile");
                        break;

                    case "videos":
                        if (curatorUserId != null) {
                            SectionLauncher.fromSectionId("flipboard/list%2Fvideos%2F" + curatorUserId).open(getContext(), "profile");
                        }
                        break;
                }
                return null;
            }
        });
        // A blank placeholder metric fills the bar until the sidebar groups arrive; the first
        // group with metrics removes it.
        String placeholderId = "placeholder";
        metricBar.addMetric(new Metric(placeholderId, "", 0, ""));

        // Each group with metrics is handled in turn. The "follower" metric goes to the header's
        // follower count text instead of the bar, and at most 4 other metrics, counted per group,
        // go to the bar. Example: follower, articles, magazineCount, favorite, videos,
        // packageCount gives the header the follower value and the bar articles, magazineCount,
        // favorite and videos; packageCount is dropped. "articles" is then selected.
        section.getSidebarGroupsObservable().subscribe(new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups != null) {
                    for (SidebarGroup group : sidebarGroups) {
                        if (group.metrics != null && !group.metrics.isEmpty()) {
                            metricBar.removeMetric(placeholderId);
                            int metricMaxCount = 4;
                            int count = 0;
                            List<Metric> metrics = new ArrayList<>(group.metrics.size());
                            for (Metric metric : group.metrics) {
                                if ("follower".equals(metric.getType())) {
                                    profileHeader.setFollowersCount(StringFormatter.format(getResources().getString(R.string.magazine_followers_count), metric.getValue()));
                                } else if (count < metricMaxCount) {
                                    metrics.add(metric);
                                    count++;
                                }
                            }
                            metricBar.setMetrics(metrics, new Function1<String, Boolean>() {
                                @Override
                                public Boolean invoke(String type) {
                                    return "articles".equals(type);
                                }
                            });
                            metricBar.setSelectedMetric("articles");
                        }
                    }
                }
            }
        });

        // Each click builds a new bottom sheet with a fresh followers list for the section's user.
        profileHeader.setOnFollowersClickListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Context context = getContext();
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
                FollowersView followersListView = new FollowersView(context, section.getUserId(), section.getAuthorName());
                View followersView = followersListView.build();
                bottomSheetDialog.setContentView(followersView);
                bottomSheetDialog.show();
                return null;
            }
        });

        profileHeader.bindSection(section);
        addView(headerView);
        stacked = true;
        footerView.setVisibility(VISIBLE);
        contentView = headerView;
    }

    public void addSectionPicker(Section section, Section parent, String title, List<ValidSectionLink> sectionLinks, TopicSpacePage.SavedState savedState, Function1<ValidSectionLink, Unit> changeCurrentSectionListener) {
        // Not stacked, so measured height is the sum of all children.
        TopicHeaderView sectionHeaderView = new TopicHeaderView(getContext());
        sectionHeaderView.setItem(section, parent, title, sectionLinks, savedState, changeCurrentSectionListener);
        addView(sectionHeaderView);
        footerView.setVisibility(VISIBLE);
        contentView = sectionHeaderView;
    }
}
