/*
 * Robolectric tests of the main activity, which shows the site in a web view. Each test builds a
 * fresh activity and checks, through the shadow web view, what it loads, with which headers, and
 * how its web view client and chrome client react to links, load errors, file pickers, permission
 * requests and progress. The static helpers are shared with the login tests. Tests write the
 * session preferences before start() whenever the new activity must see those values when it is
 * created.
 */
package com.dalsanex.kang.activity;

import static android.Manifest.permission.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must equal ServerUrls.SITE, since loaded urls are compared against it.
     */
    static final String SITE = "http://localhost:8080";

    /**
     * Same file name and mode as SessionStore, so writes here are what the activity reads, and the
     * activity's writes show up here.
     */
    static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    /**
     * Calls the client as a page link would; true means the activity handled the url itself
     * instead of letting the web view load it.
     */
    static boolean clickLink(MainActivity activity, String url) {
        return web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
    }

    /**
     * Idles the main looper after the click so work posted by the button's listener has run before
     * the caller asserts.
     */
    static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Grants the given permissions to the application, starts a new activity, and returns the last
     * batch it asked for.
     */
    static String[] permissionsAskedAtStartWith(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return shadowOf(start()).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void startShowsSplashFor4SecondsAndFollowsLifecycle() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("Mon espace", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.splash.getVisibility());
        assertEquals(View.GONE, activity.maintenanceLayout.getVisibility());
        // Still visible at 3900 ms and gone after 100 ms more, which pins the splash delay at 4
        // seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(View.VISIBLE, activity.splash.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, activity.splash.getVisibility());

        // Pause, resume and destroy of the activity are each expected to reach the web view.
        controller.pause();
        assertTrue(web(activity).wasOnPauseCalled());
        controller.resume();
        assertTrue(web(activity).wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertTrue(web(activity).wasDestroyCalled());
    }

    @Test
    public void startAsksEachMissingPermission() {
        // Grants accumulate across calls within this test, so each start shows the next missing
        // group. With nothing granted only INTERNET is asked for; with INTERNET granted, storage
        // and camera; with those, notifications.
        assertArrayEquals(new String[]{INTERNET}, permissionsAskedAtStartWith());
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}, permissionsAskedAtStartWith(INTERNET));
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, permissionsAskedAtStartWith(WRITE_EXTERNAL_STORAGE, CAMERA));
    }

    @Test
    public void homeLoadsFallbackOrSessionHomeWithHeaders() {
        // Every home load, whether of the bare site or of the session home, must carry these two
        // headers.
        Map<String, String> headers = Map.of("KANG-APP-MEDIA", "android", "KANG-APP-VERSION", "1.3.0");
        MainActivity activity = start();
        assertEquals(SITE, web(activity).getLastLoadedUrl());
        assertEquals(headers, web(activity).getLastAdditionalHttpHeaders());

        // commit writes synchronously, so the next activity sees the home id at creation and loads
        // the base url plus 4521/home/0.html instead of the bare site.
        session().edit().putString("home_id", "4521").commit();
        activity = start();
        assertEquals(SITE + "/4521/home/0.html", web(activity).getLastLoadedUrl());
        assertEquals(headers, web(activity).getLastAdditionalHttpHeaders());
    }

    @Test
    public void backGoesBackThenClosesMenuOrAsksToQuit() {
        MainActivity activity = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web(activity).setCanGoBack(true);
        // With history, the back key goes back exactly one page and is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web(activity).getGoBackInvocations());

        web(activity).setCanGoBack(false);
        // Without history, the activity evaluates a script asking for the menu's display value,
        // and the callback passed with it decides what happens.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("mobile_menu"));
        // evaluateJavascript returns strings JSON-quoted, so "block" arrives with its quotes. It
        // slides the menu closed through loadUrl and shows no dialog.
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"block\"");
        assertTrue(web(activity).getLastLoadedUrl().contains("#mobile_menu\").hide('slide'"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Any other value, here "none" and then the JSON null, leads to the quit dialog. The
        // negative button keeps the activity and the positive one finishes it.
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"none\"");
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionLinkOpensLoginOrSaysConnected() {
        // A 32-character passphrase and the connected flag are preset so the test can see the link
        // click clear them.
        session().edit().putString("passphrase", "p".repeat(32)).putBoolean("connected", true).commit();
        MainActivity activity = start();
        // The link is consumed rather than loaded, and both session values are already cleared
        // before the looper runs.
        assertTrue(clickLink(activity, SITE + "/connexionurlspecifique"));
        assertNull(session().getString("passphrase", null));
        assertFalse(session().getBoolean("connected", true));
        // The login screen is started through posted work, so the looper must run before it
        // appears.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);

        session().edit().putString("home_id", "4521").commit();
        // With a home id in the session, the same link only shows a toast. Peeking before and
        // after and getting the same object shows that no new activity was started.
        ShadowActivity.IntentForResult lastStarted = shadowOf(activity).peekNextStartedActivityForResult();
        clickLink(activity, SITE + "/connexionurlspecifique");
        ShadowLooper.idleMainLooper();
        assertEquals("Vous êtes bien connecté.", ShadowToast.getTextOfLatestToast());
        assertSame(lastStarted, shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void logoutClearsSessionAndReloadsHomeAfterOneSecond() {
        session().edit().putString("passphrase", "p".repeat(32)).putBoolean("connected", true).commit();
        MainActivity activity = start();
        clickLink(activity, SITE + "/logouturl");
        assertNull(session().getString("passphrase", null));
        assertFalse(session().getBoolean("connected", true));
        // The logout script runs at once; the reload of the site root waits for one second of
        // looper time.
        assertEquals("javascript: ajax_iframe('logout');", web(activity).getLastLoadedUrl());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SITE, web(activity).getLastLoadedUrl());
    }

    @Test
    public void linksDialPhonesAndLoadOthersWithHeaders() {
        MainActivity activity = start();
        // tel: links open the dialer through ACTION_DIAL with the same uri, and the web view loads
        // nothing.
        assertTrue(clickLink(activity, "tel:0102030405"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0102030405", dial.getDataString());

        assertTrue(clickLink(activity, SITE + "/tarots.html"));
        assertEquals(SITE + "/tarots.html", web(activity).getLastLoadedUrl());
        // Links on SITE load in the web view with the activity's extra headers.
        assertEquals(activity.getExtraHeaders(), web(activity).getLastAdditionalHttpHeaders());

        assertTrue(clickLink(activity, "https://example.org/page"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/page", outside.getDataString());
        // The last loaded url is still the site page, so the outside link went to ACTION_VIEW and
        // was not loaded in the web view.
        assertEquals(SITE + "/tarots.html", web(activity).getLastLoadedUrl());
    }

    @Test
    public void passphraseKeptOnlyFromSitePageWith32Characters() {
        MainActivity activity = start();
        // The page reaches the activity through the interface registered under the name HTMLOUT.
        MainActivity.PassphraseBridge page = (MainActivity.PassphraseBridge) web(activity).getJavascriptInterface("HTMLOUT");
        // 31 characters are ignored, while 32 are kept and set connected to true. Idling runs
        // whatever the bridge posts to the main thread.
        page.response("x".repeat(31));
        ShadowLooper.idleMainLooper();
        assertFalse(session().contains("passphrase"));
        page.response("x".repeat(32));
        ShadowLooper.idleMainLooper();
        assertEquals("x".repeat(32), session().getString("passphrase", null));
        assertTrue(session().getBoolean("connected", false));

        session().edit().clear().commit();
        // After the web view loads an address off the site, even a 32-character value is ignored,
        // so the check also depends on the current page's url.
        activity.webView.loadUrl("https://example.org/page");
        page.response("y".repeat(32));
        ShadowLooper.idleMainLooper();
        assertFalse(session().contains("passphrase"));
    }

    @Test
    public void loadErrorShowsMaintenanceOnlineOrRetryDialogOffline() {
        MainActivity activity = start();
        // Online, a load error hides the web view and shows the maintenance layout.
        web(activity).getWebViewClient().onReceivedError(activity.webView, -2, "down", SITE);
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.maintenanceLayout.getVisibility());

        activity = start();
        // With no active network the device looks offline, so the same error shows a retry dialog
        // instead of the maintenance layout.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        web(activity).getWebViewClient().onReceivedError(activity.webView, -2, "offline", SITE);
        assertEquals(View.GONE, activity.maintenanceLayout.getVisibility());
        assertEquals("Réessayer", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The home id is stored before retrying, so the retry reloads from the session: the base
        // url plus 4521/home/0.html.
        session().edit().putString("home_id", "4521").commit();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SITE + "/4521/home/0.html", web(activity).getLastLoadedUrl());

        web(activity).getWebViewClient().onReceivedError(activity.webView, -2, "offline", SITE);
        // The negative button of the offline dialog finishes the activity.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserHandsPickedFileOrPhotoOrNullToPage() {
        MainActivity activity = start();
        // One-element arrays let the lambdas record the page's value and the chooser intent that
        // was started.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> page = value -> received[0] = value;
        Intent[] chooser = new Intent[1];
        // Each run opens the chooser with null params and takes the intent the activity started
        // for result.
        Runnable openChooser = () -> {
            web(activity).getWebChromeClient().onShowFileChooser(activity.webView, page, null);
            chooser[0] = shadowOf(activity).getNextStartedActivityForResult().intent;
        };

        openChooser.run();
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // A result with data hands the page exactly that one uri.
        shadowOf(activity).receiveResult(chooser[0], Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/7")}, received[0]);

        openChooser.run();
        // A cancel hands the page null.
        shadowOf(activity).receiveResult(chooser[0], Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        // With a photo path set, RESULT_OK with no data, or with an intent lacking a uri, hands
        // the page the photo path parsed as a uri.
        activity.photoPath = "file:/sdcard/Pictures/img_1.jpg";
        openChooser.run();
        shadowOf(activity).receiveResult(chooser[0], Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.parse(activity.photoPath)}, received[0]);
        openChooser.run();
        shadowOf(activity).receiveResult(chooser[0], Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{Uri.parse(activity.photoPath)}, received[0]);
        // a result that reaches a new activity, with no page waiting for it
        shadowOf(activity).receiveResult(chooser[0], Activity.RESULT_CANCELED, null);
    }

    /**
     * grant writes the granted resources joined with commas into answer[0], and deny writes
     * "denied", so tests read the outcome from that slot.
     */
    static PermissionRequest pageAsks(String origin, String[] answer, String... resources) {
        return new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            public String[] getResources() {
                return resources;
            }

            public void grant(String[] granted) {
                answer[0] = String.join(",", granted);
            }

            public void deny() {
                answer[0] = "denied";
            }
        };
    }

    @Test
    public void microphoneRequestGrantedOnceRecordAudioIs() {
        MainActivity activity = start();
        String[] answer = {null};
        web(activity).getWebChromeClient().onPermissionRequest(pageAsks(SITE, answer, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        // Without RECORD_AUDIO held, the microphone request triggers a runtime permission request
        // with code 5, and the page gets no answer yet.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(answer[0]);
        // A grant (0 is PERMISSION_GRANTED) under code 5 gives the pending page request its audio
        // resource.
        activity.onRequestPermissionsResult(5, new String[]{RECORD_AUDIO}, new int[]{0});
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, answer[0]);

        // once held: the microphone alone, and only for the site's pages
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        web(activity).getWebChromeClient().onPermissionRequest(pageAsks(SITE, answer,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, answer[0]);
        web(activity).getWebChromeClient().onPermissionRequest(pageAsks("https://example.org", answer,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals("denied", answer[0]);
    }

    @Test
    public void progressBarShowsWhileLoading() {
        MainActivity activity = start();
        // Hidden before any progress, shown at 40, and hidden again at 100.
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        web(activity).getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        web(activity).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }
}
