/*
 * Draws the attribution bar for a feed item: a caption, the author's avatar, name and service
 * icon, an attribution body, the item's own text, a source line, and like, comment and share
 * buttons. bindItem decides which of these exist and are visible from the item and the expanded
 * flag, then calls updateButtons; onMeasure sums the heights of the visible pieces and onLayout
 * places them in a column to the right of the avatar. Views found in onFinishInflate and state
 * inherited from AttributionBarView, such as commentaryFeedItem, inverted and childViews, are
 * shared by all these steps, so inflation must finish before bindItem runs.
 */
package flipboard.gui.section;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import util.RxUtils;

import flipboard.activities.BaseActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import flipboard.util.SocialActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.startup.SpannableTextUtils;

import res.ColorIds;
import res.ColorRes2;
import res.DimenRes;
import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

@Deprecated
public class AttributionServiceInfo extends AttributionBarView {

	private ImageView sourceIcon;
	private FLStaticTextView sourceName;
	/**
	 * Set by bindItem when a source line is shown; a non-null value keeps the item's plain text
	 * hidden.
	 */
	private FeedItem referredItem;
	private FLTextView captionView;
	private FLTextView bodyView;
	private FLTextView plainTextView;
	private AvatarStripView referredByView;
	/**
	 * Package-visible; when true the bar click does nothing, no comment button is added, the plain
	 * text is fully linkified and the author setup runs even without a service item.
	 */
	boolean expanded;
	/**
	 * Set by updateButtons when the primary item hides all buttons; bindItem then may hide the
	 * avatar and author line.
	 */
	private boolean ownItemsOnly;
	/**
	 * The source icon and name, laid out together as one row under the text.
	 */
	private List<View> authorViews;


