/*
 * Keeps a stack of visited URLs in a WebView to give the app its own back navigation.
 * onPageStarted records each URL, and mIsLoading, cleared in onPageFinished, tells a redirect from
 * a new page. Example: from [A], opening B gives [A,B]; if B redirects to C before finishing, B is
 * popped and C pushed, giving [A,C]. popLastPageUrl then pops C and returns A.
 */
package com.melvelix.transunm.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Stack;

public class MyWebViewClient extends WebViewClient {
    private boolean mIsLoading;
    private final Stack<String> mUrls = new Stack<String>();
    private String mUrlBeforeRedirect;
    public MyWebViewClient() {
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A page starting while the last one is still loading is a redirect, so the URL being
        // redirected from is set aside.
        if (mIsLoading && mUrls.size() > 0) {
            mUrlBeforeRedirect = mUrls.pop();
        }
        recordUrl(url);
        mIsLoading = true;
    }

    private void recordUrl(String url) {
        // An empty URL or a repeat of the top is not pushed; instead the set-aside URL is put
        // back.
        if(!TextUtils.isEmpty(url) && !url.equalsIgnoreCase(getLastPageUrl()))
        {
            mUrls.push(url);
        }
        else
        {
            if(!TextUtils.isEmpty(mUrlBeforeRedirect))
            {
                mUrls.push(mUrlBeforeRedirect);
                mUrlBeforeRedirect = null;
            }
        }
    }

    private synchronized String getLastPageUrl() {
        return mUrls.size() > 0 ? mUrls.peek() : null;
    }


    /**
     * Pops the current URL and returns the one beneath it, or null with fewer than two entries. If
     * the current URL contains "calendar", returns null after popping it. If the earlier one
     * contains "calendar", the stack is emptied.
     */
    public String popLastPageUrl() {

        if (mUrls.size()>=2) {
            String tmpUrl=mUrls.pop();
            if (tmpUrl!=null&&tmpUrl.toLowerCase().contains("calendar")) {
                return null;
            }

            String url = mUrls.pop();
            if (url!=null&&url.toLowerCase().contains("calendar")) {
                mUrls.clear();
            }
            return url;
        }
        return null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.i("webview", url);

        if (url!=null && url.toLowerCase().contains("form")) {

        }

        if(mIsLoading) {
            mIsLoading = false;
        }

    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returns false, so the WebView loads every URL itself.
        return false;
    }

}
