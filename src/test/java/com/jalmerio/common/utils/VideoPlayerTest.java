/*
 * Drives the app's video player the way the web page and a TV remote would, under Robolectric.
 * Each test calls a page method by name through js and waits until the player view mVV plays. It
 * then checks the frame's layout, the controller's widgets, or what the WebView last evaluated.
 * ShadowMediaPlayer does the playback: only the two URLs registered before each test can be
 * prepared, each with a fixed duration. Playback position follows the main looper's clock, which
 * the tests move on with idleFor.
 */
package com.jalmerio.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iqinbao.android.commonpay.R;
import com.jalmerio.common.utils.widget.BDCloudVideoView;
import com.mirira.youxiao.YouxiaoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The native player that the page and the remote drive. */
public class VideoPlayerTest extends AppTestCase {
    /**
     * These URLs are never fetched. They are only keys, and they must match the media info
     * registered in registerVideos.
     */
    private static final String VIDEO = "http://v.kidsvideo.example/1.mp4";
    private static final String NEXT = "http://v.kidsvideo.example/2.mp4";
    /**
     * Holds the platform MediaPlayer constructed most recently, as recorded by the create
     * listener. The buffering test reaches that player's listener field through it.
     */
    private MediaPlayer lastPlayer;

    @Before
    public void registerVideos() {
        // MediaInfo takes a duration and a preparation delay in milliseconds. VIDEO lasts 60 s and
        // NEXT 90 s, both with no delay, so the durations asserted later tell the two sources
        // apart.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NEXT), new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The create listener is static shadow state, so it is set again before every test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
    }

    /** The page asks for a video; returns once it plays. */
    private static YouxiaoActivity play(final YouxiaoActivity activity, String method, Object... args) throws Exception {
        js(activity, method, args);
        // mVV is tested for null first, so the wait does not throw while mVV is still unset.
        idleUntil(() -> activity.mVV != null && activity.mVV.isPlaying());
        return activity;
    }

    private static RelativeLayout.LayoutParams frame(YouxiaoActivity activity) {
        // The cast holds only while mFrameLayout sits in a RelativeLayout. Otherwise every place
        // check fails with ClassCastException.
        return (RelativeLayout.LayoutParams) activity.mFrameLayout.getLayoutParams();
    }

    private static String place(RelativeLayout.LayoutParams params) {
        // The order is top, left, width, height, the same order show takes them, so 108, 192, 960,
        // 540 passed to show reads back as "108,192,960,540".
        return params.topMargin + "," + params.leftMargin + "," + params.width + "," + params.height;
    }

    private static View bar(YouxiaoActivity activity) {
        return activity.mediaController.findViewById(R.id.bar);
    }

    private static String title(YouxiaoActivity activity) {
        return ((TextView) activity.mediaController.findViewById(R.id.title)).getText().toString();
    }

    private static SeekBar seekBar(YouxiaoActivity activity) {
        return activity.mediaController.findViewById(R.id.seekBar);
    }

    /** A remote key held for some repeats, then released. */
    private static void press(YouxiaoActivity activity, int keyCode, int repeats) {
        for (int i = 0; i < repeats; i++) {
            // The fifth argument is the repeat count, so repeats of 3 sends counts 0, 1 and 2,
            // followed by one ACTION_UP.
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, i));
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-xhdpi")
    public void showPlaysInTheSmallWindowAtThePagesPlace() throws Exception {
        YouxiaoActivity activity = play(launch(), "show", VIDEO, 108, 192, 960, 540, "小兔子乖乖");
        assertFalse(activity.isFull);
        assertEquals(View.VISIBLE, activity.mFrameLayout.getVisibility());
        assertSame(activity.mVV, activity.mFrameLayout.getChildAt(0));
        assertSame(activity.mediaController, activity.mFrameLayout.getChildAt(1));
        assertEquals("108,192,960,540", place(frame(activity)));
        assertEquals("小兔子乖乖", title(activity));
    }

