package com.amazon.device.ads;

/**
 * Stand-in for Amazon Publisher Services (not served here): a slot of the given size.
 */
public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUuid;

    public DTBAdSize(int width, int height, String slotUuid) {
        this.width = width;
        this.height = height;
        this.slotUuid = slotUuid;
    }
}
