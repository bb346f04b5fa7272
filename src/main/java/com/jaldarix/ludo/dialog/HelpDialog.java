/*
 * Shows a dialog that spans the screen width and loads a remote help page in a WebView with a
 * transparent background. A progress bar stays visible until the page finishes loading, and a
 * close view cancels the dialog. Both closing paths drop the progress bar reference and destroy
 * the WebView.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jaldarix.ludo.R;

public class HelpDialog extends Dialog  {
    private WebView webView;
    private ProgressBar progressBar;

    public HelpDialog(Context context, int themeResId) {
        // The theme argument is not passed on, so the dialog always uses the sliding style.
        super(context, R.style.SlidingDialog);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_whats_new_friends_mode);
        try {
            // After setContentView, the window is set to match the parent width and wrap the
            // content height. Any exception here is printed and the rest of setup still runs.
            final ViewGroup.LayoutParams params = getWindow().getAttributes();
            if (params != null) {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressBar = (ProgressBar) findViewById(R.id.loading_whats_new);
        webView = (WebView) findViewById(R.id.webView);
        // A color of 0 is fully transparent, so the dialog's own background shows behind the page.
        webView.setBackgroundColor(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The null check matters because dismiss and cancel clear progressBar, and a
                // page-finished callback can still arrive after that.
                if(progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
        });
        findViewById(R.id.close_whatsNew).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancel();
            }
        });

        // The bar is made visible before the load begins, and onPageFinished is the only place
        // that hides it.
        progressBar.setVisibility(View.VISIBLE);
        // Clearing the cache, disk files included, makes each opening fetch the page afresh.
        webView.clearCache(true);
        webView.loadUrl("http://help.example/private-room-multiplayer-help.html");
    }

    /**
     * Closing releases the WebView's native resources with destroy. The field stays set, so that
     * WebView must not be used again after this.
     */
    public void dismiss() {
        super.dismiss();
        if(progressBar != null) {
            progressBar = null;
        }
        if(webView != null) {
            webView.destroy();
        }
    }

    /**
     * Same cleanup as dismiss. The close view reaches here.
     */
    public void cancel() {
        super.cancel();
        if(progressBar != null) {
            progressBar = null;
        }
        if(webView != null) {
            webView.destroy();
        }
    }
}
