/*
 * Builds and shows three AlertDialogs: an OK/Cancel confirmation that calls back into a
 * DialogListener, an about box with the app name and version, and a list of feedback options whose
 * choice goes to an OptionListener. Each method shows its dialog and returns at once, and results
 * come only through the listeners.
 */
package com.pelbevia.gifer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.ljasfhhjs.hhdfgxf.R;

public class DialogUtil {

    /**
     * Only the two buttons reach the listener; closing the dialog any other way calls neither
     * method.
     */
    public static void showConfirmDialog(Context context, int titleId, int messageId, final DialogListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    public static void showAbout(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup failed, the version stays empty and the message is the app name
        // followed by a space.
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(context.getString(R.string.app_name) + " " + version)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Lists the feedback channels; the listener gets the chosen one counted from 1.
     */
    public static void showOptions(Context context, int titleId, final OptionListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setItems(R.array.feedback_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based row in feedback_options, so the first row
                        // arrives as 1.
                        listener.onOption(which + 1);
                    }
                })
                .show();
    }

    public interface DialogListener {

        void onCancel();

        void onConfirm();
    }

    public interface OptionListener {

        void onOption(int which);
    }
}
