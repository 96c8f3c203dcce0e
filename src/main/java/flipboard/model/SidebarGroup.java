package flipboard.model;

import java.util.Arrays;
import java.util.List;

import json.BaseModel;

/**
 * A group of sections the server sends beside a section's feed (the sidebar): related magazines,
 * contributors, metrics, or a pagebox shown inline between pages.
 */
public class SidebarGroup extends BaseModel {
    public String title;
    public String usageType;
    public List<FeedSectionLink> items;
    public List<Metric> metrics;
    public List<RenderHints> renderHints;
    public boolean showInline;

    public boolean isMagazineUsageType() {
        return "magazines".equals(usageType);
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    /** The render hints that place this group as a pagebox, or null when it is none. */
    public RenderHints getPageboxHints() {
        if (renderHints != null) {
            for (RenderHints hints : renderHints) {
                if (hints.type != null && hints.type.startsWith("pagebox")) {
                    return hints;
                }
            }
        }
        return null;
    }

    public static class RenderHints extends BaseModel {
        /** Pagebox types that show a prompt rather than items. */
        public static final List<String> EDU_MODULES = Arrays.asList("pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile");

        public String type;
        public int pageIndex;
    }
}
