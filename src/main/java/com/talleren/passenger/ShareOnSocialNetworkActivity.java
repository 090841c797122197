/*
 * Offers sharing to Facebook or Twitter from two buttons. During initUI, CheckForFBNativeApp asks
 * the package manager which activities can receive a plain-text share and records whether the
 * Facebook app is among them; setListeners then reads that flag, so it has to run after the check.
 * With the app present the Facebook button hands the launching intent to FacebookShareDelegate,
 * otherwise it opens the store page for the app, while the Twitter button always uses the
 * TwitterShareListener built in initUI.
 */
package com.talleren.passenger;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talleren.R;
import com.talleren.facebook.FacebookShareDelegate;
import com.talleren.twitter.TwitterShareListener;
import com.talleren.ui.AbstractFragmentActivity;

import java.util.List;

public class ShareOnSocialNetworkActivity extends AbstractFragmentActivity {

    /**
     * Set only by CheckForFBNativeApp and read once when listeners are attached, so installing the
     * app while this screen is open does not change what the button does.
     */
    private boolean isFacebookApp = false;
    private Button btnFbShare,btnTwitterShare;
    private Bundle saveInstanceState;
    private TwitterShareListener twitterShareListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        saveInstanceState = savedInstanceState;
        setContentView(R.layout.activity_share);
        initUI();
    }

    @Override
    public void initUI() {
        super.initUI();
        txtNotificationCount.setVisibility(View.GONE);

        // Created before setListeners, which attaches this same instance to the Twitter button.
        twitterShareListener = new TwitterShareListener(
                ShareOnSocialNetworkActivity.this, "", this);
        txtHeader.setText(getResources().getString(R.string.header_share));
        btnFbShare = (Button) findViewById(R.id.btn_share_on_fb);
        btnTwitterShare = (Button) findViewById(R.id.btn_share_on_twitter);

        CheckForFBNativeApp();
        setListeners();
        setStatusBar();
        setHeaderTypeface();
    }

    private class ShareListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            FacebookShareDelegate facebookShareDelegate = new FacebookShareDelegate(ShareOnSocialNetworkActivity.this);
            // The launching intent is forwarded unchanged, giving the delegate the extras this
            // screen was started with.
            facebookShareDelegate.onMessengerButtonClicked(getIntent());
        }
    }

    private void setListeners() {

        btnTwitterShare.setOnClickListener(twitterShareListener);
        if (isFacebookApp)
            btnFbShare.setOnClickListener(new ShareListener());
        else{
            btnFbShare.setOnClickListener(new FBGoogleMarketListener());
        }
    }

    private void CheckForFBNativeApp(){
        // Checks whether the Facebook app is installed and can handle a text share
        String urlToShare = "http://app.example/share/";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, urlToShare);

        boolean facebookAppFound = false;
        // Flag 0 adds no extra filtering; each match gets a lowercase package-name prefix test,
        // and the loop stops at the first hit.
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                facebookAppFound = true;
                break;
            }
        }
        if (!facebookAppFound) {
            isFacebookApp = false;
        }else{
            isFacebookApp = true;
        }
    }

    private class FBGoogleMarketListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Opens the store details page for the Facebook app package instead of sharing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.katana"));
            startActivity(intent);
        }
    }

}
