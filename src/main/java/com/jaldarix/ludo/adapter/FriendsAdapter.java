/*
 * Shows a list of Friend items in a RecyclerView, all rows inflating one layout whose optional
 * widgets are hidden or shown per row. Which widgets show depends on the adapter-wide viewType
 * and, for FriendEntry items, on each entry's type. Name, avatar and stats are bound directly when
 * the item already carries them; otherwise the FriendActionListener fills the views, and it also
 * receives row, invite, accept and reject clicks. invitedIds is written by invite clicks and read
 * on every bind to keep the invite button highlighted. setPlayerOnline changes one item's
 * presence, re-sorts the list in place and rebinds everything.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.util.Friend;
import com.jaldarix.ludo.util.FriendEntry;
import com.jaldarix.ludo.util.FacebookFriend;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.LudoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder> {


    private final LayoutInflater inflater;
    /**
     * Held weakly, so getContext may return null; binding then skips avatar loads, backgrounds and
     * texts that need a Context.
     */
    private final WeakReference<Context> contextRef;
    /**
     * While this is null, onBindViewHolder fills no content and every click handler does nothing.
     */
    private FriendActionListener listener;
    private final boolean showTeamUpButton;
    /**
     * setPlayerOnline sorts this list in place, so the list the caller passed in is reordered as
     * well.
     */
    private List<Friend> items;
    /**
     * 0 renders FacebookFriend rows; any other value renders FriendEntry rows by their own type.
     * This field, not the onCreateViewHolder parameter, decides the row layout.
     */
    private final int viewType;

    // ids of players that were already invited from this list
    private final List<String> invitedIds;



    /**
     * invitedIds starts empty for each adapter, so invite highlights are not kept when a new
     * adapter is built.
     */
    public FriendsAdapter(Context context, List<Friend> items, int viewType, boolean showTeamUpButton) {
        contextRef = new WeakReference<>(context);
        inflater = LayoutInflater.from(context);
        this.items = items;
        invitedIds = new ArrayList<>();
        this.viewType = viewType;
        this.showTeamUpButton = showTeamUpButton;
    }


    protected Context getContext() {
        return contextRef.get();
    }

    public void setListener(FriendActionListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the reference and rebinds every row; there is no diffing.
     */
    public void setItems(List<Friend> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same layout serves every row; the viewType parameter is not used.
        return new FriendViewHolder(inflater.inflate(R.layout.item_friend, parent, false));
    }

    @Override
    public void onBindViewHolder(FriendViewHolder holder, int position) {
        // Holders are recycled, so every optional widget is hidden first; without this, a row that
        // once showed accept/reject buttons would keep them.
        holder.nameView.setVisibility(View.GONE);
        holder.inviteButton.setVisibility(View.GONE);
        holder.coinView.setVisibility(View.GONE);
        holder.coinCountView.setVisibility(View.GONE);
        holder.presenceView.setVisibility(View.GONE);
        holder.notifDescView.setVisibility(View.GONE);
        holder.rejectButton.setVisibility(View.GONE);
        holder.acceptButton.setVisibility(View.GONE);
        if(viewType == 0) {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.inviteButton.setVisibility(View.VISIBLE);
            holder.coinView.setVisibility(View.VISIBLE);
            holder.coinCountView.setVisibility(View.VISIBLE);
            // Presence stays hidden in this mode unless bindStats later shows it for status 1.
            holder.presenceView.setVisibility(View.GONE);
            // Only FacebookFriend items get content here; any other item leaves the made-visible
            // widgets unfilled.
            if(items != null && items.size() > 0) {
                Object object = items.get(position);
                if(object instanceof FacebookFriend) {
                    FacebookFriend friend = (FacebookFriend) object;
                    if(listener != null) {
                        // If either the name or the avatar is missing, the listener fills both
                        // views; otherwise only the first word of the name is shown, so "Ana
                        // Lopez" becomes "Ana".
                        if(friend.getName() == null || friend.getAvatar() == null) {
                            listener.bindName(friend, holder.nameView, holder.avatarView);
                        } else {
                            holder.nameView.setText(friend.getName().split(" ")[0]);
                            if(getContext() != null) {
                                GameImageUtils.loadAvatar(getContext(), holder.avatarView, friend.getAvatar());
                            }
                        }
                        // Stats already on the item are bound locally; without them the listener
                        // binds the coin, avatar and presence views.
                        if(friend.getStats() != null) {
                            bindStats(friend.getStats(), holder.coinCountView, holder.avatarView, holder.presenceView);
                        } else {
                            listener.bindStatsView(friend, holder.coinCountView, holder.avatarView, holder.presenceView);
                        }

                        // Both branches set the background, because a recycled holder may still
                        // carry the active drawable from another friend.
                        if(invitedIds.contains(friend.getuId())) {
                            if(getContext() != null) {
                                holder.inviteButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg_active));
                            }
                        } else {
                            if(getContext() != null) {
                                holder.inviteButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                            }
                        }
                    }

                }

            }
        } else {
            if(items != null && items.size() > 0) {
                Object object = items.get(position);
                if(object instanceof FriendEntry) {
                    FriendEntry friendEntry = (FriendEntry) object;
                    if(listener != null) {
                        // Type 2 is a full friend row, type 0 shows accept/reject buttons with a
                        // description, type 1 shows a description with the invite button; other
                        // types show only the avatar.
                        if(friendEntry.getType() == 2) {
                            holder.nameView.setVisibility(View.VISIBLE);
                            holder.inviteButton.setVisibility(View.VISIBLE);
                            holder.coinView.setVisibility(View.VISIBLE);
                            holder.coinCountView.setVisibility(View.VISIBLE);
                            // Presence is made visible up front here; bindStats hides it again
                            // unless the status is 1.
                            holder.presenceView.setVisibility(View.VISIBLE);
                            if(friendEntry.getName() == null || friendEntry.getAvatar() == null) {
                                listener.bindName(friendEntry, holder.nameView, holder.avatarView);
                            } else {
                                holder.nameView.setText(friendEntry.getName().split(" ")[0]);
                                if(getContext() != null) {
                                    GameImageUtils.loadAvatar(getContext(), holder.avatarView, friendEntry.getAvatar());
                                }
                            }
                            if(friendEntry.getType() == 2) {
                                if(friendEntry.getStats() != null) {
                                    bindStats(friendEntry.getStats(), holder.coinCountView, holder.avatarView, holder.presenceView);
                                } else {
                                    listener.bindStatsView(friendEntry, holder.coinCountView, holder.avatarView, holder.presenceView);
                                }
                            }

                            if(invitedIds.contains(friendEntry.getuId())) {
                                if(getContext() != null) {
                                    holder.inviteButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg_active));
                                }
                            } else {
                                if(getContext() != null) {
                                    holder.inviteButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                                }
                            }
                        } else if(friendEntry.getType() == 0) {
                            // No stats are bound for this type, so the avatar always gets the
                            // offline background.
                            holder.notifDescView.setVisibility(View.VISIBLE);
                            holder.rejectButton.setVisibility(View.VISIBLE);
                            holder.acceptButton.setVisibility(View.VISIBLE);
                            holder.avatarView.setBackgroundResource(R.drawable.offline_player_bg);
                            // When the name or avatar is missing, neither the description nor the
                            // avatar is set, and the listener is not consulted.
                            if(friendEntry.getName() != null && friendEntry.getAvatar() != null) {
                                Context context = getContext();
                                if(context != null) {
                                    holder.notifDescView.setText(context.getString(R.string.friend_request_recieved_msg,
                                            friendEntry.getName().split(" ")[0]));
                                    GameImageUtils.loadAvatar(context, holder.avatarView, friendEntry.getAvatar());
                                }
                            }
                        } else if(friendEntry.getType() == 1) {
                            holder.notifDescView.setVisibility(View.VISIBLE);
                            holder.inviteButton.setVisibility(View.VISIBLE);
                            holder.avatarView.setBackgroundResource(R.drawable.offline_player_bg);
                            if(getContext() != null) {
                                // Same highlight rule as type 2 rows: the active drawable when the
                                // uId was already invited.
                                holder.inviteButton.setBackground(ContextCompat.getDrawable(getContext(), invitedIds.contains(friendEntry.getuId())
                                        ? R.drawable.green_button_bg_active : R.drawable.green_button_bg));
                            }
                            if(friendEntry.getName() != null && friendEntry.getAvatar() != null) {
                                Context context = getContext();
                                if(context != null) {
                                    GameImageUtils.loadAvatar(context, holder.avatarView, friendEntry.getAvatar());
                                    if(friendEntry.getName() != null) {
                                        holder.notifDescView.setText(context.getString(R.string.friend_request_acceted_msg,
                                                friendEntry.getName().split(" ")[0]));
                                    } else {
                                        holder.notifDescView.setText(context.getString(R.string.friend_request_acceted_msg_if_name_null));
                                    }
                                    // Runs on each bind of this row while a Context exists, so
                                    // every rebind queues the same uId again.
                                    FriendManager.getInstance().queuePendingRemoval(friendEntry.getuId());
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * An inner class, so its click handlers read the adapter's current items, listener and
     * invitedIds at click time, not at creation.
     */
    class FriendViewHolder extends RecyclerView.ViewHolder {


        private ImageView avatarView;
        private TextView nameView;
        private TextView coinCountView;
        private TextView notifDescView;
        private Button acceptButton;
        private Button rejectButton;
        private View coinView;
        private Button inviteButton;
        private View presenceView;

        FriendViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView)itemView.findViewById(R.id.avatar_friendItem);
            presenceView = itemView.findViewById(R.id.presenceView);
            nameView = (TextView)itemView.findViewById(R.id.name_friendItem);
            coinCountView = (TextView)itemView.findViewById(R.id.coinCount_friendItem);
            notifDescView = (TextView)itemView.findViewById(R.id.notifDesc_friendItem);
            acceptButton = (Button)itemView.findViewById(R.id.accept_friendsItem);
            rejectButton = (Button)itemView.findViewById(R.id.reject_friendsItem);
            coinView = itemView.findViewById(R.id.coinView_friendItem);
            inviteButton = (Button)itemView.findViewById(R.id.invite_friendsItem);
            // The label is set once per holder and is not reset on bind.
            if(showTeamUpButton) {
                inviteButton.setText(getContext().getString(R.string.teamup));
            }
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null && v.getVisibility() == View.VISIBLE) {
                        // getAdapterPosition gives -1 while a layout is pending, and setItems may
                        // have shrunk the list, hence the range check.
                        int position = getAdapterPosition();
                        if(position > -1 && position < items.size()) {
                            Friend friend = items.get(position);
                            // A recorded uId blocks repeat invites; a null uId is never recorded,
                            // so its invite fires on every click. markInvited runs before the
                            // listener so the row turns active.
                            if(friend.getuId() == null || !invitedIds.contains(friend.getuId())) {
                                if(friend.getuId() != null) {
                                    markInvited(friend.getuId(), position);
                                }
                                listener.onInviteClick(friend, position);
                            }
                        }
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        int position = getAdapterPosition();
                        if(position > -1 && position < items.size()) {
                            listener.onFriendClick(items.get(position));
                        }
                    }
                }
            });
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null && v.getVisibility() == View.VISIBLE) {
                        int position = getAdapterPosition();
                        if(position > -1 && position < items.size()) {
                            // Accept passes action 1; the reject button below passes 0 for the
                            // same item.
                            listener.onRequestResponse(items.get(position), 1);
                        }
                    }
                }
            });
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null && v.getVisibility() == View.VISIBLE) {
                        int position = getAdapterPosition();
                        if(position > -1 && position < items.size()) {
                            listener.onRequestResponse(items.get(position), 0);
                        }
                    }
                }
            });
        }
    }

    /**
     * The coin text comes from formatCompactNumber with 10000L, with any spaces in the result
     * removed. Presence is hidden first and shown again only for status 1, while the avatar
     * background follows the status.
     */
    private void bindStats(Account stats, TextView coinCountView, ImageView avatarView, View presenceView) {
        if(stats != null) {
            if(coinCountView != null) {
                coinCountView.setText(LudoUtils.formatCompactNumber(stats.getCoins(), 10000L).replace(" ", ""));
            }
            if(presenceView != null) {
                presenceView.setVisibility(View.GONE);
                // 1 = online, 2 = busy, anything else = offline
                switch (stats.getS()) {
                    case 1 :
                        avatarView.setBackgroundResource(R.drawable.online_player_bg);
                        presenceView.setVisibility(View.VISIBLE);
                        break;
                    case 2 :
                        avatarView.setBackgroundResource(R.drawable.busy_player_bg);
                        break;
                    default:
                        avatarView.setBackgroundResource(R.drawable.offline_player_bg);
                        break;
                }
            }

        }
    }


    /**
     * Stops at the first item with a matching uId. If that item has no stats, or nothing matches,
     * the list is neither changed nor re-sorted.
     */
    public void setPlayerOnline(String playerId) {
        if(items != null) {
            boolean updatedPresence = false;
            for(int i = 0; i < items.size(); i ++) {
                Friend friend = items.get(i);
                if(friend.getuId() != null && friend.getuId().equals(playerId)) {
                    Account stats = friend.getStats();
                    if(stats != null) {
                        stats.setS(1);
                        updatedPresence = true;
                    }
                    break;
                }
            }
            if(updatedPresence) {
                setItems(sortItems(items));
            }

        }
    }

    /**
     * Sorts the given list in place with a raw Comparator and returns the same list.
     */
    private List<Friend> sortItems(List<Friend> items) {
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareFriends((Friend) o1, (Friend) o2);
            }

            // entries that are not friends yet (requests) come before actual friends
            public int compareFriends(Friend left, Friend right) {
                // When the left item is a FriendEntry, the right one is cast to FriendEntry too,
                // so the list must not mix types. Rows whose type is not 2 go before type 2 rows,
                // e.g. [friend(2), request(0)] becomes [request, friend]. Two rows that are both
                // not type 2 compare equal, so Collections.sort keeps their order.
                if(left instanceof FriendEntry) {
                    FriendEntry leftEntry = (FriendEntry) left;

                    if(leftEntry.getType() == 2
                            && ((FriendEntry) right).getType() == 2) {
                        return compareStats(left, right);
                    } else if(leftEntry.getType() != 2
                            && ((FriendEntry) right).getType() == 2) {
                        return -1;
                    } else if(leftEntry.getType() == 2
                            && ((FriendEntry) right).getType() != 2) {
                        return 1;
                    }
                    return 0;
                }
                return compareStats(left, right);
            }

        });

        return items;
    }

    /**
     * Orders by the numeric status ascending, so status 1 comes before status 2. An item with
     * stats comes before one whose stats are null, and two null-stats items compare equal.
     */
    private int compareStats(Friend left, Friend right) {
        if(left.getStats() != null && right.getStats() != null) {
            if(left.getStats().getS() < right.getStats().getS()) {
                return -1;
            } else if(left.getStats().getS() > right.getStats().getS()) {
                return 1;
            }
            return 0;
        } else if(left.getStats() != null && right.getStats() == null) {
            return -1;
        } else if(left.getStats() == null && right.getStats() != null) {
            return 1;
        }
        return 0;
    }

    /**
     * Adds without checking for duplicates; the invite click checks contains first. Only the
     * changed row is rebound.
     */
    public void markInvited(String uId, int position) {
        invitedIds.add(uId);
        notifyItemChanged(position);
    }

    public interface FriendActionListener {
        void bindStatsView(Friend friend, TextView coinCountView, ImageView avatarView, View presenceView);
        void bindName(Friend friend, TextView nameView, ImageView avatarView);
        void onFriendClick(Friend friend);
        void onInviteClick(Friend friend, int position);
        /**
         * The adapter passes 1 from the accept button and 0 from the reject button.
         */
        void onRequestResponse(Friend friend, int action);
    }
}
