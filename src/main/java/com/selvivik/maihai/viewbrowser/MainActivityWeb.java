/*
 * Shows the app as one JavaScript-enabled WebView that loads the home_url string and exposes a
 * JsInteration object to page scripts as "android". Work the page asks for goes through
 * JsInteration.mHandler, which onCreate binds to the main looper. That way finishing the activity
 * (message 1001) and clearing the WebView cache (message 1003) run on the UI thread; other message
 * codes are ignored.
 */
package com.selvivik.maihai.viewbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

public class MainActivityWeb extends Activity {

    /**
     * Set in onCreate and read by toast, so toast needs an activity to have been created first.
     */
    public static MainActivityWeb main;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main = this;
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsInteration(), "android");
        setContentView(webView);
        //主线程处理网页js发来的消息
        JsInteration.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1001) {
                    finish();
                } else if (msg.what == 1003) {
                    webView.clearCache(true);
                }
            }
        };
        // Loaded only after the bridge and handler are in place, so scripts that call the bridge
        // as soon as the page starts find a handler.
        webView.loadUrl(getString(R.string.home_url));
    }

    //显示提示信息，任意线程可调用
    public static void toast(final String msg) {
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(main, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
