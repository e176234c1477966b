/*
 * Plays a looping radio sound from a random point and fills two web views with ad pages picked
 * from a JSON config fetched over the network. onCreate sets up push notifications, quits early on
 * an Exit extra or a brought-to-front launch, sets the volume, locks the orientation, then calls
 * getData and getViews. The config response is handled later in getJosonInfo, which picks an ad
 * slot, saves it in shared preferences and may call CallAdsense. onResume wires the buttons and
 * may reload the ad, and onStop releases the player. The static prefs, AdsLink and IsOnline are
 * shared with the response callbacks.
 */
package com.ralvenia.police.radio_en;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.onesignal.OneSignal;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Assigned in onCreate before getData runs, because getData and the response handler both read
     * and write it.
     */
    public static SharedPreferences prefs;

    /**
     * Cleared after the first successful config response; getData only sends a request while it is
     * true.
     */
    boolean Run = true;
    public static boolean IsOnline;
    WebView  Ads;
    public static String AdsLink;
    ImageButton Call;
    String ts = null;
    JSONObject JObj ;
    MediaPlayer mp1;
    /**
     * True while the call button is idle, so a tap starts playback; false while playing, so a tap
     * pauses. onStop resets it to true.
     */
    boolean BtnRec = true;
    /**
     * Which of the three ad links was chosen, saved under "AdLinkNumber". A value of 0 means none
     * is saved yet, which forces a new random draw.
     */
    int AdNumber = 0;
    Button exit,rate;
    boolean isFirstRun, AD,FirstAdCall = true,AdFalconEnable = false,firstAdRun =false;
    /**
     * Set when the config's callAdMob flag is false, so onResume reloads the ad page each time the
     * activity comes back.
     */
    private boolean callAdsenseOnResume=false;
    InstallReferrerClient referrerClient;


    @Override
    public void onCreate(final Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // OneSignal Initialization
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        OneSignal.setLocationShared(false);

        /* Stop the app when started with the "Exit" extra */
        try {
            // getExtras() returns null when the intent has no extras; the exception this causes is
            // swallowed, so a plain launch carries on.
            Bundle extras = getIntent().getExtras();
            boolean EndApp = extras.getBoolean("Exit");
            if (EndApp) {
                EndApp();
            }
        } catch (Exception ignored) {
        }
        /* Stop the app when it was brought to the front */
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // A launch flagged as brought-to-front ends the process instead of building the screen
            // again.
            try {
                EndApp();
            } catch (Exception ignored) {
            }
            return;
        }


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Integer division sets the volume to max/2 + max/3. For example, a maximum of 15 gives 7
        // + 5 = 12. Flags 0 means no volume UI is shown.
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2) + (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/3),
                0);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        /* install Referrer */
        try {
            // The referrer lookup completes in a callback; a failure to start it is only logged.
            installReferrer();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        /* Check if the user using landscape or portrait  */
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            /* User using Landscape */
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            /*User using portrait*/
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must be assigned before getData, which reads the saved ad state from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        getData();
        getViews();
    }


    /**
     * Connects to the install referrer service. On an OK response it reads the referrer URL, click
     * time, install start time and instant flag into locals. The connection is closed in
     * onDestroy.
     */
    private void installReferrer() throws RemoteException {
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Any other response code leaves nothing read.
                if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                    return;
                }
                try {
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    String referrerUrl = response.getInstallReferrer();
                    long referrerClickTime = response.getReferrerClickTimestampSeconds();
                    long appInstallTime = response.getInstallBeginTimestampSeconds();
                    boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Counts a network that is still connecting as online; no active network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /* Stop the App */
    public void EndApp(){
        // The cache directory contents are deleted before the process is killed.
        try {
            trimCache(MainActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
    }

    /**
     * Reads the saved ad state and, when online and Run is still true, requests the config
     * asynchronously. The results arrive in the callbacks below, after getData has returned.
     */
    @SuppressLint("CommitPrefEdits")
    public void getData()
    {
        isFirstRun = prefs.getBoolean("isFirstRun", true);
        AD = prefs.getBoolean("Mo3alemAd", true);
        AdNumber = prefs.getInt("AdLinkNumber",0);
        IsOnline = isOnline();

        if (Run && IsOnline)
        {
            if(isFirstRun)
            {
                // The first online run clears isFirstRun and saves a default ad link, so later
                // reads of "adLink" return a value.
                prefs.edit().putBoolean("isFirstRun", false).apply();
                prefs.edit().putString("adLink", "http://ads.example/").apply();
            }

            // The current Unix time in seconds is added as a query parameter, so each request URL
            // is different and a cached response is not reused.
            ts = Long.toString(System.currentTimeMillis() / 1000L);
            AsyncHttpClient client = new AsyncHttpClient();
            client.get("https://config.example/ob/Police_Radio_en_JSON.html?notimport=" + ts, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Run = false;
                    FirstAdCall = false;
                    JObj = response;
                    try {
                        getJosonInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Chooses the ad link, may load the top ad, shows a blocking update dialog when
                // asked, and fills the second web view. A missing JSON key throws and skips every
                // later step; onSuccess catches it.
                @SuppressLint("SetJavaScriptEnabled")
                private void getJosonInfo() throws JSONException
                {
                    AdsLink = prefs.getString("adLink", null);

                    // A new draw happens on first run or while no slot is saved. Otherwise the
                    // saved slot is kept, so the same install keeps the same ad source.
                    if(isFirstRun || AdNumber == 0)
                    {
                        // Final is uniform in 0..100 and the percentages form cumulative ranges.
                        // With 50, 30 and 20, a draw of 0..50 picks link 1, 51..80 picks link 2
                        // and 81..100 picks link 3. If the sum is below the draw, no branch
                        // matches, and AdNumber and AdsLink keep their earlier values.
                        int Final = (int) (Math.random() * 101);

                        int Adpercentage1= JObj.getInt("Ad1Percentage");
                        int Adpercentage2= JObj.getInt("Ad2Percentage");
                        int Adpercentage3= JObj.getInt("Ad3Percentage");
                        if (Final >= 0 && Final <= Adpercentage1) {
                            AdNumber = 1;
                            AdsLink = JObj.getString("ad_link1");

                        }
                        else if (Final > Adpercentage1 && Final <= (Adpercentage2 + Adpercentage1)) {
                            AdNumber = 2;
                            AdsLink = JObj.getString("ad_link2");

                        }
                        else if (Final > (Adpercentage2+Adpercentage1) && Final <= (Adpercentage3+Adpercentage2+Adpercentage1)) {
                            AdNumber = 3;
                            AdsLink = JObj.getString("ad_link3");

                        }
                        // Saving the slot means later launches skip the draw.
                        prefs.edit().putString("adLink", AdsLink).apply();
                        prefs.edit().putInt("AdLinkNumber",AdNumber).apply();
                    }
                    else
                    {
                        // An AdNumber outside 1..3 leaves AdsLink as the link read from prefs.
                        if (AdNumber == 1) {
                            AdsLink = JObj.getString("ad_link1");
                        }
                        else if(AdNumber == 2){
                            AdsLink = JObj.getString("ad_link2");

                        }
                        else if(AdNumber == 3){
                            AdsLink = JObj.getString("ad_link3");
                        }
                    }

                    if(!firstAdRun) {
                        // When callAdMob is false, the ad page loads now and again on every
                        // onResume through callAdsenseOnResume.
                        boolean AdMob = JObj.getBoolean("callAdMob");
                        if(!AdMob) {
                            callAdsenseOnResume = true;
                            CallAdsense();
                        }
                    }

                    // When market_block is true, a non-cancelable dialog appears. Its only button
                    // opens the store page for the package named by newPackge and then kills the
                    // process.
                    boolean mark = JObj.getBoolean("market_block");

                    if (mark) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("Sorry !!\nThis version no longer work must download the new version").setCancelable(false).setPositiveButton("download", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String Packge = null;
                                try {
                                    Packge = JObj.getString("newPackge");

                                    // The store-app scheme is tried first. If it throws, a toast
                                    // shows and the web store page opens instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Packge)));
                                } catch (Exception e) {
                                    Toast.makeText(MainActivity.this,"Error 2",Toast.LENGTH_SHORT).show();
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + Packge)));
                                }
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        builder.show();

                        }

                    if(!firstAdRun) {
                        if (IsOnline) {
                            // This default is used when newAdByMe is missing. An empty string
                            // hides the view instead of loading it.
                            String adress = "http://ads.example/";
                            try {
                                adress = JObj.getString("newAdByMe");
                            } catch (JSONException e) {
                                Toast.makeText(MainActivity.this,"Error 3",Toast.LENGTH_SHORT).show();
                            }

                            WebView ADweb = findViewById(R.id.webView2);
                            ADweb.setBackgroundColor(Color.TRANSPARENT);
                            // Returning true for ACTION_MOVE consumes drags so the page cannot
                            // scroll, while taps still reach the web view.
                            ADweb.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                                }
                            });
                            ADweb.getSettings().setJavaScriptEnabled(true);
                            ADweb.setVerticalScrollBarEnabled(false);
                            ADweb.setHorizontalScrollBarEnabled(false);
                            LinearLayout ADFalcon= findViewById(R.id.ADFalcon);

                            // The ADFalcon container is hidden whenever this online branch runs,
                            // whether or not the second ad loads.
                            ADFalcon.setVisibility(View.GONE);
                            if (adress.equals("")) {
                                ADweb.setVisibility(View.GONE);
                            } else {
                                ADweb.setVisibility(View.VISIBLE);
                                ADweb.loadUrl(adress);
                            }
                        }
                    }
                    // Read last, so it is only updated if every earlier key was present.
                    AdFalconEnable = JObj.getBoolean("adFalconEnable");

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // On a failed request adFalconEnable becomes true and Run stays true.
                    AdFalconEnable = true;
                }
            });

        }
    }

    /**
     * ButtonListeners in onResume and CallAdsense both depend on these fields being assigned.
     */
    public void getViews()
    {
        Ads = findViewById(R.id.webView1);
        exit = findViewById(R.id.ExitBtn);
        Call = findViewById(R.id.imageButton1);
        rate = findViewById(R.id.Rate);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back shows a confirm dialog: Yes ends the process, No dismisses it. Returning true for
        // every key-up marks them all as handled, so the default back behaviour does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Exit ?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        EndApp();
                    } catch (Exception ignored) {
                    }
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are reattached on every resume.
        ButtonListeners();

        if(callAdsenseOnResume)
            CallAdsense();

    }
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops and releases the player and restores the idle icon, so the next
        // tap starts fresh playback.
        Call.setImageResource(R.drawable.call_button_selector);
        BtnRec = true;
        if(mp1 != null) {
            if (mp1.isPlaying())
                mp1.stop();
            mp1.reset();
            mp1.release();
            mp1 = null;
        }
    }
    /**
     * Deletion errors are swallowed, so the cache may be only partly removed.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Deletes depth-first: children go before their directory, and the first failure returns
     * false. A plain file goes straight to delete().
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }


    @Override
    protected void onDestroy() {
        if (referrerClient != null) {
            // Closes the referrer connection opened in installReferrer.
            referrerClient.endConnection();

        }
        super.onDestroy();
    }

    public void ButtonListeners()
    {
        Call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // When idle, reads the clip length in ms and starts looped playback from a random
                // point within it. For example, a length of 60000 gives a start between 0 and
                // 60000.
                if(BtnRec)
                {
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

                    AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.the_sound);
                    metaRetriever.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
                    String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        metaRetriever.release();
                        afd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.v("duration full:", durationStr);
                    long value = Long.parseLong(durationStr);
                    int randomSeek = getRandomNumber(0, (int)value);
                    Log.v("duration randomSeek:", "" + randomSeek);

                    // Any previous player is released before a new one is created.
                    if (mp1 != null)
                        mp1.release();
                    mp1 = MediaPlayer.create(MainActivity.this, R.raw.the_sound);

                    // setLooping after start still applies when playback reaches the end.
                    mp1.seekTo(randomSeek);
                    mp1.start();
                    mp1.setLooping(true);
                    Call.setImageResource(R.drawable.stopcall_selector);
                    BtnRec = false;
                }
                else
                {
                    // A pause keeps mp1, but the next tap builds a new player at a new random
                    // point instead of resuming.
                    if(mp1.isPlaying())
                    {
                        mp1.pause();
                        Call.setImageResource(R.drawable.call_button_selector);
                        BtnRec = true;
                    }
                }
            }
        });
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    EndApp();
                } catch (Exception ignored) {
                }
            }
        });
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getBaseContext(), "Thank you", Toast.LENGTH_SHORT).show();
                try {
                    // The store app is tried first; if it throws, the browser store page opens.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralvenia.police.radio_en")));
                }catch (Exception e){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ralvenia.police.radio_en")));
                }
            }

        });
    }

    /**
     * Rechecks connectivity, then loads AdsLink into the top web view with caching off. When
     * offline or the link is empty, it hides the view instead. Callers reach it only after
     * getJosonInfo has set AdsLink.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void CallAdsense() {
        IsOnline = isOnline();

        if(IsOnline && !AdsLink.equals(""))
        {
            Ads.getSettings().setJavaScriptEnabled(true);
            Ads.setVisibility(View.VISIBLE);
            Ads.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            Ads.setBackgroundColor(Color.TRANSPARENT);

            Ads.loadUrl(AdsLink);
            Ads.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });

            // Open clicked links outside the app
            final WebViewClient webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Any navigation from the ad page opens in an external viewer, so the web view
                    // stays on the ad.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
            };
            Ads.setWebViewClient(webViewClient);

        }
        else {
            Ads.setVisibility(View.GONE);
        }
    }

    /**
     * Both bounds are inclusive: min 0 and max 5 yield 0..5. max - min + 1 must be positive for
     * nextInt.
     */
    private int getRandomNumber(int min, int max) {
        return (new Random()).nextInt((max - min) + 1) + min;
    }
}
