/*
 * Lists XAppManager users with name, email and avatar, and reports taps through a Listener with
 * the user and its current adapter position. setUsers replaces all rows with a copy of the given
 * list. add either replaces an equal user in place or appends it, so users that compare equal
 * under User.equals share one row.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.xapp.XAppManager;
import com.zenradex.core.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class XAppAdapter extends RecyclerView.Adapter<XAppAdapter.ViewHolder> {

    private Context context;
    private List<XAppManager.User> users = new ArrayList<>();
    private Listener listener;

    public XAppAdapter(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setUsers(List<XAppManager.User> users) {
        // Copied, so later changes to the caller's list can't alter the rows without a notify. A
        // null list throws here.
        this.users = new ArrayList<>(users);
        notifyDataSetChanged();
    }

    public void add(XAppManager.User user) {
        // Matching uses User.equals, so an updated copy of a known user replaces its row instead
        // of adding a second one.
        int index = users.indexOf(user);
        if (index != -1) {
            users.set(index, user);
            notifyItemChanged(index);
        } else {
            users.add(user);
            // The user was appended, so the inserted position is the last index.
            notifyItemInserted(users.size() - 1);
        }
    }

    public int indexOf(XAppManager.User user) {
        return users.indexOf(user);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_xapp_adapter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(users.get(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView avatar;
        private TextView name;
        private TextView email;
        private XAppManager.User user;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.xapp_avatar);
            name = (TextView) itemView.findViewById(R.id.xapp_name);
            email = (TextView) itemView.findViewById(R.id.xapp_email);
            itemView.setOnClickListener(this);
        }

        public void bind(final XAppManager.User user) {
            this.user = user;
            name.setText(user.getName());
            email.setText(user.getEmail());
            // The default avatar stays when there is no avatar URL or the load yields no bitmap.
            avatar.setImageResource(R.drawable.no_avatar);
            if (user.getAvatarUrl() != null) {
                App.getInstance().getImageManager().getAvatar(user.getId(), user.getAvatarUrl(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        // A bitmap that arrives after the holder was rebound to another user is
                        // ignored.
                        if (bitmap != null && ViewHolder.this.user == user)
                            avatar.setImageBitmap(bitmap);
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it stays right after inserts above this row.
            // NO_POSITION, which a row gets while it is being removed or laid out, is ignored.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION)
                listener.onClick(user, position);
        }
    }

    /**
     * Receives the tapped user and its adapter position at the moment of the click.
     */
    public interface Listener {
        void onClick(XAppManager.User user, int position);
    }
}
