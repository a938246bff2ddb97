/*
 * Displays, in a WebView under a toolbar, the page whose URL and title come from the launching
 * intent's extras. onCreate reads both extras, makes the toolbar's up arrow act as back, loads the
 * URL and hides the progress bar once a page finishes. The three overrides give the base class its
 * theme code, compat value and layout resource.
 */
package lantevik.single.radio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import lantevik.single.radio.R;
import lantevik.single.radio.ifSupported.IsScreenshot;
import lantevik.single.radio.utils.AppCompat;
import lantevik.single.radio.utils.AppCompatActivity;
import lantevik.single.radio.utils.ApplicationUtil;

/**
 * Shows the page from the "web_url" extra inside the app, titled with the "page_title" extra.
 */
public class WebActivity extends AppCompatActivity {

    /**
     * Only hidden, by onPageFinished, and never shown again, so pages reached from links load
     * without it.
     */
    private ProgressBar pb_web;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Runs first in onCreate so that, when Constant.isScreenshot is set, the secure flag is on
        // the window before anything is shown.
        IsScreenshot.ifSupported(this);

        Intent intent = getIntent();
        String web_url = intent.getStringExtra("web_url");
        String page_title = intent.getStringExtra("page_title");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setTitle(page_title);

        pb_web = findViewById(R.id.pb_web);

        WebView webView = findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this WebView; the progress bar goes when the page has loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pb_web.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(web_url);
    }

    @Override
    public int setApplicationThemes() {
        // The code is copied into Callback by SharedPref.getThemeDetails(); 0 is the light Classic
        // theme.
        return ApplicationUtil.isTheme();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_web;
    }

}
