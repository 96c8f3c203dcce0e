// Stand-in for Google Smart Lock / Identity sign-in (Play services auth, not served here): only the members the app calls.
// Sign-in is unavailable: every task fails with an ApiException.
package com.google.android.gms.auth.api.credentials;

public class Credential {
    private final String id;

    private Credential(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static class Builder {
        private final String id;

        public Builder(String id) {
            this.id = id;
        }

        public Credential build() {
            return new Credential(id);
        }
    }
}
