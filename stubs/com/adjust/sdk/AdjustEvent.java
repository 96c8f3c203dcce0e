package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK (not served here): an event named by its token.
 */
public class AdjustEvent {
    public AdjustEvent(String eventToken) {
    }
}
