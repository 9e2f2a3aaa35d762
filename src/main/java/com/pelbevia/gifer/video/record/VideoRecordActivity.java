/*
 * Records a video as a series of clips, one for each long press of the record button, then joins
 * them into one MP4 and opens the conversion screen with it. The button's touch listener feeds a
 * GestureDetector, and a long press unlocks the Camera and starts a fresh MediaRecorder. Lifting
 * the finger, or the limit button's counter ending, stops the recorder and stores the clip as a
 * Snippet. The record state (0 ready, 1 recording, 2/3 paused) decides which buttons are shown. On
 * OK, finishRecording polls until the last clip's file reports a duration, merges all snippets
 * with mp4parser, asks the media scanner to index the result and opens VideoConvertActivity. Views
 * are bound only after permission is granted, the camera opens once the preview surface exists,
 * and it is released in onPause and onDestroy.
 */
package com.pelbevia.gifer.video.record;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.ljasfhhjs.hhdfgxf.R;
import com.pelbevia.gifer.MainApplication;
import com.pelbevia.gifer.camera.CameraUtil;
import com.pelbevia.gifer.dialog.DialogUtil;
import com.pelbevia.gifer.util.AppHelper;
import com.pelbevia.gifer.util.Logger;
import com.pelbevia.gifer.util.PermissionHelper;
import com.pelbevia.gifer.util.ThreadUtil;
import com.pelbevia.gifer.util.VideoFiles;
import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.encode.VideoConvertActivity;
import com.pelbevia.view.LimitProgressButton;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Acts as its own listener for the preview surface, for clicks on cancel, OK and flip, and for the
 * limit button's counter.
 */
public class VideoRecordActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener, View.OnClickListener, LimitProgressButton.CounterListener {

    /**
     * Texture of the preview view while it exists: set when it becomes available and nulled when
     * it is destroyed, so startCameraPreview skips while it is null.
     */
    private SurfaceTexture surfaceTexture;

    private TextureView previewView;

    private TextView timerText;

    private Button recordButton;

    private ImageView flipButton;

    private ImageView cancelButton;

    private ImageView okButton;

    private View headerView;

    private PermissionHelper permissionHelper;

    private Camera camera;

    /**
     * Width and height of the preview view in pixels, which openCamera passes to
     * CameraUtil.getPreviewSize to choose a preview size.
     */
    private int previewWidth;

    private int previewHeight;

    /**
     * Sensor orientation of the open camera as reported by CameraInfo, given to each MediaRecorder
     * as its orientation hint.
     */
    private int cameraOrientation;

    private GestureDetector gestureDetector;

    /**
     * Wall-clock time at which the current clip started; pauseRecording subtracts it from the
     * current time to estimate the clip length.
     */
    private long recordStartTime;

    /**
     * Set only after MediaRecorder.start succeeds and cleared after a successful stop;
     * pauseRecording saves a clip only while it is true.
     */
    private AtomicBoolean recording = new AtomicBoolean(false);

    /**
     * Facing that openCamera asks for; configureCameraOrientation rewrites it from the facing that
     * CameraInfo reports.
     */
    private boolean frontCamera;

    /**
     * Marks that the current press started a recording, so finger-up or the limit timer knows a
     * clip must be paused; cleared on each ACTION_DOWN and by whichever of the two handles the end
     * first.
     */
    private boolean longPressing;

    private MediaRecorder mediaRecorder;

    /**
     * The 1080p profile, with its frame size and bit rate replaced in openCamera, applied to each
     * new MediaRecorder.
     */
    private CamcorderProfile camcorderProfile;

    private String videoSize;

