/*
 * Small static helpers: one checks whether the active network is connected, the other formats a
 * timestamp in the device's locale.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network counts as unavailable instead of throwing.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Formats a time given in units of the multiplier's milliseconds: 1 for milliseconds, 1000 for
     * seconds.
     */
    public static String formatTime(long time, int multiplier) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The time is multiplied before the Date is built, so seconds are passed with 1000 and
        // milliseconds with 1; the pattern is rendered in the default time zone.
        return sdf.format(new Date(time * multiplier));
    }
}
