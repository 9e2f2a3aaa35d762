/*
 * Lets the user pick a time range, and optionally a crop box, from a video and turns that range
 * into a GIF with ffmpeg. onCreate loads the ffmpeg binary, wires up the views, reads the
 * VideoData from the launching Intent and starts the ad banner. onResume prepares the player, and
 * the player's first ready state sets the clip count and requests one thumbnail per second for the
 * frame strip. Scrolling the strip, dragging the DraggerView and moving the CropView update
 * startTime, endTime and the crop fields, partly through SeekHandler messages handled on the main
 * thread. realConvert turns those fields into ffmpeg arguments and, when the run completes, opens
 * the preview screen with the new GIF.
 */
package com.pelbevia.gifer.video.encode;

import rx.Subscriber;
import rx.Subscription;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.player.VideoPlayer;
import com.android.player.VideoRendererBuilder;
import com.android.player.log.EventLogger;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ljasfhhjs.hhdfgxf.R;
import com.pelbevia.gifer.MainApplication;
import com.pelbevia.gifer.dialog.DialogUtil;
import com.pelbevia.gifer.util.AppHelper;
import com.pelbevia.gifer.util.DensityUtil;
import com.pelbevia.gifer.util.HashUtil;
import com.pelbevia.gifer.util.Logger;
import com.pelbevia.gifer.util.VideoFiles;
import com.pelbevia.gifer.video.bean.VideoData;
import com.pelbevia.gifer.video.share.PreviewShareActivity;
import com.pelbevia.view.CropView;
import com.pelbevia.view.DraggerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

/**
 *  时间的单位是ms,转码的时候要用到s
 */
