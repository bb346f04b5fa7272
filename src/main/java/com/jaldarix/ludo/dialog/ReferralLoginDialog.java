/*
 * Shows a referral-login prompt whose title, message, button text, button background and
 * close-button visibility come from setters. Those values are applied once in onCreate, so they
 * must be set before the dialog is first shown. Clicks on visible buttons are passed to an
 * OptionDialog.ReferralOptionListener. The dialog itself never dismisses on a click and leaves
 * that to the listener. A popup sound plays on creation while the context is still reachable.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.SoundManager;

import java.lang.ref.WeakReference;

public class ReferralLoginDialog extends Dialog {
	private static final int    NEGATIVE_BUTTON 		= R.id.no_exitDialog;
	private static final int    POSITIVE_BUTTON 		= R.id.yes_exitDialog;
	private static final int 	CLOSE_BUTTON    		= R.id.close_exitDialog;
	/**
	 * Held weakly so the open dialog does not keep the context alive; it is read only to play the
	 * popup sound at the end of onCreate.
	 */
	private final WeakReference<Context> contextRef;
	private OptionDialog.ReferralOptionListener listener;
	private Drawable buttonBackground;
	private Drawable secondaryBackground;
	private String buttonText;
	private String secondaryText;
	private boolean showSecondary;
	private boolean closeVisible;
	private Animation secondaryAnimation;
	private Animation buttonAnimation;
	private String titleText;
	private CharSequence message;
	/**
	 * Applied to the message view on every creation, even when no message text was set.
	 */
	private int messageGravity=Gravity.CENTER;

	public ReferralLoginDialog(Context context, int themeResId) {
		super(context, R.style.SlidingDialog);
		contextRef=new WeakReference<>(context);
	}

	public void setListener(OptionDialog.ReferralOptionListener listener){
		this.listener=listener;
	}

	public void setCloseVisible(boolean closeVisible) {
		this.closeVisible = closeVisible;
	}

	public void setTitleText(String titleText){
		this.titleText=titleText;
	}
	public void setMessage(CharSequence message){
		this.message=message;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public void setSecondaryText(String secondaryText) {
		this.secondaryText = secondaryText;
	}

	public void setButtonBackground(Drawable buttonBackground) {
		this.buttonBackground = buttonBackground;
	}

	public void setSecondaryBackground(Drawable secondaryBackground) {
		this.secondaryBackground = secondaryBackground;
	}

	public void setMessageGravity(int messageGravity) {
		this.messageGravity = messageGravity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_referral_login_option);
		try {
			// Stretches the window to full screen width and lets its height follow the content;
			// any failure here is only printed and the rest of setup still runs.
			WindowManager.LayoutParams attr=getWindow().getAttributes();
			if (attr != null)
			{
				attr.width=ViewGroup.LayoutParams.MATCH_PARENT;
				attr.height=ViewGroup.LayoutParams.WRAP_CONTENT;
				getWindow().setAttributes(attr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Button dialogButton = findViewById(POSITIVE_BUTTON);
		TextView dialogTitle = findViewById(R.id.title);
		TextView dialogMessage = findViewById(R.id.message);
		// Null fields leave the layout's own text in place, so only values set through the setters
		// override it.
		if(titleText!=null){
			dialogTitle.setText(titleText);
		}

		dialogMessage.setGravity(messageGravity);

		if(message!=null){
			dialogMessage.setText(message);
		}

		if(buttonText!=null){
			dialogButton.setText(buttonText);
		}

		String secondary=this.secondaryText;
		boolean shouldShowSecondary=this.showSecondary;
		Drawable secondaryBg=this.secondaryBackground;

		if(buttonBackground != null){
			dialogButton.setBackground(buttonBackground);
		}

		if(buttonAnimation!=null){
			dialogButton.startAnimation(buttonAnimation);
		}
		Animation secondaryAnim=this.secondaryAnimation;

		View closeButton=findViewById(CLOSE_BUTTON);

		dialogButton.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);
		// The close button is GONE unless setCloseVisible(true) was called before creation.
		if(closeVisible){
			closeButton.setVisibility(View.VISIBLE);
		}else {
			closeButton.setVisibility(View.GONE);
		}
		Context c=contextRef.get();
		if(c!=null){
			SoundManager.getInstance().playPopup(c);
		}
	}

	private View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Ignores clicks on views that are not VISIBLE, so a hidden close button never fires
			// onCloseClicked.
			if(view.getVisibility()==View.VISIBLE){
				handleClick(view.getId());
			}
		}
	};

	/**
	 * Maps a view id to one listener callback; with no listener set, every click does nothing, and
	 * ids outside the three cases are ignored.
	 */
	private void handleClick(int id) {
		switch (id){
			case POSITIVE_BUTTON:
				if(listener!=null){
					listener.onYesClicked();
				}
				break;
			case NEGATIVE_BUTTON:
				if(listener!=null){
					listener.onNoClicked();
				}
				break;
			case CLOSE_BUTTON:
				if(listener!=null){
					listener.onCloseClicked();
				}
				break;
		}
	}

	public void setShowSecondary(boolean showSecondary) {
		this.showSecondary = showSecondary;
	}
}
