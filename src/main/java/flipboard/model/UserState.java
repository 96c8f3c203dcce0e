package flipboard.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import flipboard.model.flapresponse.FlipboardBaseResponse;
import json.BaseModel;

/**
 * The user's synced state, as getState/putState answer it: {success, userid, revision, state:
 * {type, revision, data}}. data holds the table of contents (tocSections), muted authors and
 * source domains, hidden URLs and a few settings. The session keeps one, changes it locally and
 * pushes a copy (see UserState(long, UserState)) with the revision it was based on.
 */
public class UserState extends FlipboardBaseResponse {
    public long userid;
    public int revision;
    public State state;
    public UserStatistics statistics;

    public UserState() {
    }

    /**
     * The user state carried by a userInfo answer: its state of type "user" (or the first
     * untyped one), null when it carries none.
     */
    public UserState(UserInfo info) {
        success = info.success;
        errorcode = info.errorcode;
        errormessage = info.errormessage;
        if (info.userid != null) {
            try {
                userid = Long.parseLong(info.userid);
            } catch (NumberFormatException e) {
                userid = 0;
            }
        }
        if (info.states != null) {
            for (State s : info.states) {
                if (s != null && (s.type == null || "user".equals(s.type))) {
                    state = s;
                    break;
                }
            }
        }
        revision = state != null ? state.revision : 0;
        statistics = info.userState;
    }

    /**
     * A new state for userid to push, based on previous (may be null): same revision, copies of
     * its muted authors, domains, hidden URLs and settings, and an empty tocSections list that
     * the caller fills with addSection.
     */
    public UserState(long userid, UserState previous) {
        this.userid = userid;
        state = new State();
        state.data = new Data();
        if (previous != null) {
            statistics = previous.statistics;
            revision = previous.getRevision();
            if (previous.state != null) {
                state.revision = previous.state.revision;
                state.type = previous.state.type;
                Data old = previous.state.data;
                if (old != null) {
                    if (old.mutedAuthors != null) {
                        state.data.mutedAuthors = new ArrayList<>(old.mutedAuthors);
                    }
                    if (old.mutedSourceDomains != null) {
                        state.data.mutedSourceDomains = new ArrayList<>(old.mutedSourceDomains);
                    }
                    if (old.hiddenURLs != null) {
                        state.data.hiddenURLs = new ArrayList<>(old.hiddenURLs);
                    }
                    if (old.pushNotificationSettings != null) {
                        state.data.pushNotificationSettings = new HashMap<>(old.pushNotificationSettings);
                    }
                    state.data.prominenceOverrideType = old.prominenceOverrideType;
                    state.data.rateMeReply = old.rateMeReply;
                }
            }
        }
        state.data.tocSections = new ArrayList<>();
    }

    /**
     * The revision of the state held, else the answer's own revision.
     */
    public int getRevision() {
        return state != null ? state.revision : revision;
    }

    /**
     * An answer without a state: the server has none for the user (or none newer).
     */
    public boolean empty() {
        return state == null;
    }

    public void addSection(TocSection section) {
        Data data = ensureData();
        if (data.tocSections == null) {
            data.tocSections = new ArrayList<>();
        }
        data.tocSections.add(section);
    }

    public boolean isHiddenURL(String url) {
        return url != null && state != null && state.data != null && state.data.hiddenURLs != null
                && state.data.hiddenURLs.contains(url);
    }

    /**
     * False when the URL was already hidden.
     */
    public boolean addHiddenURL(String url) {
        if (url == null || isHiddenURL(url)) {
            return false;
        }
        Data data = ensureData();
        if (data.hiddenURLs == null) {
            data.hiddenURLs = new ArrayList<>();
        }
        return data.hiddenURLs.add(url);
    }

