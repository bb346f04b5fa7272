/*
 * Lets the user invite friends to a team. It shows the team id with the user's avatar and name,
 * and shares an invitation link through WhatsApp, a generic share sheet or Messenger. Each channel
 * asks the host MainActivity for a link that carries roomFee and teamId, then caches the link so
 * later taps reuse it. Messenger and the friend-list dialog are offered only when the current
 * user's auth state is 5; otherwise the invite button does a generic share. setTeamId and
 * setRoomFee should be called before the view is created and before sharing, because their values
 * are read at those points.
 */
package com.jaldarix.ludo.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.FriendListDialog;
import com.jaldarix.ludo.dialog.WhatsNewWebDialog;
import com.jaldarix.ludo.util.AnalyticsLogger;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ShortLinkCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class InviteFriendsFragment extends Fragment implements View.OnClickListener {

	private GameView listener;

	/**
	 * True between onResume and onSaveInstanceState. showInviteDialog refuses to run otherwise,
	 * because showing a DialogFragment after state is saved can throw.
	 */
	private boolean resumed;

	private long roomFee;
	private String teamId;

	private boolean teamUpMode;
	private String whatsAppLink;
	private String genericLink;
	private String messengerLink;

	private WhatsNewWebDialog exitDialog;

	/**
	 * Friend ids collected from the dialog's onFriendMessage; the list is created on first use.
	 */
	private ArrayList<String> invitedNames;
	private FriendListDialog inviteDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.invite_friends_for_teamup, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Auth state 5 turns on team-up mode. Nothing here resets the flag, so once set it stays
		// true for this instance.
		if (AuthManager.getInstance().getAuthState(((MainActivity) getContext()).getCurrentUser()) == 5)
			teamUpMode = true;

		((TextView)view.findViewById(R.id.teamId)).setText(teamId);

		if (teamUpMode)
			view.findViewById(R.id.messenger_sharing).setOnClickListener(this);
		else
			view.findViewById(R.id.messenger_sharing).setVisibility(View.GONE);

		view.findViewById(R.id.whatsapp_sharing).setOnClickListener(this);
		view.findViewById(R.id.gene_sharing).setOnClickListener(this);

		view.findViewById(R.id.invite_frn_btn).setOnClickListener(this);
		view.findViewById(R.id.help_friendsMode).setOnClickListener(this);

		ImageView userImage = (ImageView) view.findViewById(R.id.userDp);
		PlayerProfile profile = AppPreferences.getInstance().getUserData();
		if (profile != null) {
			GameImageUtils.loadAvatar(getContext(), userImage, profile.getA());
			((TextView)view.findViewById(R.id.name_palyer)).setText(profile.getN());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.messenger_sharing) {
			shareMessenger();
		} else if (v.getId() == R.id.whatsapp_sharing) {
			shareWhatsApp();
		} else if (v.getId() == R.id.gene_sharing) {
			shareGeneric();
		} else if (v.getId() == R.id.help_friendsMode) {
			showExitDialog();
		} else if (v.getId() == R.id.invite_frn_btn) {
			// Without team-up mode there is no friend dialog, so the main invite button falls back
			// to a generic share.
			if (teamUpMode)
				showInviteDialog();
			else
				shareGeneric();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		resumed = false;
	}

	public void setRoomFee(long roomFee) {
		this.roomFee = roomFee;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public void setListener(GameView listener) {
		this.listener = listener;
	}

	/**
	 * Logs the invite on every tap, before any link exists. The first successful link is cached,
	 * and an error leaves the cache null so the next tap tries again.
	 */
	private void shareWhatsApp() {
		if (getContext() == null || !isAdded() || getActivity() == null)
			return;

		AnalyticsLogger.logInvite2();

		if (whatsAppLink == null) {
			shareVia(teamId, "WhatsApp", new ShortLinkCallback() {
				@Override
				public void onSuccess(String result) {
					if (getActivity() == null)
						return;

					whatsAppLink = result;
					LudoUtils.shareToWhatsApp(getActivity(), result);
				}

				@Override
				public void onError(Exception e) {
				}
			});
		} else {
			LudoUtils.shareToWhatsApp(getActivity(), whatsAppLink);
		}
	}

	/**
	 * Unlike the WhatsApp share, this logs the invite only after a link is actually shared.
	 */
	void shareGeneric() {
		if (getContext() == null || !isAdded() || getActivity() == null)
			return;

		if (genericLink == null) {
			shareVia(teamId, "GenericShare", new ShortLinkCallback() {
				@Override
				public void onSuccess(String result) {
					if (getActivity() == null)
						return;

					genericLink = result;
					LudoUtils.shareText(getActivity(), result, null);
					AnalyticsLogger.logInvite2();
				}

				@Override
				public void onError(Exception e) {
				}
			});
		} else {
			LudoUtils.shareText(getActivity(), genericLink, null);
			AnalyticsLogger.logInvite2();
		}
	}

	private void showInviteDialog() {
		try {
			if (getContext() == null || !resumed)
				return;

			dismissInviteDialog();

			inviteDialog = new FriendListDialog();
			inviteDialog.setListener(new FriendListDialog.FriendListListener() {
				@Override
				public void onClose() {

				}

				// Removing a friend in the dialog starts a Messenger share.
				public void onFriendRemove() {
					if (getActivity() == null)
						return;

					shareMessenger();
				}

				// Records the friend id and hands it to the GameView listener's showError.
				public void onFriendMessage(String friendId) {
					if (getContext() == null || getActivity() == null || listener == null)
						return;

					if (invitedNames == null)
						invitedNames = new ArrayList<>();

					invitedNames.add(friendId);

					listener.showError(friendId);
				}

				public void onDismissed() {
				}
			});
			inviteDialog.setInitialTab(0);
			inviteDialog.show(getChildFragmentManager(), "inviteDialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same cache-or-request scheme as the other channels, under the Messenger provider
	 * name.
	 */
	private void shareMessenger() {
		if (messengerLink == null) {
			shareVia(teamId, "facebookMessenger", new ShortLinkCallback() {
				@Override
				public void onSuccess(String result) {
					if (getActivity() == null)
						return;

					messengerLink = result;
					LudoUtils.shareToMessenger(getActivity(), result, true);
				}

				@Override
				public void onError(Exception e) {
				}
			});
		} else {
			LudoUtils.shareToMessenger(getActivity(), messengerLink, true);
		}
	}

	private void dismissInviteDialog() {
		if (inviteDialog != null) {
			if (inviteDialog.isVisible())
				inviteDialog.dismiss();
			inviteDialog = null;
		}
	}

	/**
	 * The link data always sets isTeamUpMode to true. When no activity is attached, no link is
	 * requested and the callback is never called.
	 */
	private void shareVia(String teamId, String provider, ShortLinkCallback callback) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("roomFee", roomFee);
		map.put("teamId_n", teamId);
		map.put("isTeamUpMode", true);

		if (getActivity() != null)
			((MainActivity) getActivity()).createShareLink("Play Ludo", "Invitation", "", map, provider, callback);
	}

	/**
	 * The help button opens a WhatsNewWebDialog with argument 5, replacing any earlier one;
	 * failures are only printed.
	 */
	private void showExitDialog() {
		try {
			if (getActivity() == null || getContext() == null)
				return;

			dismissExitDialog();

			exitDialog = new WhatsNewWebDialog(getContext(), 5);
			exitDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissExitDialog() {
		// Without a context the old reference is left in place.
		if (getContext() == null || exitDialog == null)
			return;

		if (exitDialog.isShowing())
			exitDialog.dismiss();
		exitDialog = null;
	}
}
