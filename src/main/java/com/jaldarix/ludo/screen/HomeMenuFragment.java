/*
 * Shows a horizontal list of game modes next to an invite or promotion panel, and sends taps to
 * the host through the inherited MenuListener. onViewCreated wires the views, then loadMenuItems
 * reads the saved mode order, reorders it in team mode and creates or refreshes a GameModeAdapter.
 * onStart and setTeamMode call updateInviteVisibility; outside team mode that runs fetchPromo,
 * which parses stored promotion JSON and has an AsyncTask pick the first app not installed.
 * showPromo then switches the panel between an install state and a start state. It records the
 * state in the promoButton tag, which updateButtonBackground combines with the network state.
 */
package com.jaldarix.ludo.screen;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.GameModeAdapter;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.dialog.PromoDialog;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.GoldCountdown;
import com.jaldarix.ludo.util.ListSpacingDecoration;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.Slot;
import com.jaldarix.ludo.util.PromoInfo;
import com.jaldarix.ludo.util.ScrollSpeedLinearLayoutManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeMenuFragment extends BaseMenuFragment {

	private RecyclerView recyclerView;

	private Button promoButton;
	private ImageView promoIcon;

	private ImageView inviteImage;
	private View inviteParent;

	private View loadingView;

	/**
	 * Last value passed to showPromo. While it is null, both promo click handlers report mode 3 to
	 * the listener instead of opening the dialog.
	 */
	private PromoInfo promoInfo;

	private View playWithFriendsButton;

	/**
	 * At most one dialog is kept here, because showPromoDialog dismisses the previous one before
	 * it builds another.
	 */
	private PromoDialog promoDialog;

	@Override
	protected void onItemChanged(int gameMode) {
		if (recyclerView != null) {
			GameModeAdapter adapter = (GameModeAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.applyModeSelection(gameMode);

			updateButtonBackground(gameMode);
		}
	}

	@Override
	protected void scrollToBottom() {
		// Outside team mode, jumps to the last item and smooth-scrolls back to the first item 200
		// ms later. The delayed run checks context and list again because the fragment may be
		// detached by then.
		if (getContext() != null && recyclerView != null && !isTeamMode()) {
			GameModeAdapter adapter = (GameModeAdapter) recyclerView.getAdapter();
			if (adapter != null && adapter.getItemCount() > 0) {
				recyclerView.scrollToPosition(adapter.getItemCount() - 1);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getContext() != null && recyclerView != null)
							recyclerView.smoothScrollToPosition(0);
					}
				}, 200);
			}
		}
	}

	@Override
	protected void onItemUpdated(int mode) {
		if (getContext() == null || recyclerView == null)
			return;

		// With gold active the existing rows are only rebound. Otherwise the whole list is
		// rebuilt, which also recomputes each row's active flag.
		if (AppPreferences.getInstance().isGoldActive()) {
			GameModeAdapter adapter = (GameModeAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else {
			loadMenuItems();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_game_mode_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		recyclerView = (RecyclerView) view.findViewById(R.id.homeMenuList);
		// Horizontal list with dp5 spacing from the decoration. Creating the bounce decorator adds
		// overscroll bounce at the edges, so its result is not kept.
		recyclerView.setLayoutManager(new ScrollSpeedLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		recyclerView.addItemDecoration(new ListSpacingDecoration(getContext().getResources().getDimensionPixelSize(R.dimen.dp5), true, true));
		new HorizontalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(recyclerView));

		inviteParent = view.findViewById(R.id.inviteParent);
		// The invite label and its background do the same thing: they forward to
		// listener.scrollToBottom, but only while the fragment is attached to an activity.
		view.findViewById(R.id.inviteFriends_homeList).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() == null)
					return;

				if (listener != null)
					listener.scrollToBottom();
			}
		});
		view.findViewById(R.id.inviteBg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() == null)
					return;

				if (listener != null)
					listener.scrollToBottom();
			}
		});

		promoButton = (Button)view.findViewById(R.id.inAppPromotion_homeList);

		playWithFriendsButton = view.findViewById(R.id.playWithFriends);

		// The promo background and the promo button share one behaviour: open the promotion dialog
		// when promoInfo is set, otherwise request mode 3.
		view.findViewById(R.id.inAppPromoBg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (promoInfo != null) {
					showPromoDialog(promoInfo.getP(), promoInfo.getD(), promoInfo.getIc(), promoInfo.getLi(), promoInfo.getU());
				} else {
					if (listener != null)
						listener.onItemChanged(3);
				}
			}
		});

		promoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (promoInfo != null) {
					showPromoDialog(promoInfo.getP(), promoInfo.getD(), promoInfo.getIc(), promoInfo.getLi(), promoInfo.getU());
				} else {
					if (listener != null)
						listener.onItemChanged(3);
				}
			}
		});

		inviteImage = (ImageView) view.findViewById(R.id.inviteImage);
		promoIcon = (ImageView) view.findViewById(R.id.promotedAppIcon);
		loadingView = view.findViewById(R.id.loadingPromoIcon);

		GameImageUtils.loadResourceInto(getContext(), R.drawable.invite_parent, inviteImage);

		// The list is built once the views exist; the promo panel is filled later from onStart.
		loadMenuItems();
	}

	/**
	 * Returns early before onViewCreated, while inviteParent is null. Otherwise each onStart or
	 * team-mode change either hides the panel or shows it and fetches the promotion again.
	 */
	private void updateInviteVisibility() {
		if (getContext() == null || inviteParent == null)
			return;

		if (isTeamMode()) {
			inviteParent.setVisibility(View.GONE);
		} else {
			inviteParent.setVisibility(View.VISIBLE);
			fetchPromo();
		}
	}

	/**
	 * Arguments come from PromoInfo in the order getP, getD, getIc, getLi, getU. A tap on the
	 * dialog closes it and opens the last argument as a store link. Any exception while building
	 * or showing the dialog is only printed.
	 */
	private void showPromoDialog(final String packageName, final String title, String icon, final String gplay, final String appsflyer) {
		try {
			dismissPromoDialog();

			promoDialog = new PromoDialog(getContext(), packageName, title, 1);
			promoDialog.setListener(new PromoDialog.PromoListener() {
				@Override
				public void onTapped() {
					try {
						dismissPromoDialog();

						openStoreLink(appsflyer);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			promoDialog.setIconUrl(icon);
			promoDialog.setMediaUrl(gplay);
			promoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// The back key clears the dialog's context and drops the dialog. Returning
					// false still lets the default key handling run.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						try {
							if (promoDialog != null)
								promoDialog.clearContext();
							dismissPromoDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return false;
				}
			});
			promoDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissPromoDialog() {
		if (promoDialog != null) {
			if (promoDialog.isShowing())
				promoDialog.dismiss();

			// The field is cleared even when the dialog was already hidden, so the next
			// showPromoDialog always builds a new one.
			promoDialog = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds a leading friends entry (position and level -1, always active), then one Slot per
	 * mode id from the comma-separated saved order. The default order is 0,1,2,3,4.
	 */
	private void loadMenuItems() {
		final String gameModeOrder = AppPreferences.getInstance().getGameModeOrder();
		// A null or empty preference gives the default order. Entries are trimmed before parsing,
		// so spaces after commas are accepted, but a non-numeric entry makes Integer.parseInt
		// throw.
		String[] items = (gameModeOrder != null && !gameModeOrder.isEmpty()) ? gameModeOrder.trim().split(",") : "0,1,2,3,4".trim().split(",");
		if (isTeamMode()) {
			// Team mode puts these modes first in this order, the remaining ones follow
			String[] itemNames = new String[] {"2", "0", "3", "1", "4"};
			// Example: a saved order of 4,1,0 becomes 0,1,4. Ids not in itemNames, and any
			// duplicates after the first match, are appended in saved order. The array keeps its
			// original length, so every entry fits.
			List<String> list = new ArrayList<>(Arrays.asList(items));
			items = new String[items.length];
			int i = 0;
			for (String name : itemNames) {
				if (list.contains(name)) {
					items[i] = name;
					list.remove(name);
					i++;
				}
			}

			for (String str : list) {
				items[i] = str;
				i++;
			}
		}

		boolean timeCheck = LudoUtils.isMultiplayerEnabled();

		List<Slot> menuItems = new ArrayList<>();

		Slot friendsMenuItem = new Slot();
		friendsMenuItem.setPosition(-1);
		friendsMenuItem.setLevel(-1);
		friendsMenuItem.setActive(true);
		menuItems.add(friendsMenuItem);

		// True only when the host MainActivity reports network state 1. It gates modes 2 and 3 and
		// picks the initial selection, 1 or 0.
		boolean highlighted = getActivity() != null && ((MainActivity) getActivity()).getNetworkState() == 1;

		for (int i = 0; i < items.length; i++) {
			int gameMode = Integer.parseInt(items[i].trim());

			Slot menuItem = new Slot();
			// Mode 4 gets level -1 and every other mode gets its index in the reordered list. For
			// example, the order 2,0,4 gives the levels 0, 1 and -1.
			if (gameMode == 4)
				menuItem.setLevel(-1);
			else
				menuItem.setLevel(i);

			menuItem.setPosition(gameMode);
			menuItem.setCount(LudoUtils.getModeDrawableRes(gameMode));
			menuItem.setLabel(LudoUtils.getGameModeName(getContext(), gameMode));

			// Modes 2 and 3 need both network state 1 and multiplayer enabled, mode 4 follows
			// GoldCountdown, and all other modes are always active.
			if (menuItem.getPosition() == 2 || menuItem.getPosition() == 3)
				menuItem.setActive(highlighted && timeCheck);
			else if (menuItem.getPosition() == 4)
				menuItem.setActive(GoldCountdown.getInstance().isGoldActive());
			else
				menuItem.setActive(true);

			menuItems.add(menuItem);
		}

		GameModeAdapter adapter;
		// The first load creates the adapter from this list. Later loads reuse the existing
		// adapter and only reapply selection and sorting while an activity is attached.
		if (recyclerView.getAdapter() == null) {
			adapter = new GameModeAdapter(getActivity(), menuItems);
			adapter.applyModeSelection(highlighted ? 1 : 0);
			recyclerView.setAdapter(adapter);

			if (getActivity() != null) {
				adapter.sortModes();
			}
		} else {
			adapter = (GameModeAdapter) recyclerView.getAdapter();
			if (getActivity() != null) {
				adapter.applyModeSelection(highlighted ? 1 : 0);
				adapter.sortModes();
			}
		}

		// The listener is replaced on every load. Modes of -1 or below are ignored, and the host
		// is called only while the fragment has a context.
		adapter.setListener(new GameModeAdapter.ModeSelectListener() {
			@Override
			public void onModeSelected(int gameMode) {
				if (getContext() == null || gameMode <= -1 || listener == null)
					return;

				listener.onItemChanged(gameMode);
			}
		});

		// Every load ends with the scroll-to-end-and-back motion, which scrollToBottom skips in
		// team mode.
		scrollToBottom();
	}

	@Override
	protected void refreshList() {
		// Rebinds the adapter's modes without rebuilding the list.
		if (recyclerView != null) {
			GameModeAdapter adapter = (GameModeAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void updateVisibility() {
		updateInviteVisibility();

		if (recyclerView != null) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so the promotion is fetched again each time the screen returns.
		updateInviteVisibility();
	}

	/**
	 * Shows the spinner and hides both buttons until a result arrives. Null or empty JSON, or JSON
	 * that parses to null, goes straight to the start state. Otherwise the array goes to
	 * InstalledAppChecker, and its pick reaches showPromo only if the fragment still has a
	 * context.
	 */
	private void fetchPromo() {
		if (getContext() == null || promoButton == null)
			return;

		promoIcon.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);

		promoButton.setVisibility(View.GONE);
		playWithFriendsButton.setVisibility(View.GONE);

		String json = AppPreferences.getInstance().getPromotionalQueue();
		if (json == null || json.isEmpty()) {
			showPromo((PromoInfo) null);
		} else {
			PromoInfo[] list = new Gson().fromJson(json, PromoInfo[].class);
			if (list != null) {
				InstalledAppChecker checker = new InstalledAppChecker();
				checker.setCallback(new PromoCallback() {
					@Override
					public void onResult(PromoInfo promoInfo) {
						if (getContext() == null)
							return;

						showPromo(promoInfo);
					}
				});
				checker.execute(list);
			} else {
				showPromo((PromoInfo) null);
			}
		}
	}

	private void showPromo(PromoInfo promoInfo) {
		// Stored before the activity check, so the click handlers see the result even when the
		// views are left unchanged.
		this.promoInfo = promoInfo;

		if (getActivity() == null)
			return;

		// Install state: tag 0, icon visible, spinner kept until Glide finishes. The start state
		// below uses tag 1, hides the icon and spinner, and shows play-with-friends.
		if (promoInfo != null) {
			promoIcon.setVisibility(View.VISIBLE);
			promoButton.setText(R.string.install);

			promoButton.setTag(0);

			updateButtonBackground(((MainActivity) getActivity()).getNetworkState());

			promoButton.setVisibility(View.VISIBLE);
			playWithFriendsButton.setVisibility(View.GONE);

			loadingView.setVisibility(View.VISIBLE);

			// A failed icon load calls showPromo(null), which falls back to the start state.
			// Returning false leaves Glide's default handling in place.
			Glide.with(getContext()).load(promoInfo.getIc()).listener(new RequestListener<String, GlideDrawable>() {
				@Override
				public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
					showPromo((PromoInfo) null);
					return false;
				}

				@Override
				public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					if (loadingView != null && getContext() != null)
						loadingView.setVisibility(View.GONE);

					return false;
				}
			}).into(promoIcon);

		} else {
			promoIcon.setVisibility(View.GONE);
			promoButton.setText(R.string.start);

			promoButton.setTag(1);

			updateButtonBackground(((MainActivity) getActivity()).getNetworkState());

			promoButton.setVisibility(View.VISIBLE);
			playWithFriendsButton.setVisibility(View.VISIBLE);

			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * The background is inactive only in the start state (tag 1) while the network state is not 1. A
	 * missing tag or the install state always gives green.
	 */
	private void updateButtonBackground(int networkState) {
		if (getContext() == null)
			return;

		// Before the first showPromo call the tag is null, which falls to the green branch.
		Integer tag = (Integer) promoButton.getTag();
		if (tag != null && tag == 1 && networkState != 1) {
			promoButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.inactive_button_bg));
		} else {
			promoButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
		}
	}

	/**
	 * Receives the chosen promotion, or null when there is none.
	 */
	public interface PromoCallback {
		void onResult(PromoInfo promoInfo);
	}

	// Picks the first promoted app that is not installed on the device
	private static class InstalledAppChecker extends AsyncTask<PromoInfo, Void, PromoInfo> {

		/**
		 * Must be set before execute. onPostExecute runs on the main thread and passes the pick
		 * along, or does nothing if no callback was set.
		 */
		private PromoCallback callback;

		public void setCallback(PromoCallback callback) {
			this.callback = callback;
		}

		@Override
		protected PromoInfo doInBackground(PromoInfo... items) {
			return findFirstUninstalled(items);
		}

		/**
		 * Keeps the queue order, so earlier entries win. For example, [A installed, B not, C not]
		 * returns B. It returns null when the array is empty or every app is installed.
		 */
		protected PromoInfo findFirstUninstalled(PromoInfo... items) {
			for (PromoInfo item: items) {
				if (!isAppInstalled(item.getP()))
					return item;
			}

			return null;
		}

		@Override
		protected void onPostExecute(PromoInfo result) {
			deliverResult(result);
		}

		protected void deliverResult(PromoInfo result) {
			if (callback != null)
				callback.onResult(result);
		}

		/**
		 * Scans the full installed-application list for the name. Any exception counts as not
		 * installed.
		 */
		public boolean isAppInstalled(String packageName) {
			try {
				List<ApplicationInfo> packages = LudoApp.getAppContext().getPackageManager().getInstalledApplications(0);
				Log.i("PromoPopup", "No of pckgs : " + packages.size());

				for (ApplicationInfo info : packages) {
					if (info.packageName.equals(packageName))
						return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Opens the link with ACTION_VIEW. An empty link, or any exception while building the intent
	 * (a null link included), falls back to a fixed developer store page. A missing handler is
	 * ignored.
	 */
	private void openStoreLink(String link) {
		if (getContext() == null)
			return;

		Intent intent = null;
		try {
			if (link.length() > 0) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
			}
		} catch (Exception e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
		}
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException anfe) {

		}
	}
}
