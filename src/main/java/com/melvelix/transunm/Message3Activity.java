/*
 * Shows a server message-detail page for the key passed in the CHATKEY intent extra. onCreate
 * builds the page URL from the user id, account id, token and key, but sets up the WebView only
 * when a key is present. Through the TransunTMS bridge, the page can replace the screen title.
 * Links on the page's own origin stay in the WebView, while other links go to external apps. A
 * progress bar tracks loading, and the back key steps back through the page history before
 * leaving.
 */
package com.melvelix.transunm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.Config;

public class Message3Activity  extends BaseActivity {
    /**
     * This is the extra name callers put the key under when starting this activity.
     */
    public static String CHATKEY = "CHATKEY";
    private WebView web = null;
    private String url;
    private ProgressBar progressbar;
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webtitle);
        Intent it = getIntent();
        key = it.getStringExtra(CHATKEY);
        TextView titlectv = (TextView)findViewById(R.id.txtTitle);
        titlectv.setText(getString(R.string.title_message));

        progressbar = (ProgressBar) findViewById(R.id.progressBar);
        Button btn = (Button)findViewById(R.id.btnBack);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String uid = Api.GetUid() == null ? "0" : Api.GetUid();
        String aid = Api.GetAid() == null ? "0" : Api.GetAid();
        String strtoken = Api.GetToken() == null ? "" : Api.GetToken();
        url = Config.SERVER_URL + "monitor/messages3detail/" + Config.LANGUAGE + "?uid="+uid+"&aid="+aid+"&token="+strtoken+"&p=ad&v=1&keyword="+key;
        // Without a key the WebView is never configured or loaded, so only the title and back
        // button work.
        if(key != null) {
            init();
        }

    }

    private void init() {
        try {
            web = (WebView) findViewById(R.id.webview);
            WebSettings webSettings = web.getSettings();
            webSettings.setJavaScriptEnabled(true);
            web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            web.getSettings().setSupportMultipleWindows(false);
            web.getSettings().setAllowFileAccess(true);
            web.getSettings().setDomStorageEnabled(true);

            web.setWebViewClient(new MyWebViewClient());
            web.addJavascriptInterface(new TransunTMSService(), "TransunTMS");
            web.requestFocusFromTouch();

            web.loadUrl(url);
            web.setWebChromeClient(new MyWebChromeClient());
        } catch (Exception e) {
            Log.e("DIZ", "Error captured:", e);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks back through page history while any exists; only then does the
        // default handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) {
            web.goBack();// 返回前一个页面
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }


    /**
     * Page script calls TransunTMS.setChatWith(title) to replace the native title text.
     */
    class TransunTMSService {
        @JavascriptInterface
        public void setChatWith(final String title){
            // the page calls this on its own thread; the title is set on the main thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView titlectv = (TextView)findViewById(R.id.txtTitle);
                    titlectv.setText(title);
                }
            });
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        Log.e("timeout","ondestroy");
        if (web != null) {
            web.clearHistory();
            web.clearCache(true);
            web.loadUrl("about:blank");
            web.freeMemory();
            web.setWebChromeClient(null);
            web.setWebViewClient(null);
            web.destroy();
            web = null;
            Log.e("timeout","ondestroy2");
        }
        setContentView(R.layout.view_null);
        super.onDestroy();
    }


    /**
     * Scheme and host are compared ignoring case, and the port must match exactly. A target that
     * differs only in host letter case matches. A target with another scheme does not match, nor
     * one with an explicit port where the base has none, since getPort gives -1 for an absent
     * port.
     */
    private boolean isSameOrigin(String target) {
        if (target == null) return false;
        Uri base = Uri.parse(Message3Activity.this.url);
        Uri uri = Uri.parse(target);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Same-origin links load in this WebView, and all others go to an ACTION_VIEW intent.
            // Returning true in both cases keeps the WebView from loading the URL on its own.
            if (isSameOrigin(url)) {
                view.loadUrl(url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Log.e("DIZ", "Error captured:", e);
                }
            }
            return true;
        }
    }
    private class MyWebChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int progress) {
            Log.d("Webview", "on page progress changed and progress is " + progress);
            // At 100 the bar is hidden; any lower value shows it again and updates its level.
            if (progress == 100) {
                progressbar.setVisibility(View.INVISIBLE);
            } else {
                if (progressbar.getVisibility() == View.INVISIBLE) {
                    progressbar.setVisibility(View.VISIBLE);
                }
                progressbar.setProgress(progress);
            }

            super.onProgressChanged(view, progress);
        }
    }

}
