/*
 * Shows a page in a WebView under a title, with the title, url and html read from intent extras.
 * An html extra is loaded in place of the url when present. Known titles for the rules and shop
 * pages log analytics events, and the shop logs again each time a page finishes. A progress view
 * shows from the start of loading until onPageFinished hides it. Back walks the WebView history
 * before leaving, and the dots menu opens the current page in an external browser.
 */
package com.solvonex.animesik.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.solvonex.animesik.R;
import com.solvonex.animesik.util.DialogUtils;

public class WebActivity extends BaseMediaActivity {

    WebView webView;
    TextView titleView;
    View dotsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String headerText = getIntent().getStringExtra("header_text");

        String url = getIntent().getStringExtra("url");
        String html = getIntent().getStringExtra("html");
        setContentView(R.layout.web_activity);
        setupProgress();
        titleView = findViewById(R.id.web_title);
        webView = findViewById(R.id.web_activity_web_view);
        dotsView = findViewById(R.id.web_activity_dots);
        titleView.setText(headerText);

        findViewById(R.id.web_back).setOnClickListener(this::onBackClicked);

        // The header is matched against localized strings, so the events depend on the caller
        // passing exactly those resource texts.
        if (headerText.equals(getString(R.string.Rules))) {
            firebaseAnalytics.logEvent("view_rules", new Bundle());

        } else if (headerText.equals(getString(R.string.Our_Meme_Shop))) {
            firebaseAnalytics.logEvent("view_shop", new Bundle());

        }
        webView.getSettings().setJavaScriptEnabled(true);
        showProgress();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (headerText.equals(getString(R.string.Our_Meme_Shop))) {
                    firebaseAnalytics.logEvent("shop_loaded", new Bundle());
                }
                hideProgress();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        if (html != null) {
            // The base URL lets relative links and resources in the html resolve against the site.
            // The empty last argument is the history URL.
            webView.loadDataWithBaseURL("https://memeapp.example", html, "text/html", "UTF-8", "");
        } else {
            webView.loadUrl(url);
        }
        dotsView.setOnClickListener((v) -> {
            showOpenInBrowserDialog(v);
        });
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back steps through pages visited inside the WebView first and only closes the activity
        // when there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    private void showOpenInBrowserDialog(View v) {
        DialogUtils.showStyledPopupMenu(this,
                dotsView, (s) -> openInBrowser(s), getString(R.string.Open_in_browser));
    }

    /**
     * Opens the WebView's current URL, which may differ from the starting url after in-page
     * navigation. The menu title passed in is not read.
     */
    private void openInBrowser(String title) {
        firebaseAnalytics.logEvent("view_in_browser", new Bundle());
        openUrl(webView.getUrl());
    }

    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Unable_find_browser), Toast.LENGTH_LONG).show();
        }
    }
}