    /**
     * File the current MediaRecorder writes to; pauseRecording copies it into the snippet.
     */
    private String recordOutputPath;
    /**
     * Clips saved so far, in recording order, which is also the order in which mergeSnippets
     * appends them.
     */
    private List<Snippet> snippets = new ArrayList<>(4);
    private Snippet currentSnippet;
    private int snippetStep;
    /**
     * Makes an unforced removeLastSnippet a two-step action: the first call only sets this flag,
     * and the second call removes the clip.
     */
    private boolean snippetPendingDelete = false;
    // 0: ready, 1: recording, 2 and 3: paused
    private int recordState;
    /**
     * Path of the merged MP4, chosen at the start of mergeSnippets.
     */
    private String finalOutputPath;
    /**
     * Set once the views are bound after permission; the surface callback and onResume open the
     * camera only when it is true.
     */
    private boolean cameraReady;
    /**
     * 用于区分短按和长按事件
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Tracks the press state first and then forwards every event to the gesture detector;
        // returning false leaves the button's own touch handling running.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Reset on each new touch so the end of an earlier press cannot make this
                    // release pause.
                    longPressing = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Only a release that ends a long press pauses, because a plain tap never
                    // started recording.
                    if (longPressing) {
                        longPressing = false;
                        pauseRecording();
                    }
                    break;
            }

            gestureDetector.onTouchEvent(event);

            return false;
        }
    };
    private LimitProgressButton limitButton;

    /**
     * Adds the just-paused clip to the list, then checks it. A clip whose wall-clock estimate is
     * under 500 ms, whose file reports no positive duration, or which cannot be read is removed
     * again with removeLastSnippet(true). pauseRecording sets state 2 before calling this, so the
     * forced removal passes its paused-state check.
     */
    private void saveSnippet() {

        snippets.add(currentSnippet);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        long duration = currentSnippet.duration;
        // Example: a press held for 700 ms is stored as 700 - 250 = 450 ms in pauseRecording,
        // which is under this limit, so the clip is dropped.
        if (duration < 500) {
            removeLastSnippet(true);
            releaseRetriever(retriever);
        } else {
            try {
                retriever.setDataSource(currentSnippet.path);
                // The metadata value is the container duration in milliseconds as text;
                // Integer.valueOf throws on null or non-numeric text, which lands in the catch and
                // drops the clip.
                int realDuration = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (realDuration <= 0) {
                    removeLastSnippet(true);
                } else {
                    currentSnippet.realDuration = realDuration;
                }

                Logger.d("VideoRecordActivity", "finish snippet path: " + currentSnippet.path + ", duration: " + realDuration);
                retriever.release();

            } catch (Exception e) {
                removeLastSnippet(true);
                releaseRetriever(retriever);
                e.printStackTrace();
            }
        }
    }

    /**
     * Newer platforms declare an IOException on release; it only means the retriever is gone.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized together with setRecordState, so the state is read and written under the
     * activity's lock.
     */
    private synchronized int getRecordState() {
        return this.recordState;
    }

    /**
     * Ready layout: there is nothing to finish, so OK is hidden, and the camera can be flipped.
     */
    private void showReadyState() {
        onStepEmpty(0);
        okButton.setVisibility(View.GONE);
        flipButton.setVisibility(View.VISIBLE);
        recordButton.setBackgroundResource(R.drawable.btn_record_selector);
    }

    /**
     * Paused layout shows OK so the saved clips can be finished, and restores the record drawable.
     */
    private void showPausedState() {
        headerView.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        recordButton.setBackgroundResource(R.drawable.btn_record_selector);
    }

    /**
     * While recording, the header, OK and flip controls are hidden and the record button shows the
     * stop drawable.
     */
    private void showRecordingState() {
        headerView.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        flipButton.setVisibility(View.INVISIBLE);
        recordButton.setBackgroundResource(R.drawable.btn_stop_record_selector);
    }

