package scroll;

import android.view.View;

/**
 * Utility to support checking scroll position, regardless of the type of View.
 * 
 * 辅助检查滚动位置。
 * 
 *
 */
public interface ScrollDelegate
{

	/**
	 * @return true if at the very beginning of this container's scrollable content.
	 */
	public boolean isAtStart();

	/**
	 * @return true if at the very end of this container's scrollable content.
	 */
	public boolean isAtEnd();

	/**
	 * @return the scrollable container this instance is monitoring.
	 */
	public View getView();
}
