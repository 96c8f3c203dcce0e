package flipboard.model;

import od.JsonName;

public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {
    public String imageURL;
    public int unreadCount;

    public String titleSuffix;

    public boolean verified;
    public String service;
    public Object remoteid;
    public String sectionTitle;
    public boolean enumerated;

    @JsonName("private")
    public boolean _private;

    @Override
    public String getIcon() {
        // imageURL takes precedence over the inherited icon field.
        String icon = imageURL;
        return icon == null ? super.getIcon() : icon;
    }

    @Override
    public String getService() {
        String service = this.service;
        // remoteid is checked only when service is unset. A remoteid whose text starts with
        // "thanks" maps to the "thanks" service.
        if (service == null && remoteid.toString().startsWith("thanks")) {
            service = "thanks";
        }
        return service;
    }

    @Override
    public String getTitleSuffix() {
        String suffix = titleSuffix;
        return suffix == null ? super.getTitleSuffix() : suffix;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }
}
