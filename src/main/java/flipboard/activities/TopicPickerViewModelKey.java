package flipboard.activities;

import ei.b_2;

import vl.a_2;

public final class TopicPickerViewModelKey implements a_2 {
    /**
     * Returns the key of the TopicPickerViewModel.
     */
    public static String getViewModelKey() {
        // Derived only from the name that TopicPickerViewModelName returns.
        return b_2.c(TopicPickerViewModelName.getViewModelName());
    }
}
