/*
 * Keeps one account as public fields, with an empty constructor that leaves every field at null,
 * false or 0, and a full constructor that sets all fourteen. Getters cover most fields, and
 * setters exist only for name, image URL, description and screenname. Equality and hashing both
 * use the same nine fields, so followerCount, cookies, profileSection, privateProfile and
 * profileURL never decide whether two accounts are equal.
 */
package flipboard.model;

import od.JsonName;

import java.util.List;
import java.util.Objects;

import json.BaseModel;

/**
 * One account of the user on a service ("flipboard" or a connected one), as userInfo lists it
 * in myServices. Account wraps it and stores it as the accounts row's descriptor JSON.
 */
public class UserService extends BaseModel {
    public String email;
    public String name;
    @JsonName("profileImageURL")
    public String profileImageUrl;
    public String description;
    public String screenname;
    public String service;
    public String userid;
    public FeedSectionLink profileSection;
    public boolean confirmedEmail;
    public int followerCount;
    public String subscriptionLevel;
    public List<Cookie> cookies;
    /**
     * A boxed Boolean, so unlike the primitive confirmedEmail it can hold null as well as true or
     * false.
     */
    public Boolean privateProfile;
    public String profileURL;

    public UserService() {
    }

    /**
     * Each argument goes to the field of the same name; the cookies list is stored as passed, not
     * copied, so later changes to the caller's list show here.
     */
    public UserService(String email, String name, String profileImageUrl, String description, String screenname,
                       String service, String userid, FeedSectionLink profileSection, boolean confirmedEmail,
                       int followerCount, String subscriptionLevel, List<Cookie> cookies, Boolean privateProfile,
                       String profileURL) {
        this.email = email;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
        this.description = description;
        this.screenname = screenname;
        this.service = service;
        this.userid = userid;
        this.profileSection = profileSection;
        this.confirmedEmail = confirmedEmail;
        this.followerCount = followerCount;
        this.subscriptionLevel = subscriptionLevel;
        this.cookies = cookies;
        this.privateProfile = privateProfile;
        this.profileURL = profileURL;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getScreenname() {
        return screenname;
    }

    public void setScreenname(String screenname) {
        this.screenname = screenname;
    }

    public String getService() {
        return service;
    }

    public String getUserid() {
        return userid;
    }

    public FeedSectionLink getProfileSection() {
        return profileSection;
    }

    public boolean getConfirmedEmail() {
        return confirmedEmail;
    }

    public String getSubscriptionLevel() {
        return subscriptionLevel;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    /**
     * Accounts compare by what the server says about them: service, user id, names, email and
     * image. Two copies of the same answer are equal, so saving one again changes nothing.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false; a subclass instance can
        // still compare equal to a plain UserService.
        if (!(o instanceof UserService)) {
            return false;
        }
        UserService other = (UserService) o;
        // Two accounts that differ only in followerCount, for example 10 against 12, are equal
        // here, so saving the newer one is treated as no change.
        return Objects.equals(service, other.service) && Objects.equals(userid, other.userid)
                && Objects.equals(screenname, other.screenname) && Objects.equals(name, other.name)
                && Objects.equals(email, other.email) && confirmedEmail == other.confirmedEmail
                && Objects.equals(profileImageUrl, other.profileImageUrl)
                && Objects.equals(description, other.description)
                && Objects.equals(subscriptionLevel, other.subscriptionLevel);
    }

    @Override
    public int hashCode() {
        // Hashes the nine fields equals compares, so equal accounts get equal hashes; a field
        // added to one method must be added to the other.
        return Objects.hash(service, userid, screenname, name, email, confirmedEmail, profileImageUrl, description,
                subscriptionLevel);
    }
}
