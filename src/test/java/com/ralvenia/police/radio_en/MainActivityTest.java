package com.ralvenia.police.radio_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpServer;

import example.config.ConfigServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh folder per test serves as the config server's root, so no test sees another's config
     * file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set only by startWithConfig, so it stays null in tests that never fetch config.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // stop(0) closes at once, so the next test's server can bind loopback port 443 again.
        if (server != null) {
            server.stop(0);
        }
    }

    private MainActivity start() {
        // setup() runs create, start and resume, so the views, volume and window flags are in
        // place on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity startWithConfig(String json) throws Exception {
        // Served under the request path /ob/Police_Radio_en_JSON.html, since the server maps the
        // path onto this folder.
        File config = new File(folder.getRoot(), "ob/Police_Radio_en_JSON.html");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), json.getBytes("UTF-8"));
        server = ConfigServer.start(folder.getRoot().toPath());
        MainActivity activity = start();
        WebView ads = activity.findViewById(R.id.webView1);
        // Up to 100 rounds of idling the main looper and sleeping 50 ms, about 5 s in all. A
        // loaded URL on webView1 marks that the config has been applied. After the last round the
        // method returns anyway, and the test's assertions then fail.
        for (int i = 0; i < 100 && shadowOf(ads).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return activity;
    }

    /**
     * Ad1 and Ad3 percentages always sum to 100 and Ad2 is 0. For example, config(100, ...) gives
     * Ad1Percentage 100 and Ad3Percentage 0. newAdByMe is pasted in unescaped, so it must contain
     * no quote.
     */
    private static String config(int ad1Percentage, boolean marketBlock, String newAdByMe) {
        return "{\"Ad1Percentage\":" + ad1Percentage + ",\"Ad2Percentage\":0,\"Ad3Percentage\":" + (100 - ad1Percentage)
                + ",\"ad_link1\":\"http://ads1.example/\",\"ad_link2\":\"http://ads2.example/\",\"ad_link3\":\"http://ads3.example/\""
                + ",\"callAdMob\":false,\"market_block\":" + marketBlock + ",\"newPackge\":\"com.example.newer\""
                + ",\"newAdByMe\":\"" + newAdByMe + "\",\"adFalconEnable\":false}";
    }

    @Test
    public void startShowsScreenSetsVolumeAndKeepsScreenOn() {
        MainActivity activity = start();
        for (int id : new int[] {R.id.webView1, R.id.webView2, R.id.ADFalcon, R.id.ExitBtn, R.id.imageButton1, R.id.Rate}) {
            assertNotNull(activity.findViewById(id));
        }
        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer division: a maximum of 15 expects 7 + 5 = 12.
        assertEquals(max / 2 + max / 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void firstRunConfigPicksSlotShowsAdsAndMarketBlock() throws Exception {
        MainActivity activity = startWithConfig(config(100, true, "http://mine.example/"));
        // With Ad1 at 100 percent, a first run must pick slot 1 and store both the slot and its
        // link.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("AdLinkNumber", 0));
        assertEquals("http://ads1.example/", PreferenceManager.getDefaultSharedPreferences(activity).getString("adLink", null));
        WebView ads = activity.findViewById(R.id.webView1);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals("http://ads1.example/", shadowOf(ads).getLastLoadedUrl());
        assertEquals("http://mine.example/", shadowOf((WebView) activity.findViewById(R.id.webView2)).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.ADFalcon).getVisibility());

        // Calling the client directly stands in for a tap on a link inside the ad. The app must
        // hand the link to an outside ACTION_VIEW intent.
        shadowOf(ads).getWebViewClient().shouldOverrideUrlLoading(ads, "http://clicked.example/");
        Intent clicked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, clicked.getAction());
        assertEquals("http://clicked.example/", clicked.getDataString());

        // market_block true makes the app show this dialog. Its positive button opens the store
        // page of newPackge.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Sorry !!"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialog button clicks reach their listener through a posted message, so the looper must
        // run before the intent exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.example.newer", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void laterRunKeepsItsSlotAndHidesAnEmptyOwnAd() throws Exception {
        // Seeding isFirstRun false and slot 3 makes this a later run. The stored slot must win
        // over the config's 100 percent for Ad1, so ads3 is expected.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isFirstRun", false).putInt("AdLinkNumber", 3).apply();
        MainActivity activity = startWithConfig(config(100, false, ""));
        assertEquals("http://ads3.example/", shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.webView2).getVisibility());
        // Relies on Robolectric resetting its dialog record between tests. market_block false here
        // must raise no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void callButtonPlaysFromRandomPointThenPausesAndStopReleases() {
        // These three lines map any file-descriptor source to the key "the_sound" and give it 2000
        // ms in both the retriever and the player, so the app can read a duration and prepare the
        // sound.
        DataSource.setFileDescriptorTransform((fd, offset) -> "the_sound");
        ShadowMediaMetadataRetriever.addMetadata("the_sound", MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ImageButton call = activity.findViewById(R.id.imageButton1);

        // Each click moves one step: the first starts looping play with the stop icon, the second
        // pauses and restores the call icon, and the third releases the player.
        call.performClick();
        MediaPlayer player = activity.mp1;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(R.drawable.stopcall_selector, shadowOf(call.getDrawable()).getCreatedFromResId());

        call.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.call_button_selector, shadowOf(call.getDrawable()).getCreatedFromResId());

        call.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // mp1 is read again after the third click, so the check after stopping covers whatever
        // player the field then holds.
        player = activity.mp1;
        // Pausing and stopping the activity must release that player and clear the field.
        controller.pause().stop();
        assertNull(activity.mp1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(R.drawable.call_button_selector, shadowOf(call.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void exitButtonClearsCacheAndEnds() throws Exception {
        MainActivity activity = start();
        File cached = new File(activity.getCacheDir(), "cached.txt");
        // A file in the cache directory shows whether exit empties it.
        Files.write(cached.toPath(), new byte[] {1});
        activity.findViewById(R.id.ExitBtn).performClick();
        assertFalse(cached.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateButtonThanksAndOpensStore() {
        MainActivity activity = start();
        activity.findViewById(R.id.Rate).performClick();
        assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ralvenia.police.radio_en", store.getDataString());
    }

    @Test
    public void backKeyAsksBeforeExit() {
        MainActivity activity = start();
        // onKeyUp is called directly rather than through key dispatch.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit ?", shadowOf(dialog).getMessage().toString());
        // The negative button must only dismiss. Idling runs the posted click before the checks.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startedWithExitExtraEnds() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("Exit", true);
        // create() alone suffices: the Exit extra must make onCreate finish the activity.
        assertTrue(Robolectric.buildActivity(MainActivity.class, intent).create().get().isFinishing());
    }
}
