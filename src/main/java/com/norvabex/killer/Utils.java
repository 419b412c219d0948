/*
 * Gathers small static helpers: byte-size and dp-to-pixel formatting, icon scaling, boolean flags
 * and a timestamp kept in private SharedPreferences, a search for a su binary, and building shell
 * lines that change a path's group. Most helpers stand alone; appLogoResize relies on dpToPx,
 * isRooted on findBinary, and chgrp on shellQuote. The dialog and ad flags live in one preferences
 * file while the run time lives in another, so each getter reads the same file its setter writes.
 */
package com.norvabex.killer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.File;

public class Utils {

    /**
     * Preferences file that holds the welcome-dialog and ad flags; the run time is kept apart in
     * PREFS_NAME_TWO.
     */
    public static final String PREFS_NAME = "com.norvabex.killer.Prefs";
    public static final String PREFS_NAME_TWO = "error";
    public static final String PREFS_SP_NEW = "show.dialog";
    public static final String PREFS_BANNER_AD = "banner.ad";
    public static final String PREFS_INTERSTITIAL_AD = "interstitial.ad.show";
    public static final String PREFS_RUN_TIME = "run.time";

    public static String EXTRA_PACKAGE_NAME = "package_name";
    public static String EXTRA_PREFERENCE_NAME = "preference_name";
    public static String EXTRA_DATABASE_NAME = "database_name";
    public static String EXTRA_DATABASE_TABLE = "database_table";
    public static String EXTRA_FILE_PATH = "file_path";
    public static String EULA_PREFIX = "appeula";
    /**
     * These two values match the subfolder names Android uses inside an app's data folder for
     * preference files and databases.
     */
    public static String SHARED_PREFS = "shared_prefs";
    public static String DATABASES = "databases";

    public static final String USER_OBJECT_AGE_FIELD = "age";
    public static final String USER_OBJECT_GENDER_FIELD = "gender";
    public static final String USER_APP = "USER_APP";



    /**
     * The exponent picks the prefix letter: for 1536 bytes with si false, unit 1024, exp =
     * (int)(log 1536 / log 1024) = 1, prefix "Ki", giving "1.5 KiB"; with si true, 1500 gives "1.5
     * kB". Below one unit the raw count is printed, and String.format follows the default locale's
     * decimal separator.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        String s;
        if (bytes < unit) {
            s = bytes + " B";
        } else {
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            s = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        return s;
    }

    public static int dpToPx(Resources res, int dp)
    {
        // The cast truncates the scaled float, so a fractional pixel result rounds down.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    /**
     * The cast throws ClassCastException unless the drawable is a BitmapDrawable; the icon is
     * scaled to a 50dp square without filtering, whatever its aspect ratio.
     */
    public static Drawable appLogoResize(Context context, Drawable image) {
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, dpToPx(context.getResources(), 50),
                dpToPx(context.getResources(), 50), false);
        return new BitmapDrawable(context.getResources(), bitmapResized);
    }

    public static boolean showWelcomeDialog(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so the dialog shows until the flag is first written as false; the ad
        // flags below follow the same rule.
        return settings.getBoolean(PREFS_SP_NEW, true);
    }

    public static void setShowWelcomeDialog(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the in-memory value is visible to the next
        // getter at once.
        settings.edit().putBoolean(PREFS_SP_NEW, value).apply();
    }

    public static boolean showBannerAd(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFS_BANNER_AD, true);
    }

    public static void setShowBannerAd(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(PREFS_BANNER_AD, value).apply();
    }

    public static boolean showInterstitialAd(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFS_INTERSTITIAL_AD, true);
    }

    public static void setShowInterstitialAd(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(PREFS_INTERSTITIAL_AD, value).apply();
    }

    public static long getRunTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME_TWO, Context.MODE_PRIVATE);
        // When nothing was stored yet, the current time is returned, so a first call reads as
        // "now" rather than zero.
        return settings.getLong(PREFS_RUN_TIME, System.currentTimeMillis());
    }

    public static void setRunTime(Context context, long value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME_TWO, Context.MODE_PRIVATE);
        settings.edit().putLong(PREFS_RUN_TIME, value).apply();
    }

    /**
     * Returns true at the first listed folder where a file of that name exists; it only tests
     * existence, not whether the file can run.
     */
    public static boolean findBinary(String binaryName) {
        boolean found = false;
        if (!found) {
            String[] places = { "/sbin/", "/system/bin/", "/system/xbin/",
                    "/data/local/xbin/", "/data/local/bin/",
                    "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
            for (String where : places) {
                if ( new File( where + binaryName ).exists() ) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public static boolean isRooted(){
        return findBinary("su");
    }

    // Wraps a path in single quotes so the shell treats it as one literal argument
    public static String shellQuote(String path) {
        // Each embedded quote closes the quoted text, adds an escaped quote and reopens it: a'b
        // becomes 'a'\''b'.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * The root shell line that lends a path of another app's data folder to this app's group
     * alone, or gives it back to the group of its owner (an app's group is its own uid).
     */
    public static String chgrp(String path, boolean toThisApp) {
        // The trailing newline lets the line be written straight to a shell's input; when giving
        // the path back, $(stat -c %u ...) is expanded by that shell, so the owner's uid is read
        // at run time.
        String quoted = shellQuote(path);
        return "chgrp " + (toThisApp ? String.valueOf(android.os.Process.myUid())
                : "$(stat -c %u " + quoted + ")") + " " + quoted + "\n";
    }
}
