/*
 * Wraps an AndroidMediaPlayer in a FrameLayout that holds one SurfaceView for the picture.
 * setVideoPath releases any old player, builds a new one and prepares it asynchronously. The
 * internal listeners keep a PlayerState, apply the saved scaling mode and start position once the
 * player is prepared, and pass each event on to the listener set from outside. Every real state
 * change is also reported to OnPlayerStateListener. The surface and the player may appear in
 * either order, and whichever comes second attaches the display. Player calls check the state
 * first, so before preparation they only record the request or return 0.
 */
package com.jalmerio.common.utils.widget;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.baidu.cloud.media.player.AndroidMediaPlayer;
import com.baidu.cloud.media.player.IMediaPlayer;

import java.io.IOException;

/**
 * 播放器控件：承载播放画面的FrameLayout，播放状态的变化通知OnPlayerStateListener
 */
public class BDCloudVideoView extends FrameLayout implements SurfaceHolder.Callback {
    private static final String TAG = "BDCloudVideoView";

    /**
     * Only setState changes the current state; ERROR, IDLE and PREPARING count as not ready for
     * direct player calls.
     */
    public enum PlayerState {
        STATE_ERROR, STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_PLAYING, STATE_PAUSED, STATE_PLAYBACK_COMPLETED
    }

    public interface OnPlayerStateListener {
        void onPlayerStateChanged(PlayerState playerState);
    }

    private String mVideoPath;
    private IMediaPlayer mMediaPlayer;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private PlayerState mCurrentState = PlayerState.STATE_IDLE;
    /**
     * Set by start and cleared by pause and release, so a start made while preparing takes effect
     * when preparation ends.
     */
    private boolean mStartWhenPrepared;
    /**
     * Milliseconds to seek to once prepared; 0 means the beginning, and it is reset to 0 after
     * being applied.
     */
    private long mInitPlayPosition;
    /**
     * Kept so each newly prepared player gets the last mode set, even if it was set before
     * preparation.
     */
    private int mScalingMode = 1;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnPlayerStateListener mOnPlayerStateListener;

    public BDCloudVideoView(Context context) {
        super(context);
        // The first SurfaceView exists from construction, so its surface can be ready before any
        // video is opened.
        reSetRender();
    }

    /**
     * 打开视频源并准备，准备好后从setInitPlayPosition的位置开始
     */
    public void setVideoPath(String path) {
        mVideoPath = path;
        openVideo();
    }

