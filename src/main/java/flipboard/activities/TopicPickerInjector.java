package flipboard.activities;

/**
 * Contract that TopicPickerInjectingActivity uses to inject a TopicPickerActivity.
 */
public interface TopicPickerInjector {
    /**
     * Injects the activity.
     */
    void inject(TopicPickerActivity activity);
}
