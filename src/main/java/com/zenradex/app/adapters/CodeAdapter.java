/*
 * Feeds a RecyclerView with a list of Code rows followed by at most one extra trailing row, either
 * a loading footer or an end placeholder. Callers append pages with addAll and switch the trailing
 * row with showLoading, hideLoading and setReachedEnd. Each switch reports an insert or removal at
 * index codes.size(), which is where getItemViewType places that row. Each code row shows name,
 * language, date, author and avatar, shows the menu only for codes owned by userId, colours the
 * language label from an optional map, and forwards clicks to the Listener.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.views.CircleImageView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Code;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class CodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types for the trailing row; code rows use type 0, so these values must stay distinct
     * from 0 and from each other.
     */
    protected static final int ITEM_LOAD = 99;
    protected static final int ITEM_END = 98;

    /**
     * Each flag adds one row after the codes. showLoading clears reachedEnd, and
     * setReachedEnd(true) hides loading, so these methods keep the extra row count at one.
     */
    private boolean isLoadingVisible = false;
    private boolean reachedEnd = false;
    protected Context context;
    protected List<Code> codes = new ArrayList<>();
    protected int userId;
    private Listener listener;
    /**
     * Keyed by the same string that code.getLanguage() returns; a missing key falls back to the
     * default colour in bind.
     */
    private HashMap<String, Integer> colorMap;
    private boolean isColoringEnabled;

    public int getUserId() {
        return userId;
    }

    public void setColoringEnabled(boolean value) {
        isColoringEnabled = value;
    }

    public CodeAdapter(Context context, int userId) {
        this.context = context;
        setUserId(userId);
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both trailing types share LoadingViewHolder and differ only in the inflated layout.
        if (viewType == ITEM_LOAD)
            return new LoadingViewHolder(LayoutInflater.from(context).inflate(R.layout.forum_list_footer, parent, false));
        if (viewType == ITEM_END)
            return new LoadingViewHolder(LayoutInflater.from(context).inflate(R.layout.view_fab_placeholder, parent, false));

        View view = LayoutInflater.from(context).inflate(R.layout.view_playground_code, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The trailing row has no Code behind it, and codes.get(codes.size()) would throw, so only
        // code rows are bound.
        if (holder instanceof ViewHolder)
            ((ViewHolder) holder).bind(codes.get(position));
    }

    @Override
    public int getItemCount() {
        // Example: 10 codes with loading visible gives 11; 10 codes with neither flag set gives
        // 10.
        int count = (isLoadingVisible || reachedEnd) ? 1 : 0;
        return codes == null ? count : count + codes.size();
    }

    public int getRealCount() {
        return codes.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Loading is checked first, so if both flags were somehow set, the footer wins. Any
        // position below codes.size() is a code row.
        if (isLoadingVisible && position == codes.size())
            return ITEM_LOAD;

        if (reachedEnd && position == codes.size())
            return ITEM_END;

        return 0;
    }

    public void addAll(Collection<Code> items) {
        // The old size is captured before adding, so the inserted range starts there: 20 codes
        // plus 5 new ones notifies (20, 5), and the trailing row moves to 25.
        int startFrom = getRealCount();
        codes.addAll(items);
        notifyItemRangeInserted(startFrom, items.size());
    }

    public void showLoading() {
        // Returning early avoids announcing a second inserted row that getItemCount would not
        // count.
        if (isLoadingVisible)
            return;
        // The end row is removed first at index codes.size(), then the loading row is inserted at
        // that same index.
        setReachedEnd(false);
        isLoadingVisible = true;
        notifyItemInserted(codes.size());
    }

    public void hideLoading() {
        if (!isLoadingVisible)
            return;
        isLoadingVisible = false;
        // The trailing row always sits at index codes.size(), so that is the position removed.
        notifyItemRemoved(codes.size());
    }

    public void setReachedEnd(boolean reachedEnd) {
        if (this.reachedEnd == reachedEnd)
            return;
        this.reachedEnd = reachedEnd;
        if (reachedEnd) {
            // The loading row is removed before the end row is inserted at the same index, so the
            // count moves 11→10→11 rather than to 12.
            hideLoading();
            notifyItemInserted(codes.size());
        } else {
            notifyItemRemoved(codes.size());
        }
    }

    public void reset() {
        codes.clear();
        isLoadingVisible = false;
        reachedEnd = false;
        // Every row, including the trailing one, disappears, so a full refresh is used instead of
        // ranged notifications.
        notifyDataSetChanged();
    }

    public void remove(Code code) {
        // The lookup depends on Code.equals; if the code is not found, nothing changes and no
        // notification is sent.
        int pos = codes.indexOf(code);
        if (pos != -1) {
            codes.remove(pos);
            notifyItemRangeRemoved(pos, 1);
        }
    }

    public Code get(int index) {
        return codes.get(index);
    }

    /**
     * The index must lie in 0..codes.size(), or List.add throws IndexOutOfBoundsException.
     */
    public void insert(int index, Code code) {
        codes.add(index, code);
        notifyItemInserted(index);
    }

    public int indexOf(Code code){
        return codes.indexOf(code);
    }

    public void setColorMap(HashMap<String, Integer> colorMap) {
        this.colorMap = colorMap;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Code code;
        private TextView codeName;
        private TextView codeDate;
        private TextView codeLanguage;
        private TextView user;
        private ImageView avatar;
        private ImageButton voteUpButton;
        private ImageButton voteDownButton;
        private TextView voteNumber;
        private View menuButton;

        public ViewHolder(View view) {
            super(view);

            codeName = (TextView) view.findViewById(R.id.code_name);
            codeDate = (TextView) view.findViewById(R.id.code_date);
            codeLanguage = (TextView) view.findViewById(R.id.code_language);
            avatar = (CircleImageView) view.findViewById(R.id.post_avatar);
            user = (TextView) view.findViewById(R.id.post_user);

            voteUpButton = (ImageButton) view.findViewById(R.id.vote_up);
            voteDownButton = (ImageButton) view.findViewById(R.id.vote_down);
            voteNumber = (TextView) view.findViewById(R.id.vote_number);

            // In this holder the vote buttons only show the user's vote through their selected
            // state; they are disabled and ignore touches.
            voteUpButton.setEnabled(false);
            voteDownButton.setEnabled(false);
            voteUpButton.setClickable(false);
            voteDownButton.setClickable(false);

            menuButton = view.findViewById(R.id.menu_button);
            menuButton.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        public void bind(Code code) {
            this.code = code;
            codeName.setText(code.getName());
            codeLanguage.setText(code.getLanguage());
            codeDate.setText(context.getString(R.string.code_date_format, DateTimeUtils.getDateString(code.getModifiedDate())));
            user.setText(code.getUserName());
            // The placeholder is set first so a recycled holder never keeps the previous author's
            // avatar while the new one loads.
            avatar.setImageResource(R.drawable.no_avatar);

            if (code.hasAvatar()) {
                // The requested user id is captured here so the callback can compare it with the
                // code the holder shows when the bitmap arrives.
                final int loadUserId = code.getUserId();
                App.getInstance().getImageManager().getAvatar(code.getUserId(), code.getAvatarUrl(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        // skip if the holder was rebound to another user's code meanwhile
                        if (ViewHolder.this.code.getUserId() == loadUserId) {
                            avatar.setImageBitmap(bitmap);
                        }
                    }
                });
            }

            // Only the current user's own codes get the menu button.
            menuButton.setVisibility(code.getUserId() == userId ? View.VISIBLE : View.GONE);
            updateVotes();

            // The label falls back to the default resource colour when colouring is off, no map is
            // set, or the language has no entry.
            Integer color = null;
            if (colorMap != null && isColoringEnabled) {
                color = colorMap.get(code.getLanguage());
            }

            if (color == null) {
                color = ContextCompat.getColor(context, R.color.code_extension_background);
            }

            codeLanguage.setBackgroundColor(color);
        }

        private void updateVotes() {
            // vote is this user's own choice (-1, 0 or 1 as set in onClick); votes is the total. A
            // total of 3 shows "+3", 0 shows "0", and -2 shows "-2".
            int vote = code.getVote();
            int votes = code.getVotes();

            String str = Integer.toString(votes);
            if (votes > 0)
                str = "+" + str;
            voteNumber.setText(str);

            if (voteUpButton != null) {
                voteUpButton.setSelected(vote > 0);
            }
            if (voteDownButton != null) {
                voteDownButton.setSelected(vote < 0);
            }
        }

        @Override
        public void onClick(View view) {
            // With no listener, every click is ignored, including the local vote update.
            if (listener == null) return;

            switch (view.getId()) {
                case R.id.vote_up:
                case R.id.vote_down: {
                    boolean isUp = view.getId() == R.id.vote_up;
                    int vote = 0;
                    // clicking the already chosen direction clears the vote
                    if ((isUp && code.getVote() == 1) || (!isUp && code.getVote() == -1)) {
                        vote = 0;
                    } else {
                        vote = isUp ? 1 : -1;
                    }

                    // The total is only adjusted locally when a user id is set. Example: 5 votes
                    // with a current vote of -1, then up is clicked: the vote becomes 1 and the
                    // total 5+1-(-1)=7; clicking up again gives 0 and 7+0-1=6.
                    if (userId > 0) {
                        code.setVotes(code.getVotes() + vote - code.getVote());
                        code.setVote(vote);
                        updateVotes();
                    }

                    // The listener receives the computed vote even when the local update was
                    // skipped.
                    listener.onVoteClick(code, vote);
                    break;
                }
                case R.id.share_button: {
                    listener.onShareClick(code);
                    break;
                }
                case R.id.menu_button:
                    listener.onMenuClick(code, view);
                    break;
                // Any other view, including the row itself, is treated as opening the code.
                default:
                    listener.onClick(code);
            }
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Callbacks receive the Code bound to the clicked row; onMenuClick also receives the clicked
     * view.
     */
    public interface Listener {
        void onClick(Code code);

        void onShareClick(Code code);

        void onVoteClick(Code code, int vote);

        void onMenuClick(Code code, View view);
    }
}
