package com.obsalio;

import android.webkit.WebView;

/**
 * Callback for URL loading and page events of a web view, so you may catch the URLs for your use
 * cases if you use the URL for another purposes other than loading web content.
 */
public interface ObsalioWebViewCallback {

    /**
     * You may check the URL string and intercept it by validating.
     *
     * @param view The WebView that is initiating the callback.
     * @param url  The url to be loaded.
     * @return {@code false} to do the default process, {@code true} to intercept the behaviour.
     */
    boolean shouldOverrideUrlLoading(WebView view, String url);

    /**
     * Called when the page has been loaded.
     *
     * @param view The {@link WebView} that loaded the page.
     * @param url  The current url.
     */
    void onPageLoaded(WebView view, String url);

    /**
     * Called when the page content becomes visible.
     *
     * @param view The {@link WebView} that loaded the page.
     * @param url  The current url.
     */
    void onPageCommitVisible(WebView view, String url);

}
