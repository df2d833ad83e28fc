/*
 * Shows challenge contests as rows: opponent name and avatar, a status label, then either both
 * scores or the XP reward, and a date line. All of it depends on the player's integer status. That
 * status indexes STATUS_TEXTS and is also tested by isFinished and getStatusColor, so the three
 * must change together if the codes change. The contest list is given once to the constructor.
 */
package com.zenradex.app.adapters.challenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.models.challenge.Player;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;

public class PracticeAdapter extends RecyclerView.Adapter<PracticeAdapter.ViewHolder> {

    /**
     * Indexed by the player's status code, so order matters: code 0 maps to the first entry and
     * code 8 to the last.
     */
    private static final int[] STATUS_TEXTS = {
            R.string.challenge_status_none,
            R.string.challenge_status_won,
            R.string.challenge_status_lost,
            R.string.challenge_status_you_are_invited,
            R.string.challenge_status_your_turn,
            R.string.challenge_status_waiting,
            R.string.challenge_status_declined,
            R.string.challenge_status_expired,
            R.string.challenge_status_draw
    };

    private Context context;
    private ArrayList<Contest> contests;

    public PracticeAdapter(Context context, ArrayList<Contest> contests) {
        this.context = context;
        // Null becomes an empty list. Otherwise the caller's list itself is used.
        this.contests = contests != null ? contests : new ArrayList<Contest>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_users, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(contests.get(position));
    }

    @Override
    public int getItemCount() {
        return contests.size();
    }

    private static boolean isFinished(int status) {
        // Finished codes are those whose texts are won (1), lost (2), declined (6), expired (7)
        // and draw (8). Codes 0, 3, 4 and 5 are still open.
        return status == 1 || status == 2 || status == 6 || status == 7 || status == 8;
    }

    private int getStatusColor(int status) {
        // Only won, lost, your turn and draw get their own colour. Every other code, including
        // codes out of range, gets the item background colour.
        switch (status) {
            case 1:
                return ContextCompat.getColor(context, R.color.app_accent_color);
            case 2:
                return ContextCompat.getColor(context, R.color.login_google_color);
            case 4:
                return ContextCompat.getColor(context, R.color.app_primary_color);
            case 8:
                return ContextCompat.getColor(context, R.color.app_primary_color_700);
            default:
                return ContextCompat.getColor(context, R.color.item_bg_color);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView opponentName;
        private TextView status;
        private TextView language;
        private TextView date;
        private View scoreLayout;
        private TextView playerScore;
        private TextView opponentScore;
        private TextView rewardXp;
        private Contest contest;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.challenge_item_picture);
            opponentName = (TextView) itemView.findViewById(R.id.oponent_name);
            status = (TextView) itemView.findViewById(R.id.challenge_status);
            language = (TextView) itemView.findViewById(R.id.challenge_language);
            date = (TextView) itemView.findViewById(R.id.expire_date);
            scoreLayout = itemView.findViewById(R.id.score_layout);
            playerScore = (TextView) itemView.findViewById(R.id.player_score);
            opponentScore = (TextView) itemView.findViewById(R.id.opponent_score);
            rewardXp = (TextView) itemView.findViewById(R.id.reward_xp);
        }

        public void bind(final Contest contest) {
            this.contest = contest;
            Player player = contest.getPlayer();
            final Player opponent = contest.getOpponent();
            int playerStatus = player.getStatus();

            opponentName.setText(opponent.getName());
            language.setVisibility(View.GONE);

            // A code outside 0 to 8 clears the label instead of failing on the array index.
            if (playerStatus >= 0 && playerStatus < STATUS_TEXTS.length)
                status.setText(STATUS_TEXTS[playerStatus]);
            else
                status.setText(null);
            status.setBackgroundColor(getStatusColor(playerStatus));

            // Invited (3) and your turn (4) show the XP reward in place of the scores. Every other
            // code shows both scores.
            if (playerStatus == 3 || playerStatus == 4) {
                scoreLayout.setVisibility(View.GONE);
                rewardXp.setVisibility(View.VISIBLE);
                rewardXp.setText(context.getString(R.string.challenge_reward_xp, player.getRewardXp()));
            } else {
                rewardXp.setVisibility(View.GONE);
                scoreLayout.setVisibility(View.VISIBLE);
                playerScore.setText(String.valueOf(player.getScore()));
                opponentScore.setText(String.valueOf(opponent.getScore()));
            }

            // Finished contests show their last update date. Open ones show the "expires in" text
            // followed by the relative expiry, so waiting (5) with an expiry date reads that way.
            // With no usable date the line is cleared.
            if (isFinished(playerStatus)) {
                date.setText(contest.getLastUpdate() != null ? DateTimeUtils.getDateString(contest.getLastUpdate()) : null);
            } else if (contest.getExpireDate() != null) {
                date.setText(context.getString(R.string.challenge_expires_in) + " "
                        + DateTimeUtils.getRelativeDateString(contest.getExpireDate(), true));
            } else {
                date.setText(null);
            }

            // The placeholder is reset on every bind, so a recycled row never keeps the previous
            // opponent's picture.
            image.setImageResource(R.drawable.no_avatar);
            if (opponent.hasAvatar()) {
                App.getInstance().getImageManager().getAvatar(opponent.getId(), opponent.getAvatarUrl(),
                        new ImageManager.Listener() {
                            @Override
                            public void onResult(Bitmap bitmap) {
                                // The bitmap is dropped if this holder has been rebound to another
                                // contest while loading.
                                if (bitmap != null && ViewHolder.this.contest == contest)
                                    image.setImageBitmap(bitmap);
                            }
                        });
            }
        }
    }
}
