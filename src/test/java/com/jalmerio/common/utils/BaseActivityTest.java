/*
 * Drives YouxiaoActivity, a BaseActivity, through startup, network loss and retry, and the
 * JavaScript bridge. It also covers the WebViewClient callbacks, EventBus delivery, the loading
 * dialog and BaseActivity's static helpers. Local HttpServer instances on a free loopback port
 * receive the activity's real HTTP traffic, so reports and image downloads are checked end to end
 * without any outside network. Each test relies on AppTestCase having reported a connected Wi-Fi
 * beforehand.
 */
package com.jalmerio.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iqinbao.android.commonpay.R;
import com.loopj.android.http.PersistentCookieStore;
import com.mirira.youxiao.YouxiaoActivity;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The page, the network and the helpers. */
public class BaseActivityTest extends AppTestCase {
    /**
     * The URL the activity loads first once a network is up; tests compare the WebView's last
     * loaded URL with it.
     */
    private static final String PAGE = "https://m.kidsvideo.example/youxiao_tv.html";

    @Test
    public void launchShowsTheSplashCountdownThenThePage() throws Exception {
        final YouxiaoActivity activity = launch();
        // A bitwise check of the window flags shows full screen was requested.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(R.drawable.splash_youxiao, shadowOf(activity.ivLoad.getBackground()).getCreatedFromResId());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("MyJSInterface"));
        assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());
        // The id has the 32-lowercase-hex shape that StringUtils.md5 produces.
        assertTrue(activity.device_id.matches("[0-9a-f]{32}"));
        assertEquals("youxiao", BaseActivity.channel);

