/*
 * Robolectric tests of the convert screen, fed real mp4 files made by ffmpeg, with frames and
 * sizes registered on the shadowed metadata retriever. Touch helpers drag the range handles, the
 * frame strip and the crop box, and the tests then read the time labels and the player position.
 * Conversion tests wait for the progress dialog to close and inspect the GIF passed to the preview
 * screen: its first frame through ImageIO and its length through ffprobe. Other tests cover an
 * unreadable input, a failed conversion, confirming before leaving and the guide overlay.
 */
package com.pelbevia.gifer.video.encode;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ljasfhhjs.hhdfgxf.R;
import com.pelbevia.gifer.TestMedia;
import com.pelbevia.gifer.util.DensityUtil;
import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.share.PreviewShareActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VideoConvertActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One twentieth of the screen width. The drags below move a handle one second per cell: the
     * end handle moved from 5 to 3 cells turns 00:05 into 00:03.
     */
    private final int cell = DensityUtil.getScreenWidth() / 20;
    private VideoConvertActivity activity;
    private File mp4;

    /** Opens a real mp4, size 0 in the intent (the host's player reports none); the retriever gets what the file holds. */
    private void open(int seconds, int w, int h) {
        mp4 = TestMedia.mp4(tmp.getRoot(), "in.mp4", seconds, w, h);
        String path = mp4.getPath();
        // The shadowed retriever learns nothing from the file itself, so width, height and frames
        // are registered by path.
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
        for (int s = 0; s < seconds; s++) {
            // One blank frame per second of video. Retriever frame times are in microseconds, so
            // second s sits at s * 1000000.
            addFrame(path, s * 1000000L, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }
        start(new VideoData(path, 0, 0, seconds * 1000L));
    }

    private void start(VideoData data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoConvertActivity.class)
                .putExtra("extra_video_data_key", data);
        activity = Robolectric.buildActivity(VideoConvertActivity.class, intent).setup().get();
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds: a 20 ms real sleep for background work, then 50 ms of looper time, 75
        // s at most. The final assert fails the test on timeout.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    private void awaitReady() throws InterruptedException {
        RecyclerView strip = activity.findViewById(R.id.frame_listview);
        until(() -> strip.getAdapter().getItemCount() > 0);
    }

    private void drag(int id, float x0, float y0, float x1, float y1) {
        View v = activity.findViewById(id);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; all three
        // events share down time 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
        // Runs the work the gesture posted, such as label updates and seeks, before the test reads
        // it.
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks convert and waits until the progress dialog is gone. */
    private void convert() throws InterruptedException {
        activity.findViewById(R.id.convert_btn).performClick();
        // The progress dialog must be the latest dialog and already showing right after the click.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        until(() -> !progress.isShowing());
    }

    private File convertedGif() throws InterruptedException {
        convert();
        // A successful conversion starts the preview screen with the GIF path and finishes this
        // one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewShareActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return new File(next.getStringExtra("extra_preview_gif_path"));
    }

    /** The GIF's first frame, checked for its size. */
    private static BufferedImage frame(File gif, int width, int height) throws Exception {
        // ImageIO returns the GIF's first frame.
        BufferedImage image = ImageIO.read(gif);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        return image;
    }

    @Test
    public void unreadableFileShowsToastAndCloses() throws Exception {
        File bad = tmp.newFile("bad.mp4");
        // Registers an exception, so setting this path as the retriever's data source throws.
        addException(DataSource.toDataSource(bad.getPath()),
                new IllegalArgumentException("not a video"));
        start(new VideoData(bad.getPath(), 0, 0, 1000));
        // The failure shows the invalid-video toast during setup and finishes the activity.
        assertEquals(activity.getString(R.string.video_crop_invalidate_video), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void draggingEndHandleMovesEndAndSeeks() throws Exception {
        open(5, 160, 120);
        awaitReady();
        // For a 5 s video the end handle starts at 5 cells. Moving it to 3 sets the end and the
        // total to 00:03 and seeks the player to 3000 ms.
        drag(R.id.dragger, 5 * cell, 10, 3 * cell, 10);
        assertEquals("00:03", text(R.id.end_time));
        assertEquals("00:03", text(R.id.total_time));
        assertEquals(3000f, activity.getCurrentPosition(), 0f);
        // The end handle stops at the video's end.
        drag(R.id.dragger, 3 * cell, 10, 19 * cell, 10);
        // 19 cells would mean 00:19; the label shows 00:05 instead.
        assertEquals("00:05", text(R.id.end_time));
    }

    @Test
    public void scrollingStripMovesBothTimes() throws Exception {
        open(25, 160, 120);
        awaitReady();
        RecyclerView strip = activity.findViewById(R.id.frame_listview);
        // Scrolling two cells shifts the window by two seconds. The wait ends once scrolling has
        // stopped and the player has sought to 2000 ms.
        strip.smoothScrollBy(2 * cell, 0);
        until(() -> strip.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && activity.getCurrentPosition() == 2000f);
        // The labels show the moved times once the start handle is dragged by a second.
        drag(R.id.dragger, 0, 10, cell, 10);
        assertEquals("00:03", text(R.id.start_time));
        assertEquals("00:22", text(R.id.end_time));
    }

    @Test
    public void cropThenConvertFollowsCropShape() throws Exception {
        open(2, 320, 240);
        // Crop-view pixels per video pixel, so the drag can be placed in video coordinates.
        float px = activity.findViewById(R.id.crop_view).getWidth() / 320f;
        // 20x40 video pixels inside the test pattern's yellow bar (x 160..200): a yellow 150x300 GIF.
        drag(R.id.crop_view, 165 * px, 20 * px, 185 * px, 60 * px);
        // The mask keeps the top two bits of each channel. Any strong red and green with weak blue
        // therefore matches 0xC0C000, despite small colour shifts in the GIF.
        assertEquals(0xC0C000, frame(convertedGif(), 150, 300).getRGB(75, 150) & 0xC0C0C0);
    }

    @Test
    public void convertWritesGifOfRangeSizedFromFileAndOpensPreview() throws Exception {
        open(5, 320, 240);
        awaitReady();
        // Moves the end from 5 s to 2 s, so the GIF covers 2 s.
        drag(R.id.dragger, 5 * cell, 10, 2 * cell, 10);
        File gif = convertedGif();
        // 320x240 read from the file gives 200x150; an unread size would give 150x150.
        frame(gif, 200, 150);
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", gif.getPath()).start();
        // With these options ffprobe prints only the format duration, in seconds, as a bare
        // number.
        double seconds = Double.parseDouble(new Scanner(probe.getInputStream()).next());
        assertEquals(2.0, seconds, 0.2);
    }

    @Test
    public void failingFfmpegOnlyDismissesDialog() throws Exception {
        open(2, 160, 120);
        // With the input deleted the conversion fails. The dialog must still close, no preview may
        // start and the screen stays open.
        assertTrue(mp4.delete());
        convert();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingNeedsConfirmation() throws Exception {
        open(2, 160, 120);
        // The abandon button asks first; the negative button keeps the screen.
        activity.findViewById(R.id.abandon_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        // Back raises the same confirmation, titled with the abandon string. Only the positive
        // button, once the looper runs, finishes the activity.
        activity.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.video_crop_abandon_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guideShowsAndHides() throws Exception {
        open(2, 160, 120);
        activity.findViewById(R.id.guide_btn).performClick();
        View guide = activity.findViewById(R.id.guide_view);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // Any touch down on the shown guide hides it.
        guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, guide.getVisibility());
        // Back hides a shown guide instead of asking to leave.
        activity.findViewById(R.id.guide_btn).performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, guide.getVisibility());
        // No confirmation dialog was created in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