    private void openVideo() {
        // Any previous player is released, and the state drops to IDLE before the new player is
        // built.
        release();
        mMediaPlayer = new AndroidMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        try {
            mMediaPlayer.setDataSource(mVideoPath);
            // 画面还没创建时不等待，创建后再交给播放器
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.prepareAsync();
            // PREPARING is set only when prepareAsync returned without throwing; on failure the
            // state stays IDLE until the posted error runs.
            setState(PlayerState.STATE_PREPARING);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "open " + mVideoPath, e);
            // 稍后报告，监听器可以在setVideoPath之后设置
            final IMediaPlayer player = mMediaPlayer;
            post(new Runnable() {
                @Override
                public void run() {
                    mErrorListener.onError(player, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != PlayerState.STATE_ERROR
                && mCurrentState != PlayerState.STATE_IDLE && mCurrentState != PlayerState.STATE_PREPARING;
    }

    private void setState(PlayerState state) {
        // A repeated state is not reported: for example, start while already PLAYING calls
        // setState(PLAYING) again and no event fires.
        if (mCurrentState != state) {
            mCurrentState = state;
            if (mOnPlayerStateListener != null) {
                mOnPlayerStateListener.onPlayerStateChanged(state);
            }
        }
    }

    public void start() {
        mStartWhenPrepared = true;
        // In PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED the player starts at once; during
        // PREPARING only the flag is set, and onPrepared calls start again.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            setState(PlayerState.STATE_PLAYING);
        } else if (mVideoPath != null && (mMediaPlayer == null || mCurrentState == PlayerState.STATE_ERROR)) {
            // 播放器已释放或出错：重新打开视频源
            openVideo();
        }
    }

    public void pause() {
        mStartWhenPrepared = false;
        // When nothing is playing, only the flag is cleared, so a preparation still in progress
        // will not start playback by itself.
        if (isPlaying()) {
            mMediaPlayer.pause();
            setState(PlayerState.STATE_PAUSED);
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
        } else {
            // Before preparation the position is only stored and applied in onPrepared, replacing
            // any value from setInitPlayPosition.
            mInitPlayPosition = msec;
        }
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState() ? mMediaPlayer.getDuration() : 0;
    }

    public void stopPlayback() {
        // stop is called only in a ready state; release always runs and leaves IDLE whenever a
        // player existed.
        if (isInPlaybackState()) {
            mMediaPlayer.stop();
        }
        release();
    }

    public void release() {
        mStartWhenPrepared = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            setState(PlayerState.STATE_IDLE);
        }
    }

    /**
     * 换一个新的画面，给下一个视频源
     */
    public void reSetRender() {
        // The old surface's callback is removed before its view is dropped, so its later
        // destruction does not reach this object. surfaceDestroyed(null) then detaches any current
        // player from the display by hand. The new surface attaches itself when surfaceCreated
        // fires.
        if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(this);
            removeView(mSurfaceView);
        }
        surfaceDestroyed(null);
        mSurfaceView = new SurfaceView(getContext());
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setInitPlayPosition(long position) {
        mInitPlayPosition = position;
    }

    public void setVideoScalingMode(int mode) {
        mScalingMode = mode;
        // Outside a ready state the mode is only stored, and onPrepared applies it later.
        if (isInPlaybackState()) {
            mMediaPlayer.setVideoScalingMode(mode);
        }
    }

    /**
     * 替身播放器边下边播，不缓存视频，只接受禁用缓存
     */
    public void setVideoCacheEnabled(boolean enabled, String cachePath) {
        // Only logs a warning when enabled; cachePath is never used and nothing is cached either
        // way.
        if (enabled) {
            Log.w(TAG, "video cache is not supported");
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnPlayerStateListener(OnPlayerStateListener listener) {
        mOnPlayerStateListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A player created before the surface gets the display here; a player created later picks
        // up mSurfaceHolder in openVideo.
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder stops a later openVideo from handing the new player a destroyed
        // surface.
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer player) {
            // PREPARED is set before the outside listener runs, so inside that listener
            // getDuration, seekTo and start already reach the player.
            setState(PlayerState.STATE_PREPARED);
            player.setVideoScalingMode(mScalingMode);
            // A saved position such as 30000 is sought to here and then cleared, so the next
            // preparation starts at 0 unless a position is set again. The int cast limits it to
            // Integer.MAX_VALUE milliseconds.
            if (mInitPlayPosition > 0) {
                player.seekTo((int) mInitPlayPosition);
                mInitPlayPosition = 0;
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(player);
            }
            // This start sees PREPARED, so it calls the player's start directly and moves to
            // PLAYING.
            if (mStartWhenPrepared) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer player, int what, int extra) {
            Log.e(TAG, "error " + what + "," + extra);
            setState(PlayerState.STATE_ERROR);
            // Returns false when no outside listener is set; otherwise the outside listener's
            // answer is passed back to the player.
            return mOnErrorListener != null && mOnErrorListener.onError(player, what, extra);
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer player) {
            // PLAYBACK_COMPLETED still counts as ready, so a later start calls the player's start
            // directly instead of reopening the source.
            setState(PlayerState.STATE_PLAYBACK_COMPLETED);
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(player);
            }
        }
    };

    private final IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer player, int percent) {
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(player, percent);
            }
        }
    };
}
