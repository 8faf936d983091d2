/*
 * Base for Robolectric tests. Before each test it takes the test Application, initialises Utils
 * with it and reports a connected Wi-Fi network. Subclasses launch the activity through its full
 * setup and call its JavaScript bridge methods by reflection, as the page would. They also drain
 * the main looper, and can poll until work from other threads has landed.
 */
package com.jalmerio.common.utils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.mirira.youxiao.YouxiaoActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * The app as Android starts it, on a connected Wi-Fi, and the page's calls to MyJSInterface.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;

    @Before
    public void initApp() {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** null: no network */
    protected void setNetwork(Integer type) {
        // A type installs a connected NetworkInfo of that type, which NetUtils.isNetworkConnected
        // reads as online; null clears it, so the same check returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected YouxiaoActivity launch() {
        return Robolectric.buildActivity(YouxiaoActivity.class).setup().get();
    }

    /** Calls a MyJSInterface method as the page does. */
    protected static Object js(BaseActivity activity, String name, Object... args) throws Exception {
        Object jsInterface = shadowOf(activity.webView).getJavascriptInterface("MyJSInterface");
        // The first declared method with a matching name is invoked, so overloads are not told
        // apart; args must fit what that method takes.
        for (Method method : jsInterface.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(jsInterface, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls for at most 10 seconds, running due main-thread tasks each round and sleeping 10
        // ms between checks; if the condition never holds, the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
