/*
 * Makes the app's Gifer folders in the public Movies and Pictures directories and creates new
 * video files there. It also reads a recorded video's path, size and duration back from
 * MediaStore.
 */
package com.pelbevia.gifer.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelbevia.gifer.MainApplication;
import com.pelbevia.gifer.video.bean.VideoData;

import java.io.File;
import java.io.IOException;

public class VideoFiles {

    private static final String APP_DIR = "Gifer";

    private static File publicDir(String type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), APP_DIR);
        // The folder is made if it is absent, and the File is returned whether or not that
        // succeeded.
        dir.mkdirs();
        return dir;
    }

    /**
     * A new, uniquely named mp4 in the app's folder of the public Movies directory; null when it
     * can't be made.
     */
    public static File createVideoFile() {
        try {
            // createTempFile puts random digits between VID_ and .mp4 and creates the empty file,
            // which is not deleted on exit.
            return File.createTempFile("VID_", ".mp4", publicDir(Environment.DIRECTORY_MOVIES));
        } catch (IOException e) {
            Logger.e("VideoFiles", "create video file failed: " + e.getMessage());
            return null;
        }
    }

    public static File getGifDir(Context context) {
        return publicDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * The MediaStore row of the video at this path, or null when it has none yet.
     */
    public static VideoData queryVideo(String path) {
        Cursor cursor = MainApplication.getInstance().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.WIDTH,
                        MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.DURATION},
                MediaStore.Video.Media.DATA + "=?", new String[]{path}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Column indexes follow the projection order above: path, width, height, duration.
            return new VideoData(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getLong(3));
        } finally {
            cursor.close();
        }
    }
}
