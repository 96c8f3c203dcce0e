// Stand-in for Google Smart Lock / Identity sign-in (Play services auth, not served here): only the members the app calls.
// Sign-in is unavailable: every task fails with an ApiException.
package com.google.android.gms.auth.api.identity;

public class SavePasswordRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSignInPassword(SignInPassword signInPassword) {
            return this;
        }

        public SavePasswordRequest build() {
            return new SavePasswordRequest();
        }
    }
}
