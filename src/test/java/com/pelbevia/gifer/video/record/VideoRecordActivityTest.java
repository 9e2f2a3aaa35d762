/*
 * Robolectric tests of the hold-to-record camera screen, with two cameras and a 1080p recorder
 * profile registered before each test. The activity's recorder writes into a movies folder. press
 * finds that new file and record overwrites it with a real mp4 and registers its duration, while
 * release holds for real wall-clock time. The tests cover which snippets are kept, the 20 s hold
 * limit, the too-short toast, merging into the convert screen with the snippet files deleted, and
 * the cancel confirmation. They also cover releasing a recorder whose stop throws, and reopening
 * or flipping the camera, including after a runtime permission grant.
 */
package com.pelbevia.gifer.video.record;

import static android.Manifest.permission.*;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.*;
import android.view.*;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.ljasfhhjs.hhdfgxf.R;
import com.pelbevia.gifer.TestMedia;
import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.encode.VideoConvertActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordActivityTest {

    /**
     * The folder the recorder writes snippets into; press compares its listing before and after a
     * press.
     */
    private final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Gifer");

    private ActivityController<VideoRecordActivity> controller;

    private VideoRecordActivity activity;

    /**
     * Wall-clock time at which the long press took effect; release measures the hold from here.
     */
    private long pressedAt;

    /** Stands in for the media scanner: the duration comes from the file's movie header. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The columns come from the caller, and the row fills four of them: path, width,
            // height and duration in ms. Any other column count makes addRow throw, which is
            // swallowed, and the cursor comes back empty, as for a file that does not parse.
            MatrixCursor cursor = new MatrixCursor(columns);
            try (IsoFile iso = new IsoFile(args[0])) {
                MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
                // The movie header duration is in timescale units: 90000 units at a timescale of
                // 30000 give 3000 ms. Multiplying before dividing keeps the milliseconds.
                cursor.addRow(new Object[]{args[0], 320, 240, header.getDuration() * 1000 / header.getTimescale()});
            } catch (Exception ignored) { }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A device's recorder, whose stop fails when nothing was written yet; counts releases. */
    @Implements(MediaRecorder.class)
    public static class EmptyRecorder extends ShadowMediaRecorder {
        /**
         * Static, so the test using this shadow resets it by hand first.
         */
        static int released;

        @Implementation
        protected void stop() {
            // Every stop throws, so the activity's error path runs each time recording ends.
            throw new RuntimeException("stop failed");
        }

        @Implementation
        protected void release() {
            // Keeps the base shadow's release behaviour before counting the call.
            super.release();
            released++;
        }
    }

    @Before
    public void setUp() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id; // 0 back, 1 front
            ShadowCamera.addCameraInfo(id, info);
        }
        // Camera 0 gets a 1080p camcorder profile, so the recorder setup finds one.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_1080P, 2, 2, 17000000, 30, 1920, 1080, 3, 96000, 48000, 2));
    }

    private void start() {
        // Granted up front, so setup opens the camera without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(VideoRecordActivity.class).setup();
        activity = controller.get();
        TextureView preview = activity.findViewById(R.id.disPlayView);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // Calls the listener the activity installed, as a shown preview would, so the camera opens
        // on this texture.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 1280);
    }

    /** The host keeps the last opened camera id: open the front one so that a new open of the back one shows. */
    private static void markFrontOpened() {
        Camera.open(1).release();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void touch(int action) {
        // Event times use the uptime clock, the time base MotionEvent works in.
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.btn_recording).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    /** Long-presses the record button; returns the file the recorder was told to write. */
    private File press() {
        String[] before = dir.exists() ? dir.list() : new String[0];
        touch(MotionEvent.ACTION_DOWN);
        // Running the looper just past the long-press timeout fires the long press, which starts
        // recording and creates the new file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        pressedAt = System.currentTimeMillis();
        // The first name missing from the earlier listing is the recorder's output; the
        // AssertionError below means no file appeared.
        for (File file : dir.listFiles()) {
            if (!Arrays.asList(before).contains(file.getName())) {
                return file;
            }
        }
        throw new AssertionError();
    }

    /** The activity times snippets by the wall clock, so the hold is real time. */
    private void release(long holdMs) throws InterruptedException {
        // Sleeps only for what is left of the hold, so a hold of 0, or one already past, releases
        // at once.
        Thread.sleep(Math.max(0, pressedAt + holdMs - System.currentTimeMillis()));
        touch(MotionEvent.ACTION_UP);
    }

    /** A snippet held holdMs, its file a real mp4 of that many seconds. */
    private File record(long holdMs, int seconds) throws Exception {
        File mp4 = TestMedia.mp4(activity.getCacheDir(), "in.mp4", seconds, 320, 240);
        File file = press();
        // The real mp4 replaces what the recorder wrote, so later reads of the snippet find real
        // video; the registered duration is in milliseconds.
        Files.copy(mp4.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_DURATION, seconds * 1000 + "");
        release(holdMs);
        return file;
    }

    @Test
    public void holdAndReleaseKeepsSnippetButDropsShortOrUnreadable() throws Exception {
        start();
        press();
        // While the button is held, the header is gone and the flip button is hidden but still
        // laid out.
        assertEquals(View.GONE, visibility(R.id.title_record_header));
        assertEquals(View.INVISIBLE, visibility(R.id.btn_camera_flip));
        release(1500);
        assertEquals(View.GONE, visibility(R.id.btn_ok)); // no duration
        // This file reports 1000 ms, yet a release right after the press still drops it.
        File file = press();
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_DURATION, "1000");
        release(0);
        assertEquals(View.GONE, visibility(R.id.btn_ok)); // estimate under 500 ms
        // A 1.5 s hold over a readable 1 s file is kept, which shows the OK button and the header
        // again.
        record(1500, 1);
        assertEquals(View.VISIBLE, visibility(R.id.btn_ok));
        assertEquals(View.VISIBLE, visibility(R.id.title_record_header));
    }

    @Test
    public void holdEndsAtTwentySeconds() {
        start();
        press();
        // Looper time drives the limit here: still held after 19 s, the flip button returns once
        // 20 s have passed, so recording ended on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.INVISIBLE, visibility(R.id.btn_camera_flip));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, visibility(R.id.btn_camera_flip));
    }

    @Test
    public void okUnderOneSecondToasts() throws Exception {
        start();
        press(); // first stop is slow: keep it out of the timed hold
        release(0);
        // With only an 800 ms hold recorded, OK shows the too-short toast instead of moving on.
        record(800, 1);
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.video_to_short)));
    }

    @Test
    public void okMergesSnippetsAndOpensConvertScreen() throws Exception {
        // Answers queries to the media authority with rows read from the queried file's movie
        // header.
        Robolectric.setupContentProvider(Media.class, "media");
        start();
        File first = record(1500, 1);
        File second = record(1500, 2);
        activity.findViewById(R.id.btn_ok).performClick();
        Intent intent = null;
        // Polls up to 200 times, about 10 s, with a 50 ms real sleep and a run of due main-looper
        // tasks each round, until an activity start appears.
        for (int i = 0; i < 200 && intent == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(VideoConvertActivity.class.getName(), intent.getComponent().getClassName());
        VideoData data = intent.getParcelableExtra("extra_video_data_key");
        // One-second and two-second snippets give about 3000 ms, within 150 ms, and both snippet
        // files are gone afterwards.
        assertEquals(3000, data.getDuration(), 150);
        assertFalse(first.exists() || second.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelWithSnippetsConfirmsThenDeletesAndCloses() throws Exception {
        start();
        File file = record(1500, 1);
        // With a snippet kept, cancel only asks. The positive button then deletes the file and
        // finishes the activity once the looper runs.
        activity.findViewById(R.id.btn_cancel).performClick();
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = EmptyRecorder.class)
    public void failedStopStillReleasesTheRecorder() {
        EmptyRecorder.released = 0;
        start();
        press();
        // Releasing right after the press makes the shadow's stop throw; release must still be
        // called exactly once.
        touch(MotionEvent.ACTION_UP);
        assertEquals(1, EmptyRecorder.released);
    }

    @Test
    public void returningReopensTheCamera() {
        start();
        controller.pause();
        // Sets the last opened id to the front camera, so the 0 read after resume shows that
        // resume opened the back camera again.
        markFrontOpened();
        controller.resume();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flipOpensTheOtherFacing() {
        start();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.btn_camera_flip).performClick();
        // Flipping opens camera 1, the front-facing one registered in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void withoutPermissionRequestsItAndOpensTheCameraOnceGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(VideoRecordActivity.class).setup();
        activity = controller.get();
        // Without the permissions, setup asks for all three in this order and installs no texture
        // listener, so no camera is opened.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        TextureView preview = activity.findViewById(R.id.disPlayView);
        assertNull(preview.getSurfaceTextureListener());

        // The screen was drawn before the system's dialog covered it; the user grants all.
        preview.setSurfaceTexture(new SurfaceTexture(0));
        controller.pause();
        markFrontOpened();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Request code 1 and an all-zero result array; zero is PackageManager.PERMISSION_GRANTED
        // for each permission.
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        controller.resume();
        // After the grant and resume, the back camera is open and the preview listener is
        // installed.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(preview.getSurfaceTextureListener());
    }
}
