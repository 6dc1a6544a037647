package com.britenia.zlzp.streaming.view;

import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView for the app's pages: pages open inside it, and file choosers reach onShowFileChooser.
 */
public class AndroidWebView extends WebView {

    public AndroidWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                return AndroidWebView.this.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
        });
    }

    /**
     * The default answers false, so the page gets no file.
     */
    protected boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }

    /**
     * Goes back one page when the history allows, and says whether it did.
     */
    public boolean checkAndGoBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }
}