    public boolean isAuthorMuted(TargetAuthor author) {
        if (author == null || state == null || state.data == null) {
            return false;
        }
        for (MutedAuthor muted : state.data.getMutedAuthors()) {
            if (muted.sameAuthor(author)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the authors not muted yet; true when any was added.
     */
    public boolean muteAuthors(List<? extends TargetAuthor> authors) {
        boolean changed = false;
        for (TargetAuthor author : authors) {
            if (!isAuthorMuted(author)) {
                Data data = ensureData();
                if (data.mutedAuthors == null) {
                    data.mutedAuthors = new ArrayList<>();
                }
                MutedAuthor muted = new MutedAuthor();
                muted.authorID = author.authorID;
                muted.authorUsername = author.authorUsername;
                muted.authorDisplayName = author.authorDisplayName;
                muted.serviceName = author.serviceName;
                data.mutedAuthors.add(muted);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Removes every muted entry matching one of the authors; true when any was removed.
     */
    public boolean unmuteAuthors(List<? extends TargetAuthor> authors) {
        if (state == null || state.data == null || state.data.mutedAuthors == null) {
            return false;
        }
        boolean changed = false;
        for (TargetAuthor author : authors) {
            for (int i = state.data.mutedAuthors.size() - 1; i >= 0; i--) {
                if (state.data.mutedAuthors.get(i).sameAuthor(author)) {
                    state.data.mutedAuthors.remove(i);
                    changed = true;
                }
            }
        }
        return changed;
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        return state != null && state.data != null ? state.data.pushNotificationSettings : null;
    }

    public void setPushNotificationSettings(Map<String, Boolean> settings) {
        ensureData().pushNotificationSettings = settings;
    }

    private Data ensureData() {
        if (state == null) {
            state = new State();
        }
        if (state.data == null) {
            state.data = new Data();
        }
        return state.data;
    }

    public static class State extends BaseModel {
        public String type = "user";
        public int revision;
        /**
         * Set by the server when the state sent back is the one already held.
         */
        public boolean unmodified;
        public Data data;

        /**
         * Muted authors and muted source domains together.
         */
        public int getMuteCount() {
            if (data == null) {
                return 0;
            }
            return data.getMutedAuthors().size() + (data.mutedSourceDomains != null ? data.mutedSourceDomains.size() : 0);
        }
    }

    public static class Data extends BaseModel {
        public List<TocSection> tocSections;
        public List<MutedAuthor> mutedAuthors;
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<String> hiddenURLs;
        public String prominenceOverrideType;
        public String rateMeReply;
        public Map<String, Boolean> pushNotificationSettings;

        /**
         * Never null; an empty list when none is muted.
         */
        public List<MutedAuthor> getMutedAuthors() {
            if (mutedAuthors == null) {
                mutedAuthors = new ArrayList<>();
            }
            return mutedAuthors;
        }
    }

    /**
     * An author as mute requests name one: id and names on a service.
     */
    public static class TargetAuthor extends BaseModel {
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;
        public String serviceName;

        /**
         * The same author: same service (none counts as "flipboard") and the same id, or, when
         * either has no id, the same username.
         */
        public boolean sameAuthor(TargetAuthor other) {
            if (other == null) {
                return false;
            }
            String service = serviceName != null ? serviceName : "flipboard";
            String otherService = other.serviceName != null ? other.serviceName : "flipboard";
            if (!service.equals(otherService)) {
                return false;
            }
            if (authorID != null && other.authorID != null) {
                return authorID.equals(other.authorID);
            }
            return authorUsername != null && authorUsername.equals(other.authorUsername);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TargetAuthor)) {
                return false;
            }
            TargetAuthor other = (TargetAuthor) o;
            return Objects.equals(authorID, other.authorID) && Objects.equals(authorUsername, other.authorUsername)
                    && Objects.equals(authorDisplayName, other.authorDisplayName)
                    && Objects.equals(serviceName, other.serviceName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(authorID, authorUsername, authorDisplayName, serviceName);
        }
    }

    public static class MutedAuthor extends TargetAuthor {
    }
}
