package com.cyvolix.chorus.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Stored user settings, color shades and API level checks.
 */
public class Utils {

    private static final String USER_NAME = "user_name";
    private static final String HOTSPOT_NAME = "hotspot_name";

    public static void setUserName(Context context, String userName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(USER_NAME, userName).apply();
    }

    /**
     * Returns null until a name has been saved.
     */
    public static String getUserName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(USER_NAME, null);
    }

    public static void setHotspotName(Context context, String hotspotName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(HOTSPOT_NAME, hotspotName).apply();
    }

    public static String getHotspotName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(HOTSPOT_NAME, null);
    }

    /**
     * The same color with its brightness lowered by a fifth; alpha is kept.
     */
    public static int getDarkColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * The color blended 40% toward white; alpha is kept.
     */
    public static int getAccentColor(int color) {
        return Color.argb(Color.alpha(color), lighten(Color.red(color)), lighten(Color.green(color)), lighten(Color.blue(color)));
    }

    private static int lighten(int channel) {
        return channel + (int) ((255 - channel) * 0.4f);
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
