/*
 * Shows a non-cancelable, full-width promotion for another app, identified by its package name,
 * with a pulsing call-to-action button and a close button. The constructor takes the package and
 * body text. setIconUrl, setMediaUrl and setListener must be called before the dialog is first
 * shown, because onCreate reads them once. In promoMode 0 the icon and media come from bundled
 * drawables chosen by package name; in any other mode they are loaded from the URLs. Tapping the
 * button only notifies the listener, so closing is left to the close button or the host.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.PulseAnimator;
import com.jaldarix.ludo.util.GameImageUtils;

import java.lang.ref.WeakReference;

public class PromoDialog extends Dialog {
    private final String packageName;
    private final String bodyText;
    private String mediaUrl;
    private String iconUrl;
    private final int promoMode;
    private final WeakReference<Context> contextRef;

    public interface PromoListener {
        void onTapped();
    }

    private PromoListener listener;

    public PromoDialog(Context context, String packageName, String bodyText, int promoMode) {
        super(context, R.style.SlidingDialog);
        this.contextRef = new WeakReference<>(context);
        this.packageName = packageName;
        this.bodyText = bodyText;
        // The back key and outside taps cannot close the dialog, so it closes only through the
        // close button or a dismiss call from the host.
        setCancelable(false);
        this.promoMode = promoMode;
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // Any exception while clearing is only printed, so dismissal still completes.
                    clearContext();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void clearContext(){
        contextRef.clear();
    }

    private Context getWeakContext() {
        return contextRef.get();
    }

    /**
     * Used only when promoMode is not 0.
     */
    public void setIconUrl(String iconUrl){
        this.iconUrl = iconUrl;
    }

    public void setMediaUrl(String mediaUrl){
        this.mediaUrl = mediaUrl;
    }

    public void setListener(PromoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is stretched to full width, with its height set by the content.
        setContentView(R.layout.dialog_inapp_promo);
        try {
            // Get the window's layout parameters
            ViewGroup.LayoutParams layoutParams = getWindow().getAttributes();

            // Set some layout parameters
            if (layoutParams != null) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // Apply the newly adjusted layout parameters to the dialog
                getWindow().setAttributes((android.view.WindowManager.LayoutParams) layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button cta = (Button) findViewById(R.id.call_to_action);
        new PulseAnimator(cta).startPulse(100L);
        TextView headView = (TextView) findViewById(R.id.appinstall_headline);
        TextView bodyView = (TextView) findViewById(R.id.appinstall_body);
        ImageView icon = (ImageView) findViewById(R.id.appinstall_app_icon);
        ImageView media = (ImageView) findViewById(R.id.appinstall_media);
        // Only the four packages known to titleForPackage get a headline; any other package leaves
        // it empty.
        headView.setText(titleForPackage(packageName));
        bodyView.setText(bodyText);
        cta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTapped();
                }
            }
        });
        findViewById(R.id.close_inapp_promo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dismiss();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        Context ctx = getWeakContext();
        // Images are loaded only while the weak context is still held.
        if(ctx != null) {
            // Mode 0 uses bundled drawables, any other mode loads the set URLs
            if (promoMode == 0) {
                GameImageUtils.loadResourceInto(ctx, iconResForPackage(packageName), icon);
                GameImageUtils.loadResourceInto(ctx, landscapeResForPackage(packageName), media);
            } else {
                GameImageUtils.loadUrlInto(ctx, iconUrl, icon);
                GameImageUtils.loadUrlInto(ctx, mediaUrl, media);
            }
        }
    }

    /**
     * Maps a package name to its headline, returning an empty string for unknown names. A null
     * packageName throws NullPointerException from the string switch.
     */
    private String titleForPackage(String packageName) {
        switch (packageName) {
            case "com.blacklight.spidersolitaire":
                return "Spider Solitaire";
            case "com.blacklight.klondike.patience.solitaire":
                return "Solitaire";
            case "com.blacklight.carrom.multiplayer":
                return "Carrom 3D SuperStar";
            case "com.blacklight.callbreak":
                return "CallBreak : #1 Card Game";
            default:
                return "";
        }
    }

    /**
     * Returns 0 for an unknown package, and that value is passed on as the resource id for the
     * icon.
     */
    private int iconResForPackage(String packageName) {
        switch (packageName) {
            case "com.blacklight.spidersolitaire":
                return R.drawable.spidersolitaire_icon;
            case "com.blacklight.klondike.patience.solitaire":
                return R.drawable.solitaire_icon;
            case "com.blacklight.carrom.multiplayer":
                return R.drawable.carrom_icon;
            case "com.blacklight.callbreak":
                return R.drawable.callbreak_icon;
            default:
                return 0;
        }
    }

    /**
     * Keyed on the same four package names as the icon lookup, so the three lookups must list the
     * same packages to stay consistent.
     */
    private int landscapeResForPackage(String packageName) {
        switch (packageName) {
            case "com.blacklight.spidersolitaire":
                return R.drawable.spidersolitaire_landscape;
            case "com.blacklight.klondike.patience.solitaire":
                return R.drawable.solitaire_landscape;
            case "com.blacklight.carrom.multiplayer":
                return R.drawable.carrom_landscape;
            case "com.blacklight.callbreak":
                return R.drawable.callbreak_landscape;
            default:
                return 0;
        }
    }
}
