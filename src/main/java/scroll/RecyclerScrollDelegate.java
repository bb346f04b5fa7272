package scroll;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Scroll adapter for handling RecyclerView.
 * 
 * Relies on RecyclerView's {@link RecyclerView#canScrollVertically(int)} and {@link RecyclerView#canScrollHorizontally(int)} to determine scroll position.
 *
 */
public class RecyclerScrollDelegate implements ScrollDelegate {

	/**
	 * Every query goes through the checker chosen in the constructor.
	 */
	protected final RecyclerView recyclerView;
	protected final ScrollChecker scrollChecker;

	/**
	 * When true, isAtStart and isAtEnd both report false whatever the scroll position.
	 */
	protected boolean disabled = false;

	/**
	 * The checker is picked once, from the layout manager set at construction. A manager set
	 * later, or a later change of orientation, is not picked up. A null manager fails both
	 * instanceof checks and throws.
	 */
	public RecyclerScrollDelegate(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;

		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		boolean isLinearManager = layoutManager instanceof LinearLayoutManager;

		if (isLinearManager || layoutManager instanceof StaggeredGridLayoutManager) {
			int orientation = isLinearManager ? ((LinearLayoutManager) layoutManager).getOrientation() : ((StaggeredGridLayoutManager) layoutManager).getOrientation();
			// Any orientation other than HORIZONTAL gets the vertical checker.
			scrollChecker = orientation == LinearLayoutManager.HORIZONTAL ? new HorizontalScrollChecker() : new VerticalScrollChecker();
		} else {
			throw new IllegalArgumentException(
				"Recycler views with custom layout managers are not supported by this adapter out of the box." +
					"Try implementing and providing an explicit 'impl' parameter to the other c'tors, or otherwise create a custom adapter subclass of your own.");
		}
	}

	@Override
	public View getView() {
		return recyclerView;
	}

	/**
	 * Asks the scroll checker whether the view is at its start. Except if this instance is 'disabled'.
	 */
	@Override
	public boolean isAtStart() {
		return !disabled && scrollChecker.isAtStart();
	}

	/**
	 * Asks the scroll checker whether the view is at its end. Except if this instance is 'disabled'.
	 */
	@Override
	public boolean isAtEnd() {
		return !disabled && scrollChecker.isAtEnd();
	}

	protected class VerticalScrollChecker implements ScrollChecker {
		@Override
		public boolean isAtStart() {
			// Direction -1 asks about scrolling toward the start, so "cannot scroll" means the
			// view is at the start.
			return !recyclerView.canScrollVertically(-1);
		}

		@Override
		public boolean isAtEnd() {
			return !recyclerView.canScrollVertically(1);
		}
	}

	protected class HorizontalScrollChecker implements ScrollChecker {
		@Override
		public boolean isAtStart() {
			return !recyclerView.canScrollHorizontally(-1);
		}

		@Override
		public boolean isAtEnd() {
			return !recyclerView.canScrollHorizontally(1);
		}
	}

	protected interface ScrollChecker {
		public boolean isAtStart();

		public boolean isAtEnd();
	}
}
