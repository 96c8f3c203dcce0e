/*
 * Holds a push notification's data and builds its title and text. getContentTitle falls back to
 * the app name when no title is set. getContentText uses the raw alert unless group.type is one of
 * the types isOfKnownType lists, in which case the text is built from a string resource using the
 * actor's name. Group carries the notification's type, actor and magazine.
 */
package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.StringDef;

import flipboard.service.FlipboardManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

import res.StringIds;

import json.BaseModel;

public class NotificationMessage extends BaseModel {
  public String serviceMsgId;
  public String uid;
  public String alert;
  public String title;
  public String largeImage;
  public String smallImage;
  public String actionURL;
  public String usage_event_type;
  public long dateSent;
  public long expireAt;

  public String flab_experiment_id;
  public String flab_cell_id;

  public String ignoreUid;
  /**
   * Starts as an empty Group, so group.type can be read without a null check unless group is
   * replaced.
   */
  public Group group = new Group();

  public String getContentTitle(Context context) {
    // TextUtils.isEmpty treats both null and an empty title as missing.
    return TextUtils.isEmpty(title) ? context.getString(StringIds.app_name_withcopyright) : title;
  }

  public String getContentText(Context context) {
    String result = alert;
    // Only the two types listed in isOfKnownType enter the switch; every other type keeps alert as
    // the text.
    if (isOfKnownType()) {
      switch (group.type) {
        case Group.GROUP_TYPE_FOLLOWED:
          // Reads group.actor.name, so a known type expects an actor to be present.
          result = context.getString(StringIds.someone_followed_you, group.actor.name);
          break;
        case Group.GROUP_TYPE_ADDED_POST:
          Group.Magazine magazine = group.magazine;
          if (magazine != null) {
            result = context.getString(StringIds.someone_added_your_content_to_magazine, group.actor.name, magazine.magazineText);
          } else {
            result = alert;
          }
          break;
        case Group.GROUP_TYPE_SHARED:
          result = context.getString(StringIds.someone_shared_with_you, group.actor.name);
          break;
        default:
          result = null;
          break;
      }
    }
    return result;
  }

  public boolean isOfKnownType() {
    // Arrays.asList(...).contains uses equals, so a null or unlisted type gives false.
    return Arrays.asList(Group.GROUP_TYPE_FOLLOWED, Group.GROUP_TYPE_SHARED).contains(group.type);
  }

  public static class Group extends BaseModel {
    public static final String GROUP_TYPE_ADDED_POST = "addedPost";
    public static final String GROUP_TYPE_COMMENTED_POST_YOU_COMMENTED = "commentedPostYouCommented";
    public static final String GROUP_TYPE_COMMENTED_YOUR_POST = "commentedYourPost";
    public static final String GROUP_TYPE_FOLLOWED = "followedYou";
    public static final String GROUP_TYPE_SHARED = "sharedWithYou";

    public Actor actor;
    public Magazine magazine;
    public String type;

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({GROUP_TYPE_ADDED_POST, GROUP_TYPE_SHARED, GROUP_TYPE_FOLLOWED})
    public @interface GroupType {
    }

    public static class Magazine extends BaseModel {
      public String magazineId;
      public String magazineText;
    }

    public static class Actor extends BaseModel {
      public String image;
      public String name;
      public long uid;

      public boolean isMuted() {
        // Converts the numeric uid to a string, because the current user's mute check takes a
        // string id.
        return FlipboardManager.getInstance().getCurrentUser().isAuthorMuted(String.valueOf(uid));
      }
    }
  }
}
