/*
 * Builds the list of the three permissions not yet granted each time it is needed. hasPermission
 * is true only when that list is empty, and requestPermission asks the system for just those.
 */
package com.pelbevia.gifer.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and asks for what recording needs: camera, microphone and storage.
 */
public class PermissionHelper {

    /**
     * The activity's onRequestPermissionsResult receives this code together with the user's
     * answers.
     */
    private static final int REQUEST_CODE = 1;

    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Activity activity;

    /**
     * Nothing is reported to the callback; the activity's result arrives in the activity itself.
     */
    public PermissionHelper(Activity activity, PermissionCallback callback) {
        this.activity = activity;
    }

    public boolean hasPermission() {
        return missingPermissions().isEmpty();
    }

    public void requestPermission() {
        List<String> missing = missingPermissions();
        // Permissions already granted are left out, so the system dialog shows only the rest.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Checked against the activity on each call, so a grant or revoke made in settings is
            // seen the next time.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public interface PermissionCallback {
    }
}
