/*
 * Shows either the privacy policy or the terms of service in a WebView. The page comes from
 * bundled HTML assets, chosen by the PRIVACY_POLICY intent extra, and the header text is set to
 * match.
 */
package com.talleren;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.talleren.ui.AbstractFragmentActivity;

public class TermsOfServiceActivity extends AbstractFragmentActivity {

    private boolean privacyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        // A missing extra defaults to true, so the privacy policy is shown unless the caller
        // passes false.
        privacyPolicy = getIntent().getBooleanExtra("PRIVACY_POLICY", true);
        initUI();
        setStatusBar();
    }

    @Override
    public void initUI() {
        super.initUI();
        // The inherited right header button is hidden on this screen.
        ibtnRight.setVisibility(View.INVISIBLE);
        setHeaderTypeface();
        loadWebView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void loadWebView() {
        WebView mWebView = (WebView) findViewById(R.id.wv_terms_of_use);
        // JavaScript is enabled for the bundled pages.
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (privacyPolicy) {
            txtHeader.setText("Privacy Policy");
            mWebView.loadUrl("file:///android_asset/privacy_policy.html");
        } else {
            txtHeader.setText("Terms of Services");
            mWebView.loadUrl("file:///android_asset/terms_of_use.html");
        }
    }
}