public class VideoConvertActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener,
        View.OnClickListener, VideoPlayer.Listener, VideoPlayer.PlaybackListener, CropView.CropCallback {
    private static final String TAG = "VideoConvertActivity";
    /**
     * Width in pixels of one thumbnail cell, and also the number of strip pixels that stand for
     * one second of video, so 20 cells span the screen. With a 1080 px screen it is 54.
     */
    private static final int frameWidth = DensityUtil.getScreenWidth() / 20;
    private TextureView textureView;
    private Surface surface;
    private ImageView playButton;
    private TextView totalTimeView;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * Reads thumbnails and, when the Intent gives no size, the video dimensions. It is created
     * only when the video path is non-empty.
     */
    private ThumbnailLoader frameLoader;
    /**
     * Cleared by seekTo and set again once the next frame reaches the TextureView.
     */
    private boolean frameReady;
    /**
     * Previous scroll state of the frame strip, kept so that the settle-to-idle step runs once per
     * scroll.
     */
    private int scrollState;
    private RecyclerView frameList;
    private FrameAdapter frameAdapter;
    private DraggerView dragger;
    private VideoData videoData;
    /**
     * Makes onPlayerReady's setup run only on the first ready state.
     */
    private boolean durationReady = false;
    private VideoPlayer player;
    /**
     * Number of one-second thumbnail cells, which is the duration in seconds rounded up.
     */
    private int clipCount;
    /**
     * Once onCropChanged sets this, it stays true, so the conversion always adds a crop filter
     * after that.
     */
    private boolean cropEnabled = false;
    private CropView cropView;
    private int videoWidth;
    private int videoHeight;
    private FrameLayout videoRoot;
    private FrameLayout.LayoutParams videoRootParams;
    /**
     * Output size passed to ffmpeg through -s; set by updateGifSize.
     */
    private int gifWidth;
    private int gifHeight;
    private View guideView;
    /**
     * True when the Intent reports a zero width or height, so the size is read from the thumbnail
     * loader instead.
     */
    private boolean invalidSize = false;
    /**
     * The crop box in video pixels, filled by onCropChanged and sent to ffmpeg as crop=w:h:x:y.
     */
    private int cropWidth;
    private int cropHeight;
    private int cropX;
    private int cropY;
    /**
     * Start position set by the dragger; the scroll listener converts it to startTime using the
     * current fence.
     */
    private int startSliceIndex;
    private SeekHandler seekHandler;
    /**
     * Horizontal scroll offset of the frame strip in pixels, made by adding up every dx from
     * onScrolled. sliceToTime adds it to a slice so times follow the scrolled strip.
     */
    private int fence;
    private EventLogger eventListener;
    private AdView adView;
    /**
     * First visible strip position after a scroll settles; the fence seek adds it to the fence
     * value.
     */
    private int startSlice;
    private int endSlice;
    private int startTime;
    private com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg;
    private int endTime;
    private ProgressDialog progressDialog;

    /*
    * round half up and convert
    * */
    private int roundToInt(float floatNum) {
        // Rounds half up at whole units, so 2.5 becomes 3 and 2.4 becomes 2. BigDecimal's half up
        // goes away from zero, so -2.5 becomes -3.
        return (int) new BigDecimal(floatNum).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private Subscription loadThumbnails(List<String> timestamps) {
        // Thumbnails are delivered on the main thread because onFrameLoaded touches the adapter.
        // An error is only logged, so slots that were never filled stay blank.
        return frameLoader.load(timestamps)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ThumbnailLoader.Thumbnail>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.info(TAG, "clipsSubscription --> onError e = " + e.getMessage());
                    }

                    @Override
                    public void onNext(ThumbnailLoader.Thumbnail frameInfo) {
                        if (frameAdapter != null) {
                            frameAdapter.onFrameLoaded(frameInfo);
                        }
                    }
                });
    }

    private void updateGifSize(int videoWidth, int videoHeight) {
        // A zero dimension gives a square 150 x 150 GIF.
        if (videoWidth == 0 || videoHeight == 0) {
            gifHeight = 150;
            gifWidth = 150;
        } else {
            // The shorter side is held at 150 and the other field gets 150 times the long-to-short
            // ratio. For 1920x1080, gifWidth is 150 and gifHeight is 266. realConvert writes
            // gifHeight first, giving "266x150", which keeps the landscape shape. A 1080x1920
            // video gives "150x266".
            if (videoWidth > videoHeight) {
                gifWidth = 150;
                gifHeight = (int) (videoWidth * 1.0f / videoHeight * gifWidth);
                if (gifHeight == 0)
                    gifHeight = 10;
            } else {
                gifHeight = 150;
                gifWidth = (int) (videoHeight * 1.0f / videoWidth * gifHeight);
                if (gifWidth == 0)
                    gifWidth = 10;
            }
        }

        Logger.info(TAG, "video Width = " + videoWidth + "  video height = " + videoHeight +
                       "gif width = " + gifWidth + " gif height = " + gifHeight);
    }

    private void seekTo(int positionMs) {
        // Cleared here and set again in onSurfaceTextureUpdated once the seeked frame is drawn.
        frameReady = false;
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    private void setPlaying(boolean playing) {
        updatePlayIcon(playing);
        if (player != null) {
            // Starting playback always rewinds to startTime and caps the player at endTime, so
            // only the selected range plays.
            if (playing) {
                seekTo(startTime);
                player.setEndPosition(endTime);
            }
            player.setPlayWhenReady(playing);
        }
        // ensure the dragger in the sync state
        dragger.setPlaying(playing);
    }

    private String getFrameRate(int requestSec) {
        /*
        * 在视频较长时返回较小的帧率。
        * */
        if (requestSec > 5) {
            return "15";
        }
        return "20";
    }

    private void updatePlayIcon(boolean playing) {
        if (playButton != null) {
            playButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        }
    }

    private void setStartSlice(int startSliceIndex) {
        this.startSliceIndex = startSliceIndex;
        startTime = sliceToTime(startSliceIndex);
        Logger.info(TAG, " start time = " + startTime);
    }

    private void preparePlayer(boolean autoPlay) {
        // The player is built and its listeners registered only once. Later calls, from each
        // onResume, just prepare it again and bring it back to the foreground.
        if (player == null) {
            player = new VideoPlayer(createRenderBuilder(), true);
            eventListener = new EventLogger();
            eventListener.startSession();
            player.addListener(eventListener);
            player.setInternalErrorListener(eventListener);
            player.setInfoListener(eventListener);
            player.setPlaybackListener(this);
            player.addListener(this);
            // If the TextureView is not ready yet, onSurfaceTextureAvailable attaches the surface
            // later.
            if (surface != null) {
                player.setSurface(surface);
            }

            player.seekTo(0L);
        }

        player.prepare();
        player.setBackgrounded(false);
        player.setPlayWhenReady(autoPlay);
    }

    private void setEndSlice(int endSliceIndex) {
        endSlice = endSliceIndex;
        endTime = sliceToTime(endSliceIndex);
        Logger.info(TAG, " end time = " + endTime);
    }

    private int sliceToTime(int sliceIndex) {
        // Turns a strip pixel offset into milliseconds at frameWidth pixels per second. With
        // frameWidth 54, fence 108 and slice 54, the result is 162 * 1000 / 54 = 3000 ms. Integer
        // division drops fractions of a millisecond.
        return (fence + sliceIndex) * 1000 / frameWidth;
    }

    private void initAds() {
        adView = (AdView) findViewById(R.id.ad_banner);
        AdRequest request = new AdRequest.Builder()
                .build();
        adView.loadAd(request);
        Logger.info(TAG, "start to load ad.");
        // Each ad callback only logs, so ad failures never affect the screen.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Logger.info(TAG, "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Logger.info(TAG, "onAdFailedToLoad . error code = " + i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Logger.info(TAG, "onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.info(TAG, "onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Logger.info(TAG, "onAdOpened");
            }
        });
    }

    private void initFfmpeg() {
        ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);
        try {
            // The load callbacks only log, so conversion may still be tried after a failed load. A
            // device that ffmpeg does not support closes the screen.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    Logger.info(TAG, " ffmpeg load binary onFailure.");
                }

                @Override
                public void onSuccess() {
                    Logger.info(TAG, " ffmpeg load binary onSuccess.");
                }

                @Override
                public void onFinish() {
                    Logger.info(TAG, " ffmpeg load binary onFinish.");
                }
            });
        } catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException ex) {
            ex.printStackTrace();
            finish();
            Logger.info(TAG, " ffmpeg load binary failed. e = " + ex.getMessage());
        }
    }

    private void initViews() {
        videoRoot = (FrameLayout) findViewById(R.id.video_root);
        videoRootParams = (FrameLayout.LayoutParams) videoRoot.getLayoutParams();
        textureView = (TextureView) findViewById(R.id.texture_view);
        // Without a TextureView the screen finishes, and the rest of the views are left unset.
        if (textureView == null) {
            finish();
            return;
        }
        textureView.setSurfaceTextureListener(this);

        playButton = (ImageView) findViewById(R.id.play_btn);
        playButton.setOnClickListener(this);

        cropView = (CropView) findViewById(R.id.crop_view);
        cropView.setCropEnabled(true);
        cropView.setCropCallback(this);

        frameList = (RecyclerView) findViewById(R.id.frame_listview);
        // A horizontal list of frameWidth-wide cells, so a scroll in pixels maps straight to
        // seconds through sliceToTime.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
                false);
        frameList.setLayoutManager(layoutManager);
        frameAdapter = new FrameAdapter(frameWidth);
        frameList.setAdapter(frameAdapter);
        frameList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int oldState = scrollState;
                scrollState = newState;
                // Runs only when the strip moves into idle, not on repeated idle reports. It
                // recomputes both times with the new fence, stops playback, reloads thumbnails and
                // seeks to the new start.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (oldState != newState) {
                        startSlice = layoutManager.findFirstVisibleItemPosition();
                        startTime = sliceToTime(startSliceIndex);
                        endTime = sliceToTime(endSlice);
                        updateTimeLabels();
                        Logger.debug(TAG, "seek_to, " + " mStartTime: " + startTime + ", mEndTime: " + endTime);
                        setPlaying(false);
                        requestThumbnails();
                        seekHandler.seekToPosition(startTime);
                        dragger.setFence(fence);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dx is positive when scrolling toward later frames, so fence grows forward and
                // shrinks back.
                fence += dx;
            }
        });

        dragger = (DraggerView) findViewById(R.id.dragger);
        dragger.setPresenter(this);

        totalTimeView = (TextView) findViewById(R.id.total_time);
        startTimeView = (TextView) findViewById(R.id.start_time);
        endTimeView = (TextView) findViewById(R.id.end_time);

        // The handler holds the activity weakly; the dragger sends its seeks through it.
        seekHandler = new SeekHandler(this);
        dragger.setHandler(seekHandler);
    }

    private void loadVideoData() {
        Intent intent = getIntent();

        if (intent != null) {
            videoData = intent.getParcelableExtra("extra_video_data_key");

            if (videoData != null) {

                videoWidth = videoData.getWidth();
                videoHeight = videoData.getHeight();
                // The duration here is turned into whole seconds only to fill the end label, for
                // example 7400 ms gives 7 and "00:07". Values of 60 or more are written as they
                // are, so 75 gives "00:75". endTime is reset in ms below and again in
                // onPlayerReady.
                endTime = roundToInt(videoData.getDuration() / 1000.0f);/*换成了s*/
                endTimeView.setText(endTime < 10 ? ("00:0" + endTime) : ("00:" + endTime));

                Logger.info(TAG, "video width = " + videoWidth + "  video height = " + videoHeight);

                if (videoWidth == 0 || videoHeight == 0) {
                    invalidSize = true;
                }

                String videoPath = videoData.getPath();
                if (!TextUtils.isEmpty(videoPath)) {
                    frameLoader = new ThumbnailLoader();
                    try {
                        frameLoader.setDataSource(videoPath);
                        // The loader's data source has to be set before its width and height can
                        // be read.
                        if (invalidSize) {
                            readVideoSize();
                            updateGifSize(videoWidth, videoHeight);
                        }
                    } catch (Exception e) {
                        Logger.info(TAG, "set data source failed: " + videoPath);
                        Toast.makeText(this, getString(R.string.video_crop_invalidate_video),
                                Toast.LENGTH_SHORT).show();
                        // finish does not return from this method, so the two lines after this
                        // block still run.
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    // With frameWidth 54, endSlice is 1080 and endTime becomes sliceToTime(108) =
                    // 2000 ms while fence is 0. onPlayerReady later replaces endTime with up to
                    // 20000 ms.
                    endSlice = frameWidth * 20;
                    endTime = sliceToTime(endSlice / 10);
                }
            }
        }
    }

    private void updateLayoutSize() {
        if (videoRoot == null || videoRootParams == null) {
            return;
        }

        int width;
        int height;

        // With no known size, the video area keeps its layout size, gets 24 dp side margins and is
        // centred.
        if (videoWidth == 0 || videoHeight == 0) {
            videoRootParams.leftMargin = videoRootParams.rightMargin = DensityUtil.dpToPx(24.0f);
            videoRootParams.gravity = Gravity.CENTER;
            videoRoot.setLayoutParams(videoRootParams);
        } else {
            // The area starts as the full screen width and the screen height minus 194 dp. The
            // side that matches the video's orientation is then scaled to keep the aspect ratio.
            // On a 1080x1920 screen at density 3 the height is 1338, and a 1920x1080 video gets a
            // height of 1080 * 0.5625 = 607.
            width = AppHelper.getScreenWidth(MainApplication.getInstance());
            height = AppHelper.getScreenHeight(MainApplication.getInstance())
                    - DensityUtil.dpToPx(186.0f + 8);
            if (videoWidth < videoHeight) {
                width = (int) (height * (videoWidth * 1.0f / videoHeight));
            } else {
                height = (int) (width * (videoHeight * 1.0f / videoWidth));
            }

            videoRootParams.width = width;
            videoRootParams.height = height;
            videoRootParams.gravity = Gravity.CENTER;

            Logger.info(TAG, "new width = " + width + "  new height = " + height);

            videoRoot.setLayoutParams(videoRootParams);
        }
    }

    private void readVideoSize() {
        videoWidth = frameLoader.getVideoWidth();
        videoHeight = frameLoader.getVideoHeight();
    }

    private void togglePlay() {
        if (player != null) {
            boolean playing = !player.getPlayWhenReady();
            setPlaying(playing);
        }
    }

    private VideoPlayer.RendererBuilder createRenderBuilder() {
        // Requires videoData, which loadVideoData sets from the Intent; the path is used directly
        // as the player's Uri.
        Logger.debug(TAG, "getRenderBuilder, videoData: " + videoData.getPath());

        String userAgent = Util.getUserAgent(MainApplication.getInstance()
                , "V2G-ExoPlayer");
        Uri videoUri = Uri.parse(videoData.getPath());

        return new VideoRendererBuilder(MainApplication.getInstance(), userAgent, videoUri, 0);
    }

    private void onPlayerReady() {
        if (!durationReady) {
            durationReady = true;
            // duration is in ms. A 12500 ms video gives endTime 12500 and clipCount 13, and a
            // 30000 ms video gives endTime 20000, so the first selection lasts at most 20 s.
            int duration = player.getPlayerControl().getDuration();
            endTime = Math.min(20000, duration);
            clipCount = (duration + 999) / 1000; // round up
            updateTimeLabels();
            dragger.setMaxClip(clipCount);

            // Empty slots must exist before requestThumbnails delivers results, because
            // onFrameLoaded indexes into them.
            if (frameAdapter != null) {
                frameAdapter.setFrameCount(clipCount);
            }

            requestThumbnails();
        }
    }

    /**
     * One timestamp per whole second, each written as seconds times 1,000,000 in a long: second 3
     * is "3000000". A clipCount of 0 requests nothing.
     */
    private void requestThumbnails() {
        List<String> thumbnails = new ArrayList<>();
        for (int i = 0; i <= clipCount - 1; i++) {
            thumbnails.add(String.valueOf(i * 1000L * 1000));
        }
        // The subscription is handed to the loader, which keeps it with its own subscriptions.
        frameLoader.addSubscription(loadThumbnails(thumbnails));
    }

    private void updateTimeLabels() {
        // Every label rounds up to whole seconds: startTime 2001 shows as 3, and the range 0 to
        // 20000 shows a length of "00:20".
        int timeLength = (endTime - startTime + 999) / 1000;
        totalTimeView.setText(timeLength < 10 ? ("00:0" + timeLength) : ("00:" + timeLength));
        int startTimePos = (startTime + 999) / 1000;
        startTimeView.setText(
                startTimePos < 10 ? ("00:0" + startTimePos) : ("00:" + startTimePos));

        int endTimePos = (endTime + 999) / 1000;
        endTimeView.setText(
                endTimePos < 10 ? ("00:0" + endTimePos) : ("00:" + endTimePos));
    }

    @Override
    public void onCropChanged(float leftTopX, float leftTopY, float rightBottomX, float rightBottomY,
                              float scale, float rotateDegree) {
        Logger.debug(TAG, "leftTopX = " + leftTopX + "  leftTopY = " + leftTopY + " rightBottomX = " + rightBottomX +
                       " rightBottomY = " + rightBottomY);

        // Scales view coordinates to video pixels by videoWidth / scale. With videoWidth 1920 and
        // scale 960 the ratio is 2, so a left edge at 100 gives cropX 200 and a box 300 wide gives
        // cropWidth 600.
        float ratio = videoWidth / scale;
        cropEnabled = true;
        cropX = (int) (leftTopX * ratio);
        cropY = (int) (leftTopY * ratio);
        cropWidth = (int) ((rightBottomX - leftTopX) * ratio);
        cropHeight = (int) ((rightBottomY - leftTopY) * ratio);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The size the player reports replaces the Intent's size for both the preview layout and
        // the GIF size.
        videoWidth = width;
        videoHeight = height;
        updateLayoutSize();
        updateGifSize(videoWidth, videoHeight);
    }

    @Override
    public void onPlayerError(Exception e) {

    }

    @Override
    public void onPlayerStateChanged(boolean playReady, int exoPlayState) {

        String stateString = "playWhenReady=" + playReady + ", playbackState=";
        // The codes are only turned into names for the log. Only 4 (ready) acts, and onPlayerReady
        // ignores every ready state after the first.
        switch (exoPlayState) {
            case 1:
                stateString += "idle";
                break;
            case 2:
                stateString += "preparing";
                break;
            case 3:
                stateString += "buffering";
                break;
            case 4:
                stateString += "ready";
                onPlayerReady();
                break;
            case 5:
                stateString += "ended";
                break;
            default:
                stateString += "unknown";
                break;
        }
        Logger.debug(TAG, "onStateChanged: " + stateString + ", clip: " + clipCount);
    }

    @Override
    public void onCropStopped() {
        // Playback stops when a crop gesture ends, so the next play starts again from startTime.
        setPlaying(false);
    }

    @Override
    public void onCropStarted() {
    }

    public float getCurrentPosition() {
        if (player != null && player.getPlayerControl() != null) {
            // Position in ms as a float; 0 when there is no player or control.
            return player.getPlayerControl().getCurrentPosition();
        }

        return 0;
    }

    public void onAbandon(View view) {
        DialogUtil.showConfirmDialog(this, R.string.video_crop_abandon_title,
                R.string.video_crop_abandon_tips, new DialogUtil.DialogListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        finish();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // An open guide overlay is closed first. Otherwise leaving needs the same confirmation as
        // onAbandon.
        if (guideView != null && guideView.getVisibility() == View.VISIBLE) {
            guideView.setVisibility(View.GONE);
        } else {
            DialogUtil.showConfirmDialog(this, R.string.video_crop_abandon_title,
                    R.string.video_crop_abandon_tips, new DialogUtil.DialogListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            finish();
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_btn:
                togglePlay();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_covert);
        // Views are wired before loadVideoData because it writes endTimeView. The ffmpeg binary
        // starts loading first so it can be ready before realConvert runs.
        initFfmpeg();
        initViews();
        loadVideoData();
        initAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        // Releasing the player frees its decoders; clearing the field stops later callbacks from
        // using it.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void onGuide(View view) {
        // The stub is inflated once, and later calls reuse the inflated view. Any touch on the
        // overlay hides it and consumes the event.
        if (guideView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.guide_layout);
            guideView = viewStub.inflate();
        }
        guideView.setVisibility(View.VISIBLE);
        guideView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                guideView.setVisibility(View.GONE);
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        // preparePlayer, called from onResume, brings the player back to the foreground.
        if (player != null) {
            // setPlaying(false) also updates the play icon and the dragger, so the UI shows paused
            // after returning.
            setPlaying(false);
            player.setBackgrounded(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        preparePlayer(false);
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A Surface left from an earlier texture is released before the new one is wrapped.
        if (this.surface != null) {
            this.surface.release();
        }

        this.surface = new Surface(surface);
        if (player != null) {
            player.setSurface(this.surface);
        }
    }

    /**
     * The player lets go of the Surface before it is released. Returning true tells the
     * TextureView to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            player.setSurface(null);
        }
        if (this.surface != null) {
            this.surface.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (!frameReady) {
            frameReady = true;
        }
    }

    public void realConvert(View v) {
        // Times are in ms here and turned into whole seconds for ffmpeg. With startTime 2500 and
        // endTime 9000, -ss gets "3", -t gets "7" (6.5 rounded half up) and the frame rate is
        // "15", because 6500 / 1000 is 6.
        final int durationMs = endTime - startTime;
        StringBuilder nameBuilder = new StringBuilder();
        // Hashing the path together with the current time gives each run a new output file name.
        nameBuilder.append(videoData.getPath())
                .append(System.currentTimeMillis());
        String fileHash = HashUtil.hash(nameBuilder.toString());
        File outputFile = new File(VideoFiles.getGifDir(MainApplication.getInstance()), fileHash + ".gif");
        final String gifPath = outputFile.getPath();
        int framerateIndex = 7;
        // The layout is -y -i path -ss start -t length, an optional -vf crop pair, then -r fps -s
        // size output. Without crop the last five take indexes 7 to 11 (12 entries); with crop
        // they move to 9 to 13 (14 entries).
        String[] command = new String[cropEnabled ? 14 : 12];
        command[0] = "-y";/*ffmpeg 覆盖*/
        command[1] = "-i";
        command[2] = videoData.getPath();
        command[3] = "-ss";/*start time*/
        command[4] = roundToInt(startTime / 1000.0f) + ""; // seconds
        command[5] = "-t";/*last time*/
        command[6] = roundToInt(durationMs / 1000.0f) + ""; // seconds


        if (cropEnabled) {
            command[7] = "-vf";
            command[8] = "crop=" + cropWidth + ":" + cropHeight + ":" + cropX + ":" + cropY;
            framerateIndex = 9;
        }

        command[framerateIndex] = "-r";
        command[framerateIndex + 1] = getFrameRate(durationMs / 1000);
        command[framerateIndex + 2] = "-s";
        if (cropEnabled) {
            // With a crop, the output size follows the crop box's shape instead of the whole
            // video's.
            updateGifSize(cropWidth, cropHeight);
        }

        command[framerateIndex + 3] = gifHeight + "x" + gifWidth;
        command[framerateIndex + 4] = gifPath;

        ffmpeg.execute(command)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onNext(Long progress) {
                        Logger.info(TAG, "realConvert onNext along = " + progress);
                    }

                    // On failure the dialog closes and the user stays on this screen.
                    @Override
                    public void onError(Throwable e) {

                        Logger.info(TAG, "realConvert onError e = " + e.getMessage());

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        Logger.info(TAG, "realConvert onCompleted");

                        Intent intent = new Intent(VideoConvertActivity.this, PreviewShareActivity.class);
                        intent.putExtra("extra_preview_gif_path", gifPath);
                        Logger.debug(TAG, "ffmpeg onCompleted path = " + gifPath);
                        AppHelper.startActivity(VideoConvertActivity.this, intent);
                        // The dialog is dismissed after finish is called; both run in this same
                        // callback on the main thread.
                        finish();

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // One dialog is created per activity and shown again on every later
                        // conversion.
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(VideoConvertActivity.this);
                            progressDialog.setMessage(getString(R.string.gif_converting_tips));
                        }

                        progressDialog.show();
                    }
                });
    }

    /**
     * Turns seek requests from the dragger and the frame strip into main-thread messages carrying
     * one int in arg1. The weak reference lets the activity be collected while messages are still
     * queued, and a message that arrives after that is dropped.
     */
    public static final class SeekHandler extends Handler {
        private static final int MESSAGE_SEEK_TO_POSITION = 1;
        private static final int MESSAGE_SEEK_TO_PREVIEW = 2;
        private static final int MESSAGE_SEEK_TO_FENCE = 3;
        private static final int MESSAGE_SEEK_TO_END = 4;
        private static final int MESSAGE_SEEK_TO_START = 5;

        private final WeakReference<VideoConvertActivity> activityRef;

        public SeekHandler(VideoConvertActivity activity) {
            activityRef = new WeakReference<VideoConvertActivity>(activity);
        }

        public void seekToPosition(int position) {
            sendMessage(obtainMessage(MESSAGE_SEEK_TO_POSITION, position, 0));
        }

        public void seekToFence(int value) {
            sendMessage(obtainMessage(MESSAGE_SEEK_TO_FENCE, value, 0));
        }

        public void seekToEnd(int endSlice) {
            sendMessage(obtainMessage(MESSAGE_SEEK_TO_END, endSlice, 0));
        }

        public void seekToStart(int startSlice) {
            sendMessage(obtainMessage(MESSAGE_SEEK_TO_START, startSlice, 0));
        }

        @Override
        public void handleMessage(Message message) {
            VideoConvertActivity activity = activityRef.get();
            if (activity == null) {
                Logger.debug(TAG, "Got message for dead activity");
                return;
            }

            switch (message.what) {
                case MESSAGE_SEEK_TO_POSITION: {
                    activity.seekTo(message.arg1);
                    break;
                }

                // arg1 is a fence value. The seek goes to (fence + startSlice) seconds, turned
                // into ms.
                case MESSAGE_SEEK_TO_FENCE: {
                    int fence = message.arg1;
                    Logger.debug(TAG, "seek_fence, mStartSlice: " + activity.startSlice + ", fence: " + fence);
                    activity.setPlaying(false);
                    activity.seekTo((fence + activity.startSlice) * 1000);
                    break;
                }

                // arg1 is a strip pixel offset, turned into endTime through sliceToTime, and the
                // preview jumps there so the end frame shows.
                case MESSAGE_SEEK_TO_END: {
                    int endSlice = message.arg1;
                    activity.setEndSlice(endSlice);
                    activity.updateTimeLabels();
                    Logger.debug(TAG, "seek_end, mEndTime: " + activity.endTime);
                    activity.seekTo(activity.endTime);
                    break;
                }

                // Same as the end case, but for startTime.
                case MESSAGE_SEEK_TO_START: {
                    int startSlice = message.arg1;
                    activity.setStartSlice(startSlice);
                    activity.updateTimeLabels();
                    Logger.debug(TAG, "seek_start, mstartTime: " + activity.startTime);
                    activity.seekTo(activity.startTime);
                    break;
                }

                // arg1 is whole seconds; playback stops before the seek.
                case MESSAGE_SEEK_TO_PREVIEW: {
                    int positionSeconds = message.arg1;
                    activity.setPlaying(false);
                    activity.seekTo(positionSeconds * 1000);
                    break;
                }

                default:
                    break;
            }
            super.handleMessage(message);
        }
    }
}
