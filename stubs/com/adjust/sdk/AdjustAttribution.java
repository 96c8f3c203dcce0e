package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK (not served here): the attribution values, all unset.
 */
public class AdjustAttribution {
    public String trackerToken;
    public String campaign;
    public String adgroup;
}