	/**
	 * Outside the layout editor the context must be a FlipboardActivity, or the cast throws. Tapping
	 * the bar opens comment info for the primary item, except when expanded.
	 */
	public AttributionServiceInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = isInEditMode() ? null : (FlipboardActivity) context;
		childViews = new ArrayList<>();

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expanded) {
					return;
				}
				// Uses the primary item that bindItem stored, not the bound item itself.
				FeedItem itemToShow = commentaryFeedItem;
				SectionActionRouter.handleCommentInfo(
					new SectionNavigation(activity, section, "layout_button"),
					new ItemFlags.FeedItemFlags(itemToShow),
					false);
			}
		});

	}

	// The item's caption with its section links made clickable in linkColor.
	private static CharSequence buildCaption(FeedItem item, Section section, String navFrom, int linkColor) {
		return SpannableTextUtils.linkify(item.getCaptionText(), item.getSectionLinks(), section, item.getFlintAd(), navFrom, linkColor, null);
	}

	// The attribution line of the item in color; the time since it was posted shows only when expanded.
	private CharSequence buildBody(FeedItem item, Section section, String navFrom, int color, boolean expanded) {
		return AvatarDrawables.createAttributionText(getContext(), section, item, color, true, expanded, true);
	}

	// returns true if this item has multiple referrer items that contain status updates from different people
	private static boolean hasMultipleAuthors(FeedItem item) {
		// Counts referrers that are status posts with an author link and an author image with a
		// valid URL, returning as soon as the count passes 1; e.g. referrers [qualifying,
		// non-status, qualifying] return true at the third.
		if (item.hasReferredByItems()) {
			int currentAuthorCount = 0;
			for (int i = 0, size = item.getReferredByItems().size(); i < size; i++) {
				FeedItem referrer = item.getReferredByItems().get(i);
				if (referrer.isStatus()
					&& referrer.getAuthorSectionLink() != null
					&& referrer.getAuthorImage() != null
					&& referrer.getAuthorImage().hasValidUrl()) {

					currentAuthorCount++;
				}

				if (currentAuthorCount > 1) {
					return true;
				}
			}
		}

		return false;
	}

	public void bindItem(final Section section, FeedItem fi) {
		// The bound item, its primary item and the section go into inherited fields that the click
		// handlers and updateButtons read later.
		feedItem = fi;
		this.section = section;

		setTag(fi);

		commentaryFeedItem = feedItem.getPrimaryItem();
		final int contentColor;
		// Link color for the caption and linkified text: the accent color on an inverted bar, the
		// theme link color otherwise.
		if (inverted) {
			contentColor = ContextCompat.getColor(getContext(), ColorIds.accent_text);
		} else {
			contentColor = RxUtils.getThemedColor(getContext(), ColorRes2.textLink);
		}
		CharSequence caption = buildCaption(fi, section, "sectionLink", contentColor);
		if (TextUtils.isEmpty(caption)) {
			captionView.setVisibility(View.GONE);
		} else {
			captionView.setVisibility(View.VISIBLE);
			captionView.setText(caption);
		}
		// Without a service item, a collapsed bar only hides the avatar after setting the caption;
		// the name, body, text and buttons are left as they were.
		if (!fi.hasServiceItem() && !expanded) {
			imageView.setVisibility(View.GONE);
		} else {
			FeedItem sourceItem = commentaryFeedItem.findOriginal();
			ConfigService configService = FlipboardManager.getInstance2().getConfigService(commentaryFeedItem.socialServiceName());

			// Several qualifying referrers replace the avatar with an avatar strip, and none of
			// the author, text or button setup below runs.
			if (hasMultipleAuthors(fi)) {
				referredByView = new AvatarStripView(getContext());
				referredByView.setItems(fi.getReferredByItems());
				addView(referredByView);
				imageView.setVisibility(View.GONE);
			} else {
				textView.setVisibility(View.VISIBLE);

				FeedSectionLink authorSectionLink = fi.getAuthorSectionLink();
				// When the bound item is its own primary item and has an author link, the link's
				// title and image stand in for the author and no service icon shows.
				if (fi == commentaryFeedItem && authorSectionLink != null) {
					textView.setText(authorSectionLink.title);
					if (authorSectionLink.image != null) {
						imageView.setVisibility(View.VISIBLE);
						ImageLoader.createRequestFactory(activity).fromImage(authorSectionLink.image).into(imageView);
					} else {
						imageView.setVisibility(View.GONE);
					}
					mediaView.setVisibility(View.GONE);
				} else {
					// Compares the service to a fixed name; a match blocks both the source line
					// and the service icon.
					boolean isOwnService = commentaryFeedItem.getService() != null && commentaryFeedItem.getService().equals("flipboard");
					// A collapsed bar whose original item differs from the primary item, and whose
					// service is not that fixed name, shows the original's author as a source line
					// and records the original in referredItem.
					if (!expanded && sourceItem != commentaryFeedItem && !isOwnService) {
						referredItem = sourceItem;
						String authorName = sourceItem.getAuthorDisplayName();
						if (!TextUtils.isEmpty(authorName)) {
							sourceName.setVisibility(View.VISIBLE);
							sourceIcon.setVisibility(View.VISIBLE);
							sourceName.setText(authorName);
						} else {
							sourceName.setVisibility(View.GONE);
							sourceIcon.setVisibility(View.GONE);
						}

						authorViews = Arrays.asList(sourceIcon, sourceName);

						configService = FlipboardManager.getInstance2().getConfigService(commentaryFeedItem.socialServiceName());
					}

					// show the avatar of the commenting user
					if (commentaryFeedItem.getAuthorImage() != null && commentaryFeedItem.getAuthorImage().getImage() != null) {
						ImageLoader.createRequestFactory(activity).fromUrl(commentaryFeedItem.getAuthorImage().getImage()).placeholderResId(DrawableIds.avatar_placeholder).into(imageView);
					} else {
						imageView.setImageResource(DrawableIds.avatar_placeholder);
					}
					textView.setText(commentaryFeedItem.getAuthorDisplayName());

					// show the social network icon for the author
					if (commentaryFeedItem.getService() != null && !commentaryFeedItem.getService().equals("googlereader") && !isOwnService && configService != null && configService.icon32URL != null) {
						ImageLoader.createRequestFactory(getContext()).fromUrl(configService.icon32URL).intoMediaView(mediaView);
						mediaView.setVisibility(View.VISIBLE);
					} else {
						mediaView.setVisibility(View.GONE);
					}
				}

				final FeedSectionLink authorLink = commentaryFeedItem.getAuthorSectionLink();
				// The avatar opens the author's section only when the author link has a remote id.
				if (authorLink != null && authorLink.remoteid != null) {
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							SectionLauncher.fromFeedLink(authorLink).open(getContext(), "layout");
						}
					});
				}

				// Each button is added both as a child view and to childViews, which
				// updateButtons, onMeasure and onLayout iterate; like needs a logged-in user and a
				// likable item.
				if (!FlipboardManager.getInstance2().getCurrentUser().isLoggedOut() && commentaryFeedItem.getCanLike()) {
					likeButton = (AttributionButtonWithText) View.inflate(activity, LayoutIds.attribution_button_with_text, null);
					likeButton.setId(ViewIds.attribution_like);
					addView(likeButton);
					childViews.add(likeButton);
					likeButton.setTag(commentaryFeedItem);
					likeButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Toggles the like on the bound item, not the primary item the button
							// is tagged with, then refreshes the buttons.
							SocialActions.toggleLike(feedItem, activity, section, "layout");
							updateButtons();
						}
					});
				}
				if (commentaryFeedItem.getCanReply() && !expanded) {
					commentButton = (AttributionButtonWithText) View.inflate(activity, LayoutIds.attribution_button_with_text, null);
					commentButton.setId(ViewIds.attribution_comment);
					addView(commentButton);
					childViews.add(commentButton);
					commentButton.setTag(fi);
					commentButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							SectionActionRouter.handleCommentInfo(
								new SectionNavigation(activity, section, "layout_button"),
								new ItemFlags.FeedItemFlags(commentaryFeedItem, true),
								false);
						}
					});
				}

				if (commentaryFeedItem.canShare(configService)) {
					shareButton = (AttributionButtonWithText) View.inflate(activity, LayoutIds.attribution_button_with_text, null);
					shareButton.setId(ViewIds.attribution_share);
					addView(shareButton);
					childViews.add(shareButton);
					shareButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The navigation source follows the expanded flag at click time, not
							// at bind time.
							SocialActions.requireLoginForShare(activity, section, fi, expanded ? "social_card" : "layout");
						}
					});
				}

				// update the commentary counts
				if (commentaryFeedItem.getCanReply() || commentaryFeedItem.getCanLike()) {
					// Counts are refreshed only when reply or like is allowed.
					updateCommentary(commentaryFeedItem.getCommentary());
				}

				String text = commentaryFeedItem.getPlainText();
				// Plain text shows only when the item doesn't hide its caption, no source line was
				// set and the text is non-empty; expanded bars linkify it and lift the line limit
				// to 100000.
				if (!fi.getHideCaptionInAttribution() && referredItem == null && text != null && text.length() > 0) {
					if (expanded) {
						plainTextView.setMaxLines(100000);
						CharSequence linkified = SpannableTextUtils.linkify(text, commentaryFeedItem.getSectionLinks(), section, fi.getFlintAd(),
							"sectionLink", contentColor, null);
						plainTextView.setText(linkified);
					} else {
						plainTextView.setText(text);
					}
					plainTextView.setVisibility(View.VISIBLE);
				} else {
					plainTextView.setVisibility(View.GONE);
				}

				final int bodyColor = expanded ? ContextCompat.getColor(getContext(), ColorIds.expanded_body_text) :
					contentColor;
				CharSequence body = buildBody(commentaryFeedItem, section, "sectionLink", bodyColor, expanded);
				if (TextUtils.isEmpty(body)) {
					bodyView.setVisibility(View.GONE);
				}
				else {
					bodyView.setVisibility(View.VISIBLE);
					bodyView.setText(body);
				}

				initialized = false;
				// This must run before the single-author check below, because it is what sets
				// ownItemsOnly.
				updateButtons();


				// hide the author when the section has a single author and no buttons are shown
				if (section.hasSingleAuthor() && !expanded && ownItemsOnly) {
					imageView.setVisibility(View.GONE);
					if (plainTextView.getVisibility() == View.GONE) {
						textView.setVisibility(View.GONE);
					}
				}

				// hide the author line when the body already starts with it
				else {
					// If the body starts with the author name, e.g. name Ann and body Ann shared
					// this, the name line hides; an empty name matches any body and hides the line
					// too.
					String firstLinkText = bodyView.getText().toString();
					if (firstLinkText.startsWith(textView.getText().toString())) {
						textView.setVisibility(View.GONE);
					}
				}

				// hide the avatar when the item asks for it
				if (fi.getHideAvatar()) {
					imageView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void updateButtons() {
		super.updateButtons();
		// Before bindItem stores a primary item, the method stops after the base class update and
		// leaves the plain text color unchanged.
		if (commentaryFeedItem != null) {
			// Hides every button that bindItem added and records that no buttons show, for the
			// single-author check in bindItem.
			if (commentaryFeedItem.isFlipboardItem()) {
				for (View v : childViews) {
					v.setVisibility(View.GONE);
				}
				ownItemsOnly = true;
			}
		} else {
			return;
		}

		Context context = getContext();
		if (inverted) {
			plainTextView.setTextColor(RxUtils.getColor(context, ColorIds.text_light));
		} else {
			plainTextView.setTextColor(RxUtils.getThemedColor(context, ColorRes2.textPrimary));
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		imageView = (ImageView) findViewById(ViewIds.attribution_avatar);
		textView = (FLTextView) findViewById(ViewIds.attribution_author);
		mediaView = (FLMediaView) findViewById(ViewIds.attribution_service_icon);
		bodyView = (FLTextView) findViewById(ViewIds.attribution_body);
		plainTextView = (FLTextView) findViewById(ViewIds.attribution_plain_text);
		sourceIcon = (ImageView) findViewById(ViewIds.attribution_source_icon);
		sourceName = (FLStaticTextView) findViewById(ViewIds.attribution_source_name);
		captionView = (FLTextView) findViewById(ViewIds.attribution_caption);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Everything starts one verticalSpacing in from the top-left; the avatar's right edge is
		// its left plus its measured height, so the avatar box assumes a square avatar.
		int left = verticalSpacing;
		int top = verticalSpacing;
		int right = left + imageView.getMeasuredHeight();

		// A visible caption takes the top row and pushes everything else, the avatar included,
		// down by its height plus spacing.
		if (captionView.getVisibility() != View.GONE) {
			captionView.layout(left, top, left + captionView.getMeasuredWidth(), top + captionView.getMeasuredHeight());
			top += verticalSpacing + captionView.getMeasuredHeight();
		}

		if (imageView.getVisibility() != View.GONE) {
			imageView.layout(left, top, right, top + imageView.getMeasuredWidth());
		}

		// The avatar strip takes the avatar's spot; bindItem hides the avatar whenever it adds the
		// strip.
		if (referredByView != null && referredByView.getVisibility() != View.GONE) {
			referredByView.layout(left, top, left + referredByView.getMeasuredWidth(), top + referredByView.getMeasuredHeight());
		}

		boolean noButtons = true;
		for (View v : childViews) {
			if (v.getVisibility() != View.GONE) {
				noButtons = false;
				break;
			}
		}
		// With no visible buttons, a visible avatar, only one of name and body, and no plain text
		// or source row, the text is centred on the avatar: e.g. avatar 48, name 20 and body
		// measured 0 give top += 24 - 10 - 0 = 14.
		if (noButtons
			&& imageView.getVisibility() != View.GONE // user image
			// if name or commentary are hidden, align user image center with service image
			&& (textView.getVisibility() == View.GONE || bodyView.getVisibility() == View.GONE)
			&& plainTextView.getVisibility() == View.GONE
			&& sourceIcon.getVisibility() == View.GONE) {
			top += imageView.getMeasuredHeight() / 2 - textView.getMeasuredHeight() / 2 - bodyView.getMeasuredHeight() / 2;
		}

		if (imageView.getVisibility() != View.GONE) {
			left = right + verticalSpacing;
		}

		// The name is laid out even when hidden, and the body starts at its bottom.
		right = left + textView.getMeasuredWidth();
		int bottom = top + textView.getMeasuredHeight();
		textView.layout(left, top, right, bottom);

		int mediaLeft = right + horizontalSpacing;
		if (mediaView.getVisibility() != View.GONE) {
			right = mediaLeft + mediaView.getMeasuredWidth();
		}
		// The service icon is centred vertically on the name line, e.g. name 20 and icon 16 put it
		// 2px below the name's top; when hidden, its right edge stays at the name's right.
		mediaView.layout(mediaLeft, top + (textView.getMeasuredHeight() - mediaView.getMeasuredHeight()) / 2, right, top + (textView.getMeasuredHeight() - mediaView.getMeasuredHeight()) / 2 + mediaView.getMeasuredHeight());

		top = bottom;
		if (bodyView.getVisibility() != View.GONE) {
			right = left + bodyView.getMeasuredWidth();
			bottom = top + bodyView.getMeasuredHeight();
			bodyView.layout(left, top, right, bottom);
			top = bottom;
		}

		if (plainTextView.getVisibility() != View.GONE) {
			int plainTextLeft = left;
			// make sure the userGenerated message is below the user avatar when both text lines are shown
			if (textView.getVisibility() != View.GONE && bodyView.getVisibility() != View.GONE) {
				plainTextLeft = verticalSpacing;
				top = Math.max(imageView.getBottom() + horizontalSpacing, top);
			}
			bottom = top + plainTextView.getMeasuredHeight();
			plainTextView.layout(plainTextLeft, top, plainTextLeft + plainTextView.getMeasuredWidth(), bottom);
			top = bottom;
		}

		if (sourceIcon.getVisibility() != View.GONE && sourceName.getVisibility() != View.GONE) {
			int sourceHeight = layoutChildrenHorizontally(left, top, authorViews);
			top += sourceHeight;
		}

		// The button row sits horizontalSpacing below the last text row and starts in the text
		// column.
		top += horizontalSpacing;
		layoutChildrenHorizontally(left, top, childViews);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (imageView.getVisibility() != View.GONE) {
			AttributionBarView.measureView(imageView);
		}
		if (mediaView.getVisibility() != View.GONE) {
			AttributionBarView.measureView(mediaView);
		}

		// Width left for the text column, e.g. parent 400, horizontalSpacing 8, avatar 40, icon 16
		// and verticalSpacing 6 give 400 - 16 - 40 - 16 - 24 = 304; the measured widths are
		// subtracted whatever the views' visibility.
		int maxViewWidth = parentWidth - horizontalSpacing * 2 // spacing from screen edges to left and right of view
			- imageView.getMeasuredWidth() - mediaView.getMeasuredWidth() // spacing for user image, commentary icon
			- 4 * verticalSpacing; // image left, image right, caption left, caption right

		int height = 0;

		if (referredByView != null && referredByView.getVisibility() != View.GONE) {
			referredByView.measure(
				MeasureSpec.makeMeasureSpec(maxViewWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height += referredByView.getMeasuredHeight();
		}


		if (textView.getVisibility() != View.GONE) {
			textView.measure(
				MeasureSpec.makeMeasureSpec(maxViewWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED));
			height += textView.getMeasuredHeight();
		}

		if (bodyView.getVisibility() != View.GONE) {
			bodyView.measure(
				MeasureSpec.makeMeasureSpec(maxViewWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED));
			height += bodyView.getMeasuredHeight();
		}

		if (plainTextView.getVisibility() != View.GONE) {
			// Plain text beside the avatar loses the avatar width plus two spacings; below the
			// avatar it gets the wider width and an extra horizontalSpacing gap, matching
			// onLayout.
			int plainTextViewWidth = (parentWidth - verticalSpacing * 2);
			boolean imageBeside = textView.getVisibility() != View.GONE && bodyView.getVisibility() != View.GONE;
			if (!imageBeside) {
				plainTextViewWidth -= imageView.getMeasuredWidth() + verticalSpacing * 2;
			} else {
				height += horizontalSpacing;
			}
			plainTextView.measure(
				MeasureSpec.makeMeasureSpec(plainTextViewWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED));
			height += plainTextView.getMeasuredHeight();
		}

		if (sourceIcon.getVisibility() != View.GONE && sourceName.getVisibility() != View.GONE) {
			sourceIcon.measure(
				MeasureSpec.makeMeasureSpec(maxViewWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED));
			sourceName.measure(
				MeasureSpec.makeMeasureSpec(maxViewWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED));
			height += Math.max(sourceName.getMeasuredHeight(), sourceIcon.getMeasuredHeight());
		}
		// The avatar sets a minimum height for everything measured so far, and the caption is then
		// added on top of that.
		if (imageView.getVisibility() != View.GONE) {
			height = Math.max(imageView.getMeasuredHeight(), height);
		}
		if (captionView.getVisibility() != View.GONE) {
			captionView.measure(
				MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED));
			height += captionView.getMeasuredHeight() + verticalSpacing;
		}

		int buttonWidth = getResources().getDimensionPixelSize(DimenRes.attribution_button_height);
		int buttonHeight = 0;
		// Buttons get an exact height from the attribution_button_height dimension held in
		// buttonWidth and any width they need; buttonHeight ends as the last visible button's
		// height.
		for (View button : childViews) {
			if (button.getVisibility() != View.GONE) {
				button.measure(
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY));
				buttonHeight = button.getMeasuredHeight();
			}
		}

		// Any visible name, body or avatar doubles the bottom spacing.
		int bottomSpacing = (textView.getVisibility() == View.VISIBLE || bodyView.getVisibility() == View.VISIBLE
			|| imageView.getVisibility() != View.GONE)
			? (2 * verticalSpacing) : verticalSpacing;

		setMeasuredDimension(parentWidth, height + buttonHeight + bottomSpacing);
	}

	@Override
	public void setInverted(boolean inverted) {
		// Only a real change repaints the button colors, the span colors and the strip; the
		// background is set on every call.
		if (inverted != this.inverted) {
			this.inverted = inverted;
			updateButtons();
			plainTextView.updateSpanColors(inverted);
			bodyView.updateSpanColors(inverted);
			captionView.updateSpanColors(inverted);
			if (referredByView != null) {
				referredByView.setInverted(inverted);
			}
		}
		setBackgroundResource(inverted ? DrawableIds.attribution_background_inverted : DrawableIds.attribution_background);
	}
}
