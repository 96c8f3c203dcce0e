/*
 * Static factory that builds an AccountLoginActivity.AccountLoginViewModel by passing the given
 * BranchProvider straight to its constructor.
 */
package flipboard.activities;

import com.flipboard.branch.BranchProvider;

import vl.GeneratedFactory;

public final class AccountLoginViewModelFactory implements GeneratedFactory {
  public static flipboard.activities.AccountLoginActivity.AccountLoginViewModel newInstance(
      BranchProvider branchProvider) {
    return new flipboard.activities.AccountLoginActivity.AccountLoginViewModel(branchProvider);
  }
}
