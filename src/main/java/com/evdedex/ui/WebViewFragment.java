/*
 * Shows a web page inside a scroll view. onCreateView reads the address from the URL argument,
 * enables JavaScript and loads the page. Arguments containing URL must be set before the view is
 * created, since getArguments is read without a null check.
 */
package com.evdedex.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import in.agora.R;

public class WebViewFragment extends Fragment {
    public static final String URL = "URL";
    private String url;
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView view = (ScrollView) inflater.inflate(R.layout.webviewfragment, null);
        mWebView = (WebView)view.findViewById(R.id.webView);
        url = getArguments().getString(URL);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
        return view;
    }
}
