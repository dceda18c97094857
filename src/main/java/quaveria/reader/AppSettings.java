/*
 * Keeps the app's settings as typed values in Android SharedPreferences, with one private
 * preferences file per settings profile. setSettingsProfile picks the file by writing the shared
 * static prefsName. Every getter and setter reads that field at call time, so it has to run before
 * the accessors can reach the profile's file, and switching profile redirects all later calls.
 * Each getter supplies its own default for a key never written. Each setter stores under the same
 * key literal as its getter, so the two strings must stay identical.
 */
package quaveria.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.card.AppUtils;

public class AppSettings {

    /**
     * File name used by every accessor; only setSettingsProfile assigns it.
     */
    private static String prefsName = "";
    /**
     * Held only in memory and never written to preferences, so it starts as false each time the
     * class is loaded.
     */
    public static boolean timeDriftDetected = false;

    /**
     * Returns null until setDeviceFriendlyName has run for the current profile.
     */
    public static String getDeviceFriendlyName(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String value = prefs.getString("deviceFriendlyName", null);
        return value;
    }

    /**
     * Defaults to true, so it reads true in a profile's file until setFirstTimeInTCs stores false.
     */
    public static boolean getFirstTimeInTCs(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean("FIRST_TIME_IN_TCs", true);
        return value;
    }

    /**
     * Defaults to false when the key is absent from the current profile's file.
     */
    public static boolean getHardReset(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean("hard-reset-v601", false);
        return value;
    }


    /**
     * Defaults to true until setPromptNewerAppVersion stores false.
     */
    public static boolean getPromptNewerAppVersion(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean("PROMPT_NEWER_APP_VERSION", true);
        return value;
    }


    /**
     * Defaults to false until setGoOnline stores true.
     */
    public static boolean getGoOnline(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean("goonline", false);
        return value;
    }

    public static boolean getPromptExportPermissionConfirmation(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean("PROMPT_EXPORT_PERMISSION_CONFIRMATION", true);
        return value;
    }


    public static boolean getSaveImagesConfirmation(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean("SaveImagesConfirmation", true);
        return value;
    }

    /**
     * Defaults to false, while its confirmation flag defaults to true.
     */
    public static boolean getSaveImages(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean("saveimages", false);
        return value;
    }





    /**
     * Defaults to true until setShowTutorial stores false.
     */
    public static boolean getShowTutorial(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean("show-tutorial", true);
        return value;
    }


    /**
     * Exact, case-sensitive match: "GoSmart" selects gosmartsettings, and any other string,
     * "gosmart" included, selects checardasettings. A null profile throws NullPointerException
     * from equals.
     */
    public static void setSettingsProfile(String profile) {
        if (profile.equals("GoSmart")) {
            prefsName = "gosmartsettings";
        } else {
            prefsName = "checardasettings";
        }

    }

    public static void setDeviceFriendlyName(Context ctx, String value) {

        // Null, "" and whitespace-only input such as "   " (trim length 0) are replaced by
        // AppUtils.getDeviceName() instead of being stored. isEmpty runs first, so trim is never
        // reached with null.
        if (TextUtils.isEmpty(value) || value.trim().length() == 0) {
            value = AppUtils.getDeviceName();
        }

        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putString("deviceFriendlyName", value);
        // commit writes to disk before returning, blocking the calling thread.
        prefEdit.commit();
    }

    public static void setFirstTimeInTCs(Context ctx, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putBoolean("FIRST_TIME_IN_TCs", value);
        prefEdit.commit();
    }

    public static void setHardReset(Context ctx, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putBoolean("hard-reset-v601", value);
        prefEdit.commit();
    }

    public static void setPromptNewerAppVersion(Context ctx, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putBoolean("PROMPT_NEWER_APP_VERSION", value);
        // apply updates the in-memory values at once, so getters in this process see the change
        // immediately, while the disk write finishes in the background.
        prefEdit.apply();
    }


    public static void setGoOnline(Context ctx, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putBoolean("goonline", value);
        prefEdit.commit();
    }

    public static void setPromptExportPermissionConfirmation(Context ctx, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putBoolean("PROMPT_EXPORT_PERMISSION_CONFIRMATION", value);
        // Written with apply, like the other two prompt and confirmation flags, rather than
        // commit.
        prefEdit.apply();
    }

    public static void setSaveImagesConfirmation(Context ctx, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putBoolean("SaveImagesConfirmation", value);
        prefEdit.apply();
    }


    public static void setSaveImages(Context ctx, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putBoolean("saveimages", value);
        // Uses commit here, unlike its confirmation flag above, which uses apply.
        prefEdit.commit();
    }




    public static void setShowTutorial(Context ctx, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putBoolean("show-tutorial", value);

        prefEdit.commit();

    }
}
