/*
 * Robolectric tests of the convert screen's player. Each opens the screen on a real mp4 made in a
 * temporary folder and steps the main looper by hand while the player's playback thread runs in
 * real time. The helpers alternate looper steps with short real sleeps, so posts from that thread
 * reach the main thread. The tests check the shown duration, playing from the start up to the
 * capped end time and pausing there, pausing when the screen is left, and the playback thread
 * ending after destroy.
 */
package com.android.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ljasfhhjs.hhdfgxf.R;
import com.pelbevia.gifer.TestMedia;
import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.encode.VideoConvertActivity;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<VideoConvertActivity> controller;

    private VideoConvertActivity activity;

    /** Opens the convert screen on a real mp4 whose VideoData claims 9 s, and waits for ready. */
    private void open(int seconds) throws Exception {
        // The file is 64x48, lasts the given seconds and runs at 10 frames a second. The 9000 ms
        // in the VideoData differs from it, which lets readyShowsTheFileDuration tell where the
        // shown duration comes from.
        File video = TestMedia.mp4(tmp.getRoot(), "v.mp4", seconds, 64, 48);
        Intent intent = new Intent().putExtra("extra_video_data_key",
                new VideoData(video.getPath(), 64, 48, 9000));
        controller = Robolectric.buildActivity(VideoConvertActivity.class, intent).setup();
        activity = controller.get();
        // Ready means the frame strip has items.
        idleUntil(() -> strip().getAdapter().getItemCount() > 0);
    }

    private void idleUntil(BooleanSupplier done) throws Exception {
        // At most 600 rounds of 100 ms looper time, 60 s in all, each followed by a 5 ms real
        // sleep for the playback thread. The assert fails the test if the condition never holds.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets messages from the playback thread arrive without moving the clock. */
    private void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            // idle() runs only tasks already due, so the clock stays put; 20 rounds give about 200
            // ms of real time.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static Set<Thread> playbackThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by the exact name the player library gives its playback thread.
            if (thread.getName().equals("ExoPlayer:Playback")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    private RecyclerView strip() {
        return activity.findViewById(R.id.frame_listview);
    }

    private ImageView playButton() {
        return activity.findViewById(R.id.play_btn);
    }

    @Test
    public void readyShowsTheFileDuration() throws Exception {
        open(4);
        // The label and the four strip items follow the 4 s file, not the 9000 ms claimed in the
        // intent.
        assertEquals("00:04", ((TextView) activity.findViewById(R.id.end_time)).getText().toString());
        assertEquals(4, strip().getAdapter().getItemCount());
    }

    @Test
    public void playRunsFromStartAndPausesAtEndTime() throws Exception {
        // 21 s of video: the end time is capped at 20 s, before the end of the file.
        open(21);
        playButton().performClick();
        assertEquals(R.drawable.ic_pause, shadowOf(playButton().getDrawable()).getCreatedFromResId());
        // The player's clock is the looper's: step it, waiting for the playback thread after each
        // step, then let the pause arrive without moving the clock.
        for (int step = 0; step < 3000 && activity.getCurrentPosition() < 20000; step++) {
            float before = activity.getCurrentPosition();
            // At most 3000 steps. The steps are 100 ms until 19500 ms, then 10 ms, so the pause
            // lands within the 100 ms tolerance checked below.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(before < 19500 ? 100 : 10));
            // After each step, waits up to about 200 ms of real time for the position to move.
            for (int i = 0; i < 100 && activity.getCurrentPosition() == before; i++) {
                Thread.sleep(2);
            }
        }
        settle();
        float paused = activity.getCurrentPosition();
        assertEquals(20000f, paused, 100f);
        // Three more seconds of looper time, split around a real sleep, must leave the position
        // unchanged, which shows playback is paused.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(50);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(paused, activity.getCurrentPosition(), 0f);

        // Paused at the end, so the button plays again, from the start time.
        playButton().performClick();
        // The position is back at 0, the start time, right after the click.
        assertEquals(0f, activity.getCurrentPosition(), 0f);
        assertEquals(R.drawable.ic_pause, shadowOf(playButton().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void leavingPausesAndClosingReleasesThePlayer() throws Exception {
        // Threads left alive by earlier tests are subtracted, so exactly one new playback thread
        // must belong to this screen.
        Set<Thread> others = playbackThreads();
        open(4);
        Set<Thread> ours = playbackThreads();
        ours.removeAll(others);
        assertEquals(1, ours.size());
        playButton().performClick();
        idleUntil(() -> activity.getCurrentPosition() >= 1000);

        // onPause alone must freeze the position and switch the icon back to play.
        controller.pause();
        settle();
        float paused = activity.getCurrentPosition();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(50);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(paused, activity.getCurrentPosition(), 0f);
        assertEquals(R.drawable.ic_play, shadowOf(playButton().getDrawable()).getCreatedFromResId());

        // Drives the rest of the lifecycle to destroy; the playback thread must end within 5 s of
        // that.
        controller.resume().pause().stop().destroy();
        Thread playback = ours.iterator().next();
        playback.join(5000);
        assertFalse(playback.isAlive());
    }
}
