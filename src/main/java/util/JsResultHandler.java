package util;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dalsanex.kang.activity.MainActivity;

/**
 * Takes the page's answer to "is mobile_menu shown?" after the back key:
 * shown, the menu is slid closed; else the activity asks whether to quit.
 */
public class JsResultHandler implements ValueCallback<String> {
    private final WebView webView;
    private final MainActivity activity;

    public JsResultHandler(WebView webView, MainActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String display) {
        if ("\"block\"".equals(display)) {
            webView.loadUrl("javascript:" + "(function ($) {$(\"#mobile_menu\").hide('slide', {direction: 'left'}, 100);})(jQuery);");
        } else {
            activity.requestQuit();
        }
    }
}
