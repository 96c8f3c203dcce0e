package flipboard.media;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the audio playback service (AndroidX Media and ExoPlayer's media session
 * extension are not served here): it accepts no media browser, so nothing plays.
 */
public class MediaPlaybackService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
