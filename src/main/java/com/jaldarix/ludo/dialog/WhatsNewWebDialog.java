/*
 * Shows a help or news web page in a full-width sliding dialog. The page is chosen in onCreate
 * from pageType, or taken from fallbackUrl for unmatched types. A progress bar stays visible until
 * the page finishes loading. The web view is destroyed when the dialog is dismissed or cancelled,
 * so the dialog is not reused after closing.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jaldarix.ludo.R;

import java.lang.ref.WeakReference;

public class WhatsNewWebDialog extends Dialog {
    /**
     * Selects the page in onCreate: 1, 2, 3, 5 and 6 map to fixed pages, and any other value uses
     * fallbackUrl.
     */
    private final int pageType;
    /**
     * Used only to pick the web view's background colour; it is never cleared in this class.
     */
    private final WeakReference<Context> contextRef;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Used only when pageType matches none of the fixed pages.
     */
    private String fallbackUrl;

    public WhatsNewWebDialog(Context context, int pageType) {
        super(context, R.style.SlidingDialog);
        this.pageType = pageType;
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Must be called before the dialog is shown, since onCreate reads the value once when it picks
     * the URL.
     */
    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_whats_new_friends_mode);
        try {
            ViewGroup.LayoutParams params = getWindow().getAttributes();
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
        Context context = contextRef.get();
        if (context != null) {
            // Colouring the web view before loading keeps the area from flashing white while the
            // page loads; this is skipped when the context is gone.
            webView.setBackgroundColor(ContextCompat.getColor(context, R.color.newDialogActiveAreaBg));
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // Hides the spinner once loading ends; load errors are swallowed, so on an error the
        // spinner stays until onPageFinished fires.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The field is nulled on close, so a late callback after dismissal skips the
                // spinner.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        // Uses this class's cancel, which also destroys the web view.
        findViewById(R.id.close_whatsNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        // Passing true also drops disk-cached files, so each opening fetches the page fresh.
        webView.clearCache(true);
        String url;
        // For example, pageType 4 matches none of the branches and loads fallbackUrl.
        if (pageType == 1) {
            url = "https://help.example/private-room-multiplayer-help.html";
        } else if (pageType == 2) {
            url = "https://help.example/faq.html";
        } else if (pageType == 3) {
            url = "https://help.example/ValentineScore.html";
        } else if (pageType == 5) {
            url = "https://help.example/teamplay.html";
        } else if (pageType == 6) {
            url = "https://help.example/HoliScore.html";
        } else {
            url = fallbackUrl;
        }
        webView.loadUrl(url);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (progressBar != null) {
            progressBar = null;
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (progressBar != null) {
            progressBar = null;
        }
        if (webView != null) {
            webView.destroy();
        }
    }
}
