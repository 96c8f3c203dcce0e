package app.notifications

import android.content.Context
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.R
import app.notifications.NotificationType.*
import app.startup.CrashReporter
import app.startup.TypefaceSpan2
import app.util.DurationUtil
import app.util.bindTextToView
import app.util.longPref
import util.resolveColor

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.ItemFlags
import flipboard.gui.section.SectionActionRouter
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigation
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FeedItemCache
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.SettingsPrefs
import flipboard.service.Section
import flipboard.util.ImageLoader

internal class NotificationAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * The read marker is kept in the global shared preferences, so it outlives this adapter.
	 */
	private var newestReadNotificationTimestamp by SettingsPrefs.getGlobalSharedPrefs().longPref()
	val items = mutableListOf<NotificationItem>()
	private var section: Section? = null

	override fun getItemCount() = items.size

	/**
	 * View types are enum ordinals, decoded by ViewType.fromOrdinal in onCreateViewHolder, so both
	 * ends must use the same enum. Follow-you and invite-accept rows share one holder.
	 */
	override fun getItemViewType(position: Int) =
		when (items[position].type) {
			NotificationItem.ItemType.HEADER -> ViewType.HEADER
			NotificationItem.ItemType.LOAD_MORE -> ViewType.LOAD_MORE
			NotificationItem.ItemType.NETWORK_ERROR -> ViewType.NETWORK_ERROR
			else -> when (items[position].item?.notificationType) {
				TYPE_ADD -> ViewType.ITEM_ADD
				TYPE_LIKE -> ViewType.ITEM_LIKE
				TYPE_RETWEET -> ViewType.ITEM_RETWEET
				TYPE_COMMENT -> ViewType.ITEM_COMMENT
				TYPE_FOLLOW_YOU, TYPE_INVITE_ACCEPT -> ViewType.ITEM_ACCEPT_INVITE
				else -> ViewType.ITEM_DEFAULT
			}
		}.ordinal

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// Rows without a feed item are left unbound, so a header row shows a title only when it
		// carries an item.
		val item = items[position].item ?: return
		(holder as? RowBinder)?.bind(activity, item, section, newestReadNotificationTimestamp)
		(holder as? ClickBinder)?.bindWithClick(activity, section, item) {
			if (holder is BaseNotificationViewHolder) {
				// Only this row is rebound to refresh its indicator; other rows whose date is now
				// at or below the new marker keep their dot until they are bound again.
				markNewestRead(item.dateCreated)
				notifyItemChanged(position)
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
		when (ViewType.fromOrdinal(viewType)) {
			ViewType.HEADER -> HeaderViewHolder(activity, parent)
			ViewType.LOAD_MORE -> LoadingViewHolder(activity, parent)
			ViewType.NETWORK_ERROR -> ErrorViewHolder(activity, parent)
			ViewType.ITEM_ADD -> AddViewHolder(activity, parent)
			ViewType.ITEM_LIKE -> LikeViewHolder(activity, parent)
			ViewType.ITEM_RETWEET -> RetweetViewHolder(activity, parent)
			ViewType.ITEM_COMMENT -> CommentViewHolder(activity, parent)
			ViewType.ITEM_ACCEPT_INVITE -> AcceptInviteViewHolder(activity, parent)
			ViewType.ITEM_DEFAULT -> DefaultViewHolder(activity, parent)
		}

	/**
	 * Items are replaced wholesale with no diffing, so the whole list is redrawn.
	 */
	fun setItems(section: Section?, newItems: List<NotificationItem>) {
		this.section = section
		items.clear()
		items.addAll(newItems)
		notifyDataSetChanged()
	}

	/**
	 * The read marker only moves forward, so opening an older notification never makes newer ones
	 * look unread again.
	 */
	fun markNewestRead(timestamp: Long) {
		if (timestamp > newestReadNotificationTimestamp) {
			newestReadNotificationTimestamp = timestamp
		}
	}

	/**
	 * Ordinals double as RecyclerView view type ids.
	 */
	enum class ViewType {
		HEADER,
		LOAD_MORE,
		NETWORK_ERROR,
		ITEM_COMMENT,
		ITEM_ACCEPT_INVITE,
		ITEM_RETWEET,
		ITEM_LIKE,
		ITEM_ADD,
		ITEM_DEFAULT,
		;

		companion object {
			/**
			 * An unknown view type falls back to ITEM_DEFAULT instead of throwing.
			 */
			fun fromOrdinal(ordinal: Int) = values().firstOrNull { it.ordinal == ordinal } ?: ITEM_DEFAULT
		}
	}

	/**
	 * Holders that show item content implement this; loading and error rows do not.
	 */
	private interface RowBinder {
		fun bind(context: Context, feedItem: FeedItem, section: Section?, newestReadTimestamp: Long)
	}

	/**
	 * Only holders that react to row clicks implement this; markItemViewed runs before any
	 * navigation.
	 */
	private interface ClickBinder {
		fun bindWithClick(context: Context, section: Section?, feedItem: FeedItem, markItemViewed: () -> Unit)
	}

	private class HeaderViewHolder(
		context: Context,
		parent: ViewGroup,
		view: View = LayoutInflater.from(context).inflate(R.layout.notification_row_header, parent, false),
	) : RecyclerView.ViewHolder(view), RowBinder {

		private val titleView: TextView = view.findViewById(R.id.title)

		override fun bind(context: Context, feedItem: FeedItem, section: Section?, newestReadTimestamp: Long) {
			titleView.text = feedItem.title
		}
	}

	private class LoadingViewHolder(
		context: Context,
		parent: ViewGroup,
		view: View = LayoutInflater.from(context).inflate(R.layout.notification_row_loading, parent, false),
	) : RecyclerView.ViewHolder(view)

	private class ErrorViewHolder(
		context: Context,
		parent: ViewGroup,
		view: View = LayoutInflater.from(context).inflate(R.layout.notification_row_network_error, parent, false),
	) : RecyclerView.ViewHolder(view)

	/**
	 * Shared row for all notification types. Subclasses change only the bind hooks, and bind calls
	 * them in a fixed order.
	 */
	private abstract class BaseNotificationViewHolder(
		private val activity: FlipboardActivity,
		parent: ViewGroup,
		view: View = LayoutInflater.from(activity).inflate(R.layout.row_notification, parent, false),
	) : RecyclerView.ViewHolder(view), RowBinder, ClickBinder {

		private val avatarView: ImageView = view.findViewById(R.id.row_notification_author_avatar)
		private val indicatorView: View = view.findViewById(R.id.row_notification_indicator_view)
		private val attributionView: AttributionBadgeView = view.findViewById(R.id.row_notification_attribution_badge)
		private val titleView: TextView = view.findViewById(R.id.row_notification_title_text)
		private val textView: TextView = view.findViewById(R.id.row_notification_text)
		val captionView: TextView = view.findViewById(R.id.row_notification_caption)
		private val mediaView: FLMediaView = view.findViewById(R.id.row_notification_item_image)
		val replyButton: View = view.findViewById(R.id.row_notification_reply_button)
		/**
		 * The follow source is set once here because the holder is reused across rows.
		 */
		val followButton: FollowButton = view.findViewById<FollowButton>(R.id.row_notification_follow_button).apply { from = "notification_list" }

		override fun bind(context: Context, feedItem: FeedItem, section: Section?, newestReadTimestamp: Long) {
			// Holders are recycled, so the media view is cleared before any hook runs; each hook
			// must set every view it owns for both states.
			mediaView.clearImage()
			bindIndicator(feedItem, newestReadTimestamp)
			bindAuthor(context, feedItem)
			bindTitle(feedItem)
			bindBody(context, feedItem)
			bindCaption(context, feedItem)
			bindMedia(context, feedItem)
			bindAttribution()
			bindActions(context, feedItem, section)
		}

		override fun bindWithClick(context: Context, section: Section?, feedItem: FeedItem, markItemViewed: () -> Unit) {
			// No click listener is set unless the context is a FlipboardActivity.
			val activity = context as? FlipboardActivity ?: return
			itemView.setOnClickListener {
				markItemViewed()

				// Follow notifications and items without referrers skip this branch and fall
				// through to section links or the action URL.
				if (feedItem.notificationType != TYPE_FOLLOW && feedItem.hasReferredByItems()) {
					if (!activity.isFragmentsResumed) {
						// Sections are only opened while the activity's fragments are resumed
						return@setOnClickListener
					}

					// A magazine link takes precedence over a community link.
					val currentSectionInContext = feedItem.magazineSectionLink ?: feedItem.communitySectionLink
					when {
						feedItem.notificationType === TYPE_ADD && currentSectionInContext != null -> {
							// Only an ungrouped add notification focuses its first referrer. That
							// item is cached under the section's remote id before navigation
							// starts, and its label is passed along; grouped ones open the section
							// with no item.
							val addFeedItem = if (feedItem.grouped.not()) feedItem.referredByItems?.firstOrNull()?.toValidItem() else null
							if (addFeedItem != null) {
								FeedItemCache.putItem(currentSectionInContext.remoteid, addFeedItem.legacyItem)
							}

							SectionLauncher.Factory.fromFeedLink(currentSectionInContext)
								.start(context = activity, navFrom = "notification_list")
						}
						feedItem.notificationType === TYPE_ACCEPTED_YOUR_INVITE && currentSectionInContext != null -> {
							SectionLauncher.Factory.fromFeedLink(currentSectionInContext).start(activity, "notification_list")
						}
						// Milestone and stats notifications with an action URL go through the URL
						// handler; other types with referrers open the first referrer below.
						feedItem.actionURL != null &&
							(feedItem.notificationType === MILESTONE || feedItem.notificationType === STATS) -> {
							FlipboardUrlHandler.handleUrl(activity, Uri.parse(feedItem.actionURL), "notification_list", null)
						}
						else -> {
							feedItem.referredByItems?.getOrNull(0)?.let { referredItem ->
								openItem(referredItem, section, false)
							}
						}
					}
				} else {
					when {
						// Section links win over the action URL; with neither, a click only marks
						// the row read.
						feedItem.sectionLinks.isNullOrEmpty().not() -> {
							feedItem.sectionLinks?.firstOrNull()?.let { link ->
								SectionLauncher.Factory.fromFeedLink(link).start(activity, "notification_list")
							}
						}
						feedItem.actionURL != null -> {
							// Any exception from handling the URL is reported along with the URL
							// instead of escaping the click listener.
							try {
								FlipboardUrlHandler.handleUrl(activity, Uri.parse(feedItem.actionURL), "notification_list", null)
							} catch (e: Exception) {
								CrashReporter.reportThrowable(e, feedItem.actionURL)
							}
						}
					}
				}
			}
		}

		protected open fun bindActions(context: Context, feedItem: FeedItem, section: Section?) = hideActions()

		protected open fun bindAttribution() = hideAttribution()

		protected open fun bindAuthor(context: Context, feedItem: FeedItem) = loadAvatar(context, feedItem)

		protected open fun bindCaption(context: Context, feedItem: FeedItem) = hideCaption()

		protected open fun bindMedia(context: Context, feedItem: FeedItem) = loadMedia(context, feedItem)

		protected open fun bindBody(context: Context, feedItem: FeedItem) = setBodyText(context, feedItem)

		protected open fun bindTitle(feedItem: FeedItem) = setTitleText(feedItem)

		protected open fun bindIndicator(feedItem: FeedItem, newestReadTimestamp: Long) = updateIndicator(feedItem, newestReadTimestamp)

		protected fun showAttribution(type: AttributionBadgeView.Type) {
			attributionView.visibility = View.VISIBLE
			attributionView.attribution = type
		}

		// Returns null unless both the text and the author's display name are present
		protected fun buildAuthorSpannable(context: Context, string: String?, feedItem: FeedItem): SpannableStringBuilder? {
			var builder: SpannableStringBuilder? = null
			if (string != null) {
				val spannable = SpannableStringBuilder(string)
				val name = feedItem.authorDisplayName
				if (name != null) {
					// When the name is absent from the text, the text is returned without styling.
					// For "Ann liked your story" with name "Ann", both spans cover 0..3.
					val index = spannable.indexOf(name)
					if (index != -1) {
						// EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the date, from
						// picking up the bold or click span.
						spannable.setSpan(TypefaceSpan2(FlipboardManager.instance.getTypefaceByName("bold")), index, index + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
						spannable.setSpan(object : ClickableSpan() {
							override fun onClick(widget: View) {
								feedItem.userid?.let { userId ->
									SectionLauncher.Factory.fromSection(Section.forUsername(userId)).start(context, "notification_list")
								}
							}

							// Overrides the default link look: no underline, and the author color
							// in place of the link color.
							override fun updateDrawState(ds: TextPaint) {
								ds.isUnderlineText = false
								ds.color = context.resolveColor(R.color.notification_author)
							}
						}, index, index + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
					}
					builder = spannable
				}
			}
			return builder
		}

		protected fun buildDateSpan(context: Context, feedItem: FeedItem): Spannable {
			return SpannableStringBuilder().apply {
				// The leading space separates the date from the text it is appended to.
				append(" ${DurationUtil.formatDate(feedItem.dateCreated, context)}")
				// The color span covers the whole date, including the leading space.
				setSpan(ForegroundColorSpan(context.resolveColor(R.color.notification_date)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
			}
		}

		protected fun setBodyText(context: Context, feedItem: FeedItem, showDate: Boolean = true) {
			// When the text or author name is missing, the body is set to null and no date is
			// shown.
			textView.text = buildAuthorSpannable(context, feedItem.text, feedItem)?.run { if (showDate) this.append(buildDateSpan(context, feedItem)) else this }
		}

		protected fun loadMedia(context: Context, feedItem: FeedItem) {
			// A referrer's image is preferred over the item's own content image; the emptiness
			// check guards get(0).
			val referrerImageUrl = feedItem.referredByItems?.takeIf { it.isNotEmpty() }?.get(0)?.imageUrl
			val dimensionPixelSize = context.resources.getDimensionPixelSize(R.dimen.notification_item_image_size)
			val imageUrl = referrerImageUrl
				?: feedItem.availableImage?.getBestFitUrl(dimensionPixelSize, dimensionPixelSize)
			// Shows the media view and loads into it when a URL exists; otherwise the view is
			// cleared and hidden.
			if (imageUrl != null) {
				mediaView.visibility = View.VISIBLE
				ImageLoader.createRequestFactory(context).fromUrl(imageUrl).intoMediaView(mediaView)
			} else {
				hideMedia()
			}
		}

		protected fun hideAttribution() {
			attributionView.visibility = View.GONE
		}

		fun openItem(item: FeedItem, section: Section?, opinionated: Boolean) {
			val navigation = SectionNavigation(activity, section, "notification_list")
			SectionActionRouter.handleCommentInfo(navigation, ItemFlags.FeedItemFlags(item, opinionated))
		}

		private fun loadAvatar(context: Context, feedItem: FeedItem) {
			ImageLoader.createRequestFactory(context)
				.placeholderResId(R.drawable.avatar_placeholder)
				.fromImage(feedItem.authorImage)
				.into(avatarView)
			avatarView.setOnClickListener {
				feedItem.userid?.let { userId ->
					openAuthorSection(context, userId)
				}
			}
		}

		private fun openAuthorSection(context: Context, userId: String) {
			SectionLauncher.Factory.fromSection(Section.forUsername(userId)).start(context, "notification_list")
		}

		private fun setTitleText(feedItem: FeedItem) {
			titleView.bindTextToView(feedItem.strippedTitle)
		}

		private fun hideActions() {
			replyButton.visibility = View.GONE
			followButton.visibility = View.GONE
		}

		private fun hideMedia() {
			mediaView.clearImage()
			mediaView.visibility = View.GONE
		}

		private fun hideCaption() {
			captionView.visibility = View.GONE
		}

		private fun updateIndicator(feedItem: FeedItem, newestReadTimestamp: Long) {
			// A notification counts as unread only when it is strictly newer than the marker;
			// equal timestamps read as seen. INVISIBLE rather than GONE keeps the dot's space so
			// row text stays aligned.
			indicatorView.visibility = if (feedItem.dateCreated > newestReadTimestamp) View.VISIBLE else View.INVISIBLE
		}
	}

	private class AddViewHolder(activity: FlipboardActivity, parent: ViewGroup) : BaseNotificationViewHolder(activity, parent) {

		override fun bindActions(context: Context, feedItem: FeedItem, section: Section?) {
			followButton.visibility = View.GONE
			val hasAddText = !getFirstReferrerText(feedItem).isNullOrEmpty()
			val firstReferrer = feedItem.referredByItems?.firstOrNull()
			// Reply appears only when the first referrer has status text and a section is known.
			if (hasAddText && firstReferrer != null && section != null) {
				replyButton.visibility = View.VISIBLE
				replyButton.setOnClickListener {
					openItem(firstReferrer, section, true)
				}
			} else {
				replyButton.visibility = View.GONE
			}
		}

		override fun bindAttribution() = showAttribution(AttributionBadgeView.Type.ADD)

		override fun bindCaption(context: Context, feedItem: FeedItem) {
			captionView.bindTextToView(buildAuthorSpannable(context, getFirstReferrerText(feedItem), feedItem)?.append(buildDateSpan(context, feedItem)))
		}

		override fun bindMedia(context: Context, feedItem: FeedItem) = loadMedia(context, feedItem)

		/**
		 * The date goes on the body only when the first referrer has no status text; otherwise the
		 * caption carries it, so the date appears once per row.
		 */
		override fun bindBody(context: Context, feedItem: FeedItem) = setBodyText(context, feedItem, getFirstReferrerText(feedItem).isNullOrEmpty())

		private fun getFirstReferrerText(item: FeedItem): String? {
			return item.referredByItems?.firstOrNull()?.statusText
		}
	}

	private class LikeViewHolder(
		activity: FlipboardActivity,
		parent: ViewGroup
	) : BaseNotificationViewHolder(activity, parent) {

		override fun bindAttribution() = showAttribution(AttributionBadgeView.Type.LIKE)
		override fun bindMedia(context: Context, feedItem: FeedItem) = loadMedia(context, feedItem)
	}

	private class AcceptInviteViewHolder(
		activity: FlipboardActivity,
		parent: ViewGroup,
	) : BaseNotificationViewHolder(activity, parent) {

		override fun bindActions(context: Context, feedItem: FeedItem, section: Section?) {
			replyButton.visibility = View.GONE
			feedItem.sectionLinks?.takeIf { it.isNotEmpty() }?.let {
				followButton.visibility = View.VISIBLE
				// The follow button is bound to the current user's section for the first section
				// link.
				followButton.setSection(FlipboardManager.instance.currentUser.getOrCreateSectionFromFeedLink(it[0]))
			} ?: run {
				followButton.visibility = View.GONE
			}
		}
	}

	private class CommentViewHolder(
		activity: FlipboardActivity,
		parent: ViewGroup
	) : BaseNotificationViewHolder(activity, parent) {

		override fun bindActions(context: Context, feedItem: FeedItem, section: Section?) {
			followButton.visibility = View.GONE
			// Reply opens the first referrer as opinionated; an empty or null referrer list hides
			// it.
			feedItem.referredByItems?.takeIf { it.isNotEmpty() }?.let { items ->
				replyButton.visibility = View.VISIBLE
				replyButton.setOnClickListener {
					items.getOrNull(0)?.let { openItem(it, section, true) }
				}
			} ?: run {
				replyButton.visibility = View.GONE
			}
		}

		override fun bindAttribution() = showAttribution(AttributionBadgeView.Type.COMMENT)
	}

	private class DefaultViewHolder(
		activity: FlipboardActivity,
		parent: ViewGroup
	) : BaseNotificationViewHolder(activity, parent) {

		override fun bindMedia(context: Context, feedItem: FeedItem) = loadMedia(context, feedItem)
	}

	private class RetweetViewHolder(
		activity: FlipboardActivity,
		parent: ViewGroup
	) : BaseNotificationViewHolder(activity, parent) {

		override fun bindAttribution() = showAttribution(AttributionBadgeView.Type.ADD)
		override fun bindMedia(context: Context, feedItem: FeedItem) = loadMedia(context, feedItem)
	}
}
