/*
 * Turns the social activity counts of a feed item and its cross-posts into one display string, and
 * supplies per-service action labels. getActivityCountsText sums likes, comments and shares by
 * label key. Each key is a "singular/plural" format pair from a service's config, so equal keys
 * from different services merge their counts. An insertion-ordered map keeps labels in first-seen
 * order; each entry is then split at its slash and formatted with its total. The other public
 * methods map a service's likeActionType or shareActionType to a string resource, with a default
 * for unknown or null types.
 */
package flipboard.gui;

import android.content.Context;

import dk.StringFormatter;

import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import res.StringIds;

/**
 * Builds labels for social actions (e.g. comment, like) and their counts.
 */
public class SocialCardLabels {
	/**
	 * Counts of zero or less add nothing. A label helper that returns null, for hidden likes or
	 * missing share strings, also adds nothing, because addCount skips null keys.
	 */
	private static void accumulateCounts(Context context, HashMap<String, Integer> counts, String service, CommentaryResult.Item cp) {
		ConfigService configService = FlipboardManager.getInstance().getConfigService(service);
		// likes
		if (cp.getLikeCount() > 0) {
			String likeLabel = getLikeLabelFormat(context, configService);
			addCount(counts, likeLabel, cp.getLikeCount());
		}

		// comments
		if (cp.getCommentCount() > 0) {
			String commentLabel = getCommentLabelFormat(context, configService);
			addCount(counts, commentLabel, cp.getCommentCount());
		}

		// reposts
		if (cp.getShareCount() > 0) {
			String repostLabel = getShareLabelFormat(context, configService);
			addCount(counts, repostLabel, cp.getShareCount());
		}
	}

	/**
	 * Adds to an existing key. For example, two services using the default like format with 2 and
	 * 3 likes yield one entry of 5.
	 */
	private static void addCount(HashMap<String, Integer> counts, String key, int count) {
		if (key != null && count > 0) {
			Integer currentCount = counts.get(key);
			if (currentCount == null) {
				currentCount = count;
			} else {
				currentCount += count;
			}
			counts.put(key, currentCount);
		}
	}

	public static String getActivityCountsText(Context context, FeedItem feedItem) {
		// A LinkedHashMap, so the output follows insertion order: the main item's likes, comments
		// and shares, then any new labels from cross-posts.
		HashMap<String, Integer> counts = new LinkedHashMap<>();

		accumulateCounts(context, counts, feedItem.getService(), feedItem.getCommentary());

		if (feedItem.getCrossPosts() != null) {
			for (FeedItem crossPost : feedItem.getCrossPosts()) {
				accumulateCounts(context, counts, crossPost.getService(), crossPost.getCommentary());
			}
		}

		if (counts.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			if (sb.length() > 0) {
				sb.append(context.getString(StringIds.activity_count_separator));
			}
			String key = entry.getKey();
			int count = entry.getValue();
			final int slashIndex = key.indexOf('/');
			if (slashIndex >= 0) {
				// Uses the half before the first slash for a count of 1, and the half after it
				// otherwise. For example, "%d like/%d likes" with 3 becomes "%d likes", which is
				// then formatted with 3.
				key = (count == 1) ? key.substring(0, slashIndex) : key.substring(slashIndex + 1);
				// 1 like, 3 comments, etc.
				sb.append(StringFormatter.format(key, count));
			} else {
				// A key without a slash produces no text and is logged as a warning.
				FlipboardManager.getInstance().getLogger().warning("invalid activity counts key format: %s", key);
			}
		}

		return sb.toString();
	}

	private static String getCommentLabelFormat(Context context, ConfigService configService) {
		// The result does not depend on the service, so comments from every service merge into one
		// entry.
		return StringFormatter.format("%s/%s",
				context.getResources().getString(StringIds.comment_count_singular_format),
				context.getResources().getString(StringIds.comment_count_plural_format));
	}

