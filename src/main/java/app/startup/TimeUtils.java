package app.startup;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * Uses DateUtils formatting: 65 gives "01:05" and 3725 gives "1:02:05".
     */
    public static CharSequence formatElapsed(long elapsedSeconds) {
        return DateUtils.formatElapsedTime(elapsedSeconds);
    }

    /**
     * Return current time in the current timezone.
     *
     * @return current local time in seconds
     */
    public static long currentTimeSeconds() {
        // The result is epoch seconds shifted by the local offset. At UTC+2 it is 7200 more than
        // UTC epoch seconds.
        Calendar now = Calendar.getInstance();

        long time = now.getTimeInMillis();
        // Get the timezone of the user.
        TimeZone timeZone = now.getTimeZone();
        // Get the offset to GMT for that timezone at the specified time.
        int tzOffset = timeZone.getOffset(time);
        // Add that offset to the local time.
        return (time + tzOffset) / 1000L;
    }
}
