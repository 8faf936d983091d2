/*
 * A player control strip laid over a BDCloudVideoView. It shows a title, the play state, position,
 * duration, buffered position and an error line, and it holds a loading background, rel_bg, for
 * callers to toggle. While the strip is shown, a main-thread Runnable reads the player's duration
 * and position once a second and redraws the seek bar and time labels. hide and detaching from the
 * window stop that loop. Until setMediaPlayerControl is called, refreshes return early and the
 * state label reads as paused.
 */
package com.jalmerio.common.utils.bar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iqinbao.android.commonpay.R;
import com.jalmerio.common.utils.widget.BDCloudVideoView;

/**
 * 播放器的控制条：标题、进度、缓存、播放状态和出错提示；rel_bg是加载背景
 */
public class SimpleMediaController extends RelativeLayout {
    /**
     * Public so callers can show or hide the loading background directly; nothing in this class
     * changes its visibility.
     */
    public RelativeLayout rel_bg;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final View bar;
    private final TextView tvState;
    private final TextView tvTitle;
    private final TextView tvPosition;
    private final TextView tvDuration;
    private final TextView tvError;
    private final SeekBar seekBar;
    private BDCloudVideoView mPlayer;
    /**
     * While true, refreshes still update the seek bar's max and the duration label, but leave the
     * progress and position label to outside setProgress calls.
     */
    private boolean isDragging;

    //显示时每秒刷新进度
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposting itself is what makes the loop; only removeCallbacks in show, hide or
            // onDetachedFromWindow ends it.
            mainThreadHandler.postDelayed(this, 1000);
        }
    };

    public SimpleMediaController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.simple_media_controller, this);
        rel_bg = findViewById(R.id.loading_bg);
        bar = findViewById(R.id.bar);
        tvState = findViewById(R.id.state);
        tvTitle = findViewById(R.id.title);
        tvPosition = findViewById(R.id.position);
        tvDuration = findViewById(R.id.duration);
        tvError = findViewById(R.id.error_info);
        seekBar = findViewById(R.id.seekBar);
        // The strip starts visible with the refresh loop running, even before any player is
        // attached.
        show();
    }

    public void setVideoTitle(String title) {
        tvTitle.setText(title);
    }

    public void setMediaPlayerControl(BDCloudVideoView player) {
        mPlayer = player;
    }

    /**
     * 遥控拖动进度时不跟随播放器的位置
     */
    public void setIsDragging(boolean dragging) {
        isDragging = dragging;
    }

    private void updateProgress() {
        if (mPlayer == null) {
            return;
        }
        int duration = mPlayer.getDuration();
        // Before preparation the player reports 0, so the bar gets max 0 and the label shows
        // 00:00.
        seekBar.setMax(duration);
        tvDuration.setText(formatTime(duration));
        if (!isDragging) {
            setProgress(mPlayer.getCurrentPosition());
        }
    }

    public void setProgress(int position) {
        seekBar.setProgress(position);
        tvPosition.setText(formatTime(position));
    }

    /**
     * 已缓存到的位置
     */
    public void onTotalCacheUpdate(int position) {
        seekBar.setSecondaryProgress(position);
    }

    public void changeState() {
        tvState.setText(mPlayer != null && mPlayer.isPlaying() ? "播放中" : "已暂停");
        updateProgress();
    }

    public void show() {
        bar.setVisibility(View.VISIBLE);
        changeState();
        // Removing first keeps repeated show calls from stacking several once-a-second loops.
        mainThreadHandler.removeCallbacks(progressUpdater);
        mainThreadHandler.postDelayed(progressUpdater, 1000);
    }

    public void hide() {
        bar.setVisibility(View.GONE);
        mainThreadHandler.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mainThreadHandler.removeCallbacks(progressUpdater);
    }

    public void showErrorInfo() {
        tvError.setVisibility(View.VISIBLE);
    }

    public void hideErrorInfo() {
        tvError.setVisibility(View.GONE);
    }

    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    private static String formatTime(int millis) {
        // Integer division drops leftover milliseconds, and minutes are never wrapped into hours:
        // 3,725,000 ms is 3725 s, shown as 62:05.
        int seconds = millis / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
