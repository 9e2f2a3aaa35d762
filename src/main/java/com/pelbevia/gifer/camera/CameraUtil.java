/*
 * Opens a camera through the old android.hardware.Camera API, either by facing or the default one,
 * and logs and returns null instead of throwing when opening fails. It also picks the supported
 * preview or video size nearest to a requested width and height, and turns on continuous video
 * focus where the camera offers it.
 */
package com.pelbevia.gifer.camera;

import android.hardware.Camera;

import com.pelbevia.gifer.util.Logger;

import java.util.List;

public class CameraUtil {

    public static Camera openFrontCamera() {
        return openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static Camera openBackCamera() {
        return openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * The first camera of this facing; null when there is none or it can't be opened.
     */
    private static Camera openCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                // Only the first camera of the facing is tried; if it fails, later cameras with
                // the same facing are not.
                try {
                    return Camera.open(i);
                } catch (Exception e) {
                    Logger.e("CameraUtil", "open camera " + i + " failed: " + e.getMessage());
                    return null;
                }
            }
        }
        return null;
    }

    public static Camera openDefaultCamera() {
        try {
            return Camera.open();
        } catch (Exception e) {
            Logger.e("CameraUtil", "open default camera failed: " + e.getMessage());
            return null;
        }
    }

    public static Camera.Size getPreviewSize(Camera.Parameters parameters, int width, int height) {
        return closestSize(parameters.getSupportedPreviewSizes(), width, height);
    }

    /**
     * Cameras that list no video sizes record at preview sizes.
     */
    public static Camera.Size getVideoSize(Camera.Parameters parameters, int width, int height) {
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        if (sizes == null || sizes.isEmpty()) {
            sizes = parameters.getSupportedPreviewSizes();
        }
        return closestSize(sizes, width, height);
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // The distance is the sum of the width and height gaps: for 1280x720, 1280x960 scores
            // 240 and 1920x1080 scores 1000, so 1280x960 wins.
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            // Strict less-than keeps the earlier size on a tie; an empty list returns null.
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public static void setupParameters(Camera.Parameters parameters) {
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            // The change only reaches the camera once the caller passes these parameters to
            // setParameters.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
    }
}
