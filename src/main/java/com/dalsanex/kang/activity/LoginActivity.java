/*
 * Shows a login form, posts the typed login and password to the site's /login address on a
 * background thread, and hands the outcome back to the starting activity as a result code. connect
 * checks both fields, does the HTTP round trip off the main thread, and passes the status and body
 * back through runOnUiThread to onSiteAnswer. A JSON answer with home_id stores it in the session
 * and returns RESULT_OK. One with redirect_url returns code 3 with that url as an extra. Anything
 * else shows a toast and leaves the form open for another try.
 */
package com.dalsanex.kang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalsanex.cocotarot.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import util.ServerUrls;
import util.SessionStore;

/**
 * Native login: the site checks login and password. Results for MainActivity:
 * RESULT_OK (home id kept in the session), 1 register, 2 lost password, 3 the page in "redirect_url".
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Both are filled in onCreate and read by connect, so they are null until onCreate has run.
     */
    public EditText login;
    public EditText password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        login = findViewById(R.id.login);
        password = findViewById(R.id.password);
        findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Register and lost password leave at once, without checking either field or
                // contacting the site; codes 1 and 2 carry no data intent.
                setResult(1);
                finish();
            }
        });
        findViewById(R.id.lost_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(2);
                finish();
            }
        });
    }

    /**
     * Validation stops at the first empty field, so with both empty only the login gets an error.
     * Text is not trimmed, so a lone space counts as filled.
     */
    public final void connect() {
        // The text is read here on the main thread because the views must not be touched from the
        // worker thread below.
        final String user = login.getText().toString();
        final String pass = password.getText().toString();
        if (user.isEmpty()) {
            login.setError(getString(R.string.field_required));
            return;
        }
        if (pass.isEmpty()) {
            password.setError(getString(R.string.field_required));
            return;
        }
        // Android forbids network calls on the main thread, so the request runs on its own thread
        // and only the result comes back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // status becomes -1 when connecting, writing or reading throws. answer stays null
                // unless the code is 200 and the body was read.
                int status;
                String answer = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(ServerUrls.instance.getFallbackUrl() + "/login").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        // Both values are URL-encoded, so a password such as a&b is sent as a%26b
                        // and cannot split the form into extra fields.
                        out.write(("login=" + URLEncoder.encode(user, "UTF-8")
                                + "&password=" + URLEncoder.encode(pass, "UTF-8")).getBytes("UTF-8"));
                    }
                    status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = connection.getInputStream()) {
                            // The \A delimiter matches only the start of input, so next() returns
                            // the whole body as a single token.
                            answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                        }
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    status = -1;
                }
                final int finalStatus = status;
                final String finalAnswer = answer;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSiteAnswer(finalStatus, finalAnswer);
                    }
                });
            }
        }).start();
    }

    /**
     * A 401 gets the refused message. Every other outcome without a usable key, such as no body, a
     * body with neither key, unreadable JSON or status -1, gets the unreachable one. home_id is
     * checked first, so an answer with both keys keeps the home id.
     */
    private void onSiteAnswer(int status, String answer) {
        try {
            if (answer != null) {
                JSONObject json = new JSONObject(answer);
                if (json.has("home_id")) {
                    // Stored before finish, and apply updates the in-memory preferences at once,
                    // so the caller finds the home id when it handles RESULT_OK.
                    new SessionStore(getApplicationContext()).setHomeId(json.getString("home_id"));
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                if (json.has("redirect_url")) {
                    setResult(3, new Intent().putExtra("redirect_url", json.getString("redirect_url")));
                    finish();
                    return;
                }
            }
        } catch (JSONException e) {
            // an unreadable answer is shown as an unreachable site
        }
        // Any status other than 200 leaves answer null, so only this line runs. For example, a
        // wrong password gives 401 and the refused text.
        Toast.makeText(this, status == HttpURLConnection.HTTP_UNAUTHORIZED
                ? R.string.login_refused : R.string.login_unreachable, Toast.LENGTH_LONG).show();
    }
}
