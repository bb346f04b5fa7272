/*
 * Shows incoming match invitations built from Session objects and lets the user accept or postpone
 * each one. addInvite and removeInvite notify single-row changes so rows animate in and out, while
 * clearInvites redraws everything. Accepting passes the Session to the InviteListener and then
 * drops its row, while choosing later only drops the row. Neither button does anything until a
 * listener is set.
 */
package com.jaldarix.ludo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.MediaUtils;
import com.jaldarix.ludo.util.Session;

import java.util.ArrayList;
import java.util.List;

public class InviteAdapter extends RecyclerView.Adapter {

    private List<Session> invites;
    private final LayoutInflater inflater;
    private InviteListener listener;
    private final Context context;

    public InviteAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.invites = new ArrayList<>();
        this.context = context;
    }

    public void setListener(InviteListener listener) {
        this.listener = listener;
    }

    public void addInvite(Session invite) {
        this.invites.add(invite);
        // The new invite is always appended, so its position is the last index.
        notifyItemInserted(this.invites.size() - 1);
    }

    public void removeInvite(int position) {
        this.invites.remove(position);
        notifyItemRemoved(position);
    }

    public void clearInvites() {
        this.invites.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((InviteViewHolder) holder, position);
    }

    public InviteViewHolder createHolder(ViewGroup parent, int viewType) {
        return new InviteViewHolder(inflater.inflate(R.layout.item_invite_notification, parent, false));
    }

    public void bindHolder(InviteViewHolder holder, int position) {
        final Session invite = this.invites.get(position);
        // The avatar is looked up from getUserName().
        MediaUtils.loadProfileImage(this.context, holder.hostAvatar, invite.getUserName());
        // The host is named by the first space-separated word of getToken(), and the bet shown is
        // getCreatedAt() compacted by LudoUtils.formatCompactNumber with its spaces removed. The
        // text is built as HTML so both values can be colored.
        holder.message.setText(Html.fromHtml("<font color='#f9c61d'>" + invite.getToken().split(" ")[0] + "</font>" +
                " challenged you for a match. (Bet amount <font color='#f9c61d'>" +
                LudoUtils.formatCompactNumber(invite.getCreatedAt(), 10000L).replace(" ", "") +
                "</font> coins)"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return this.invites.size();
    }

    public interface InviteListener {
        void onInviteAccepted(Session invite);
    }

    class InviteViewHolder extends RecyclerView.ViewHolder {
        private TextView message;
        private ImageView hostAvatar;

        InviteViewHolder(View itemView) {
            super(itemView);
            this.message = (TextView) itemView.findViewById(R.id.message_friendChallenge);
            this.hostAvatar = (ImageView) itemView.findViewById(R.id.hostDp_friendChallenge);

            itemView.findViewById(R.id.accept_friendChallenge).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position is read at click time because earlier removals shift rows;
                        // -1 means the row is already gone, and the click is ignored.
                        final int position = getAdapterPosition();
                        if (position > -1) {
                            // The listener is called before removal, while the position still
                            // refers to this invite.
                            listener.onInviteAccepted(invites.get(position));
                            removeInvite(position);
                        }
                    }
                }
            });

            itemView.findViewById(R.id.later_friendChallenge).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        final int position = getAdapterPosition();
                        if (position > -1) removeInvite(position);
                    }
                }
            });
        }
    }
}
