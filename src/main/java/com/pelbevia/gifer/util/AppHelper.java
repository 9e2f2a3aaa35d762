package com.pelbevia.gifer.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ljasfhhjs.hhdfgxf.R;
import com.pelbevia.gifer.MainApplication;

import java.util.Locale;

/**
 * Static helpers for launching activities, reading the screen size from a context's display
 * metrics, choosing the feedback channel by locale and building the store link used to share the
 * app.
 */
public class AppHelper {

    /**
     * Unlike startActivitySafely, this lets ActivityNotFoundException reach the caller.
     */
    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * Shows a toast instead of crashing when no app handles the intent.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Chinese users get the WeChat and QQ feedback options; everyone else writes an email.
     */
    public static boolean prefersEmailFeedback() {
        // Only the language code is compared, so zh with any region counts.
        return !"zh".equals(Locale.getDefault().getLanguage());
    }

    public static String getShareLink() {
        // Needs MainApplication.onCreate to have run; before that getInstance returns null.
        return "https://play.google.com/store/apps/details?id=" + MainApplication.getInstance().getPackageName();
    }
}