    /**
     * Record, cancel and OK stay disabled for 300 ms, so taps in that window have no effect while
     * the action that called this runs.
     */
    private void disableButtonsBriefly() {
        recordButton.setEnabled(false);
        cancelButton.setEnabled(false);
        okButton.setEnabled(false);
        ThreadUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                recordButton.setEnabled(true);
                cancelButton.setEnabled(true);
                okButton.setEnabled(true);
            }
        }, 300);
    }

    /**
     * 点按提示
     */
    private void showLongPressHint() {
        Toast.makeText(VideoRecordActivity.this,
                getString(R.string.long_press_to_record),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Sums the wall-clock estimates in duration, not the lengths read from the files. Example:
     * clips of 450 and 600 ms give 1050 ms, just above the 1000 ms limit in isTooShort.
     */
    private long getTotalDuration() {
        long total = 0;
        for (Snippet snippet : snippets) {
            total += snippet.duration;
        }
        return total;
    }

    private boolean isTooShort() {
        return getTotalDuration() < 1000;
    }

    /**
     * Called from OK. With under one second recorded in total it shows a toast and does nothing
     * more. Otherwise it polls every 100 ms until the newest clip's file reports a positive
     * duration, or until more than 10 ticks have passed, and then merges.
     */
    private void finishRecording() {
        if (isTooShort()) {
            Toast.makeText(VideoRecordActivity.this,
                    R.string.video_to_short, Toast.LENGTH_SHORT).show();
            onRecordingEmpty();
        } else {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Interval emits 0, 1, 2 and so on, and first() takes the first tick for which the
            // predicate holds, so the wait ends at the first readable duration or at tick 11,
            // about 1.2 s in. The predicate runs on RxJava's computation scheduler.
            Observable.interval(100L, TimeUnit.MILLISECONDS)
                    .first(new Func1<Long, Boolean>() {
                        @Override
                        public Boolean call(Long aLong) {
                            int realDuration = 0;
                            try {
                                // Only the most recent clip, held in currentSnippet, is polled;
                                // earlier clips are checked again inside mergeSnippets.
                                retriever.setDataSource(currentSnippet.path);
                                realDuration = Integer.valueOf(retriever.extractMetadata(
                                        MediaMetadataRetriever.METADATA_KEY_DURATION));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return realDuration > 0 || aLong > 10;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            releaseRetriever(retriever);
                            mergeSnippets(new MergeCallback() {
                                @Override
                                public void onSuccess() {

                                    // Does nothing when pauseRecording has already released the
                                    // recorder, which left the field null.
                                    stopRecording();

                                    disableButtonsBriefly();
                                    Logger.d("VideoRecordActivity", "ok btn clicked");

                                    if (finalOutputPath != null) {
                                        // The scan is a broadcast, so the media store may not have
                                        // the file yet; a miss is retried once after 200 ms before
                                        // onRecordingEmpty is called.
                                        scanMediaFile(finalOutputPath);
                                        VideoData videoData = VideoFiles.queryVideo(finalOutputPath);
                                        if (videoData == null) {
                                            ThreadUtil.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    VideoData videoData = VideoFiles.queryVideo(finalOutputPath);
                                                    Logger.e("VideoRecordActivity", "try query outPath seconed time");
                                                    if (videoData == null) {
                                                        onRecordingEmpty();
                                                    } else {
                                                        openConvertActivity(videoData);
                                                    }
                                                }
                                            }, 200);
                                        } else {
                                            openConvertActivity(videoData);
                                        }
                                    }
                                }

                                // Reached only on an IOException from the merge; the clip files
                                // are deleted only on success, so they stay on disk here.
                                @Override
                                public void onFailure(String msg) {
                                    Toast.makeText(VideoRecordActivity.this,
                                            getString(R.string.video_record_failed), Toast.LENGTH_SHORT).show();
                                    Logger.e("VideoRecordActivity", " onConcatFailed : error = " + msg);
                                }
                            });
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // The retriever is released on this error path as well as on the
                            // success path.
                            releaseRetriever(retriever);
                            Logger.e("VideoRecordActivity", "generate all snippets failed: " + throwable.getMessage());
                            Toast.makeText(VideoRecordActivity.this,
                                    getString(R.string.video_record_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    private void onRecordingEmpty() {
    }

    /**
     * If any clips are saved, the user must confirm before they are discarded; with none, the
     * screen closes at once.
     */
    private void onCancelClicked() {
        if (snippets.size() > 0) {
            DialogUtil.showConfirmDialog(this, R.string.video_record_cancel_title,
                    R.string.video_record_cancel_msg, new DialogUtil.DialogListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            discardAndExit();
                        }
                    });
        } else {
            discardAndExit();
        }
    }

    /**
     * Stops a running recorder before deleting the saved clip files, then finishes the activity.
     */
    private void discardAndExit() {
        disableButtonsBriefly();
        Logger.d("VideoRecordActivity", "back btn clicked");

        stopRecording();
        deleteSnippetFiles();
        finish();
    }

    /**
     * Deletes the file of each saved clip; the list itself is left unchanged.
     */
    private void deleteSnippetFiles() {
        for (Snippet snippet : snippets) {
            new File(snippet.path).delete();
        }
    }

    /**
     * Finishes after starting the conversion screen, so this screen is no longer in the back
     * stack.
     */
    private void openConvertActivity(VideoData videoData) {
        Intent intent = new Intent(this, VideoConvertActivity.class);
        intent.putExtra("extra_video_data_key", videoData);
        AppHelper.startActivity(VideoRecordActivity.this, intent);
        finish();
    }

    /**
     * Joins the clips in list order into one MP4. Each clip with a positive duration is parsed
     * into a Movie. The video tracks of all movies are chained into one AppendTrack and the audio
     * tracks into another, and DefaultMp4Builder writes the result to a new file. On success the
     * clip files are deleted and onSuccess runs; an IOException calls onFailure instead.
     */
    private void mergeSnippets(MergeCallback callback) {
        finalOutputPath = VideoFiles.createVideoFile().getAbsolutePath();
        try {
            // Sized for every clip; the slots of skipped clips stay null, and the track loops skip
            // those.
            Movie[] inMovies = new Movie[snippets.size()];
            int index = 0;
            long totalDuration = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            for (Snippet snippet : snippets) {
                Logger.d("VideoRecordActivity", "sourceFile : " + snippet);

                try {
                    retriever.setDataSource(snippet.path);
                    // Long.valueOf throws on a missing duration, and the inner catch then skips
                    // that clip instead of failing the whole merge.
                    long realDuration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    if (realDuration <= 0) {
                        continue;
                    } else {
                        totalDuration += realDuration;
                    }
                    Logger.d("VideoRecordActivity", "real duration: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                    inMovies[index++] = MovieCreator.build(snippet.path);
                } catch (Exception e) {
                    Logger.e("VideoRecordActivity", "appendMp4, error: " + e.getMessage());
                    continue;
                }
            }

            retriever.release();

            Logger.d("VideoRecordActivity", "outputFile : " + finalOutputPath);

            // Tracks are sorted by MP4 handler type, "vide" for video and "soun" for audio; tracks
            // of any other type are left out.
            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();
            for (Movie m : inMovies) {
                if (m == null) {
                    continue;
                }
                for (Track trackBox : m.getTracks()) {
                    if (trackBox.getHandler().equals("vide")) {
                        videoTracks.add(trackBox);
                    }
                }
            }
            for (Movie m : inMovies) {
                if (m == null) {
                    continue;
                }
                for (Track trackBox : m.getTracks()) {
                    if (trackBox.getHandler().equals("soun")) {
                        audioTracks.add(trackBox);
                    }
                }
            }
            Movie result = new Movie();
            // Audio is added first, and a kind with no tracks is left out rather than added as an
            // empty AppendTrack.
            if (audioTracks.size() > 0) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(result);
            // Mode "rw" creates the file if it does not exist yet.
            @SuppressWarnings("resource") FileChannel fc = new RandomAccessFile(finalOutputPath, "rw").getChannel();
            try {
                out.writeContainer(fc);
            } finally {
                fc.close();
            }

            //generate success, delete source snippets
            deleteSnippetFiles();

            if (callback != null) {
                callback.onSuccess();
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Asks the system media scanner to index the merged file so that it appears in the media
     * store.
     */
    private void scanMediaFile(String path) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(path)));
        sendBroadcast(scanIntent);
    }

    private void onStepEmpty(int currentState) {

    }

    /**
     * 删除上一个片段
     */
    private void removeLastSnippet(boolean force) {

        // Acts only in state 2; in any other state the call does nothing.
        if (getRecordState() == 2) {

            if (snippetPendingDelete || force) {

                if (snippets.size() >= 1) {
                    snippets.remove(snippets.size() - 1);

                    // Removing the last remaining clip returns the screen to the ready layout.
                    if (snippets.size() == 0) {
                        applyRecordState(0);
                    }

                    snippetPendingDelete = false;
                    snippetStep = 0;
                    onStepEmpty(0);
                }

            } else {
                snippetPendingDelete = true;
            }
        }
    }

    private synchronized void setRecordState(int state) {
        this.recordState = state;
    }

    /**
     * Stores the state and then switches the layout to match. States 2 and 3 share the paused
     * layout, and any other value only updates the stored state.
     */
    private void applyRecordState(int state) {
        setRecordState(state);
        switch (state) {
            case 0:
                showReadyState();
                break;
            case 1:
                showRecordingState();
                break;
            case 2:
                showPausedState();
                break;
            case 3:
                showPausedState();
                break;
        }
    }

    /**
     * With permission already granted, the views are set up now; otherwise the result arrives in
     * onRequestPermissionsResult, which makes the same setup call.
     */
    private void checkPermissionAndInit() {
        permissionHelper = new PermissionHelper(this, new PermissionHelper.PermissionCallback() {
        });
        if (permissionHelper.hasPermission()) {
            Logger.i("VideoRecordActivity", " has permission");
            initCameraAndViews();
        } else {
            Logger.i("VideoRecordActivity", " no permission");
            permissionHelper.requestPermission();
        }
    }

    /**
     * cameraReady is set last, after bindViews, because once it is true the surface callback and
     * onResume use previewView.
     */
    private void initCameraAndViews() {
        bindViews();
        resetState();
        cameraReady = true;
    }

    private void bindViews() {
        previewView = (TextureView) findViewById(R.id.disPlayView);
        timerText = (TextView) findViewById(R.id.txt_timer);
        recordButton = (Button) findViewById(R.id.btn_recording);
        // The detector turns the forwarded touches into a long press, which starts recording, or a
        // single tap, which only shows the hint.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                longPressing = true;
                startRecording();
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                showLongPressHint();
                return false;
            }
        });
        recordButton.setOnTouchListener(touchListener);
        headerView = findViewById(R.id.title_record_header);
        cancelButton = (ImageView) findViewById(R.id.btn_cancel);
        okButton = (ImageView) findViewById(R.id.btn_ok);
        flipButton = (ImageView) findViewById(R.id.btn_camera_flip);

        // With this listener registered, the camera opens in onSurfaceTextureAvailable once the
        // preview surface is ready.
        previewView.setSurfaceTextureListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        flipButton.setOnClickListener(this);

        limitButton = (LimitProgressButton) findViewById(R.id.btn_record_limit);
        limitButton.setCounterListener(this);
    }

    private void resetState() {
        // Each setup starts with the back camera.
        frontCamera = false;
        onStepEmpty(0);
    }

    /**
     * 开启预览, 需要在openCamera()后调用
     */
    private void startCameraPreview() {
        // Nothing happens until the texture exists; onSurfaceTextureAvailable starts the preview
        // at that point.
        if (surfaceTexture != null) {
            try {
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.i("VideoRecordActivity", "camera startPreview: " + e.getMessage());
            }
        }
    }

    /**
     * Releases any open camera, then opens the chosen facing, falling back to the default camera.
     * If none opens, or setup throws, it shows a toast and finishes the activity. Otherwise it
     * picks a preview size that fits the view and a video size near 1280x720, and builds the
     * recording profile from them.
     */
    private void openCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            Logger.d("VideoRecordActivity", "mCamera released");
        }
        Logger.d("VideoRecordActivity", "mCamera: " + camera);
        try {
            if (frontCamera) {
                camera = CameraUtil.openFrontCamera();
            } else {
                camera = CameraUtil.openBackCamera();
            }
            if (camera == null) {
                camera = CameraUtil.openDefaultCamera();
            }

            if (camera == null) {
                Logger.i("VideoRecordActivity", " open camera failed " + " is front:" + frontCamera);
                Toast.makeText(MainApplication.getInstance().getApplicationContext(),
                        R.string.open_camera_failed_try_later,
                        Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size previewSize = CameraUtil.getPreviewSize(parameters, previewWidth, previewHeight);
                Camera.Size videoSize = CameraUtil.getVideoSize(parameters, 1280, 720);
                CameraUtil.setupParameters(parameters);
                // The 1080p profile supplies the codec and audio settings; its frame size is
                // replaced by the chosen video size and its bit rate by 4 * 1024 * 1024 =
                // 4,194,304 bit/s.
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                camcorderProfile.videoFrameWidth = videoSize.width;
                camcorderProfile.videoFrameHeight = videoSize.height;
                camcorderProfile.videoBitRate = 4 * 1024 * 1024;
                // Must run after camera is assigned, because it calls setDisplayOrientation on it.
                configureCameraOrientation();
                Logger.d("VideoRecordActivity", "preview w:" + previewSize.width + " preview h:" + previewSize.height
                        + " video w:" + videoSize.width + " video h:" + videoSize.height + " is front:" + frontCamera);
                // Kept as text such as "1280x720".
                VideoRecordActivity.this.videoSize = camcorderProfile.videoFrameWidth + "x" + camcorderProfile.videoFrameHeight;
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                parameters.set("orientation", "portrait");
                camera.setParameters(parameters);
            }

        } catch (Exception e) {
            Toast.makeText(MainApplication.getInstance(),
                    R.string.open_camera_failed_try_later,
                    Toast.LENGTH_SHORT).show();
            Logger.i("VideoRecordActivity", " init camera error:" + e.getMessage());
            finish();
        }

    }

    /**
     * Nulls the field, so releaseRecorder's relock step and later calls here skip a camera that is
     * gone.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Sets the preview display orientation from the display rotation and the sensor orientation.
     * Example, back camera with sensor 90 at ROTATION_0: (90 - 0 + 360) % 360 = 90. Front camera
     * with sensor 270 at ROTATION_0: (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90; the
     * second step accounts for the mirrored front preview.
     */
    private void configureCameraOrientation() {
        int rotation = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = -1;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();

        // The facing constant is passed as the camera id; CAMERA_FACING_BACK is 0 and
        // CAMERA_FACING_FRONT is 1.
        int cameraIndex = frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        try {
            Camera.getCameraInfo(cameraIndex, info);
        } catch (Exception ex) {
            Logger.d("VideoRecordActivity", "Camera.getCameraInfo() >> Exception: " + ex);
            // On failure, the display orientation and cameraOrientation keep their earlier values.
            return;
        }

        int result = 0;
        // frontCamera is set again from what the camera with that id actually faces.
        frontCamera = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

        Logger.i("VideoRecordActivity", "display rotation:" + degrees + " picture orientation:" + info.orientation
                + " is Front:" + frontCamera);
        if (frontCamera) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        Logger.i("VideoRecordActivity", "current degree :" + result + " is front:" + frontCamera);
        // The raw sensor orientation, not the display result, is what prepareRecorder gives the
        // recorder as its hint.
        cameraOrientation = info.orientation;
    }

    /**
     * Builds a new MediaRecorder for one clip. The camera is unlocked so the recorder can use it,
     * the sources are set before the profile, each clip gets a new file from VideoFiles, and then
     * prepare() is called. Any exception releases the recorder, which also relocks the camera, and
     * makes it return false.
     */
    private boolean prepareRecorder() {

        Logger.d("VideoRecordActivity", "media recorder: prepare()");
        boolean success = true;
        try {
            mediaRecorder = new MediaRecorder();
            camera.unlock();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setProfile(camcorderProfile);
            File mediaFile = VideoFiles.createVideoFile();
            if (mediaFile != null) {
                recordOutputPath = mediaFile.getAbsolutePath();
            }
            Logger.e("VideoRecordActivity", "out put path:" + recordOutputPath);
            mediaRecorder.setOrientationHint(cameraOrientation);
            mediaRecorder.setOutputFile(recordOutputPath);
            Logger.e("VideoRecordActivity", "out put recording:" + (cameraOrientation));
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d("VideoRecordActivity", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            success = false;
        } catch (IOException e) {
            Log.d("VideoRecordActivity", "IOException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            success = false;
        } catch (Exception e) {
            releaseRecorder();
            Log.d("VideoRecordActivity", "Exception happened while prepare recorder: " + e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * Resets and releases the recorder, then locks the camera again so this activity's own Camera
     * calls work. Does nothing when there is no recorder.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (camera != null) {
                camera.lock();
            }
        }
    }

    /**
     * Starts a clip and the limit counter. The start time, a new Snippet and the recording layout
     * are set whether or not prepare and start succeeded; recording is set only when start
     * succeeds.
     */
    private void startRecording() {
        if (prepareRecorder()) {
            try {
                mediaRecorder.start();
                recording.set(true);
            } catch (Exception e) {
                Logger.e("VideoRecordActivity", "error happend when record start:" + e.getMessage());
                releaseRecorder();
                e.printStackTrace();
            }
            if (limitButton != null) {
                limitButton.startCounting();
            }
        } else {
            releaseRecorder();
        }
        recordStartTime = System.currentTimeMillis();
        currentSnippet = new Snippet();
        applyRecordState(1);
    }

    /**
     * Stops the counter. If a clip is recording, it stops the recorder and stores the clip with
     * its path and a length estimate. Example: a release 1,800 ms after start gives 1,800 - 250 =
     * 1,550 ms, and Math.max turns a release within 250 ms into 0.
     */
    private void pauseRecording() {
        if (limitButton != null) {
            limitButton.stopCounting();
        }
        if (recording.get()) {
            stopRecording();
            long durationMs = System.currentTimeMillis() - recordStartTime;
            Logger.d("VideoRecordActivity", "pauseRecording: ");
            currentSnippet.path = recordOutputPath;
            currentSnippet.duration = Math.max(0, durationMs - 250);
            applyRecordState(2);
            saveSnippet();
        }
    }

    private void stopRecording() {
        if (mediaRecorder != null) {
            try {
                // Listeners and the preview display are detached before stop(); the whole method
                // does nothing when there is no recorder.
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.setPreviewDisplay(null);
                // stop() throws if no data was recorded. The catch then still releases the recorder
                // but leaves recording true.
                mediaRecorder.stop();
                releaseRecorder();
                recording.set(false);
            } catch (Exception e) {
                Logger.e("VideoRecordActivity", "exception happened while stop record:" + e.getMessage());
                e.printStackTrace();
                releaseRecorder();
            }
        }
    }

    @Override
    public void onCounterProgress(float percentage) {
    }

    @Override
    public void onCounterStart() {
    }

    /**
     * The limit counter ran out, so a held press is ended as if the finger had lifted; the later
     * ACTION_UP then finds longPressing false and does not pause a second time.
     */
    @Override
    public void onCounterEnd() {
        if (longPressing) {
            longPressing = false;
            pauseRecording();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                finishRecording();
                break;
            case R.id.btn_cancel:
                onCancelClicked();
                break;
            case R.id.btn_recording:
                showLongPressHint();
                break;
            case R.id.btn_camera_flip:
                switchCamera();
                break;
        }
    }

    /**
     * Flips the facing, reopens the camera and restarts the preview; configureCameraOrientation
     * may overwrite the flag with the facing the camera reports.
     */
    public void switchCamera() {
        disableButtonsBriefly();
        Logger.d("VideoRecordActivity", "switch btn clicked");

        frontCamera = (!frontCamera);
        openCamera();
        startCameraPreview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The full-screen and keep-screen-on flags are set before the layout is inflated; camera
        // setup waits for the permission check.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_record);
        checkPermissionAndInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecording();
        releaseCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released here so other apps can use it. It is reopened in onResume if the
        // surface is still there, else when the surface becomes available again.
        super.onPause();
        stopRecording();
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // cameraReady keeps previewView from being used before it is bound, which happens only
        // once permission is granted.
        if (cameraReady && previewView.isAvailable()) {
            onSurfaceTextureAvailable(previewView.getSurfaceTexture(), previewView.getWidth(), previewView.getHeight());
        }
    }

    /**
     * Once the user grants what was asked, the screen is set up; onResume, which follows, opens
     * the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper.hasPermission()) {
            initCameraAndViews();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        previewWidth = width;
        previewHeight = height;
        surfaceTexture = surface;
        if (cameraReady) {
            Logger.i("VideoRecordActivity", "onResume Camera");
            openCamera();

            if (snippets.size() == 0) {
                applyRecordState(0);
            } else {
                applyRecordState(2);
            }

            startCameraPreview();
        }
        // startCameraPreview above has already attached the texture and started the preview; this
        // repeats both steps for the passed surface, and only logs errors.
        if (camera != null) {
            try {
                camera.setPreviewTexture(surface);
                camera.startPreview();
            } catch (Exception e) {
                Logger.i("VideoRecordActivity", " error happend when suface available:" + e.getMessage());
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceTexture = null;
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Result of mergeSnippets, called on the caller's thread before mergeSnippets returns.
     */
    public interface MergeCallback {

        void onSuccess();

        void onFailure(String message);
    }

    /**
     * One recorded clip: the path of its file, duration as the wall-clock estimate less 250 ms,
     * and realDuration as saveSnippet read it from the file's metadata. Only duration counts
     * toward the one-second minimum.
     */
    public class Snippet {

        public String path = "";

        public long duration;

        public long realDuration;

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("path: ").append(path).append(", ")
                    .append("duration: ").append(duration).append("ms, ")
                    .append("realDuration: ").append(realDuration).append("ms");
            return buffer.toString();
        }
    }
}
