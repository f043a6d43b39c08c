/*
 * Hosts a web page that lists messages for the signed-in user and keeps it current. onCreateView
 * builds the page URL from the Api credentials and registers an app-wide receiver that asks the
 * page to reload its messages; init then configures and loads the WebView. onResume triggers the
 * same reload and has the activity refresh its message count. The page can open a chat screen
 * through the TransunTMS JavaScript bridge, and onDestroy tears the WebView down and unregisters
 * the receiver.
 */
package com.melvelix.transunm.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melvelix.transunm.MainActivity;
import com.melvelix.transunm.Message3Activity;
import com.melvelix.transunm.R;
import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.Config;

public class Message3Fragment extends Fragment {
    private ProgressBar progressbar;
    private WebView web = null;
    private String url;
    /**
     * A broadcast with the message_ref action makes the page run its own reloadMsgs function
     * instead of reloading the whole URL.
     */
    BroadcastReceiver message_recver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            web.loadUrl("javascript:reloadMsgs()");
        }
    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_web, container, false);
        progressbar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Missing credentials fall back to "0" for the ids and an empty token, so the query string
        // keeps all its keys.
        String uid = Api.GetUid() == null ? "0" : Api.GetUid();
        String aid = Api.GetAid() == null ? "0" : Api.GetAid();
        String token = (Api.GetToken() == null ? "" : Api.GetToken());
        //url = <messages url>?uid=<uid>&token=<token>&aid=<school id>&p=<app type>&v=<version>
        url = Config.SERVER_URL + "monitor/messages3/"+Config.LANGUAGE+"?uid="+uid+"&token="+token+"&aid="+aid+"&p=ad&v=1";
        // log only the part before the query so the token stays out of the log
        Log.i("Webview",url.substring(0, url.indexOf('?')));
        web = (WebView)view.findViewById(R.id.webview);
        // The receiver is registered on the application context, so onDestroy unregisters it on
        // that same context.
        getActivity().getApplicationContext().registerReceiver(message_recver, new IntentFilter("com.melvelix.transunm.message_ref"));
        init();
        return view;
    }

    private void init() {
        try{
        //设置这个WebView是可以支持Javascript的
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        web.getSettings().setSupportMultipleWindows(false);
        web.getSettings().setAllowFileAccess(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new MyWebViewClient());
        // Page scripts can call gotoChat through an object named TransunTMS.
        web.addJavascriptInterface(new TransunTMSService(), "TransunTMS");
        web.requestFocusFromTouch();
        Log.i("Webview",url.substring(0, url.indexOf('?')));
         web.loadUrl(url);
            web.setWebChromeClient(new MyWebChromeClient());
        }catch (Exception e){
            Log.e("DIZ","Error captured:",e);
        }
    }

    @Override
    public void onResume() {
        // Reloads messages through the page script each time the fragment resumes, and asks
        // MainActivity to update its message count.
        web.loadUrl("javascript:reloadMsgs()");
        ((MainActivity) getActivity()).refreshMessageCount();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Blanks the page, detaches both clients and destroys the WebView. web is set to null so
        // later code can tell it is gone.
        if (web!=null) {
            web.clearHistory();
            web.clearCache(true);
            web.loadUrl("about:blank");
            web.freeMemory();
            web.setWebChromeClient(null);
            web.setWebViewClient(null);
            web.destroy();
            web = null;
            Log.e("timeout", "ondestroy2");
        }
        super.onDestroy();
        if(message_recver!=null){
            getActivity().getApplicationContext().unregisterReceiver(message_recver);
        }
    }

    private class MyWebChromeClient extends android.webkit.WebChromeClient {
        private WebChromeClient mWrappedClient;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d("Webview", "on page progress changed and progress is " + newProgress);
            // At 100 the bar hides; any lower value shows it again and updates the progress, so a
            // new load after completion brings the bar back.
            if (newProgress == 100) {
                progressbar.setVisibility(View.INVISIBLE);
            } else {
                if (progressbar.getVisibility() == View.INVISIBLE) {
                    progressbar.setVisibility(View.VISIBLE);
                }
                progressbar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }


    private class MyWebViewClient extends android.webkit.WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // keep navigation inside this WebView
            view.loadUrl(url);
            return true;
        }

    }


    /**
     * Methods annotated with JavascriptInterface can be called from the page. gotoChat opens
     * Message3Activity with the given uid stored under CHATKEY.
     */
    class TransunTMSService{

        @JavascriptInterface
        public void gotoChat(String uid){
            Intent intent=new Intent();
            intent.setClass(getActivity(), Message3Activity.class);
            intent.putExtra(Message3Activity.CHATKEY,uid);
            startActivity(intent);
        }
    }

    private static final String[] monthStrings_cn = {
            "一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一", "十二",
    };

    private static final String[] monthStrings_en = {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    };
}
