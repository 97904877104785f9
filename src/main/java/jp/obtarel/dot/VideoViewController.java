/*
 * Plays one video file, from a file path or from the app's assets, in a SurfaceView added to a
 * parent view. A play request creates the surface and the player. Playback starts only after
 * surfaceCreated, which sets the data source and prepares asynchronously, and then onPrepared,
 * which seeks and starts. state tracks the steps, and two flags separate pause(), which releases
 * the player and remembers the position, from pauseFromWebview, which only pauses it. Completion
 * or any failure resets everything and posts the caller's completion callback on the handler.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;

public class VideoViewController
    implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    static private final String TAG = "VideoViewController";

    private Context context;

    private ViewGroup.LayoutParams layoutParams;

    private ViewGroup parentView;

    private SurfaceView surfaceView;

    private MediaPlayer mediaPlayer;

    /**
     * Applied to each new player, and to the current player through setVolume.
     */
    private float volume = 0.5f;



    /** State */
    enum State {
        /**
         * STOPPED with a non-null requestedFile means pause() tore playback down and replay can
         * restart it. REQUESTED waits for the surface, and PREPARING waits for onPrepared.
         */
        STOPPED,
        REQUESTED,
        PREPARING,
        STARTED,
        PAUSED
    }

    private State state;

    /**
     * replay and replayFromWebview resume a PAUSED player only while the surface exists. Otherwise
     * surfaceCreated resumes it later.
     */
    private boolean surfaceExist = false;


    /** Current playback state */
    private String requestedFile;

    private boolean useCache;

    /**
     * Milliseconds to seek to in onPrepared, saved whenever playback is paused.
     */
    private int currentPlayPosition = 0;

    private Runnable requestedCompletionCallback;

    private boolean isPausedFromWebView = false;
    /**
     * Set by pause() and cleared by replay(). While it is set, play only records the request.
     */
    private boolean isPaused = false;

    /**
     * Bound to the thread that constructs the controller, so visibility changes, completion
     * callbacks and delayed replays all run there.
     */
    private Handler handler = new Handler();

    Callback callback;

    public interface Callback {
        void videoViewVisibleChanged(boolean visible);
    }

    public VideoViewController(Context context, ViewGroup parentView,
                ViewGroup.LayoutParams layoutParams, Callback callback) {
        this.context = context;
        this.parentView = parentView;
        this.layoutParams = layoutParams;
        this.callback = callback;
        this.state = State.STOPPED;
    }

    public void play(String file, boolean useCache, int currentPlayPosition,
            Runnable completionCallback) {
        DotCrittercism.enterFunction();

        // Tears down any current player and surface first, so only one video plays at a time. It
        // also clears requestedFile, which is set again below.
        safeReset();

        // Update current playback state
        this.requestedFile = file;
        this.useCache = useCache;
        this.currentPlayPosition = currentPlayPosition;
        this.requestedCompletionCallback = completionCallback;

        // If it's already paused, play must be ignored for mediaPlayer is already released by pause()
        if (isPaused) {
            // The request is kept in the fields above so that replay can start it later.
            return;
        }

        // Create surface view
        state = State.REQUESTED;
        createSurfaceView();
        createMediaPlayer();

        
        // Posted through the handler rather than called directly.
        notifyVideoViewVisibleChanged(true);
    }

    public void playFromWebView(String file, boolean useCache, int currentPlayPosition,
            Runnable completionCallback) {
        isPausedFromWebView = false;
        play(file, useCache, currentPlayPosition, completionCallback);
    }

    private void notifyVideoViewVisibleChanged(final boolean visible) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.videoViewVisibleChanged(visible);
                }
            });
        }
    }

    /** Create surface view */
    private void createSurfaceView() {
        DotCrittercism.enterFunction();

        // surfaceCreated fires only after this view is attached to parentView, which in turn
        // triggers startIfRequested.
        surfaceView = new SurfaceView(context);

        surfaceView.setLayoutParams(layoutParams);

        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().addCallback(this);
        surfaceView.setZOrderMediaOverlay(true); // Overlay on top of webView
        parentView.addView(surfaceView);
    }

    /** Create media player */
    private void createMediaPlayer() {
        DotCrittercism.enterFunction();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setVolume(volume, volume);
    }

    private void startIfRequested() {
        DotCrittercism.enterFunction();

        // Returns if stop, pause or completion changed the state before the surface appeared.
        if (state != State.REQUESTED) {
            return;
        }
        try {
            if (useCache) {
                File file = new File(requestedFile);
                // With useCache set, requestedFile is a file-system path; otherwise it is an asset
                // name.
                FileInputStream f = new FileInputStream(file);
                try {
                    mediaPlayer.setDataSource(f.getFD());
                } finally {
                    // The descriptor can be closed once setDataSource returns, because MediaPlayer
                    // keeps its own reference.
                    f.close();
                }
            } else {
                AssetFileDescriptor afd = context.getAssets().openFd(requestedFile);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            }
            mediaPlayer.prepareAsync();
            state = State.PREPARING; // prepared at #onPrepared()
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to open or prepare is handled like the end of playback: the player is
            // reset and the completion callback runs.
            onCompletion(mediaPlayer);
        }
    }

    /** Reset state */
    private void safeReset() {
        DotCrittercism.enterFunction();
        releasePlayer();

        requestedFile = null;
        requestedCompletionCallback = null;

        // currentPlayPosition and the pause flags survive a reset, and play overwrites the
        // position.
        state = State.STOPPED;
    }
    private void releasePlayer() {
        DotCrittercism.enterFunction();
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            // stop() is allowed only once playback has started
            if (state == State.STARTED || state == State.PAUSED) {
                mediaPlayer.stop();
            }
            // Listeners are detached above, so release does not trigger onCompletion.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
            parentView.removeView(surfaceView);
            surfaceView = null;

            // Hidden only when a surface really was removed.
            notifyVideoViewVisibleChanged(false);
        }
    }

    public void stop() {
        DotCrittercism.enterFunction();
        safeReset();
        // Unlike release, stop also clears the WebView pause, but isPaused is left as it is.
        isPausedFromWebView = false;
    }

    public void release() {
        DotCrittercism.enterFunction();
        safeReset();
    }

    public void replay() {
        DotCrittercism.enterFunction();

        // Resumes in place while the surface exists. If it does not, state stays PAUSED and
        // surfaceCreated resumes the player.
        if (state == State.PAUSED && mediaPlayer != null) {
            if (surfaceExist) {
                mediaPlayer.start();
                state = State.STARTED;
            }
        }
        else if (state == State.STOPPED && requestedFile != null){
            // Restart playback after a short delay
            state = State.REQUESTED;
            // Waits 600 ms on a background thread, then posts play back to the handler thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the restart if stop, pause or another play changed the state
                            // during the delay.
                            if (state == State.REQUESTED) {
                                play(requestedFile, useCache, currentPlayPosition, requestedCompletionCallback);
                            }
                        }
                    });
                }
            }).start();
        }
        // Cleared right away, so the delayed play is not ignored by the isPaused check.
        isPaused = false;
    }

    public void replayFromWebview() {
        DotCrittercism.enterFunction();

        // Acts only if pauseFromWebview was the last pause. A STOPPED request is restarted without
        // the delay that replay uses.
        if (isPausedFromWebView) {
            if (state == State.PAUSED && mediaPlayer != null) {
                if (surfaceExist) {
                    mediaPlayer.start();
                    state = State.STARTED;
                }
            }
            else if (state == State.STOPPED && requestedFile != null) {
                play(requestedFile, useCache, currentPlayPosition, requestedCompletionCallback);
            }
            isPausedFromWebView = false;
        }
    }

    public void pause() {
        DotCrittercism.enterFunction();

        // With no player, only isPaused is set, which makes later play calls just record their
        // request.
        if (mediaPlayer != null) {
            // Also stop playback while the player is still being requested or prepared
            if (state == State.STARTED ||
                    state == State.PAUSED && isPausedFromWebView ||
                    state == State.PREPARING ||
                    state == State.REQUESTED ) {
                // The position is read only from a player that has started; for REQUESTED or
                // PREPARING the saved position is kept. A player PAUSED by surfaceDestroyed rather
                // than by the WebView is kept, so surfaceCreated can resume it.
                if (state == State.STARTED || state == State.PAUSED) {
                    currentPlayPosition = mediaPlayer.getCurrentPosition();
                }
                releasePlayer();
                state = State.STOPPED;
            }
        }
        isPaused = true;
    }

    public void pauseFromWebview() {
        // Acts only on a STARTED player, and it keeps the player and surface so replayFromWebview
        // can resume in place.
        if (!isPausedFromWebView &&
                state == State.STARTED) {
            mediaPlayer.pause();
            currentPlayPosition = mediaPlayer.getCurrentPosition();
            state = State.PAUSED;
            isPausedFromWebView = true;
        }
    }

    // *** SurfaceHolder.Callback
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        DotCrittercism.enterFunction();

        surfaceExist = true;

        try {
            // mediaPlayer is null when a callback arrives after a reset, and the catch below
            // treats that like completion.
            mediaPlayer.setDisplay(holder);
        } catch (Exception e) {
        	DotCrittercism.Log.d(TAG, e.toString());
        	onCompletion(mediaPlayer);
        	return;
        }

        // A player paused when the surface went away is resumed here; any other state goes through
        // startIfRequested.
        if (state == State.PAUSED) {
            mediaPlayer.start();
            state = State.STARTED;
        } else {
            startIfRequested();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        DotCrittercism.enterFunction();

        surfaceExist = false;

        // Pausing keeps the player and its position, so surfaceCreated can continue.
        if (state == State.STARTED) {
            mediaPlayer.pause();
            state = State.PAUSED;
        }
    }

    // *** MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        DotCrittercism.enterFunction();

        if (state != State.PREPARING) {
            // may be stopped already
            return;
        }

        try {
            // Seeking before start resumes from the saved position, which is the value passed to
            // play for a new request.
            mp.seekTo(currentPlayPosition);
            mp.start();
            // pause immediately if paused by webview while creating player
            if (isPausedFromWebView) {
                // Short delay before pausing
                Thread.sleep(50);
                mp.pause();
                // The player was started above, so it has a frame on screen when it is paused.
                state = State.PAUSED;
            } else {
                state = State.STARTED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            onCompletion(mp);

        }
    }

    // *** MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        DotCrittercism.enterFunction();

        // Copied before safeReset clears requestedCompletionCallback.
        Runnable callback = requestedCompletionCallback;

        safeReset();

        // Cleared so a finished video does not leave a pause pending for replayFromWebview.
        isPausedFromWebView = false;

        if (callback != null) {
            // invoke callback asynchronously
            handler.post(callback);
        }
    }

    public void setVolume(float volume) {
        DotCrittercism.enterFunction();

        // Stored even when there is no player, so the next createMediaPlayer applies it.
        this.volume = volume;
        // No player yet while a replay waits for its delay
        if(state != State.STOPPED && mediaPlayer != null){
            mediaPlayer.setVolume(this.volume, this.volume);
        }
    }

    /**
     * Read by callers to see which step playback is at; returns STOPPED both before the first play
     * and after a pause() teardown.
     */
    public State getVideoState() {
        return this.state;
    }
}