        TextView countdown = activity.findViewById(R.id.tv_sp);
        final List<String> shown = new ArrayList<>();
        // Records every text the countdown label takes after the listener is attached, so the list
        // holds the exact sequence shown until the splash is hidden.
        countdown.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        // Waits up to 10 seconds for the splash image to be hidden, then checks the countdown went
        // 3, 2, 1, 0 and that the countdown and miss views both ended hidden.
        idleUntil(() -> activity.ivLoad.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("倒计时 3", "倒计时 2", "倒计时 1", "倒计时 0"), shown);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.miss).getVisibility());
    }

    @Test
    public void noPageLoadsWithoutNetworkButOnAnyConnectedOne() {
        // With no active network, launch loads nothing; a connected ethernet network then counts
        // just as Wi-Fi does.
        setNetwork(null);
        assertNull(shadowOf(launch().webView).getLastLoadedUrl());
        setNetwork(ConnectivityManager.TYPE_ETHERNET);
        assertEquals(PAGE, shadowOf(launch().webView).getLastLoadedUrl());
    }

    @Test
    public void networkLossShowsTheDialogWhoseRetryReloadsThePageOnceBackOnline() {
        YouxiaoActivity activity = launch();
        // A connectivity broadcast while still online must not raise the dialog.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        setNetwork(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("网络异常", shadowOf(dialog).getTitle().toString());

        // Retrying while still offline keeps the dialog showing and does not reload.
        retry();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Once back online, the same button reloads the existing page exactly once.
        retry();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void retryLoadsThePageWhenNoneWasLoaded() {
        // Starting offline leaves no page loaded, so retry after coming online must load PAGE
        // rather than reload.
        setNetwork(null);
        YouxiaoActivity activity = launch();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        setNetwork(ConnectivityManager.TYPE_ETHERNET);
        retry();
        assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());
    }

    private static void retry() {
        // The retry action sits on the dialog's negative button; idle lets the click's work run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    @Test
    public void pageGetsAStableDeviceIdAndTheChannel() throws Exception {
        // The page's id is md5 of the stored device UUID's text, and a later launch returns the
        // same id because the UUID was saved in preferences.
        String id = (String) js(launch(), "androidNativegetDeviceId");
        assertEquals(StringUtils.md5(new DeviceUuidFactory(app).getDeviceUuid().toString()), id);
        assertEquals(id, js(launch(), "androidNativegetDeviceId"));
        assertEquals("youxiao", js(launch(), "androidNativegetChannelName"));
        // Comparing md5 with a fixed digest pins the hex formatting, instead of only comparing the
        // function with itself.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.md5("abc"));
    }

    @Test
    public void videoPlayLoadsThePlayScript150msLater() throws Exception {
        YouxiaoActivity activity = launch();
        js(activity, "androidNativevideoPlay");
        // After 149 ms the last URL is still PAGE, and 1 ms more brings the javascript: URL that
        // plays the video, so the delay is exactly 150 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(149));
        assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        String script = shadowOf(activity.webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:") && script.contains("video.play();"));
    }

    @Test
    public void httpLinksLoadInTheWebViewAndOtherSchemesGoToTheSystem() {
        YouxiaoActivity activity = launch();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The client loads an http link into this WebView itself and returns true; for a tel: link
        // it returns false.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://m.kidsvideo.example/album"));
        assertEquals("https://m.kidsvideo.example/album", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "tel:10086"));
        // Network images stay blocked while a page loads and are unblocked once onPageFinished
        // runs.
        assertTrue(activity.webView.getSettings().getBlockNetworkImage());
        client.onPageFinished(activity.webView, "https://m.kidsvideo.example/album-detail");
        assertFalse(activity.webView.getSettings().getBlockNetworkImage());
    }

    @Test
    public void pageFinishedCopiesTheStoredCookiesIntoTheWebView() {
        // A cookie saved in the persistent cookie store before launch must reach the WebView's
        // CookieManager for PAGE once the page finishes.
        new PersistentCookieStore(app).addCookie(new BasicClientCookie("uid", "42"));
        YouxiaoActivity activity = launch();
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, PAGE);
        assertEquals("uid=42", CookieManager.getInstance().getCookie(PAGE));
    }

    @Test
    public void pageLoadIsReportedToTheTestUrl() throws Exception {
        final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port; the handler records the method, URI and decoded
        // body of every request, and answers 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " " + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // the report url's host is reached through this machine, as through a proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            YouxiaoActivity activity = launch();
            WebViewClient client = shadowOf(activity.webView).getWebViewClient();
            // Each callback should produce one POST: page start and page finish each send their
            // own action code, and the SSL error sends the error's text.
            client.onPageStarted(activity.webView, PAGE, null);
            awaitReport(posts, "action=11111");
            client.onPageFinished(activity.webView, PAGE);
            awaitReport(posts, "action=33333");
            SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PAGE);
            client.onReceivedSslError(activity.webView, ReflectionHelpers.callConstructor(SslErrorHandler.class), error);
            awaitReport(posts, "action=" + error);
        } finally {
            // The properties are cleared and the server stopped even when an assertion fails, so
            // later tests do not route through a stopped proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    private static void awaitReport(BlockingQueue<String> posts, String body) throws InterruptedException {
        String expected = "POST http://test.example/AppTv/Index/dangbei_test " + body;
        // Skips unrelated posts and keeps waiting up to 10 seconds for each next one; a 10-second
        // gap without a match fails the test.
        for (String post = posts.poll(10, TimeUnit.SECONDS); post != null; post = posts.poll(10, TimeUnit.SECONDS)) {
            if (post.equals(expected)) {
                return;
            }
        }
        throw new AssertionError("no report " + expected);
    }

    @Test
    public void pageImagesAreAnsweredFromGlidesDownloadCache() throws Exception {
        // The bytes the server returns; the test only checks that they come back unchanged.
        final byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            final YouxiaoActivity activity = launch();
            final WebViewClient client = shadowOf(activity.webView).getWebViewClient();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            final WebResourceRequest request = request(base + "/logo.png");
            // shouldInterceptRequest runs on its own thread, as the WebView calls it off the main
            // thread, while idleUntil keeps running the main looper for anything the download
            // posts there.
            FutureTask<WebResourceResponse> intercept = new FutureTask<>(() -> client.shouldInterceptRequest(activity.webView, request));
            new Thread(intercept).start();
            idleUntil(intercept::isDone);
            WebResourceResponse response = intercept.get();
            assertEquals("image/*", response.getMimeType());
            assertArrayEquals(image, response.getData().readAllBytes());
            // The .html path gets null, which leaves that request to the WebView.
            assertNull(client.shouldInterceptRequest(activity.webView, request(base + "/index.html")));
        } finally {
            server.stop(0);
        }
    }

    private static WebResourceRequest request(final String url) {
        // A minimal GET for a sub-resource, with no headers, gesture or redirect; only the URL
        // varies.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void adEventsReachTheActivityUntilItIsDestroyed() throws Exception {
        ActivityController<YouxiaoActivity> controller = Robolectric.buildActivity(YouxiaoActivity.class).setup();
        final YouxiaoActivity activity = controller.get();
        // The activity must copy the event number into adsTime and the message into adUrl;
        // idleUntil allows for delivery that is not immediate.
        EventBus.getDefault().post(new MessageWrap(15, "http://ad.kidsvideo.example/1.mp4"));
        idleUntil(() -> Integer.valueOf(15).equals(((BaseActivity) activity).adsTime)
                && "http://ad.kidsvideo.example/1.mp4".equals(activity.adUrl));
        // Destroying the activity must unregister it from the default EventBus, so it stops
        // receiving events.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }

    @Test
    public void loadingDialogAndMessages() throws Exception {
        final YouxiaoActivity activity = launch();
        activity.showLoading();
        assertTrue(activity.mProgressDialog.isShowing());
        activity.hideLoading();
        assertFalse(activity.mProgressDialog.isShowing());

        // shown again, the loading thread dismisses the dialog once its bar is full
        activity.showLoading();
        ProgressBar bar = activity.mProgressDialog.getProgressBar();
        bar.setProgress(bar.getMax());
        idleUntil(() -> !activity.mProgressDialog.isShowing());

        activity.showErr();
        assertEquals("加载错误...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void decodeToChineseDecodesUnicodeEscapesOnly() {
        assertEquals("你好 儿歌", BaseActivity.decodeToChinese("\\u4f60\\u597d \\U513F\\u6B4C"));
        // Non-hex digits, other escapes such as \n and a three-digit escape all pass through
        // unchanged; null input gives null.
        assertEquals("a\\uZZZZ\\n\\u4f6", BaseActivity.decodeToChinese("a\\uZZZZ\\n\\u4f6"));
        assertNull(BaseActivity.decodeToChinese(null));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dp2pxScalesByTheDensity() {
        // Under xhdpi the density is 2.0, so 10.4 dp is 20.8 px; the expected 21 shows the value
        // is rounded, not truncated.
        assertEquals(21, BaseActivity.dp2px(app, 10.4f));
    }
}
