/*
 * Builds a space-separated string of @-mentions for a feed item: the item's author first, then
 * each section link's username in list order. Each name appears once, and the screen name of the
 * current user's "twitter" account is never included.
 */
package app.startup;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

import java.util.HashSet;
import java.util.Set;

import dk.StringFormatter;

/**
 * Static helper methods that are related to Twitter mentions.
 */
public class TwitterMentions {
    public static String buildMentionText(FeedItem item) {
        // Seeding the set with the user's own name and checking add() drops self-mentions and
        // repeats. Author "a" with links "b" and "a" gives "@a @b ", trailing space included;
        // matching is case-sensitive.
        Set<String> mentionedUsers = new HashSet<String>();
        Account account = FlipboardManager.getInstance2().getCurrentUser().findAccount("twitter");
        if (account != null) {
            mentionedUsers.add(account.getScreenname());
        }
        StringBuilder mentions = new StringBuilder();

        // Mention source of the item.
        if (item.getAuthorUsername() != null && mentionedUsers.add(item.getAuthorUsername())) {
            mentions.append(StringFormatter.format("@%s ", item.getAuthorUsername()));
        }

        if (item.getSectionLinks() != null) {
            for (FeedSectionLink sectionLink : item.getSectionLinks()) {
                if (sectionLink.username != null && mentionedUsers.add(sectionLink.username)) {
                    mentions.append(StringFormatter.format("@%s ", sectionLink.username));
                }
            }
        }

        return mentions.toString();
    }
}
