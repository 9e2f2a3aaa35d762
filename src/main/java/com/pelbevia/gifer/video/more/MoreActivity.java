/*
 * Runs the app's "more" screen, with handlers for sharing the app, showing an about dialog and
 * sending feedback. onSuggestion either goes straight to sendFeedbackEmail or opens an options
 * dialog whose callbacks copy a prepared clip to the clipboard or also fall back to email.
 * onCreate prepares the clipboard service and clip that those callbacks share, so they rely on it
 * having run first.
 */
package com.pelbevia.gifer.video.more;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ljasfhhjs.hhdfgxf.R;
import com.pelbevia.gifer.dialog.DialogUtil;
import com.pelbevia.gifer.util.AppHelper;
import com.pelbevia.gifer.util.SystemProps;

import java.util.ArrayList;
import java.util.List;

public class MoreActivity extends AppCompatActivity {

    private TextView suggestionSubTitle, aboutSubTitle;
    private ClipboardManager clipboardManager;
    private ClipData clipData;

    /**
     * Looks up every activity that accepts an rfc822 send and builds a text/plain intent per
     * package carrying the recipient, subject and a body of device details. The first becomes the
     * chooser's target and the rest become initial intents, with Gmail and the stock email app
     * moved to the front.
     */
    private void sendFeedbackEmail() {
        Intent intent = null;
        Resources res = getResources();
        // Email
        Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
        sendEmailIntent.setType("message/rfc822");

        // Query supporting packages
        PackageManager pm = getPackageManager();
        List<ResolveInfo> emailInfos =
                pm.queryIntentActivities(sendEmailIntent, 0);
        // When no package matches, the else branch wraps the bare rfc822 intent in a chooser
        // instead, so the per-package intents are never built.
        boolean packageFound = !emailInfos.isEmpty();
        if (packageFound) {
            List<Intent> supportedEmailIntents = new ArrayList<Intent>();
            for (ResolveInfo info : emailInfos) {
                Intent specificIntent = new Intent(Intent.ACTION_SEND);
                specificIntent.setType("text/plain");
                specificIntent.setPackage(info.activityInfo.packageName);
                specificIntent.putExtra(Intent.EXTRA_EMAIL, new
                        String[]{res.getString(R.string.setting_about_email_value)});
                specificIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.app_name)+ "10010 Feedback");
                // The publisher line takes the build fingerprint's text before its first slash, so
                // "brand/product/device" yields "brand". A missing property yields "unknown".
                specificIntent.putExtra(Intent.EXTRA_TEXT, "\n\n --------\n" +
                        res.getString(R.string.setting_about_email_tip) + "\n\n" +
                        res.getString(R.string.setting_about_email_publisher) +
                        " " + SystemProps.get("ro.build.fingerprint",
                        "unknown").split("/")[0] + "\n" +
                        res.getString(R.string.setting_about_email_type) + " "
                        + Build.MODEL + "\n" +
                        res.getString(R.string.setting_about_email_version) + " "
                        + Build.VERSION.RELEASE + "\n");
                supportedEmailIntents.add(specificIntent);
            }
            // The first matching package is taken out as the chooser's main intent. With only one
            // package the list is left empty and no initial intents are offered beyond it.
            Intent defAction = supportedEmailIntents.remove(0);
            // Prefer Gmail first, then the stock email app
            Intent emailAction = null;
            Intent gmailAction = null;
            // Each pass overwrites the earlier match, so when several packages match, the last one
            // in the list is kept. The package already taken as defAction is not checked here, so
            // it never gets moved.
            for (Intent extra : supportedEmailIntents) {
                if (extra.getPackage().contains("com.google.android.email")
                        || extra.getPackage().contains("com.android.email")) {
                    emailAction = extra;
                }
                if (extra.getPackage().contains("com.google.android.gm")) {
                    gmailAction = extra;
                }
            }
            // Both are inserted at index 0, emailAction first and gmailAction second, so the Gmail
            // intent ends up first. For example, [A, email, B, gm] becomes [gm, email, A, B].
            if (gmailAction != null && emailAction != null) {
                supportedEmailIntents.remove(gmailAction);
                supportedEmailIntents.remove(emailAction);
                supportedEmailIntents.add(0, emailAction);
                supportedEmailIntents.add(0, gmailAction);
            } else if (gmailAction != null || emailAction != null) {
                // This reuses emailAction to hold whichever of the two was found, so one
                // remove/insert pair covers both cases.
                emailAction = gmailAction != null ? gmailAction : emailAction;
                supportedEmailIntents.remove(emailAction);
                supportedEmailIntents.add(0, emailAction);
            }

            // Received list of supporting packages, show selection dialog
            intent = Intent.createChooser(defAction, res.getString(R.string.setting_about_email_dialog));
            // Returning here skips startActivity entirely, so nothing is shown if no chooser was
            // built.
            if (intent == null) {
                return;
            }
            // Initial intents are listed in the chooser ahead of its resolved targets, which is
            // why the reordering above sets what appears first.
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, supportedEmailIntents.toArray(new Parcelable[0]));
        } else {
            intent = Intent.createChooser(sendEmailIntent, res.getString(R.string.setting_about_email_dialog));
        }

        // If no activity can take the chooser, the exception is caught and a short toast is shown
        // rather than letting the screen crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void onAbout(View view) {
        DialogUtil.showAbout(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        // The clip is built once here and reused by both clipboard options in onSuggestion, so
        // each of them copies the same text.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipData = ClipData.newPlainText("V2G_FEEDBACK", "1234567890");

        suggestionSubTitle = (TextView) findViewById(R.id.suggestion_sub_title);
        // The subtitle's visibility follows the same flag that onSuggestion checks, so it only
        // shows when tapping goes straight to email.
        suggestionSubTitle.setVisibility(AppHelper.prefersEmailFeedback() ? View.VISIBLE : View.GONE);

        aboutSubTitle = (TextView) findViewById(R.id.about_sub_title);
        aboutSubTitle.setText("1.0.1");
    }

    public void onRecommend(View view) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content,
                getString(R.string.app_name), AppHelper.getShareLink()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppHelper.startActivitySafely(this, intent);
    }

    public void onSuggestion(View view) {
        if (AppHelper.prefersEmailFeedback()) {
            sendFeedbackEmail();
        } else {
            // Option 1 and option 2 copy the same clip and differ only in the channel name shown
            // in the toast. Option 3 sends the email, and any other value does nothing.
            DialogUtil.showOptions(this, R.string.option_feedback_title, new DialogUtil.OptionListener() {
                @Override
                public void onOption(int which) {
                    switch (which) {
                        case 1: {
                            clipboardManager.setPrimaryClip(clipData);
                            // The channel name is passed for both placeholders in the toast's
                            // format string, so it appears twice in the message.
                            String message = String.format(getString(R.string.option_feedback_toast), getString(R.string.wechat), getString(R.string.wechat));
                            Toast.makeText(MoreActivity.this, message, Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 2: {
                            clipboardManager.setPrimaryClip(clipData);
                            String message = String.format(getString(R.string.option_feedback_toast), getString(R.string.qq), getString(R.string.qq));
                            Toast.makeText(MoreActivity.this, message, Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 3:
                            sendFeedbackEmail();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }
}
