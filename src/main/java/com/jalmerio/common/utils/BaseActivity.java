/*
 * Base activity for a TV-style app: it hosts a full-screen WebView page whose URL and JavaScript
 * bridge come from subclasses, covers it with a splash image and a short countdown, and plays
 * video in a container above the page, either in a positioned small window or full screen. Page
 * events pass through the WebViewClient to analytics, a test reporting call, cookie sync and the
 * subclass hook getPageFinishedUrl. Video requests are what=4000 Messages built by getShow or
 * directFullScrPlayBundle and handed to initVedio, which scales the geometry and creates or
 * resumes the player. Remote-control keys then drive play, pause and seeking through the shared
 * flags isFull, isMenu, isDown, isLeft, isRight and isError. onCreate registers a connectivity
 * receiver and the EventBus subscription, and onDestroy releases both.
 */
package com.jalmerio.common.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cloud.media.player.IMediaPlayer;
import com.blankj.utilcode.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.iqinbao.android.commonpay.R;
import com.loopj.android.http.PersistentCookieStore;
import com.jalmerio.common.utils.bar.SimpleMediaController;
import com.jalmerio.common.utils.dialogues.MyProgressDialog;
import com.jalmerio.common.utils.widget.BDCloudVideoView;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public abstract class BaseActivity extends Activity implements IBaseView {
    /**
     * Filled in onCreate with the md5 hex of the device UUID. The empty string only lasts until
     * then.
     */
    protected String device_id = "";
    /**
     * Static, so the channel read by the most recent onCreate is shared by every instance. It
     * keeps its value across activities in the same process.
     */
    protected static String channel = "";
    protected String TAG = "=======tag=======";
    protected RelativeLayout relativeLayout;
    protected WebView webView;
    protected MyProgressDialog mProgressDialog;
    protected Context mContext;
    /**
     * Default page, kept only when the subclass's getLoadUrl throws JSONException or
     * NumberFormatException in onCreate.
     */
    protected String loadUrl = "https://m.example/app_tv.html";
    private IntentFilter intentFilter;
    AlertDialog alertDialog;
    protected FrameLayout mFrameLayout;
    /**
     * Set by the player error listener and cleared when the player is prepared. While it is true,
     * Enter restarts full-screen playback instead of toggling pause, and left/right seeking is
     * ignored.
     */
    protected boolean isError;
    protected ImageView ivLoad;
    /**
     * top, left, width and height hold the small-window geometry from the last what=4000 message.
     * adaptSrc scales them in place, and smallSrc converts them from dp to pixels.
     */
    protected int height;
    protected int left;
    /**
     * isFull marks full-screen playback. isMenu and isDown are overlay modes toggled by the Menu
     * and Down keys, and while either is set, play/pause and seeking keys are ignored.
     */
    protected boolean isFull;
    protected boolean isMenu;
    protected boolean isDown;
    /**
     * isLeft and isRight mark a seek drag in progress. They are set on the first key-down of an
     * arrow key and cleared on its key-up, so the start position is captured only once per press.
     */
    protected boolean isLeft;
    protected boolean isRight;
    protected int width;
    protected int top;
    protected TextView tv;

    boolean isType;
    boolean isT;

    String addWebUrl;
    private NetworkChangeReceiver networkChangeReceiver;
    public RelativeLayout rel_bg;
    /**
     * Countdown value shown by task. It starts at 3 and drops by one per tick, and the overlay
     * hides on the tick that shows 0.
     */
    int recLen = 3;
    private int recLenten = 10;
    private TextView tvsp;
    /**
     * Single Timer for the splash countdown. countDown cancels it, and a cancelled java.util.Timer
     * throws IllegalStateException on any later schedule call.
     */
    Timer timer = new Timer();
    /**
     * Runs on the Timer's background thread, so all view work is posted through runOnUiThread.
     * Trace with recLen 3: the ticks at 1 s, 2 s and 3 s show 3, 2 and 1, and the tick at 4 s
     * shows 0, calls countDown(0) and hides the splash.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {      // UI thread
                @Override
                public void run() {
                    tvsp.setVisibility(View.VISIBLE);
                    tvsp.setText("倒计时 " + recLen);
                    countDown(recLen);
                    recLen--;
                }
            });
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, normally
     * the main thread. Its handleMessage acts on no what value, so what=4000 video messages still
     * have to be passed to initVedio to have any effect.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {


            super.handleMessage(msg);

            switch (msg.what) {

                default:
                    break;

            }

        }

    };
    protected BDCloudVideoView mVV = null;
    protected SimpleMediaController mediaController = null;
    /**
     * Seek target in whole seconds. It is shared by the left and right arrow handling in
     * dispatchKeyEvent and applied with seekTo(time * 1000) on key-up.
     */
    private int time = 0;
    private ImageView miss;
    protected String adUrl;
    /**
     * Small-window geometry in pixels, computed by smallSrc and read by LpParams. exitfullSrc
     * reuses the last values to go back to the small window.
     */
    private int scaledWidth;
    private int scaledHeight;
    private int scaledTop;
    private int scaledLeft;
    /**
     * Filled by getAdsTime from an EventBus MessageWrap. It stays null until such an event
     * arrives.
     */
    Integer adsTime;
    /**
     * Background watcher for the progress dialog. It polls once a second until the bar reaches its
     * max, then dismisses the dialog. A Thread can be started only once, so showLoading starts it
     * only while its state is NEW.
     */
    protected Thread thread = new Thread(new Runnable() {
        public void run() {
            Looper.prepare();
            try {
                while (mProgressDialog.getProgressBar().getProgress() < mProgressDialog.getProgressBar().getMax()) {
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mProgressDialog.dismiss();
        }
    });


    //获取传过来的广告的时间
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void getAdsTime(MessageWrap key) {
        adsTime = key.getmEvent();
    }

    //获取传过来的广告的url
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void getAdurl(MessageWrap key) {
        adUrl = key.getMsg();
    }


    //任务调度2
    protected void startTimerTask() {

        timer.schedule(task, 1000, 1000);
    }

    //关闭任务计时器
    protected void closeTimerTask() {
        ivLoad.setVisibility(View.GONE);
        tvsp.setVisibility(View.GONE);
        miss.setVisibility(View.GONE);
    }


    /***
     * Unicode转中文
     *
     * @return utf-8编码的字符串
     */
    public static String decodeToChinese(String string) {
        if (string == null)
            return null;

        StringBuffer sb = new StringBuffer();
        int length = string.length();
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            // i < length - 5 makes sure five more chars follow the backslash. A shorter trailing
            // escape is copied literally.
            if (c == '\\' && i < length - 5) {
                char tempChar = string.charAt(i + 1);
                if (tempChar == 'u' || tempChar == 'U') {
                    try {
                        sb.append((char) Integer.parseInt(string.substring(i + 2, i + 6), 16));
                        i += 5;
                    } catch (NumberFormatException e) {
                        sb.append(c);
                    }
                    continue;
                }
            }
            sb.append(c);
        }

        return sb.toString();
    }


    /**
     * Called by the countdown task with the value just displayed. At 0 or below it stops the
     * countdown and hides the splash overlay, and larger values do nothing.
     */
    void countDown(Integer time) {
        if (time < 1) {
            timer.cancel();
            closeTimerTask();
        }

    }


    /******************************
     *
     * webview初始化  加载webview
     **************************************/
    @SuppressLint({"JavascriptInterface", "WrongConstant"})
    void initUI() {
        WebSettings webSettings = webView.getSettings();
        // Mixed content mode and third-party cookies exist only from Lollipop on, so both calls
        // are gated on the SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);  //支持js
        webSettings.setUseWideViewPort(true);  //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSupportZoom(true);  //支持缩放，默认为true。是下面那个的前提。
        webSettings.setBuiltInZoomControls(true); //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);   //关闭webview中缓存
        webSettings.setAllowFileAccess(true);  //设置可以访问文件
        webSettings.setAppCacheEnabled(true);//开启 Application Caches 功能
        webSettings.setDatabaseEnabled(true);  //开启 database storage API 功能
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        webSettings.setLoadsImagesAutomatically(true); //支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8"); //设置编码格式

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        CookieManager.setAcceptFileSchemeCookies(true);
        cookieManager.setAcceptCookie(true);  //允许接受 cookies
        cookieManager.acceptCookie();
        // The subclass adds its JavaScript interfaces here, before any page is loaded, so the
        // first page can already reach them.
        setJsInterface();
        webView.setWebChromeClient(new WebChromeClient() {
            private ImageView iv;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.e(TAG, "========newProgress=========" + newProgress);
                MobclickAgent.onEvent(Utils.getApp(), "11111");
                if (newProgress == 100) {
                    MobclickAgent.onEvent(Utils.getApp(), "33333");
                }
                super.onProgressChanged(view, newProgress);

            }
        });
        webView.setWebViewClient(new WebViewClient() {

            String webUrl = "";

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e(TAG, "========url=========");
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    view.getSettings().setBlockNetworkImage(true);   //屏蔽图片显示
                    view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    return false;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // 证书错误时由默认实现取消加载
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                MobclickAgent.onEvent(Utils.getApp(), "22222");
                // Sends the SslError's text form to the test reporting call. This runs after the
                // default handling has already been applied to the request.
                getTestAction(sslError.toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                MobclickAgent.onEvent(Utils.getApp(), "11111");
                getTestAction("11111");
                Log.e(TAG, "======onPageStarted==" + url);

            }


            @Override
            public void onPageFinished(WebView view, String url) {
                MobclickAgent.onEvent(Utils.getApp(), "33333");

                syncCookie(mContext, url);
                super.onPageFinished(view, url);
                view.getSettings().setBlockNetworkImage(false);   //恢复图片加载
                webUrl = url;
                Log.e(TAG, "======onPageFinished==" + url);
                getPageFinishedUrl(url);
                getTestAction("33333");
                Log.e(TAG, "========url=====222====");
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.endsWith(".png") || url.endsWith(".gif") || url.endsWith(".jpg") || url.endsWith(".jpeg")) {
                    try {

                        FutureTarget<File> future = Glide.with(mContext)
                                .load(url)
                                .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                        // future.get() blocks until Glide finishes. WebView calls
                        // shouldInterceptRequest off the UI thread, so the page's other loads wait
                        // here instead of the UI. Any failure is printed and falls back to the
                        // default network request.
                        File pic = future.get();
                        if (pic.exists()) {
                            return new WebResourceResponse("image/*", "utf-8", new FileInputStream(pic.getPath()));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            // API 11 + 版本才有的方法
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url.endsWith(".png") || url.endsWith(".gif") || url.endsWith(".jpg") || url.endsWith(".jpeg")) {
                    try {
                        FutureTarget<File> future = Glide.with(mContext)
                                .load(url)
                                .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                        File pic = future.get();
                        if (pic.exists()) {
                            return new WebResourceResponse("image/*", "utf-8", new FileInputStream(pic.getPath()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

        });

        tvsp = findViewById(R.id.tv_sp);
        // The countdown and the initial page load happen only when loadUrl contains neither "tv17"
        // nor "tv26". For those URLs nothing is loaded here and the splash stays until something
        // else hides it.
        if (!loadUrl.contains("tv17") && !loadUrl.contains("tv26")) {

            tvsp.setVisibility(View.GONE);
            timer.schedule(task, 1000, 1000);
            // The page is loaded only if the network is up at this moment. Otherwise the
            // connectivity receiver shows the retry dialog, whose Retry button loads loadUrl once
            // the WebView has no URL yet.
            if (NetUtils.isNetworkConnected(mContext)) {
                webView.loadUrl(loadUrl);
            }

        }
    }

    /**
     * 上报页面加载状态到测试接口
     */
    private void getTestAction(String s) {
        String url = "http://test.example/AppTv/Index/dangbei_test";
        Log.e(TAG, "-++url++-: " + url);

        HashMap<String, String> params = new HashMap<>();
        params.put("action", s);
        HttpClient.getInstance(this).post(url, params, new HttpClient.MyCallback() {
            @Override
            public void success(Response response) throws IOException {
                if (response != null) {
                    response.body();
                }
            }

            @Override
            public void failed(IOException e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Writes the bitmap as JPEG at quality 100 under a name with a random digit 0–9. The same name
     * can therefore come up again, and an existing file with that name is overwritten.
     */
    private void saveImage(Bitmap mBitmap) {
        try {
            Random random = new Random();
            String fileName = "JPEG_down" + random.nextInt(10) + ".jpg";
            String cachedir = mContext.getCacheDir().getPath();
            if (null == cachedir) {
                // # 保存到sdcard
                cachedir = Environment.getExternalStorageDirectory() + File.separator + "exampleapp" + File.separator;
            }
            File file = new File(cachedir);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (file.exists()) {
                File imageFile = new File(file, fileName);
                if (!imageFile.exists()) {
                    imageFile.createNewFile();
                }
                try {
                    FileOutputStream out = new FileOutputStream(imageFile);
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Clears WebView session cookies, then copies every cookie in the PersistentCookieStore into
     * the WebView for the given URL as plain name=value. Domain, path and expiry are not carried
     * over, so each cookie is tied to the URL it was set for.
     */
    private void syncCookie(Context mContext, String url) {
        CookieSyncManager.createInstance(mContext);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
        List<Cookie> cookies = cookieStore.getCookies();
        for (int i = 0; i < cookies.size(); i++) {
            Cookie cookie = cookies.get(i);
            cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue());
        }

        // CookieSyncManager.sync pushes the cookie changes made above into WebView's storage.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Reads the UMENG_CHANNEL meta-data entry from this package's manifest. The local variable
     * shadows the static field, which onCreate assigns from the return value. "other" is returned
     * only on NameNotFoundException.
     */
    private String getChannelName() {
        String channel;
        try {
            channel = mContext.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
            Log.e(TAG, "========UMENG_CHANNEL========" + channel);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            channel = "other";
        }
        return channel;
    }

    /******************************
     *
     * 初始化   网络请求断开的时候
     **************************************/
    private void initDialog() {
        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(this);
        normalDialog.setTitle("网络异常");
        normalDialog.setMessage("请检查网络，重新再试...");
        normalDialog.setCancelable(false);
        normalDialog.setPositiveButton("退出",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
        normalDialog.setNegativeButton("重试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing a button dismisses the dialog, so when the network is still
                        // down the alertDialog != null && !isShowing branch re-shows the same
                        // dialog. The initDialog branch is reached only if alertDialog is null or
                        // already showing.
                        if (NetUtils.isNetworkConnected(mContext)) {
                            String url = webView.getUrl();
                            // If the WebView has a URL, that URL is reloaded. If it has none, for
                            // example because the first load was skipped while offline, loadUrl is
                            // loaded instead.
                            if (url != null && url.length() > 0) {
                                webView.reload();
                            } else {
                                Log.e("ssssssssssssisNet", "sssssssssssssssssssssss");
                                webView.loadUrl(loadUrl);
                            }
                        } else {
                            if (alertDialog != null && !alertDialog.isShowing()) {
                                alertDialog.show();
                            } else {
                                initDialog();
                                alertDialog.show();
                            }
                        }
                    }
                });
        alertDialog = normalDialog.create();
    }

    /******************************
     *
     * 设置dalog窗口的大小
     **************************************/
    private void showDialogSize() {
        if (alertDialog != null) {
            WindowManager.LayoutParams params = alertDialog.getWindow()
                    .getAttributes();
            params.width = 200;
            params.height = 200;
            alertDialog.getWindow().setAttributes(params);
        }
    }

    /******************************
     *
     * 注册网络监听的广播
     **************************************/
    private void registBroadcast() {
        Log.e(TAG, "registBroadcast: 1");
        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
        Log.e(TAG, "registBroadcast: 2");
    }

    /****** 设备id：设备UUID的md5 */
    private String getDeviceUuidMd5() {
        mContext = this;
        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(mContext);
        UUID deviceUuid = deviceUuidFactory.getDeviceUuid();
        String deviceId = StringUtils.md5(deviceUuid.toString());
        Log.e(TAG, deviceUuid.toString() + "========BASEmd5========" + deviceId);
        return deviceId;
    }

    /******
     * 显示Toast
     */
    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("lifeCyc", "fatherOncreat: ");
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_base);
        rel_bg = findViewById(R.id.rel_bg);
        ivLoad = findViewById(R.id.ivLoad);
        webView = findViewById(R.id.webView);
        mFrameLayout = findViewById(R.id.frameLayout);
        tv = findViewById(R.id.tv);
        miss = findViewById(R.id.miss);
        relativeLayout = findViewById(R.id.father_rl);
        mContext = this;
        try {
            // The subclass supplies the page URL. JSONException and NumberFormatException are only
            // logged, and loadUrl keeps its default.
            loadUrl = getLoadUrl();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));

        } catch (NumberFormatException n) {
            Log.e(TAG, Log.getStackTraceString(n));
        }
        ivLoad.setBackgroundResource(R.drawable.splash_youxiao);
        device_id = getDeviceUuidMd5(); //初始化设备id
        channel = getChannelName();    //初始化渠道名
        mProgressDialog =
                new MyProgressDialog.Builder(this)
                        .create();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // WebView背景透明
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // From Jelly Bean on, the background is black with alpha 1 out of 255 rather than
            // Color.TRANSPARENT. It still looks transparent.
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        }

        webView.setFocusable(true);
        webView.requestFocus();
        initUI();
        registBroadcast();
        // Registration comes last, so MessageWrap events arrive only after the views and dialogs
        // exist.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        Log.i("lifeCyc", "fatheronDestroy: ");
        super.onDestroy();
        // Undoes the receiver and EventBus registrations made in onCreate. Without this the
        // activity would stay reachable from both after it is destroyed.
        unregisterReceiver(networkChangeReceiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 友盟统计
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    //监听用户按下系统"返回键"后执行的方法
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //判断当前API 是否大于4.4
            webView.evaluateJavascript("add(" + 2 + "," + 3 + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    //此处为 js 返回的结果
                    System.out.println("a+b=" + value);
                }
            });
        } else {
            webView.loadUrl("javascript:add(" + 2 + "," + 3 + ")");
        }
    }


    /**
     * 按比例缩放播放窗口
     */
    protected void playerXY(double scale) {
        top = (int) Math.round(top * scale);
        left = (int) Math.round(left * scale);
        width = (int) Math.round(width * scale);
        height = (int) Math.round(height * scale);
    }

    /**
     * 设置大小
     */
    protected void adaptSrc() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        Log.e(TAG, "screenWidth: " + screenWidth);
        int dpi = dm.densityDpi;
        Log.e(TAG, "dpi: " + dpi);
        if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
            double scale = (double) screenWidth / 1920;
            Log.e(TAG, "scale: " + scale);
            playerXY(scale);
        } else if (dpi == DisplayMetrics.DENSITY_HIGH && screenWidth == 1920) {
            double scale = (double) DisplayMetrics.DENSITY_DEFAULT / dpi;
            Log.e(TAG, "scale: " + scale);
            playerXY(scale);
            Log.e(TAG, "(in)top, left, width, height:" + top + ";" + left + ";" + width + ";" + height + ";");
        } else if (dpi == DisplayMetrics.DENSITY_XHIGH && screenWidth >= 1800 && screenWidth <= 1920) {
            double scale = (double) DisplayMetrics.DENSITY_DEFAULT / dpi;
            Log.e(TAG, "scale: " + scale);
            playerXY(scale);
            Log.e(TAG, "(in)top, left, width, height:" + top + ";" + left + ";" + width + ";" + height + ";");
        } else if (dpi == DisplayMetrics.DENSITY_XHIGH && screenWidth >= 1170 && screenWidth <= 1280) {
            // DENSITY_XHIGH with width 1170–1280 gives 110/320 = 0.34375. Widths 1281–1799 give
            // 140/320 = 0.4375 on the next branch.
            double scale = (double) 110 / dpi;
            Log.e(TAG, "scale: " + scale);
            playerXY(scale);
        } else if (dpi == DisplayMetrics.DENSITY_XHIGH && screenWidth > 1280 && screenWidth < 1800) {
            double scale = (double) 140 / dpi;
            Log.e(TAG, "scale: " + scale);
            playerXY(scale);
        } else {
            // Every other density/width pair uses 110/dpi. For example DENSITY_HIGH (240) at a
            // width other than 1920 gives about 0.458.
            double scale = (double) 110 / dpi;
            playerXY(scale);
            Log.e(TAG, "scale: " + scale);
        }

    }

    /**
     * 播放器的遥控按键分发处理
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, " ========dispatchKeyEvent keyCode is " + keyCode);
        }
        if (mediaController == null || mVV == null) {
            return super.dispatchKeyEvent(event);
        }
        // Menu toggles isMenu only in full screen. The same key also reaches onKeyDown, which
        // calls the page's clickmenu().
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
            if (isFull) {
                isMenu = !isMenu;
            }
        }
        // Back in full screen only clears the menu and down overlays here. The event still goes to
        // super, which can end up in onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)) {
            Log.v(TAG, "======dispatchKeyEvent======" + keyCode);
            if (isFull) {
                if (isMenu) {
                    isMenu = false;
                }
                if (isDown) {
                    isDown = false;
                }
            }
        }
        // Enter/center on key-up, when full screen with no menu. With no down overlay it toggles
        // pause and play: pausing shows the controller and cancels the auto-hide timer so the bar
        // stays up, and resuming hides it. With the down overlay it resumes, shows the bar for 3 s
        // and clears isDown.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getAction() == KeyEvent.ACTION_UP) {
            Log.v(TAG, "======dispatchKeyEvent=====isDown=" + isDown);
            if (!isError) {
                if (isFull && !isMenu) {
                    if (!isDown) {
                        if (mVV.isPlaying()) {
                            mVV.pause();
                            hideTimer();
                            mediaController.show();
                        } else {
                            mVV.start();
                            mediaController.hide();
                        }
                    } else {
                        if (isDown) {
                            if (!mVV.isPlaying()) {
                                mVV.start();
                            }
                            showPlayUI();
                            isDown = false;
                        }
                    }
                }
            } else {
                // After a player error, Enter in full screen calls start again, regardless of menu
                // or down state.
                if (isFull) {
                    mVV.start();
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // 向上键暂不处理
            }
        }
        // Down key-up in full screen without the menu toggles isDown. That mode blocks seeking and
        // changes what Enter does.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                //点击向下按钮处理逻辑
                if (isFull && !isMenu) {
                    if (!isDown) {
                        isDown = true;

                    } else {
                        isDown = false;
                    }
                }
            }
        }

        if (!isError) {
            if (isFull && !isMenu && !isDown) {
                // Every key-down of Right, including auto-repeats, advances the target by 1 s,
                // capped at the duration. The first one also captures the current position. Trace:
                // at 61 500 ms, one press and release seeks to 62 000 ms, and two extra repeats
                // would seek to 64 000 ms.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() != KeyEvent.ACTION_UP) {
                    Log.v(TAG, "======dispatchKeyEvent=000====" + keyCode);
                    if (!isRight) {
                        isRight = true;
                        mediaController.setIsDragging(true);
                        hideTimer();
                        mediaController.show();
                        time = mVV.getCurrentPosition() / 1000;
                    }
                    int allTime = mVV.getDuration() / 1000;
                    if (time >= allTime) {
                        time = allTime;
                    } else {
                        time += 1;
                    }
                    mediaController.setProgress(time * 1000);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    Log.v(TAG, "======dispatchKeyEvent=111====" + keyCode);
                    isRight = false;
                    mediaController.setIsDragging(false);
                    hideBarAfterThreeSeconds();
                    mVV.seekTo(time * 1000);
                    if (!mVV.isPlaying()) {
                        mVV.start();
                    }
                }

                // Every key-down of Left, including auto-repeats, moves the target back 1 s,
                // stopping at 0. The first one captures the current position in whole seconds, so
                // a press at 0.8 s seeks to 0.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() != KeyEvent.ACTION_UP) {
                    Log.v(TAG, "======dispatchKeyEvent=222====" + keyCode);
                    if (!isLeft) {
                        isLeft = true;
                        mediaController.setIsDragging(true);
                        hideTimer();
                        mediaController.show();
                        time = mVV.getCurrentPosition() / 1000;
                    }
                    time -= 1;
                    if (time <= 0) {
                        time = 0;
                    }

                    mediaController.setProgress(time * 1000);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    Log.v(TAG, "======dispatchKeyEvent=333====" + keyCode);
                    isLeft = false;
                    mediaController.setIsDragging(false);
                    hideBarAfterThreeSeconds();
                    mVV.seekTo(time * 1000);
                    if (!mVV.isPlaying()) {
                        mVV.start();
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 播放器接收webview中相关模块来调用
     *
     * @param type type 1 小窗
     *             type 2 大窗
     */
    protected void initVideoview(Context context, int type, String videoTitle, String source, int top, int left, int width, int height) {
        Log.e(TAG, "=====user, initVideoview==" + source + "=w=" + width + "=h=" + height + "=left=" + left + "=top=" + top);
        if (type == 2) {//如果是全屏
            isFull = true;
            mFrameLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            smallSrc(context);//控制播放器样式
            mFrameLayout.setLayoutParams(LpParams());
        }

        // startVideo is marked @RequiresApi(JELLY_BEAN), so older systems only get a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startVideo(videoTitle, source);
        } else {
            showToast("系统版本过低");
        }
    }

    /**
     * 计时器
     */
    private void hideTimer() {
        if (barTimer != null) {
            barTimer.cancel();
            barTimer = null;
        }
    }

    /**
     * One-shot Timer that hides the controller. It is replaced on every arm and cleared by
     * hideTimer, so at most one is pending at a time.
     */
    private Timer barTimer;

    /**
     * Shows the controller and arms the 3 s auto-hide. It does nothing while no controller exists.
     */
    public void showPlayUI() {
        Log.e(TAG, "======showPlayUI==");
        hideTimer();
        if (mediaController != null) {
            Log.e(TAG, "======showPlayUI==111");
            mediaController.show();
            hideBarAfterThreeSeconds();
        }
    }

    /**
     * 计时器运行3s
     */
    private void hideBarAfterThreeSeconds() {
        hideTimer();
        barTimer = new Timer();
        barTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mediaController != null) {
                    mediaController.getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mediaController.hide();
                        }
                    });
                }
            }
        }, 3000);
        scaledWidth = dp2px(this, width);
    }


    /**
     * 根据手机分辨率从dp转成px
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dpValue * scale);
    }

    /**
     * 小窗控制
     */
    public void smallSrc(Context context) {
        scaledWidth = dp2px(context, width);
        scaledHeight = dp2px(context, height);
        scaledTop = dp2px(context, top);
        scaledLeft = dp2px(context, left);
    }

    /**
     * 小窗样式
     */
    public RelativeLayout.LayoutParams LpParams() {
        RelativeLayout.LayoutParams mp = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
        mp.leftMargin = scaledLeft;
        mp.topMargin = scaledTop;
        mp.width = scaledWidth;
        mp.height = scaledHeight;
        return mp;
    }


    /*
     * 创建播放器,并设置监听
     * */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected void startVideo(String title, String source) {
        if (mediaController == null) {
            mediaController = new SimpleMediaController(this);
            mVV = new BDCloudVideoView(this);

            //禁用视频缓存
            mVV.setVideoCacheEnabled(false, null);

            mVV.setVideoPath(source);
            mVV.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mVV.setBackgroundColor(getResources().getColor(R.color.black));
            mVV.setBackground(getResources().getDrawable(R.drawable.play_bg));

            // The container is cleared before the video view and controller are added, so the
            // video view sits below the controller.
            mFrameLayout.removeAllViews();
            mFrameLayout.setVisibility(View.VISIBLE);
            mFrameLayout.addView(mVV);

            //播放器触控模块标题
            mediaController.setVideoTitle(title);
            //播放器
            mediaController.setMediaPlayerControl(mVV);
            //播放器添加到容器中
            mFrameLayout.addView(mediaController);

            //加载背景关闭
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mediaController != null) {
                        try {
                            mediaController.hide();
                            mediaController.hideErrorInfo();
                            mediaController.rel_bg.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }, 1000);


            //播放器准备就绪侦听
            mVV.setOnPreparedListener(new MyPreparedListener());
            //播放器准备发生错误
            mVV.setOnErrorListener(new MyOnErrorListener());
            // 结束
            mVV.setOnCompletionListener(new MyCompletionListener());
            // 更新缓冲
            mVV.setOnBufferingUpdateListener(new MyBufUpdatelistener());

            // 缓冲转圈
            mVV.setOnPlayerStateListener(new MyOnPlayerStateListener());

            // A WebView can Focus to make a response by keyEvent
            webView.setFocusable(true);
            // The WebView keeps key focus so the page can still react to remote keys while video
            // plays.
            webView.setFocusableInTouchMode(true);
        } else {
            if (!mVV.isPlaying()) {
                mVV.start();
            }
        }

    }

    /**
     * Playback starts as soon as the source is prepared. isError is cleared here, which re-enables
     * Enter pause/play and seeking.
     */
    private class MyPreparedListener implements IMediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(IMediaPlayer mediaPlayer) {
            isError = false;
            mVV.start();

        }

    }

    /**
     * On error, any pending bar hide is cancelled and the controller's error info is shown.
     * Returns false.
     */
    private class MyOnErrorListener implements IMediaPlayer.OnErrorListener {

        @Override
        public boolean onError(IMediaPlayer player, int what, int extra) {
            isError = true;
            hideTimer();
            mediaController.showErrorInfo();
            return false;
        }
    }


    /**
     * When playback finishes, the page's JavaScript videoEnded() is called so the page can move
     * on. The mechanism depends on the API level, as in onBackPressed.
     */
    private class MyCompletionListener implements IMediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(IMediaPlayer player) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //判断当前API 是否大于4.4
                webView.evaluateJavascript("videoEnded()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            } else {
                webView.loadUrl("javascript:videoEnded()");
            }
        }

    }


    /**
     * Turns the buffered percentage into a position in milliseconds for the controller's cache
     * bar. For example 40% of a 120 000 ms duration gives 48 000.
     */
    private class MyBufUpdatelistener implements IMediaPlayer.OnBufferingUpdateListener {

        @Override
        public void onBufferingUpdate(IMediaPlayer player, int percent) {
            if (mediaController != null && mVV != null) {
                int newPosition = percent * mVV.getDuration() / 100;
                mediaController.onTotalCacheUpdate(newPosition);
            }

        }
    }

    /**
     * Every player state change makes the controller refresh its state.
     */
    private class MyOnPlayerStateListener implements BDCloudVideoView.OnPlayerStateListener {

        @Override
        public void onPlayerStateChanged(BDCloudVideoView.PlayerState playerState) {
            if (mediaController != null) {
                mediaController.changeState();
            }
        }
    }


    /**
     * Resets all key-mode flags, cancels the bar timer, then pauses, stops and releases the player
     * and empties and hides the container. Both player references are nulled, so the next
     * startVideo builds everything again.
     */
    protected void stopVideo() {
        isFull = false;
        isDown = false;
        isLeft = false;
        isRight = false;
        isMenu = false;
        hideTimer();

        if (mediaController != null) {
            if (mVV != null) {
                mVV.pause();
                mVV.stopPlayback();
                mVV.release();
                mFrameLayout.removeAllViews();
                mFrameLayout.setVisibility(View.GONE);
                mediaController = null;
                mVV = null;
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //判断当前API 是否大于4.4
                webView.evaluateJavascript("clickmenu()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            } else {
                webView.loadUrl("javascript:clickmenu()");
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /******
     * 显示加载条窗口
     */
    @Override
    public void showLoading() {
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
            if (thread.getState() == Thread.State.NEW) {
                thread.start();
            }
        }
    }

    /******
     * 隐藏加载条窗口
     */
    @Override
    public void hideLoading() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /******
     * 提示加载错误
     */
    @Override
    public void showErr() {
        showToast("加载错误...");
    }


    /**
     * 退出全屏将窗口置零
     */
    protected void exitFullScrVideo() {
        isFull = false;
        isDown = false;
        isLeft = false;
        isRight = false;
        isMenu = false;

        mFrameLayout.post(new Runnable() {
            @Override
            public void run() {
                mFrameLayout.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                if (mVV != null) {
                    mVV.pause();
                    mVV.release();
                    mVV.reSetRender();
                    mVV.setInitPlayPosition(0L);
                }
                if (mediaController != null) {
                    mediaController.hide();
                }
            }
        });

    }

    /**
     * 小窗口进入全屏
     */
    protected void entFullScr() {
        //设置全屏窗口
        isFull = true;
        mFrameLayout.post(new Runnable() {
            @Override
            public void run() {
                mFrameLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                showPlayUI();
            }
        });

    }

    //全屏退到小窗口
    protected void exitfullSrc() {
        isFull = false;
        isDown = false;
        isLeft = false;
        isRight = false;
        isMenu = false;
        mFrameLayout.post(new Runnable() {
            @Override
            public void run() {
                mFrameLayout.setLayoutParams(LpParams());
                if (mediaController != null) {
                    mediaController.hide();
                }
            }
        });

    }

    /**
     * 播放下一章视频
     *
     * @param source 播放地址
     */
    protected void playNextVedio(String source, String title) {
        if (null != mVV && mediaController != null) {
            mVV.post(new Runnable() {
                @Override
                public void run() {
                    mVV.stopPlayback();
                    mVV.reSetRender();
                    mediaController.setVideoTitle(title);
                    mVV.setVideoPath(source);
                    mVV.start();
                }
            });

        }
    }

    /**
     * 直接视频全屏直接方法
     */
    protected Message directFullScrPlayBundle(String source, String title) {
        Message msg = new Message();
        msg.what = 4000;
        Bundle data = new Bundle();
        data.putInt("cycle", 2);
        data.putString("title", title);
        data.putString("path", source);
        data.putInt("top", 0);
        data.putInt("left", 0);
        data.putInt("width", 0);
        data.putInt("height", 0);
        msg.setData(data);
        return msg;
    }

    /**
     * 小窗口播放传递的message
     */
    protected Message getShow(String source, int top, int left, int width, int height, String title) {
        Message msg = new Message();
        msg.what = 4000;
        Bundle data = new Bundle();
        data.putInt("cycle", 1);
        data.putString("title", title);
        data.putString("path", source);
        data.putInt("top", top);
        data.putInt("left", left);
        data.putInt("width", width);
        data.putInt("height", height);
        msg.setData(data);
        return msg;
    }

    /**
     * 处理小窗播放数据
     */
    protected void initVedio(Message msg, Context context) {
        int what = msg.what;
        Log.e(TAG, "what " + what);
        if (what == 4000) {
            Bundle data = msg.getData();
            String title = data.getString("title");
            String path = data.getString("path");
            int cycle = data.getInt("cycle");
            top = data.getInt("top");
            left = data.getInt("left");
            width = data.getInt("width");
            height = data.getInt("height");
            adaptSrc();
            Log.e(TAG, "path,top, left, width, height:" + path + ";" + top + ";" + left + ";" + width + ";" + height + ";");

            initVideoview(context, cycle, title, path, top, left, width, height);
        }
    }


    /**
     * Must return the page URL. A thrown JSONException, or a NumberFormatException, leaves the
     * default loadUrl in place.
     */
    protected abstract String getLoadUrl() throws JSONException;

    protected abstract void setJsInterface();

    /**
     * Called from onPageFinished on the UI thread with each finished URL, after cookies are synced
     * and before the test report.
     */
    protected abstract void getPageFinishedUrl(String url);

    /**
     * 网络监听的广播
     */
    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo =
                    connectivityManager.getActiveNetworkInfo();
            Log.e(TAG, "registBroadcast: 3");
            if (networkInfo != null && networkInfo.isAvailable()) {
                Log.e(TAG, "registBroadcast: 4");
                if (!NetUtils.isNetworkConnected(mContext)) {
                    Log.e(TAG, "registBroadcast: 5");
                    // A dialog that is already showing is left alone, so repeated broadcasts do
                    // not stack dialogs.
                    if (alertDialog != null && !alertDialog.isShowing()) {
                        alertDialog.show();
                    } else if (alertDialog == null) {
                        Log.e(TAG, "registBroadcast: 6");
                        initDialog();
                        alertDialog.show();
                    }
                }
            } else {
                // 网络断开
                Log.e(TAG, "registBroadcast: 7");
                if (alertDialog != null && !alertDialog.isShowing()) {
                    alertDialog.show();
                    Log.e(TAG, "registBroadcast: 8");
                } else if (alertDialog == null) {
                    Log.e(TAG, "registBroadcast: 9");
                    initDialog();
                    alertDialog.show();
                }


            }
        }
    }

}
