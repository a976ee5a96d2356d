/*
 * Hosts the app's web content in a single WebView and surrounds it with a timed splash overlay, a
 * maintenance overlay, runtime permission prompts and a top progress bar. Startup calls
 * reloadHome, which reads the stored home id, configures the WebView and loads either the personal
 * home page or the fallback page through the nested MainWebViewClient and MainWebChromeClient. The
 * view client routes navigation: special URLs drive login and logout, server hosts stay in the
 * WebView and other links go to outside apps. Injected script hands a 32-character passphrase to
 * PassphraseBridge, which stores it in the shared SessionStore. Results come back through numbered
 * request codes: 1 for login, 4 for file choosing and 5 for the record-audio permission.
 */
package com.dalsanex.kang.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.dalsanex.cocotarot.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

import util.JsResultHandler;
import util.NetworkUtils;
import util.ServerUrls;
import util.SessionStore;

public class MainActivity extends AppCompatActivity {
    /**
     * Launcher for the notification permission; the granted flag is received but nothing is done
     * with it.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), (Boolean granted) -> {
                // Handle the result if needed
            });
    public GifImageView splashGif;
    public static final String TAG = MainActivity.class.getName();

    public WebView webView;
    /**
     * Callback for a single picked file, answered only on the pre-Lollipop branch of
     * onActivityResult.
     */
    public ValueCallback<Uri> uploadMessage;
    /**
     * Pending answer to the page's file chooser; onActivityResult answers it with request code 4
     * and then clears it, and onShowFileChooser cancels it with null before replacing it.
     */
    public ValueCallback<Uri[]> uploadMessageLollipop;
    public SessionStore session;
    public RelativeLayout splash;
    public RelativeLayout maintenanceLayout;
    /**
     * Set by the 4000 ms timer in onCreate; until then updateSplashVisibility leaves the splash
     * visible.
     */
    public boolean splashDone = false;
    /**
     * "file:" URI of the temp file the camera writes into, used as the chooser result when the
     * camera returns no data string.
     */
    public String photoPath;
    public ProgressBar progressBar;
    /**
     * Time the last page load reached 100 percent, which onProgressChanged uses to keep the bar
     * hidden for the next 3000 ms.
     */
    public long lastProgressTime;

    public Handler mainHandler = new Handler();

    /**
     * Most recent WebView permission request; kept so onRequestPermissionsResult can answer it
     * after the system dialog closes, and replaced by each new request.
     */
    public PermissionRequest pendingPermissionRequest;

    public void requestQuit() {
        showQuitDialog();
    }