	private static String getLikeLabelFormat(Context context, ConfigService configService) {
		if (configService.hideLikesInSocialCard) {
			// don't show likes for any service that asks not to
			return null;
		}

		String likeLabel;
		if (configService.likeActionType != null) {
			if (configService.likeActionType.equals("favorite")) {
				likeLabel = StringFormatter.format("%s/%s",
						context.getResources().getString(StringIds.favorite_count_singular_format),
						context.getResources().getString(StringIds.favorite_count_plural_format));
			} else if (configService.likeActionType.equals("plusOne")) {
				// plusOne uses the same string on both sides of the slash, so the singular and
				// plural read alike.
				likeLabel = StringFormatter.format("%s/%s",
						context.getResources().getString(StringIds.plus_one_count_format),
						context.getResources().getString(StringIds.plus_one_count_format));
			} else {
				likeLabel = StringFormatter.format("%s/%s",
						context.getResources().getString(StringIds.like_count_singular_format),
						context.getResources().getString(StringIds.like_count_plural_format));
			}
		} else {
			likeLabel = StringFormatter.format("%s/%s",
					context.getResources().getString(StringIds.like_count_singular_format),
					context.getResources().getString(StringIds.like_count_plural_format));
		}
		return likeLabel;
	}

	public static String getShareLabelFormat(Context context, ConfigService configService) {
		String singular = configService.singularShareItemString();
		String plural = configService.pluralShareItemString();
		if (singular == null || plural == null) {
			return null;
		}

		// Builds the key from the service's share nouns; for example, "repost" and "reposts" give
		// "%d repost/%d reposts". A slash inside the singular noun would move the split point in
		// getActivityCountsText.
		return "%d " + singular + "/%d " + plural;
	}

	public static String getLikeActionLabel(Context context, ConfigService configService) {
		if (configService.likeActionType != null) {
			// A type not matched by any case falls through the switch to the default label.
			switch (configService.likeActionType) {
				case "plusOne":
					return context.getString(StringIds.like_label_plus_one);
				case "star":
					return context.getString(StringIds.like_label_star);
				case "favorite":
					return context.getString(StringIds.like_label_favorite);
			}
		}
		return context.getString(StringIds.like_label_default);
	}

	public static String getLikeActionText(Context context, ConfigService configService, boolean selected) {
		if (configService.likeActionType != null) {
			switch (configService.likeActionType) {
				case "plusOne":
					return context.getString(selected ? StringIds.like_text_plus_one_selected : StringIds.like_text_plus_one);
				case "star":
					return context.getString(selected ? StringIds.like_text_star_selected : StringIds.like_text_star);
				case "favorite":
					return context.getString(selected ? StringIds.like_text_favorite_selected : StringIds.like_text_favorite);
			}
		}

		return context.getString(selected ? StringIds.like_text_default_selected : StringIds.like_text_default);
	}

	public static String getLikeActionDescription(Context context, ConfigService configService) {
		String likeAction = null;
		if (configService.likeActionType != null) {
			switch (configService.likeActionType) {
				case "plusOne":
					likeAction = context.getString(StringIds.like_description_plus_one_format);
					break;
				case "star":
					likeAction = context.getString(StringIds.like_description_star_format);
					break;
				case "favorite":
					likeAction = context.getString(StringIds.like_description_favorite_format);
					break;
			}
		}

		if (likeAction == null) {
			likeAction = context.getString(StringIds.like_description_default_format);
		}

		// The chosen format receives the service name as its argument.
		return StringFormatter.format(likeAction, configService.getName());
	}

	public static String getShareActionLabel(Context context, ConfigService configService) {
		if (configService.shareActionType != null) {
			switch (configService.shareActionType) {
				case "retweet":
					return context.getString(StringIds.share_label_retweet);
				case "reblog":
					return context.getString(StringIds.share_label_reblog);
				case "repost":
					return context.getString(StringIds.share_label_repost);
			}
		}
		return context.getString(StringIds.share_label_default);
	}

	public static String getSocialTitleFormat(Context context, ConfigService configService) {
		return StringFormatter.format(context.getString(StringIds.social_title_format), configService.getName());
	}
}
