package flipboard.activities;

import vl.GeneratedFactory;

public final class AccountLoginViewModelKey implements GeneratedFactory {
    /**
     * Returns the key of the AccountLoginViewModel.
     */
    public static String getViewModelKey() {
        return "flipboard.activities.AccountLoginActivity$AccountLoginViewModel";
    }
}
