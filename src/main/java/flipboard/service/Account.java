/*
 * Represents one service account as a UserService plus a Meta of selected share targets, stored
 * under an integer account id. It can be rebuilt from a DatabaseHandler row: the user comes from a
 * JSON descriptor blob or from separate columns, and the meta from JSON or from an older metadata
 * format that is converted and saved back. save hands persistence to the owning UserSession
 * through FlipboardManager.subscribeRunnableIo. As a content-drawer item it mostly forwards to the
 * UserService or returns fixed values. Equality and hashing use the user and meta, never the id.
 */
package flipboard.service;

import dk.CollectionUtils;
import dk.StringFormatter;

import flipboard.model.ContentDrawerListItem;
import flipboard.model.Cookie;
import flipboard.model.UserService;

import java.util.List;
import java.util.Map;

import json.BaseModel;
import json.JsonUtil;

/**
 * Wraps a single user account for a service, allowing the state to be persisted.
 */
public class Account implements KeyedItem, ContentDrawerListItem {

    /**
     * The session that save writes this account to.
     */
    private final UserSession store;
    /**
     * Not final, because the DatabaseHandler constructor chains with null and fills it in
     * afterwards.
     */
    private UserService user;
    /**
     * Stays 0 until setAccountId or a database row supplies it; it is also what getVersion
     * reports.
     */
    private int accountId;
    Meta meta = new Meta();

    public Account(UserSession store, UserService user) {
        this.store = store;
        this.user = user;
    }

    @Override
    public String getKey() {
        return "accounts";
    }

    @Override
    public int getVersion() {
        return accountId;
    }

    public List<Cookie> getCookies() {
        return user.getCookies();
    }

    public String getEmail() {
        return user.getEmail();
    }

    /** The account's user name (screen name). */
    public String getScreenName() {
        return user.screenname;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null. The id is not compared, so two accounts with equal user
        // and meta are equal whatever their ids.
        if (!(o instanceof Account)) {
            return false;
        }
        Account other = (Account) o;
        return this.user.equals(other.user) && CollectionUtils.isEqual(this.meta, other.meta);
    }

    public int getId() {
        return accountId;
    }

    public String getProfileImageUrl() {
        return user.getProfileImageUrl();
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public boolean canEdit()  {
        return true;
    }

    @Override
    public String getDescription() {
        return user.getScreenname();
    }

    @Override
    public String getIcon() {
        return getProfileImageUrl();
    }

    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public String getName() {
        return user.getName();
    }

    @Override
    public String getService() {
        return user.getService();
    }

    @Override
    public String getTitle() {
        return user.getName();
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    public Meta getMeta() {
        return meta;
    }

    @Override
    public int hashCode() {
        // With user hash u and meta hash m the result is 41 * (41 * 5 + u) + m = 8405 + 41u + m;
        // with both null it is 8405.
        final int prime = 41;
        int result = 5;
        result = prime * result + ((this.user == null) ? 0 : this.user.hashCode());
        result = prime * result + ((this.meta == null) ? 0 : this.meta.hashCode());
        return result;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public boolean isDisabled()  {
        return false;
    }

    @Override
    public boolean isFolder()  {
        return false;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    public String getScreenname() {
        return user.getScreenname();
    }

    public String getUserid() {
        return user.getUserid();
    }

    public String getSubscriptionLevel() {
        return user.getSubscriptionLevel();
    }

    public UserService getUser() {
        return user;
    }

    public String getServiceAndUserId() {
        // A service "svc" and user id "42" give "svc:42".
        return user.getService() + ":" + user.getUserid();
    }

    public void save() {
        // modified is true from the moment the write is scheduled; it is cleared only after
        // saveAccount returns, so it stays true if that call throws.
        meta.modified = true;
        FlipboardManager.getInstance().subscribeRunnableIo(new Runnable() {
            @Override
            public void run() {
                store.saveAccount(Account.this);
                meta.modified = false;
            }
        });
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    @Override
    public void setIsInvisible(boolean isInvisible) {
        // do nothing
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.user.setProfileImageUrl(profileImageUrl);
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public void setName(String name) {
        this.user.setName(name);
    }

    public void setScreenname(String screenname) {
        this.user.setScreenname(screenname);
    }

    @Override
    public void setTitle(String title) {
        // Titles cannot be set here; getTitle always reflects the user's name.
        throw new RuntimeException("Cannot set title on an account!");
    }

    @Override
    public String toString() {
        return StringFormatter.format("Account[%s:%s: %s: meta=%s]", user.getService(), user.getUserid(), user.getScreenname(), meta);
    }

    public static class Meta extends BaseModel {
        /**
         * Not used by equals or hashCode, so toggling it during save never changes equality.
         */
        transient boolean modified;
        public Map<String, Object> selectedShareTargets;

        @Override
        public boolean equals(Object o) {
            // Meta equality rests only on selectedShareTargets, compared through
            // CollectionUtils.isEqual.
            if (o instanceof Meta) {
                Meta other = (Meta) o;
                return CollectionUtils.isEqual(other.selectedShareTargets, this.selectedShareTargets);
            }
            return false;
        }

        @Override
        public int hashCode() {
            final int prime = 79;
            // With a null map the hash is 79 * 7 = 553; otherwise 553 plus the map's hash.
            int result = 7;
            result = prime * result + ((this.selectedShareTargets == null) ? 0 : this.selectedShareTargets.hashCode());
            return result;
        }
    }

    /**
     * Constructs an Account from a database handler
     */
    public Account(UserSession store, DatabaseHandler val) {
        // Chains with a null user so the steps below can choose between the descriptor and the
        // column fallback.
        this(store, (UserService) null);
        accountId = val.getInt("id");
        byte[] descriptorData = val.getBlob("descriptor");
        boolean hasDescriptor = descriptorData != null;
        if (hasDescriptor) {
            user = JsonUtil.parse(descriptorData, UserService.class);
        }
        // Covers both a missing descriptor and a descriptor that parsed to null.
        if (user == null) {
            // Only the email, name, profile, screen name, service and service id columns are read;
            // the remaining constructor arguments are null, false or 0.
            user = new UserService(val.getString("email"), val.getString("name"),
                    val.getString("profile"), null, val.getString("screenName"),
                    val.getString("service"), val.getString("serviceId"),
                    null, false, 0, null, null, null, null);
        }
        byte[] meta = val.getBlob("metaData");
        // The meta format is chosen by whether a descriptor blob exists, not by the meta blob
        // itself.
        if (hasDescriptor) {
            // A null meta blob leaves the default empty Meta in place.
            if (meta != null) {
                this.meta = JsonUtil.parse(meta, Meta.class);
            }
        } else {
            // without a descriptor the meta-data is in the older format; convert it
            ItemMetadata metadata = new ItemMetadata(this);
            // The older blob is read through ItemMetadata and only selectedShareTargets is carried
            // over.
            metadata.parseMetadata(meta);
            this.meta.selectedShareTargets = metadata.getMetadataValue("selectedShareTargets");
            // Saving right away rewrites the converted meta in the current format, so the next
            // load takes the descriptor branch.
            save();
        }
    }
    /** The user's id at the account's service (the same as getUserid). */
    public String getServiceId() {
        return getUserid();
    }
}