    @Test
    public void showFullScreenVideoPlaysFullScreen() throws Exception {
        YouxiaoActivity activity = play(launch(), "showFullScreenVideo", VIDEO, "小兔子乖乖");
        assertTrue(activity.isFull);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, frame(activity).width);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, frame(activity).height);
        assertEquals("小兔子乖乖", title(activity));
    }

    @Test
    public void switchingBetweenTheSmallWindowFullScreenAndNone() throws Exception {
        final YouxiaoActivity activity = play(launch(), "show", VIDEO, 60, 60, 480, 270, "t");
        js(activity, "enterFullScreen");
        idle();
        assertTrue(activity.isFull);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, frame(activity).width);
        assertEquals(View.VISIBLE, bar(activity).getVisibility());
        // The bar shows on entering full screen and hides by itself later, so the test waits until
        // it is GONE.
        idleUntil(() -> bar(activity).getVisibility() == View.GONE);

        js(activity, "exitFullScreen");
        idle();
        assertFalse(activity.isFull);
        // Leaving full screen rescales the small window for Robolectric's default screen, 320 px
        // wide at 160 dpi. The 160 dpi rule scales by 320 / 1920 = 1/6, so 60,60,480,270 becomes
        // 10,10,80,45.
        assertEquals("10,10,80,45", place(frame(activity)));

        js(activity, "exitFullScreenVideo");
        idle();
        // Closing the video collapses the frame to zero size and stops playback, so the duration
        // then reads 0.
        assertEquals("0,0,0,0", place(frame(activity)));
        assertFalse(activity.mVV.isPlaying());
        assertEquals(0, activity.mVV.getDuration());
    }

    @Test
    public void playNextSwitchesThePathAndTitle() throws Exception {
        final YouxiaoActivity activity = play(launch(), "showFullScreenVideo", VIDEO, "第一集");
        js(activity, "playNext", NEXT, "第二集");
        idleUntil(() -> activity.mVV.isPlaying());
        // 90000 is NEXT's registered duration, which proves the source switched and not just the
        // title.
        assertEquals(90000, activity.mVV.getDuration());
        assertEquals("第二集", title(activity));
    }

    @Test
    public void okPausesWithTheBarAndPlaysAgain() throws Exception {
        YouxiaoActivity activity = play(launch(), "showFullScreenVideo", VIDEO, "t");
        // CENTER and ENTER work as one play/pause toggle.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER, 1);
        assertFalse(activity.mVV.isPlaying());
        assertEquals(View.VISIBLE, bar(activity).getVisibility());
        press(activity, KeyEvent.KEYCODE_ENTER, 1);
        assertTrue(activity.mVV.isPlaying());
        assertEquals(View.GONE, bar(activity).getVisibility());
    }

    @Test
    public void leftAndRightMoveASecondARepeatWithinTheVideoAndSeekOnRelease() throws Exception {
        YouxiaoActivity activity = play(launch(), "showFullScreenVideo", VIDEO, "t");
        // Ten seconds of looper time moves the shadow player to 10000 ms, the base for the seeks
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // Three repeats move 3 s, so 10000 + 3000 = 13000. The seek bar and the player agree once
        // the key is released.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, 3);
        assertEquals(13000, seekBar(activity).getProgress());
        assertEquals(13000, activity.mVV.getCurrentPosition());

        // Twenty seconds back from 13000 would be -7000, so the position is clamped at 0.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT, 20);
        assertEquals(0, seekBar(activity).getProgress());
        assertEquals(0, activity.mVV.getCurrentPosition());

        // Seventy seconds forward from 0 would be 70000, past the 60000 ms of VIDEO, so it stops
        // at the duration.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, 70);
        assertEquals(60000, seekBar(activity).getProgress());
        assertEquals(60000, activity.mVV.getCurrentPosition());
    }

    @Test
    public void downAndMenuToggleTheirStatesMenuAndBackCallThePage() throws Exception {
        YouxiaoActivity activity = play(launch(), "showFullScreenVideo", VIDEO, "t");
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, 1);
        assertTrue(activity.isDown);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, 1);
        assertFalse(activity.isDown);

        press(activity, KeyEvent.KEYCODE_MENU, 1);
        assertTrue(activity.isMenu);
        // getLastEvaluatedJavascript holds the last script the WebView evaluated, so this shows
        // that the first MENU press called clickmenu().
        assertEquals("clickmenu()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        press(activity, KeyEvent.KEYCODE_MENU, 1);
        assertFalse(activity.isMenu);

        press(activity, KeyEvent.KEYCODE_BACK, 1);
        assertEquals("add(2,3)", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void playerEventsReachTheControllerAndThePage() throws Exception {
        YouxiaoActivity activity = play(launch(), "showFullScreenVideo", VIDEO, "t");
        TextView state = activity.mediaController.findViewById(R.id.state);
        assertEquals("播放中", state.getText().toString());

        // Reads the buffering listener that AndroidMediaPlayer set on the platform MediaPlayer and
        // fires it by hand at 50 percent.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(lastPlayer, "mOnBufferingUpdateListener")
                .onBufferingUpdate(lastPlayer, 50);
        // 50 percent of the 60000 ms video gives a secondary progress of 30000.
        assertEquals(30000, seekBar(activity).getSecondaryProgress());

        // Sixty seconds of looper time reaches the end of VIDEO, so completion fires, the page
        // gets videoEnded() and the state text changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("videoEnded()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertEquals("已暂停", state.getText().toString());
    }

    @Test
    public void aSourceThePlayerCannotOpenShowsTheErrorInfo() throws Exception {
        final YouxiaoActivity activity = launch();
        // missing.mp4 is not registered in registerVideos, so the shadow player cannot open it and
        // the error path runs instead of playback.
        js(activity, "showFullScreenVideo", "http://v.kidsvideo.example/missing.mp4", "t");
        idleUntil(() -> activity.isError);
        assertEquals(View.VISIBLE, activity.mediaController.findViewById(R.id.error_info).getVisibility());
    }

    @Test
    public void pageFinishedStopsTheVideoUnlessTheUrlIsAVideoPage() throws Exception {
        YouxiaoActivity activity = play(launch(), "show", VIDEO, 60, 60, 480, 270, "t");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Pages like these three keep the video playing when they finish loading. The assertion
        // message names any page that does not.
        for (String url : new String[]{"http://m.kidsvideo.example/video/1", "http://m.kidsvideo.example/album-detail?id=2",
                "http://m.kidsvideo.example/vip"}) {
            client.onPageFinished(activity.webView, url);
            assertTrue(url, activity.mVV.isPlaying());
        }
        // Any other page finishing ends the video: mVV becomes null and the frame is hidden.
        client.onPageFinished(activity.webView, "http://m.example/home");
        assertNull(activity.mVV);
        assertEquals(View.GONE, activity.mFrameLayout.getVisibility());
    }

    @Test
    public void pauseResumeAndCloseDriveThePlayer() throws Exception {
        // A controller is built instead of calling launch() so the test can step the lifecycle
        // itself.
        ActivityController<YouxiaoActivity> controller = Robolectric.buildActivity(YouxiaoActivity.class).setup();
        YouxiaoActivity activity = play(controller.get(), "showFullScreenVideo", VIDEO, "t");
        controller.pause();
        assertFalse(activity.mVV.isPlaying());
        controller.resume();
        assertTrue(activity.mVV.isPlaying());

        // Kept in a local so the view can still be checked after destroy.
        BDCloudVideoView player = activity.mVV;
        controller.pause().stop().destroy();
        assertEquals(0, player.getDuration());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void adaptSrcScalesThePagesPlaceByTheScreen() {
        // The pixel width is the dp width times the density over 160, so w1280dp at hdpi is 1280 ·
        // 240 / 160 = 1920 px. Expected values are rounded, not truncated: 108 · 110 / 320 =
        // 37.125 gives 37, but 540 · 110 / 320 = 185.625 gives 186. A width of 1280 px falls in
        // the 110 band and 1800 px in the 160 band, so these rows pin both band edges.
        String[][] screens = {
                {"w960dp-h540dp-mdpi", "54,96,480,270"},    // 160 dpi: by width / 1920
                {"w1280dp-h720dp-hdpi", "72,128,640,360"},  // 240 dpi, 1920 px: by 160 / 240
                {"w900dp-h540dp-xhdpi", "54,96,480,270"},   // 320 dpi, 1800 to 1920 px: by 160 / 320
                {"w640dp-h360dp-xhdpi", "37,66,330,186"},   // 320 dpi, 1170 to 1280 px: by 110 / 320
                {"w720dp-h405dp-xhdpi", "47,84,420,236"},   // 320 dpi, 1280 to 1800 px: by 140 / 320
                {"w640dp-h360dp-xxhdpi", "25,44,220,124"},  // others: by 110 / dpi
        };
        for (String[] screen : screens) {
            // setQualifiers changes the configuration for later launches, so each activity is
            // created on the screen in that row.
            RuntimeEnvironment.setQualifiers(screen[0]);
            YouxiaoActivity activity = launch();
            // The fields are set directly, without a page call, so adaptSrc scales exactly these
            // four values. The first argument of assertEquals names the screen that fails.
            activity.top = 108;
            activity.left = 192;
            activity.width = 960;
            activity.height = 540;
            activity.adaptSrc();
            assertEquals(screen[0], screen[1], activity.top + "," + activity.left + "," + activity.width + "," + activity.height);
        }
    }
}
