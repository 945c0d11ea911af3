package com.selverel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.Locale;

/**
 * Facts about the device: screen, memory, network, camera. Screen values are those of the
 * application's resources at the time of the call.
 */
public class DeviceInfo {

    private static DisplayMetrics metrics() {
        return AppKeys.getContext().getResources().getDisplayMetrics();
    }

    /** Screen width in pixels. */
    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    /** Screen height in pixels. */
    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /** The longer side of the screen in pixels. */
    public static int getLargestWidth() {
        DisplayMetrics m = metrics();
        return Math.max(m.widthPixels, m.heightPixels);
    }

    /** The shorter side of the screen in pixels. */
    public static int getSmallestWidth() {
        DisplayMetrics m = metrics();
        return Math.min(m.widthPixels, m.heightPixels);
    }

    /** Screen density in dots per inch (160 is mdpi, 320 xhdpi). */
    public static float screenDensity() {
        return metrics().densityDpi;
    }

    /** Pixels per centimetre across the screen. */
    public static double ppc() {
        return metrics().xdpi / 2.54;
    }

    /** dp converted to pixels, rounded. */
    public static int dpToPixels(double dp) {
        return (int) Math.round(dp * metrics().density);
    }

    /** sp converted to pixels, following the user's font scale. */
    public static float spToPixels(double sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) sp, metrics());
    }

    public static int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    /** The per-application memory class in megabytes. */
    public static int getMemoryClass() {
        ActivityManager am = (ActivityManager) AppKeys.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }

    /** The most heap this VM will grow to, in megabytes. */
    public static int getMaxMemory() {
        return (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
    }

    /** bytes as text in B, KB, MB or GB (1 KB = 1024 B), e.g. "1.5 MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static boolean isInternetConnected() {
        return isInternetConnected(AppKeys.getContext());
    }

    /** True when there is an active, connected network. */
    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the device has at least one camera. */
    public static boolean supportsCamera() {
        return Camera.getNumberOfCameras() > 0;
    }
}
