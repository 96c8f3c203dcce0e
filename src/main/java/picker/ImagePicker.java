package picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Lets the user pick one image from the device. The request goes in as a Result without a uri;
 * the pick comes back as a Result holding the image's uri, or null when the user backed out.
 */
public class ImagePicker extends ActivityResultContract<ImagePicker.Result, ImagePicker.Result> {
    public static class Result {
        private final Uri uri;

        public Result(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private static Intent pickIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    }

    /** The request to launch; null when no app on the device can pick an image. */
    public static Result createRequest(Activity activity) {
        return pickIntent().resolveActivity(activity.getPackageManager()) != null ? new Result(null) : null;
    }

    @Override
    public Intent createIntent(Context context, Result input) {
        return pickIntent();
    }

    @Override
    public Result parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            return null;
        }
        return new Result(intent.getData());
    }
}
