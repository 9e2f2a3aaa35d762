/*
 * Robolectric tests of a screen whose first three layout rows open feedback, recommend and about.
 * Each test sets the JVM default locale before building the activity, because in these tests
 * English and Chinese lead to different feedback paths. English builds an email chooser from the
 * installed mail apps, and Chinese offers a list of options. Started intents, toasts, dialogs and
 * the clipboard are read back through Robolectric shadows, and the locale is restored after every
 * test.
 */
package com.pelbevia.gifer.video.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ljasfhhjs.hhdfgxf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

    private static final String APP = "Video to GIF";
    /**
     * Captured when JUnit creates the test instance, before the test changes the default.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        // open changes a JVM-wide default, so it has to be put back for later tests.
        Locale.setDefault(saved);
    }

    private static MoreActivity open(Locale locale) {
        // Set before building, so the activity sees it when it is created.
        Locale.setDefault(locale);
        return Robolectric.buildActivity(MoreActivity.class).setup().get();
    }

    /** Clicks row 0 (feedback), 1 (recommend) or 2 (about) of the layout. */
    private static void click(MoreActivity activity, int row) {
        // Rows are found by index under the content view's first child, so reordering the layout
        // changes which action a row number clicks.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(row).performClick();
    }

    /** Installs email apps, found in this order. */
    private static void install(MoreActivity activity, String... packages) {
        for (String pkg : packages) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            // Each call adds one more match for the same rfc822 send intent.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_SEND).setType("message/rfc822"), info);
        }
    }

    @Test
    public void openShowsSubtitles() {
        MoreActivity activity = open(Locale.ENGLISH);
        assertEquals("1.0.1", ((TextView) activity.findViewById(R.id.about_sub_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.suggestion_sub_title).getVisibility());

        // Under a Chinese locale the suggestion subtitle is hidden.
        assertEquals(View.GONE, open(Locale.CHINESE).findViewById(R.id.suggestion_sub_title).getVisibility());
    }

    @Test
    public void feedbackByEmailPutsGmailThenStockEmailFirst() {
        MoreActivity activity = open(Locale.ENGLISH);
        install(activity, "com.example.first", "com.android.email", "com.example.other", "com.google.android.gm");
        click(activity, 0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The first installed package becomes the chooser's main target, and the other three
        // become initial intents.
        assertEquals("com.example.first", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Two known mail packages come first, in this order, ahead of any other remaining package.
        String[] order = {"com.google.android.gm", "com.android.email", "com.example.other"};
        assertEquals(order.length, initial.length);
        for (int i = 0; i < order.length; i++) {
            Intent intent = (Intent) initial[i];
            assertEquals(order[i], intent.getPackage());
            // Every initial intent carries the same recipient and the subject built from the app
            // name.
            assertArrayEquals(new String[]{"feedback@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(APP + "10010 Feedback", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void feedbackWithoutEmailApp() {
        MoreActivity activity = open(Locale.ENGLISH);
        click(activity, 0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        assertEquals("message/rfc822", target.getType());
        // With no mail app, the chooser wraps a bare rfc822 send intent and carries no initial
        // intents.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));

        // From here on, Robolectric throws ActivityNotFoundException when a started intent
        // resolves to nothing, and the screen turns that into the toast checked below.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, 0);
        assertEquals(activity.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackByOptions() {
        MoreActivity activity = open(Locale.CHINESE);
        click(activity, 0);
        // Item 0 shows a toast formatted with the same name twice and copies a fixed text to the
        // clipboard.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(activity.getString(R.string.option_feedback_toast, "WeChat", "WeChat"),
                ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1234567890", clip.getPrimaryClip().getItemAt(0).getText().toString());

        click(activity, 0);
        // Item 2 falls back to a chooser, as the email path does.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void recommendSharesText() {
        MoreActivity activity = open(Locale.ENGLISH);
        click(activity, 1);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is the share_content string formatted with the app name and its store address.
        assertEquals(activity.getString(R.string.share_content, APP,
                "https://play.google.com/store/apps/details?id=com.ljasfhhjs.hhdfgxf"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MoreActivity activity = open(Locale.ENGLISH);
        click(activity, 2);

        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message is passed as the assertion text, so a failure shows what the dialog said.
        assertTrue(message, message.contains(APP) && message.contains("1.0.1"));
    }
}
