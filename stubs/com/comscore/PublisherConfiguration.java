package com.comscore;

/**
 * Stand-in for the Comscore SDK's publisher configuration (not served here): only the members
 * the app calls.
 */
public final class PublisherConfiguration extends ClientConfiguration {
    private final String publisherId;

    private PublisherConfiguration(String publisherId) {
        this.publisherId = publisherId;
    }

    public static final class Builder {
        private String publisherId;

        public Builder publisherId(String publisherId) {
            this.publisherId = publisherId;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(publisherId);
        }
    }
}
