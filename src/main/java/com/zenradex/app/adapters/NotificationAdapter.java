/*
 * Shows a paged notification list with an optional loading row at the bottom. setItems replaces
 * the list and addItems appends a page. showLoading and hideLoading add or remove one extra row
 * after the last notification, and they do nothing when the row is already in that state. Each
 * notification holder loads its avatar asynchronously and forwards taps to a Listener.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.NotificationItem;
import com.zenradex.core.models.User;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOADING = 1;

    private Context context;
    private List<NotificationItem> items = new ArrayList<>();
    private boolean isLoadingVisible;
    private Listener listener;

    public NotificationAdapter(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setItems(List<NotificationItem> items) {
        // The list is copied, so changes to the caller's list later do not affect the adapter.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void addItems(List<NotificationItem> items) {
        int start = this.items.size();
        this.items.addAll(items);
        // The new rows go in before the loading row, whose position moves to the new end.
        notifyItemRangeInserted(start, items.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public int getLastId() {
        // -1 means there are no notifications; otherwise this is the id of the last one.
        if (items.isEmpty())
            return -1;
        return items.get(items.size() - 1).getId();
    }

    public void showLoading() {
        if (isLoadingVisible)
            return;
        isLoadingVisible = true;
        // The loading row always sits at index items.size(), one past the last notification.
        notifyItemInserted(items.size());
    }

    public void hideLoading() {
        if (!isLoadingVisible)
            return;
        isLoadingVisible = false;
        notifyItemRemoved(items.size());
    }

    @Override
    public int getItemCount() {
        return items.size() + (isLoadingVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the notifications is the loading row.
        return position < items.size() ? TYPE_ITEM : TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING)
            return new LoadingViewHolder(LayoutInflater.from(context).inflate(R.layout.forum_list_footer, parent, false));
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_notification_adapter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading holder has nothing to bind.
        if (holder instanceof ViewHolder)
            ((ViewHolder) holder).bind(items.get(position));
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView avatar;
        private TextView title;
        private TextView date;
        private NotificationItem item;
        /**
         * The user shown in the avatar and opened by an avatar tap: the action user when there is
         * one, otherwise the item's user.
         */
        private User user;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.notification_avatar);
            title = (TextView) itemView.findViewById(R.id.notification_title);
            date = (TextView) itemView.findViewById(R.id.notification_date);
            itemView.setOnClickListener(this);
            avatar.setOnClickListener(this);
        }

        public void bind(NotificationItem item) {
            this.item = item;
            String text = item.getTitle() != null ? item.getTitle() : "";
            if (item.getActionUser() != null) {
                // the name of the user who acted leads the title (the server's titles begin with it), in bold
                user = item.getActionUser();
                String name = user.getName() != null ? user.getName() : "";
                // The name is prefixed unless the title already starts with it, and then the first
                // name.length() characters are made bold. For example, "Ann" and "liked your post"
                // become "Ann liked your post" with characters 0 to 3 bold. An empty name gives a
                // zero-length span.
                SpannableString str = new SpannableString(text.startsWith(name) ? text : name + " " + text);
                str.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 0);
                title.setText(str);
            } else {
                user = item.getUser();
                title.setText(text);
            }
            date.setText(item.getDate() != null ? DateTimeUtils.getDateString(item.getDate()) : "");
            // Items not yet clicked get the highlighted background.
            itemView.setBackgroundResource(item.isClicked()
                    ? R.drawable.list_item_background : R.drawable.list_highlighted_item_background);

            // The placeholder is reset before loading, and the callback checks that the holder
            // still shows the same user, so a recycled row does not get another user's avatar.
            avatar.setImageResource(R.drawable.no_avatar);
            if (user != null && user.hasAvatar()) {
                final User requestedUser = user;
                App.getInstance().getImageManager().getAvatar(user.getId(), user.getAvatarUrl(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        if (bitmap != null && ViewHolder.this.user == requestedUser)
                            avatar.setImageBitmap(bitmap);
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            if (listener == null)
                return;
            // An avatar tap with no user falls through and is handled as a tap on the item.
            if (v == avatar && user != null) {
                listener.onUserClick(user);
            } else {
                listener.onItemClick(item);
                // Rebinding the row afterwards re-reads isClicked, so the background updates. A
                // row that has already left the adapter reports NO_POSITION and is skipped.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    notifyItemChanged(position);
            }
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface Listener {
        void onUserClick(User user);

        void onItemClick(NotificationItem item);
    }
}
