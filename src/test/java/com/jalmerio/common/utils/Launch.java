/*
 * Runs as a JUnit test but asserts nothing. It only prints the URL the WebView last loaded, the
 * splash state, whether the page bridge is registered, the device id and the static channel, for
 * reading by hand.
 */
package com.jalmerio.common.utils;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.mirira.youxiao.YouxiaoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in Robolectric, its host here, on a connected Wi-Fi, waits for the splash
 * countdown and prints what the screen then holds: mvn -q test -Dtest=Launch
 */
public class Launch extends AppTestCase {

    @Test
    public void start() throws Exception {
        final YouxiaoActivity activity = launch();
        // Polling until ivLoad is GONE, rather than waiting a fixed time, means every print below
        // shows the state just after the splash ends.
        idleUntil(() -> activity.ivLoad.getVisibility() == View.GONE);
        ShadowWebView webView = shadowOf(activity.webView);
        System.out.println("page loaded: " + webView.getLastLoadedUrl());
        System.out.println("splash gone: " + (activity.ivLoad.getVisibility() == View.GONE));
        // This is true only if an object was added to the WebView under the name MyJSInterface.
        System.out.println("JavaScript interface MyJSInterface: " + (webView.getJavascriptInterface("MyJSInterface") != null));
        System.out.println("device id: " + activity.device_id);
        System.out.println("channel: " + BaseActivity.channel);
    }
}
