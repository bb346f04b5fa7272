/*
 * Abstract base for the menu fragments. It holds a host listener and a team-mode flag, and each
 * setTeamMode call runs the subclass's updateVisibility. Subclasses supply the scrolling,
 * selection and refresh hooks.
 */
package com.jaldarix.ludo.screen;

import android.support.v4.app.Fragment;

public abstract class BaseMenuFragment extends Fragment {

	protected MenuListener listener;
	private boolean teamMode;

	public void setListener(MenuListener listener) {
		this.listener = listener;
	}

	public boolean isTeamMode() {
		return teamMode;
	}

	public void setTeamMode(boolean teamMode) {
		this.teamMode = teamMode;

		updateVisibility();
	}

	protected abstract void scrollToBottom();

	protected abstract void onItemChanged(int position);

	protected abstract void refreshList();

	protected abstract void onItemUpdated(int mode);

	protected abstract void updateVisibility();

	public interface MenuListener
	{
		void scrollToBottom();
		void onItemChanged(int gameMode);
	}
}
