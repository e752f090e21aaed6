/*
 * Shows the privacy policy in a WebView. onCreate sets up the layout, toolbar and insets, each
 * onStart loads the fixed policy page, and onDestroy destroys the WebView before the activity
 * goes.
 */
package net.lormelix.notiarch;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.lormelix.util.Log;

/**
 * Activity showing privacy policy.
 */
public class APrivacy extends BaseActivity {

    public WebView webView;

    public APrivacy() {
        super(0);
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        Log.v("APrivacy", "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_privacy);

        setupToolbar(true);
        initRuntimeChecks();

        webView = findViewById(R.id.webContent);
    }

    @Override
    public final void onDestroy() {
        // Destroyed before super.onDestroy, so the WebView releases its resources while the
        // activity still exists.
        if(webView != null)
            webView.destroy();
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Log.v("APrivacy", "onOptionsItemSelected");
        if(item.getItemId() == android.R.id.home)
            finish();
        return false;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen loads the page again.
        webView.loadUrl("https://apps.example/privacy_notiarch.html");
    }
}
