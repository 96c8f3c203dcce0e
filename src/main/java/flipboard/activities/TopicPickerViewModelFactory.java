/*
 * Builds a new TopicPickerActivity.TopicPickerViewModel from the given BranchProvider on each
 * call. Nothing is cached between calls.
 */
package flipboard.activities;

import com.flipboard.branch.BranchProvider;

import vl.GeneratedFactory;

public final class TopicPickerViewModelFactory implements GeneratedFactory {
    /**
     * Creates TopicPickerViewModel.
     */
    public static TopicPickerActivity.TopicPickerViewModel create(BranchProvider branchProvider) {
        return new TopicPickerActivity.TopicPickerViewModel(branchProvider);
    }
}
