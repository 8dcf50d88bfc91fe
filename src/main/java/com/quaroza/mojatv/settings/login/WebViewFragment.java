/*
 * Creates a new WebView on every onCreateView, with JavaScript enabled, and loads the address held
 * in the arguments. The fragment must be created with a Bundle, because getArguments() is
 * dereferenced without a check.
 */
package com.quaroza.mojatv.settings.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows the page of its "url" argument.
 */
public class WebViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // A plain WebViewClient keeps navigation to linked pages inside this view instead of
        // handing it to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }
}
