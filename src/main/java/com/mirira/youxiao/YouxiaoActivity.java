/*
 * Hosts a web page in the base class's WebView and exposes a JavaScript bridge so the page can
 * drive native video playback. Bridge calls arrive on a background thread; show and full-screen
 * requests are turned into Messages on a worker thread and sent to the Handler, which runs
 * initVedio on the main thread. Page-finished callbacks stop the video when leaving video pages,
 * and lifecycle callbacks pause, resume or stop mVV when it exists.
 */
package com.mirira.youxiao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.jalmerio.common.utils.BaseActivity;

public class YouxiaoActivity extends BaseActivity {


    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage and initVedio run there rather than on the bridge or worker threads that send
     * messages.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            initVedio(msg, YouxiaoActivity.this);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setJsInterface() {
        // The page reaches the inner bridge object as MyJSInterface; only methods marked
        // @JavascriptInterface are callable from script.
        webView.addJavascriptInterface(new MyJavaScriptInterface(this), "MyJSInterface");
    }


    @Override
    protected String getLoadUrl() {
        return "https://m.kidsvideo.example/youxiao_tv.html";
    }

    @Override
    protected void getPageFinishedUrl(String url) {
        // Plain substring matching decides this, so any address containing "video", "album-detail"
        // or "ip" (for example one containing "tip") keeps playback, and every other finished page
        // stops the video.
        if (url.contains("video")
                || url.contains("album-detail")
                || url.contains("ip")) {
            Log.e(TAG, "=====czly, album-detail======");
        } else {
            stopVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mVV may be null here, so each lifecycle call checks it before use.
        if (mVV != null) {
            mVV.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVV != null) mVV.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVV != null) {
            mVV.stopPlayback();
        }
        Log.v(TAG, "onDestroy");
    }

    @Override
    public Context getContext() {
        return null;
    }

    private class MyJavaScriptInterface {
        private Context mContext;

        public MyJavaScriptInterface(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public void androidNativeSayHello() {
            System.exit(0);
        }

        @JavascriptInterface
        public String androidNativegetDeviceId() {
            return device_id;
        }

        @JavascriptInterface
        public String androidNativegetChannelName() {
            return channel;
        }


        @JavascriptInterface
        public void androidNativevideoPlay() {
            // The script runs 150 ms later through the handler, so WebView.loadUrl is called on
            // the handler's thread instead of the bridge's background thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "2======NativevideoPlay==");
                    webView.loadUrl("javascript:(function(){" + "var video = " + "document.getElementById('vjs_video_3_html5_api');video.play();})()");
                }
            }, 150);
        }

        @JavascriptInterface
        public void show(final String path, final int top, final int left, final int width, final int height,
                         final String albumInfo) {
            Log.e(TAG, "=====show=====");
            // getShow packs the path, geometry and album info into a Message on a new thread, and
            // the handler then delivers it to initVedio.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    handler.sendMessage(getShow(path, top, left, width, height, albumInfo));
                    Log.e(TAG, "----path----" + path);
                }
            }.start();
        }

        @JavascriptInterface
        public void showFullScreenVideo(final String path, final String albumInfo) {
            //全屏
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Same route as show, but directFullScrPlayBundle builds the message without
                    // position or size.
                    handler.sendMessage(directFullScrPlayBundle(path, albumInfo));
                }
            }.start();

        }

        @JavascriptInterface
        public void exitFullScreenVideo() {
            Log.e(TAG, "==========exitFullScreenVideo==");
            // Unlike show, this and the remaining bridge methods call straight into the base class
            // on the bridge thread.
            exitFullScrVideo();
        }

        @JavascriptInterface
        public void enterFullScreen() {
            entFullScr();
        }

        @JavascriptInterface
        public void exitFullScreen() {
            exitfullSrc();
        }

        @JavascriptInterface
        public void playNext(String mediaurl, String albumInfo) {
            playNextVedio(mediaurl, albumInfo);
        }
    }
}
