/*
 * Robolectric tests of the login screen, driven from a live main activity. Before each test, a
 * local HTTP server answering POST /login is started, a main activity is opened, and its
 * connection link is followed to capture the intent it starts for the login screen. Login
 * activities are then built from that intent and clicked through. Their result code and intent are
 * fed back into the main activity, so each test checks both what the login screen does and which
 * page the main activity then loads. The server is stopped after every test.
 */
package com.dalsanex.kang.activity;

import static android.os.Looper.getMainLooper;
import static com.dalsanex.kang.activity.MainActivityTest.SITE;
import static com.dalsanex.kang.activity.MainActivityTest.session;
import static com.dalsanex.kang.activity.MainActivityTest.start;
import static com.dalsanex.kang.activity.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalsanex.cocotarot.R;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    HttpServer site;
    MainActivity main;
    Intent loginIntent;

    @Before
    public void openLoginFromConnectionLink() throws Exception {
        // The server listens on loopback port 8080, matching SITE, the address the app posts its
        // login form to.
        site = SiteServer.start(8080, Paths.get("stubs/site/accounts.txt"));
        main = start();
        MainActivityTest.clickLink(main, SITE + "/connexionurlspecifique");
        // Idling runs the work the link click posted, so the login activity has been started
        // before the next line looks for it.
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // receiveResult later matches this intent to route each login result back under request
        // code 1.
        assertEquals(1, started.requestCode);
        loginIntent = started.intent;
    }

    @After
    public void stopSite() {
        // Without this, the next test's start could not bind port 8080 again.
        site.stop(0);
    }

    LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
    }

    /** Connects, waits for the site's answer, and hands the result to MainActivity. */
    LoginActivity connect(String user, String password) throws InterruptedException {
        // Each call builds a fresh login activity from the same captured intent.
        LoginActivity login = login();
        login.login.setText(user);
        login.password.setText(password);
        login.findViewById(R.id.connect).performClick();
        // Polls up to 250 times, 20 ms apart (about 5 seconds), idling the main looper each time
        // so the runOnUiThread callback can run. It stops as soon as the activity finishes or a
        // toast appears, the two ways onSiteAnswer ends.
        for (int i = 0; i < 250 && !login.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // The result is handed back even after a failure, when the code is still RESULT_CANCELED
        // and the intent null.
        returnResult(login);
        return login;
    }

    void returnResult(LoginActivity login) {
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    @Test
    public void goodPasswordKeepsHomeIdAndMainLoadsHome() throws Exception {
        // The test expects home id 4521 in the session and the main activity to load the base url
        // plus 4521/home/0.html.
        LoginActivity login = connect("marie", "tarot2026");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("4521", session().getString("home_id", null));
        assertEquals(SITE + "/4521/home/0.html", web(main).getLastLoadedUrl());
    }

    @Test
    public void refusedOrUnreachableSiteShowsErrorAndStays() throws Exception {
        // The server answers 401 to a wrong password, which gives the refused text. No result is
        // set, so the code stays RESULT_CANCELED.
        LoginActivity login = connect("marie", "wrong");
        assertEquals("Identifiant ou mot de passe incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertNull(session().getString("home_id", null));

        // Clearing the earlier toast keeps the wait loop in connect from stopping at once on it.
        ShadowToast.reset();
        // With the server stopped the connection fails, status becomes -1, and the unreachable
        // text is shown.
        site.stop(0);
        login = connect("marie", "tarot2026");
        assertEquals("Site injoignable, réessayez plus tard", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyFieldShowsErrorAndSendsNothing() {
        // No waiting is needed after these clicks, because an empty field returns before any
        // thread starts.
        LoginActivity login = login();
        login.password.setText("tarot2026");
        login.findViewById(R.id.connect).performClick();
        // Only the login gets an error here, because validation stops at the first empty field.
        assertEquals("Champ obligatoire", login.login.getError().toString());
        login.login.setText("marie");
        login.password.setText("");
        login.findViewById(R.id.connect).performClick();
        assertNotNull(login.password.getError());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerLostPasswordAndRedirectLoadTheirPages() throws Exception {
        LoginActivity login = login();
        // Codes 1 and 2 make the main activity load SITE plus /register and /lost_password.
        login.findViewById(R.id.register).performClick();
        returnResult(login);
        assertEquals(SITE + "/register", web(main).getLastLoadedUrl());

        login = login();
        login.findViewById(R.id.lost_password).performClick();
        returnResult(login);
        assertEquals(SITE + "/lost_password", web(main).getLastLoadedUrl());

        // This account's answer is a redirect_url, returned with code 3, and the main activity
        // loads that page.
        connect("invite", "bienvenue");
        assertEquals(SITE + "/bienvenue", web(main).getLastLoadedUrl());

        login = login();
        // Back finishes with the default RESULT_CANCELED, and the main activity is expected to
        // keep the page it already had.
        login.onBackPressed();
        returnResult(login);
        assertEquals(SITE + "/bienvenue", web(main).getLastLoadedUrl());
    }
}
