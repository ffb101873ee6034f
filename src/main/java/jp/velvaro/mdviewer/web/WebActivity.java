/*
 * Displays the web page named by the intent's data URI in a WebView, sending an extra request
 * header with the initial load. When a close label is supplied, a footer toolbar gets a close item
 * that finishes the screen with RESULT_OK. The WebViewClient callbacks share the hasError flag:
 * onPageStarted clears it and shows the progress view, onReceivedError sets it and fills in the
 * message, and onPageFinished uses it to choose between the page and the error panel. The retry
 * button reloads the page, and the back key walks WebView history before leaving the screen.
 */
package jp.velvaro.mdviewer.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.velvaro.mdviewer.R;

/**
 * 外部Webサイト閲覧用画面.
 *
 */
public class WebActivity extends Activity {

    private static final String CLOSE_TEXT = "CLOSE_TEXT";
    private Toolbar toolbar;
    private boolean hasError;
    private WebView webView;

    /**
     * Builds the launch intent; a null closeText means onCreate never sets up the footer toolbar,
     * so toolbar stays null.
     */
    public static Intent createIntent(@NonNull Context context, @NonNull Uri uri, @Nullable String closeText) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.setData(uri);
        intent.putExtra(CLOSE_TEXT, closeText);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        String closeText = getIntent().getStringExtra(CLOSE_TEXT);
        if (closeText != null) {
            toolbar = (Toolbar) findViewById(R.id.footer);
            toolbar.setVisibility(View.VISIBLE);
            // The close item starts hidden and only becomes visible in onPageFinished after a page
            // loads without an error.
            toolbar.getMenu().add(closeText).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The listener does not check which item was clicked; any click sets RESULT_OK and
            // finishes the activity.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    WebActivity.this.setResult(RESULT_OK);
                    WebActivity.this.finish();
                    return true;
                }
            });
        }

        webView = (WebView) findViewById(R.id.webview);
        Uri uri = getIntent().getData();
        // Tags the initial request with a header naming the Android WebView as the client.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Mdviewer-Webview", "Android");
        webView.loadUrl(uri.toString(), headers);

        WebSettings settings = webView.getSettings();
        // LOAD_NO_CACHE makes the WebView fetch pages from the network rather than reuse cached
        // copies.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new page load clears the error flag, so hasError reflects only errors
                // reported after the latest page started.
                hasError = false;
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
                findViewById(R.id.error).setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                ((TextView) findViewById(R.id.message)).setText(description);
                hasError = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // toolbar is null when no close text was passed, so there is no close item to
                // toggle.
                if (WebActivity.this.toolbar != null) {
                    toolbar.getMenu().getItem(0).setVisible(!hasError);
                }
                findViewById(R.id.progress).setVisibility(View.GONE);
                // For example, a failed load hides the WebView and shows the error panel, while a
                // clean load does the reverse.
                findViewById(R.id.webview).setVisibility(hasError ? View.GONE : View.VISIBLE);
                findViewById(R.id.error).setVisibility(hasError ? View.VISIBLE : View.GONE);
            }
        });

        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reload fires onPageStarted again, which clears hasError and shows the progress
                // view before the next result.
                webView.reload();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps through pages visited inside the WebView and only closes the screen when
        // there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
