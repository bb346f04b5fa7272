/*
 * Supplies board icons to a RecyclerView, puts the board saved in AppPreferences first, and works
 * out which board the user has scrolled to. The attach and detach callbacks keep two parallel
 * lists, holding the holders and their layout positions as strings, ordered by position.
 * reportSelectedBoard walks those lists, finds the item whose on-screen rectangle covers
 * containerView, and tells the BoardSelectListener. scrollToBoard and reportSelectedBoard both
 * update scrollPosition, which getScrollPosition and getSelectedBoardName read.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class BoardAdapter extends RecyclerView.Adapter {

    /**
     * Board entries in display order; an index here is the adapter position, not the board number.
     */
    private final List<BoardItem> boards;
    private final Context context;
    private final LayoutInflater inflater;
    private BoardSelectListener listener;
    /**
     * Layout positions of attached holders as strings, index-aligned with holders, so both lists
     * must always be changed together.
     */
    private final List<String> attachedPositions;
    private final List<BoardViewHolder> holders;
    /**
     * Reference view whose visible area marks the selection spot; when it is null,
     * reportSelectedBoard reports nothing.
     */
    private final View containerView;
    /**
     * Adapter position of the board last found under containerView or last requested through
     * scrollToBoard; starts at 0.
     */
    private int scrollPosition;
    /**
     * Number of the last reported board; it starts at 0, which no board number equals, so the
     * first match always notifies the listener.
     */
    private int selectedBoard;

    public BoardAdapter(Context context, View containerView) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.boards = createBoards();
        this.containerView = containerView;
        this.holders = new ArrayList<>();
        this.attachedPositions = new ArrayList<>();
    }

    public void setListener(BoardSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Builds one entry per name in R.array.boardNames, numbered from 1, pairing the i-th name with
     * the i-th icon and image; the length of the name array drives the loop over both three-entry
     * resource arrays.
     */
    private List<BoardItem> createBoards() {
        List<BoardItem> list = new ArrayList<>();
        int[] boardIcons = new int[]{R.drawable.game_board_1_icon,
                R.drawable.game_board_2_icon, R.drawable.game_board_3_icon};
        int[] boardImages = new int[]{R.drawable.game_board_1_img,
                R.drawable.game_board_2_img, R.drawable.game_board_3_img};
        String[] names = context.getResources().getStringArray(R.array.boardNames);
        int selected = AppPreferences.getInstance().getSelectedGameBoard();
        for (int i = 0; i < names.length; i++) {
            BoardItem b = new BoardItem();
            b.number = i + 1;
            b.iconRes = boardIcons[i];
            b.imageRes = boardImages[i];
            b.name = names[i];
            // the currently selected board goes first
            if (b.number == selected) {
                // Example: with selected board 2 the order becomes 2, 1, 3; if no number matches,
                // the boards stay in 1, 2, 3 order.
                list.add(0, b);
            } else list.add(b);
        }
        return list;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BoardViewHolder) holder, position);
    }

    public BoardViewHolder createHolder(ViewGroup parent, int viewType) {
        return new BoardViewHolder(inflater.inflate(R.layout.game_board_item, parent, false));
    }

    public void bindHolder(BoardViewHolder holder, int position) {
        // Negative positions are skipped, leaving whatever icon the recycled holder already
        // showed.
        if (position > -1) {
            BoardItem item = boards.get(position);
            MediaUtils.loadResourceImage(context, item.iconRes, holder.boardIcon);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return boards.size();
    }

    // keeps the attached holders ordered by their layout position
    public void trackAttached(BoardViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // A holder with a higher layout position than the last stored one is appended and anything
        // else goes to the front. Example: with 1 and 2 attached, attaching 3 gives 1, 2, 3, while
        // scrolling back to attach 0 gives 0, 1, 2.
        if (attachedPositions.isEmpty() || holder.getLayoutPosition() > Integer
                .parseInt(attachedPositions.get(attachedPositions.size() - 1))) {
            attachedPositions.add(String.valueOf(holder.getLayoutPosition()));
            holders.add(holder);
        } else {
            attachedPositions.add(0, String.valueOf(holder.getLayoutPosition()));
            holders.add(0, holder);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        trackAttached((BoardViewHolder) holder);
    }

    public void trackDetached(BoardViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (!holders.isEmpty()) {
            // Removes by value through List.remove(Object), so the holder's current layout
            // position must still match the string trackAttached stored.
            attachedPositions.remove(String.valueOf(holder.getLayoutPosition()));
            holders.remove(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        trackDetached((BoardViewHolder) holder);
    }

    private boolean isContainedIn(View view, View container) {
        Rect rect = new Rect();
        container.getGlobalVisibleRect(rect);
        Rect viewRect = new Rect();
        view.getGlobalVisibleRect(viewRect);
        // True only when the item's visible rectangle, in screen coordinates, fully encloses the
        // container's; an item lying partly over the container does not count.
        return viewRect.contains(rect);
    }

    // reports the board whose view covers the container view
    public void reportSelectedBoard() {
        for (BoardViewHolder holder : holders) {
            if (containerView != null && isContainedIn(holder.itemView, containerView)) {
                // The holder's index in holders finds its stored layout position in the parallel
                // list.
                int position = Integer.parseInt(attachedPositions.get(holders.indexOf(holder)));
                scrollPosition = position;
                BoardItem item = boards.get(position);
                int num = item.number;
                // The listener fires only when the board number changes, so repeated calls while
                // the same board stays under the container remain silent.
                if (num != selectedBoard) {
                    selectedBoard = num;
                    if (listener != null)
                        listener.onBoardChanged(position, selectedBoard, item.name,
                                item.imageRes);
                }
            }
        }
    }

    public void scrollToBoard(int position, RecyclerView view) {
        // Positions at or past the end still go to smoothScrollToPosition but leave scrollPosition
        // unchanged.
        if (!boards.isEmpty() && position > -1) {
            if (position < boards.size()) {
                scrollPosition = position;
            }
            view.smoothScrollToPosition(position);
        }
    }

    public int getScrollPosition() {
        return scrollPosition;
    }

    public String getSelectedBoardName() {
        // Returns the empty string when scrollPosition lies outside the board list.
        return scrollPosition > -1 && scrollPosition < boards.size() && !boards.isEmpty() ?
                boards.get(scrollPosition).name : "";
    }

    class BoardViewHolder extends RecyclerView.ViewHolder {
        private ImageView boardIcon;
        private View expandOption;

        BoardViewHolder(View itemView) {
            super(itemView);
            boardIcon = (ImageView) itemView.findViewById(R.id.boardOption);
            expandOption = itemView.findViewById(R.id.expand_option);
            expandOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives -1 while the holder has no current position, so
                    // such clicks are dropped; otherwise the listener gets that board's full-size
                    // image.
                    int position = getAdapterPosition();
                    if (position > -1 && listener != null)
                        listener.onOptionClicked(boards.get(position).imageRes);
                }
            });
        }
    }

    public interface BoardSelectListener {
        void onBoardChanged(int selectedPos, int selectedNumber, String boardName, int imageRes);

        void onOptionClicked(int imageRes);
    }

    /**
     * Holds the board number (1-based, the same value compared with the saved selection), the
     * display name, and the icon and full image resource ids.
     */
    private class BoardItem {
        private int number;
        private String name;
        private int iconRes;
        private int imageRes;
    }
}
