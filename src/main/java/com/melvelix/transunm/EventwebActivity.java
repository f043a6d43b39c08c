/*
 * Shows a server-hosted calendar page in a WebView and lets that page show or hide a native submit
 * button. onCreate wires the back and submit buttons, then init configures the WebView, registers
 * a JavaScript bridge, installs a client that hands mailto, geo and tel links to other apps, and
 * loads the page with the user id and token in the query. The back button walks back through the
 * page stack kept by that client before it closes the activity. A progress dialog opened in init
 * closes when the page reports full progress, and onDestroy tears the WebView down.
 */
package com.melvelix.transunm;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.Config;
import com.melvelix.transunm.util.MyWebViewClient;

public class EventwebActivity extends BaseActivity {

    private WebView web = null;
    private ProgressDialog prgDlg = null;
    private MyWebViewClient webViewClient;
    private Button smtbtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventweb);

        Button btn = (Button) findViewById(R.id.btnBack);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null result means the client has no earlier page to reload, so the activity
                // closes instead.
                String lastUrl = webViewClient.popLastPageUrl();

                if (lastUrl != null) {
                    web.loadUrl(lastUrl);
                } else {
                    finish();
                }
            }
        });
        smtbtn = (Button)findViewById(R.id.btn_op);
        // The button starts hidden and appears only when the page calls the bridge or native code
        // calls doShowSmtbtn.
        smtbtn.setVisibility(View.GONE);
        smtbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submitting runs the page's own saveChange script function; the button does no
                // native work itself.
                web.loadUrl("javascript:saveChange()");
            }
        });

        init();
    }

    /**
     * Page script calls these methods on a WebView background thread, not the main thread, so each
     * one posts its visibility change to the main looper instead of touching the view directly.
     */
    class BusChangeService {
        @JavascriptInterface
        public void showSmtbtn(){
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(smtbtn!=null) smtbtn.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void hideSmtbtn(){
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(smtbtn!=null) smtbtn.setVisibility(View.GONE);
                }
            });
        }
    }

    private void init() {

        try {
            web = (WebView) findViewById(R.id.webview);
            WebSettings webSettings = web.getSettings();
            webSettings.setJavaScriptEnabled(true);
            web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            web.getSettings().setSupportMultipleWindows(false);


            // Page script reaches the bridge under this name, for example as
            // busChangeService.showSmtbtn().
            web.addJavascriptInterface(new BusChangeService(), "busChangeService");

            webViewClient = new MyWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Trimming and lowercasing before the prefix test make inputs such as "
                    // TEL:..." match as well.
                    if (url != null) url = url.trim();
                    String lower = url != null ? url.toLowerCase() : null;
                    if (null != lower && (lower.startsWith("mailto:") || lower.startsWith("geo:") || lower.startsWith("tel:"))) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("DIZ", "Error captured:", e);
                        }
                        // True stops the WebView from loading these schemes itself, even when no
                        // app could take the intent. False lets the WebView load every other URL
                        // normally.
                        return true;
                    }
                    return false;
                }
            };
            web.setWebViewClient(webViewClient);
            web.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    Log.d("Webview", "on page progress changed and progress is " + progress);
                    // The dialog closes only at exactly 100; if the page never finishes, it stays
                    // up until onDestroy.
                    if (progress == 100 && null != prgDlg && prgDlg.isShowing()) {
                        // hide prgDlg
                        prgDlg.dismiss();
                    }
                }
            });


            web.requestFocusFromTouch();

            // The dialog is shown before loading starts so the progress callback has something to
            // dismiss.
            prgDlg = ProgressDialog.show(this, null, getString(R.string.server_loading));
            // A missing id becomes "0" and a missing token an empty string, so both query
            // parameters are always present.
            String uid = Api.GetUid() == null ? "0" : Api.GetUid();
            String strtoken = Api.GetToken() == null ? "" : Api.GetToken();

            String url = Config.SERVER_URL + "monitor/busChangeCalendar/" + Config.LANGUAGE + "?uid="+uid+"&token="+strtoken;
            web.loadUrl(url);
        } catch (Exception e) {
            Log.e("DIZ", "Error captured:", e);
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        Log.e("timeout","ondestroy");
        // The dialog is closed before the window goes away, since it still belongs to this
        // activity.
        if (prgDlg != null && prgDlg.isShowing()) prgDlg.dismiss();
        if (web != null) {
            web.clearHistory();
            web.clearCache(true);
            // The blank page and the cleared clients come before destroy, so no page callback
            // reaches the activity after teardown.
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
     * Does the same as the bridge's showSmtbtn but can be called from native code; posting to the
     * main looper makes it usable from any thread.
     */
    public void doShowSmtbtn() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(smtbtn!=null) smtbtn.setVisibility(View.VISIBLE);
            }
        });
    }

    public void doHideSmtbtn() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(smtbtn!=null) smtbtn.setVisibility(View.GONE);
            }
        });
    }
}