    /**
     * Explains the internet permission; allow requests it with code 2, which
     * onRequestPermissionsResult does not handle, and deny closes the activity.
     */
    public final void showInternetPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission)
                .setMessage(R.string.permission_internet)
                .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request de la permission internet
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.INTERNET}, 2);
                    }
                })
                .setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Arrêter l'appli si permission refusée
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Only on API 33 and above, and only when notifications are not yet granted, does this launch
     * the system prompt.
     */
    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                // When the system says a rationale is due, no prompt is launched at all.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                    // Tu peux afficher une boîte de dialogue ici
                } else {
                    permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    /**
     * Back is routed to the page's mobile menu check instead of closing the activity.
     */
    @Override
    public void onBackPressed() {
        this.checkMobileMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Views are looked up before reloadHome runs because the WebView clients later touch the
     * splash, maintenance layout and progress bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            requestNotificationPermission();
        }
        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.app_name));
        splashGif= findViewById(R.id.splashView);

        // After 4000 ms the splash is hidden no matter how far the page has loaded.
        int SPLASH_DISPLAY_TIME = 4000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        splashDone = true;
                        updateSplashVisibility();
                    }
                });
            }
        }, SPLASH_DISPLAY_TIME);
        progressBar = findViewById(R.id.progressBarTop);
        // Storage and camera are asked for together with request code 2 if either is missing, so
        // the camera option of the file chooser can write its photo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.
                    WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.CAMERA}, 2);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                // Si refus précédent, on affiche l'explication
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {
                    showInternetPermissionDialog();
                } else {
                    // Sinon, on demande directement
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, 2);
                }
            }


        }
        splash = findViewById(R.id.splash);
        // An empty click listener makes the overlay take taps so they do not reach the WebView
        // beneath it.
        splash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ne rien faire
            }
        });

        maintenanceLayout = findViewById(R.id.maintenanceLayout);


        // Same tap blocking for the maintenance overlay, which starts hidden and is shown by
        // onReceivedError.
        maintenanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rien
            }
        });

        maintenanceLayout.setVisibility(View.GONE);
        splash.setVisibility(View.VISIBLE);

        this.webView = findViewById(R.id.activity_main_webview);

        // Must come last: it needs the WebView and sets up the session that the rest of the
        // activity reads.
        this.reloadHome();

    }

    @Override
    public void onDestroy() {
        this.webView.destroy();
        super.onDestroy();
    }

    /**
     * Back walks the WebView history first; only at the first page does it fall through to the
     * menu check, and the key is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                this.checkMobileMenu();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        this.webView.onPause();
        super.onPause();
    }

    /**
     * Only request code 5 with its first permission granted answers the stored WebView request;
     * codes 2 and the notification prompt are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 5 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (this.pendingPermissionRequest != null) {
                    grantMicrophone(this.pendingPermissionRequest);
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.onResume();
    }

    /**
     * Runs on every reloadHome, so the view is looked up and configured again each time.
     */
    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
    public final void initWebSettings() {
        this.webView = findViewById(R.id.activity_main_webview);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setAllowContentAccess(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        // The name HTMLOUT is what the script injected in shouldInterceptRequest calls to reach
        // PassphraseBridge.response.
        this.webView.addJavascriptInterface(new PassphraseBridge(), "HTMLOUT");
    }

    /**
     * Fresh client instances are attached before each load, then the URL is requested with the app
     * headers.
     */
    public final void loadUrlWithClients(String url) {
        Log.d(TAG, "loadURI: " + url);
        this.webView.setWebViewClient(new MainWebViewClient());
        this.webView.setWebChromeClient(new MainWebChromeClient());
        webView.loadUrl(url, getExtraHeaders());
    }

    /**
     * Yes destroys the WebView and finishes the activity; No only closes the dialog.
     */
    public final void showQuitDialog() {
        (new AlertDialog.Builder(this)).setTitle(R.string.diag_quit_title)
                .setMessage(R.string.diag_quit_text).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        MainActivity.this.webView.destroy();
                        MainActivity.this.finish();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Reads the display style of the page element with id mobile_menu and hands the string result
     * to JsResultHandler together with the WebView and this activity.
     */
    public final void checkMobileMenu() {
        this.webView.evaluateJavascript("(function(){ins=document.getElementById(\"mobile_menu\") ; return ins.style.display})();", new JsResultHandler(this.webView, this));
    }

    public final void onOfflineFallback() {
    }

    /**
     * Builds a prefix of "img_", the current time as yyyyMMdd_HHmmss and "_"; createTempFile adds
     * a unique part and the ".jpg" suffix in the public Pictures folder.
     */
    public final File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat")
        String imageFileName = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        return File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    /**
     * A new map on each call, sent with the first load and with every server-page navigation in
     * shouldOverrideUrlLoading.
     */
    public final Map<String, String> getExtraHeaders() {
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("KANG-APP-MEDIA", "android");
        extraHeaders.put("KANG-APP-VERSION", "1.3.0");
        return extraHeaders;
    }

    /**
     * A new SessionStore is built on each call so the latest stored home id decides the start
     * page.
     */
    public final void reloadHome() {
        this.session = new SessionStore(this.getApplicationContext());
        this.initWebSettings();
        if (this.session.getHomeId() != null) {
            // For home id 42 the URL becomes the base URL followed by "42/home/0.html".
            String home = ServerUrls.instance.getBaseUrl() + this.session.getHomeId() + "/home/0.html";
            Log.d(TAG, "tryAgain HOME_CONNECT: " + home);
            loadUrlWithClients(home);
        } else {
            // if no home_id: go to web login page in order to get it !
            Log.d(TAG, "tryAgain HOME_NOT_CONNECT: " + ServerUrls.instance.getFallbackUrl());
            loadUrlWithClients(ServerUrls.instance.getFallbackUrl());
            onOfflineFallback();
        }
    }

    /**
     * True only when the URL's host equals, ignoring case, the host of the base URL or of the
     * fallback URL.
     */
    private boolean isServerPage(String url) {
        if (url == null) {
            return false;
        }
        // Opaque URLs such as "tel:123" or "javascript:..." have no host, so they are never
        // treated as server pages.
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        String baseHost = Uri.parse(ServerUrls.instance.getBaseUrl()).getHost();
        String fallbackHost = Uri.parse(ServerUrls.instance.getFallbackUrl()).getHost();
        return host.equalsIgnoreCase(baseHost) || host.equalsIgnoreCase(fallbackHost);
    }

    /**
     * Grants a site page the microphone alone; other origins and resources are denied
     */
    public final void grantMicrophone(PermissionRequest request) {
        // A server-host request for audio and video gets audio only; any request from another
        // host, or one without audio capture, is denied.
        if (isServerPage(request.getOrigin().toString())
                && Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            request.deny();
        }
    }

    /**
     * Hands the intent to another app; if none can take it, the failure is only logged and the
     * WebView stays where it is.
     */
    public final void startOutside(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app opens " + intent.getData(), e);
        }
    }

    /**
     * Hides the splash only after the timer has set splashDone; calls before that do nothing.
     */
    public final void updateSplashVisibility() {
        if (splashDone ) {
            splash.setVisibility(View.GONE);
        }
    }

    /**
     * Handles returns from LoginActivity (code 1) and from the file chooser (code 4).
     */
    @Override
    @SuppressLint("NewAPI")
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri[] result = null;
        // Result codes from the login screen: 1 opens the fallback register page, 2 the lost
        // password page, 3 the redirect_url extra.
        if (requestCode == 1) {
            String home = "";
            switch (resultCode) {
                case 1:
                    home = ServerUrls.instance.getFallbackUrl() + "/register";
                    break;
                case 2:
                    home = ServerUrls.instance.getFallbackUrl() + "/lost_password";
                    break;
                case 3:
                    home = intent.getStringExtra("redirect_url");
                    break;
                // RESULT_OK is -1, so it lands here and loads the home page for the stored id; a
                // cancel (0) returns without loading anything.
                default:
                    if (resultCode == RESULT_OK) {
                        if (this.session.getHomeId() != null) {
                            Log.d(TAG, "onActivityResult, CONNECT_INTERNET: RESULT_OK; loadUri home connected ");
                        }
                        Log.d(TAG, "->>: " + ServerUrls.instance.getBaseUrl() + this.session.getHomeId() + "/home/0.html");
                        home = ServerUrls.instance.getBaseUrl() + this.session.getHomeId() + "/home/0.html";
                    } else {
                        return;
                    }
            }
            loadUrlWithClients(home);
        } else if (requestCode == 4) {
            // The file chooser path; without a pending callback there is nobody to answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (this.uploadMessageLollipop == null) {
                    return;
                }
                if (resultCode == RESULT_OK) {
                    // A camera given EXTRA_OUTPUT may return no intent, so the temp photo path
                    // stands in; a picked file comes back as the data string.
                    if (intent == null) {
                        if (this.photoPath != null) {
                            result = new Uri[]{Uri.parse(this.photoPath)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            result = new Uri[]{Uri.parse(dataString)};
                        } else if (this.photoPath != null) {
                            result = new Uri[]{Uri.parse(this.photoPath)};
                        }
                    }
                }
                // Called on cancel too, with null, and then cleared so the page can open a chooser
                // again.
                this.uploadMessageLollipop.onReceiveValue(result);
                this.uploadMessageLollipop = null;
            } else if (this.uploadMessage != null) {
                Uri resultUri = null;
                if (!(intent == null || resultCode != RESULT_OK)) {
                    resultUri = intent.getData();
                }
                this.uploadMessage.onReceiveValue(resultUri);
                this.uploadMessage = null;
            }
        }
    }

    /**
     * Decides how navigation, page errors and page completion are handled for the WebView.
     */
    public class MainWebViewClient extends WebViewClient {
        public MainWebViewClient() {
        }

        /**
         * Acts only while the splash is still showing, and then hides it only if the timer has
         * already run.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (splash.getVisibility() == View.VISIBLE) {
                updateSplashVisibility();
            }
        }

        /**
         * Online but failing means the server is unreachable, so the maintenance layout replaces
         * the WebView; offline shows a dialog whose retry calls reloadHome and whose quit destroys
         * the WebView and finishes.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (NetworkUtils.isOnline(getApplicationContext())) {
                // Serveur inaccessible => afficher l'image
                webView.setVisibility(View.GONE);
                maintenanceLayout.setVisibility(View.VISIBLE);
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.diag_internet_title)
                                .setMessage(R.string.diag_internet_text)
                                .setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        reloadHome();
                                    }
                                })
                                .setNegativeButton("Quitter", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        webView.destroy();
                                        finish();
                                    }
                                })
                                .show();
                    }
                });
            }
        }

        /**
         * This callback runs off the UI thread, so the script load is posted to the WebView; null
         * lets each request load normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            //called for all requests, including HTTPS requests, but not javascript ones...
            //injection js for passphrase
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Binds a jQuery ajaxComplete handler that reads the inner HTML of
                    // kang_mobile_passphrase and passes it to HTMLOUT.response.
                    webView.loadUrl("javascript:$(document).ajaxComplete(function (event, resp, settings ) { var pass = document.getElementById('kang_mobile_passphrase');HTMLOUT.response(pass.innerHTML); });");
                }
            });

            return null;
        }

        /**
         * Every branch returns true, so the WebView never follows a link on its own; server pages
         * are reloaded here with the extra headers.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The login marker URL first drops the passphrase and the connected flag; without a
            // home id, popups and the menu are closed and the login screen is opened.
            if (url.contains("connexionurlspecifique")) {
                session.setPassphrase(null);
                session.setConnected(false);
                if (MainActivity.this.session.getHomeId() == null) {
                    Log.d(TAG, "connexionurlspecifique, not connected");
                    // closing popups if present
                    view.loadUrl("javascript:" + " popup_close();");
                    // closing menu
                    webView.loadUrl("javascript:" + "(function ($) {$(\"#mobile_menu\").hide('slide', {direction: 'left'}, 100);})(jQuery);");
                    // Launching through the handler lets the page scripts queued just before run
                    // before LoginActivity starts with request code 1.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    });
                } else {
                    Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.well_connected), Toast.LENGTH_SHORT).show();
                }
            } else if (url.contains("logouturl")) {
                // Logout clears the session, deletes the messaging token and runs the page's
                // logout call.
                Log.d(TAG, "logouturl, disconnection");
                session.setPassphrase(null);
                session.setConnected(false);
                FirebaseMessaging.getInstance().deleteToken();
                view.loadUrl("javascript:" + " ajax_iframe('logout');");
                // The 1000 ms delay gives the page logout call time to run before reloadHome
                // replaces the page.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadHome();
                            }
                        });
                    }
                }, 1000);
            } else if (url.startsWith("tel:")) {
                // Phone links open the dialer and the current page is reloaded instead of
                // following the link.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startOutside(dialIntent);
                view.reload();
                return true;
            } else if (!isServerPage(url)) {
                // Any host that is not the base or fallback host is opened by an outside app.
                startOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                // Server pages are loaded again by hand so the extra headers go with each
                // navigation.
                view.loadUrl(url, getExtraHeaders());
            }
            return true;
        }

    }

    /**
     * Handles page permission requests, load progress and file choosing for the WebView.
     */
    public class MainWebChromeClient extends WebChromeClient {
        public MainWebChromeClient() {
        }

        /**
         * Asks for the record-audio permission on behalf of the request's origin
         *
         * @param request PermissionRequest
         */
        private void grantAudioPermission(final PermissionRequest request) {
            // Request code 5 ties the result back to onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                askForPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, 5);
            }
        }

        /**
         * Ask permission
         */
        public void askForPermission(String origin, String permission, int requestCode) {
            // The origin is only logged; the request actually answered is the stored
            // pendingPermissionRequest.
            Log.d("WebView", "inside askForPermission for" + origin + "with" + permission);
            if (ContextCompat.checkSelfPermission(MainActivity.this.getApplicationContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission)) {
                    //do nothing
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, requestCode);
                }
            } else {
                // When the app already holds the permission, the stored request is answered at
                // once without a system dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    grantMicrophone(pendingPermissionRequest);
                }
            }
        }

        /**
         * The request is stored first so onRequestPermissionsResult can reach it after the
         * asynchronous system prompt.
         */
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            pendingPermissionRequest = request;
            runOnUiThread(() -> grantAudioPermission(request));
        }

        /**
         * The bar appears only for an unfinished load that starts more than 3000 ms after the last
         * one finished; for example, a load 1 s after the previous one reached 100 keeps the bar
         * hidden, though its progress is still set.
         */
        @Override
        public void onProgressChanged(WebView view, int progressValue) {
            if (progressValue < 100 && progressBar.getVisibility() == ProgressBar.GONE && System.currentTimeMillis() - lastProgressTime > 3000) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
            progressBar.setProgress(progressValue);
            if (progressValue == 100) {
                progressBar.setVisibility(ProgressBar.GONE);
                lastProgressTime = System.currentTimeMillis();
            }
        }

        /**
         * Offers a chooser with a file picker and, when a camera app and temp file are available,
         * a camera option; the result arrives in onActivityResult with code 4.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An earlier unanswered callback gets null so its page stops waiting before it is
            // replaced.
            if (MainActivity.this.uploadMessageLollipop != null) {
                MainActivity.this.uploadMessageLollipop.onReceiveValue(null);
            }
            MainActivity.this.uploadMessageLollipop = filePathCallback;
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is built only if some app can handle image capture.
            if (cameraIntent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = MainActivity.this.createImageFile();
                    cameraIntent.putExtra("PhotoPath", MainActivity.this.photoPath);
                } catch (IOException ex) {
                    Log.e(MainActivity.TAG, "Image file creation failed", ex);
                }
                // Without a temp file for the camera to write into, the camera option is dropped
                // and only the file picker remains.
                if (photoFile != null) {
                    MainActivity.this.photoPath = "file:" + photoFile.getAbsolutePath();
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    cameraIntent = null;
                }
            }
            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.setType("*/*");
            // Camera intents are passed as extra initial choices next to the main content picker.
            Intent[] intentArray = cameraIntent != null ? new Intent[]{cameraIntent} : new Intent[0];
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            MainActivity.this.startActivityForResult(chooserIntent, 4);
            return true;
        }
    }

    /**
     * Object exposed to page script as HTMLOUT; it receives the passphrase read by the injected
     * ajaxComplete handler.
     */
    public class PassphraseBridge {
        public PassphraseBridge() {
        }

        /**
         * Page script calls this on a background thread rather than the UI thread.
         */
        @JavascriptInterface
        public void response(String passphrase) {
            // Only a non-null value of exactly 32 characters is accepted; anything else is
            // ignored.
            if (passphrase != null && passphrase.length() == 32) {
                // Posting to the WebView lets getUrl run on the UI thread, and the session is
                // updated only while a server-host page is shown.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isServerPage(webView.getUrl())) {
                            session.setPassphrase(passphrase);
                            session.setConnected(true);
                        }
                    }
                });
            }
        }
    }

}
