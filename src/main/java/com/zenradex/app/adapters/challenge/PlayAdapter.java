/*
 * Sorts contests into invited, ongoing and completed sections and shows them in a RecyclerView,
 * with a header row for each non-empty section followed by one row per contest. setFeed assigns
 * each contest to a section using statusGroup on the player's status, then rebuilds the sections
 * between startUpdate and finishUpdate. getItemViewType picks a header or a contest row by whether
 * getItemAtPosition returns a Section. Contest rows turn the status code into a label with
 * getStatusText and a color with colorizeStatus, and pass both to the Listener when tapped. The
 * completed header's clear label calls Listener.clearResults.
 */
package com.zenradex.app.adapters.challenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.adapters.SectionAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayAdapter extends SectionAdapter<RecyclerView.ViewHolder> {
    /**
     * Takes effect only for rows bound after this call, because no notify method is called here.
     */
    public void setLanguageMap(SparseArray<String> languageMap) {
        this.languageMap = languageMap;
    }

    /**
     * Course id to language name; when null, the language tag is hidden on every row.
     */
    private SparseArray<String> languageMap;

    /**
     * The two view type codes that getItemViewType returns and onCreateViewHolder checks.
     */
    private final static int TYPE_HEADER = 0;
    private final static int TYPE_ITEM = 1;
    private FragmentManager fragmentManager;
    private Context context;
    int expDayCount;
    private Listener listener;
    private Bundle bundle;

    public PlayAdapter(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    /**
     * For example, contests with player statuses 3, 5 and 1 go to invited, ongoing and completed
     * in that order. Status 0 counts as completed, and any status that statusGroup does not know,
     * such as 9, ends up in ongoing.
     */
    public void setFeed(List<Contest> all) {
        startUpdate();
        clearSections();
        PlayAdapter.Section invited = new PlayAdapter.Section(context.getResources().getString(R.string.challenge_list_header_invited));
        PlayAdapter.Section ongoing = new PlayAdapter.Section(context.getResources().getString(R.string.challenge_list_header_ongoing));
        PlayAdapter.Section completed = new PlayAdapter.Section(context.getResources().getString(R.string.challenge_list_header_completed));
        for (int i = 0; i < all.size(); i++) {
            Contest contest = all.get(i);
            // Group 1 goes to completed and group 2 to invited; anything else, both group 3 and
            // the default group 0, goes to ongoing.
            if (statusGroup(contest.getPlayer().getStatus()) == 1)
                completed.getItems().add(contest);
            else if (statusGroup(contest.getPlayer().getStatus()) == 2)
                invited.getItems().add(contest);
            else
                ongoing.getItems().add(contest);
        }
        // The order of these addSection calls fixes the on-screen order. An empty group is left
        // out, so it gets no header.
        if (invited.getItems().size() > 0)
            addSection(invited);
        if (ongoing.getItems().size() > 0)
            addSection(ongoing);
        if (completed.getItems().size() > 0)
            addSection(completed);
        finishUpdate();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than the two constants, which getItemViewType
        // never returns.
        RecyclerView.ViewHolder holder = null;
        View v;
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_challenge_adapter_header_view, parent, false);
            holder = new HeaderViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_users, parent, false);
            holder = new ViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Dispatches on the holder class; the casts depend on getItemViewType having picked the
        // holder that matches the item's class at this position.
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).apply((Contest) getItemAtPosition(position));
            Log.i("PI", "Apply: " + position);
        } else if (holder instanceof HeaderViewHolder)
            ((HeaderViewHolder) holder).apply((PlayAdapter.Section) getItemAtPosition(position));
    }

    /**
     * Maps player status codes 0 to 8 to display strings. Any other code returns null.
     */
    public String getStatusText(int status) {
        String result = null;
        switch (status) {
            case 0:
                result = context.getResources().getString(R.string.challenge_status_none);
                break;
            case 1:
                result = context.getResources().getString(R.string.challenge_status_won);
                break;
            case 2:
                result = context.getResources().getString(R.string.challenge_status_lost);
                break;
            case 3:
                result = context.getResources().getString(R.string.challenge_status_you_are_invited);
                break;
            case 4:
                result = context.getResources().getString(R.string.challenge_status_your_turn);
                break;
            case 5:
                result = context.getResources().getString(R.string.challenge_status_waiting);
                break;
            case 6:
                result = context.getResources().getString(R.string.challenge_status_declined);
                break;
            case 7:
                result = context.getResources().getString(R.string.challenge_status_expired);
                break;
            case 8:
                result = context.getResources().getString(R.string.challenge_status_draw);
                break;
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Section objects are headers; any other item at a position is treated as a Contest.
        if (getItemAtPosition(position) instanceof PlayAdapter.Section) {
            viewType = TYPE_HEADER;
        } else
            viewType = TYPE_ITEM;
        return viewType;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @ColorInt
    public int colorizeStatus(int status) {
        int color;
        switch (status) {
            case 1:
                color = ContextCompat.getColor(context, R.color.app_accent_color);
                break;
            case 2:
                color = ContextCompat.getColor(context, R.color.login_google_color);
                break;
            case 4:
                color = ContextCompat.getColor(context, R.color.app_primary_color);
                break;
            case 8:
                color = ContextCompat.getColor(context, R.color.app_primary_color_700);
                break;
            default:
                color = ContextCompat.getColor(context, R.color.item_bg_color);
        }
        return color;
    }

    /**
     * One contest row. It keeps the last bound contest in a field so that the click handler, set
     * once in the constructor, and the avatar callback act on the current contest rather than the
     * one bound first.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        private TextView expireDate;
        private TextView rewardXP;
        public TextView opponentName;
        private TextView headerText;
        public TextView challengeStatus;
        public TextView playerScore;
        public TextView opponentScore;
        private LinearLayout scoreLayout;
        private ViewGroup view;
        private Contest contest;
        private Bundle bundle;
        private TextView languageText;


        public ViewHolder(View v) {
            super(v);
            view = (ViewGroup) v.findViewById(R.id.play_adapter_item);
            opponentName = (TextView) v.findViewById(R.id.oponent_name);
            challengeStatus = (TextView) v.findViewById(R.id.challenge_status);
            playerScore = (TextView) v.findViewById(R.id.player_score);
            opponentScore = (TextView) v.findViewById(R.id.opponent_score);
            image = (ImageView) v.findViewById(R.id.challenge_item_picture);
            expireDate = (TextView) v.findViewById(R.id.expire_date);
            headerText = (TextView) v.findViewById(R.id.header_text);
            scoreLayout = (LinearLayout) v.findViewById(R.id.score_layout);
            rewardXP = (TextView) v.findViewById(R.id.reward_xp);
            languageText = (TextView) v.findViewById(R.id.challenge_language);

            // The listener is read at click time, so a listener set after rows exist still gets
            // the click. Without a network, the no-connection dialog is shown instead of loading
            // the contest, and any exception is logged rather than thrown out of the click.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        try {
                            if (App.getInstance().getWebService().isNetworkAvailable() == true)
                                listener.loadContest(contest, getStatusText(contest.getPlayer().getStatus()), colorizeStatus(contest.getPlayer().getStatus()));
                            else
                                MessageDialog.showNoConnectionDialog(context, fragmentManager);
                        } catch (Exception e) {
                            Log.e("PlayAdapter", "Opening the contest failed", e);
                        }
                    }
                }
            });

        }

        public void apply(final Contest contest) {
            this.contest = contest;
            // A row is highlighted when its contest is updated or when the player is invited
            // (status 3).
            if (contest.isUpdated() || contest.getPlayer().getStatus() == 3)
                view.setBackgroundResource(R.drawable.list_highlighted_item_background);
            else view.setBackgroundResource(R.drawable.list_item_background);

            languageText.setVisibility(languageMap == null ? View.GONE : View.VISIBLE);
            if(languageMap != null)
                languageText.setText(languageMap.get(contest.getCourseId()).toUpperCase());

            // For an invitation, the challenged-you suffix is appended to the name and the status
            // badge is hidden; its text and color are still set below.
            if (contest.getPlayer().getStatus() == 3) {
                opponentName.setText(contest.getOpponent().getName() + context.getResources().getString(R.string.challenged_you));
                challengeStatus.setVisibility(View.GONE);
            } else {
                opponentName.setText(contest.getOpponent().getName());
                challengeStatus.setVisibility(View.VISIBLE);
            }
            String result = getStatusText(contest.getPlayer().getStatus());
            challengeStatus.setText(result);
            challengeStatus.setBackgroundColor(colorizeStatus(contest.getPlayer().getStatus()));

            // Invited (3) and your-turn (4) rows show the reward XP, formatted into the
            // challenge_reward_xp string, in place of the score pair. All other statuses show both
            // scores.
            if (contest.getPlayer().getStatus() == 3 || contest.getPlayer().getStatus() == 4) {
                rewardXP.setVisibility(View.VISIBLE);
                String rewardXp = String.format(context.getResources().getString(R.string.challenge_reward_xp), contest.getPlayer().getRewardXp());
                rewardXP.setText(rewardXp);
                scoreLayout.setVisibility(View.GONE);
            } else {
                scoreLayout.setVisibility(View.VISIBLE);
                rewardXP.setVisibility(View.GONE);
                opponentScore.setText(String.valueOf(contest.getOpponent().getScore()));
                playerScore.setText(String.valueOf(contest.getPlayer().getScore()));
            }

            try {
                // Finished statuses 7, 6, 2, 1 and 8 show the date of the last update. Statuses 0,
                // 3, 4 and 5 show "expires in" followed by the relative expiry date. If either
                // formatting call throws, the date text is cleared.
                if (contest.getPlayer().getStatus() == 7 || contest.getPlayer().getStatus() == 6 ||
                        contest.getPlayer().getStatus() == 2 || contest.getPlayer().getStatus() == 1 ||
                        contest.getPlayer().getStatus() == 8)
                    expireDate.setText(DateTimeUtils.getDateString(contest.getLastUpdate()));
                else
                    expireDate.setText(context.getString(R.string.challenge_expires_in) + " "
                            + DateTimeUtils.getRelativeDateString(contest.getExpireDate(), true));
            } catch (Exception e) {
                expireDate.setText("");
            }
            // Reset to the placeholder before the async load, so a recycled row never keeps the
            // previous opponent's avatar.
            image.setImageResource(R.drawable.no_avatar);
            if (contest.getOpponent().hasAvatar()) {
                // The opponent id at bind time, checked in onResult against the contest bound when
                // the bitmap arrives.
                final int opponentId = contest.getOpponent().getId();
                App.getInstance().getImageManager().getAvatar(contest.getOpponent().getId(),
                        contest.getOpponent().getAvatarUrl(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        Log.i("PI", "Loaded: " + opponentId + " - " + ViewHolder.this.contest.getOpponent().getId());
                        // skip the result if this holder has since been bound to another contest
                        if (bitmap != null)
                            if (opponentId == ViewHolder.this.contest.getOpponent().getId())
                                image.setImageBitmap(bitmap);
                    }
                });
            }
        }
    }

    /**
     * Header row. Its clear label has text only for the completed section.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView clear;

        public HeaderViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.header_text);
            clear = (TextView) v.findViewById(R.id.clear);

            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only while the label shows the challenge_clear text. Other headers have
                    // an empty label, so taps on them do nothing.
                    if (listener != null)
                        if (context.getResources().getString(R.string.challenge_clear).contentEquals(clear.getText()))
                            listener.clearResults();
                }
            });
        }

        public void apply(PlayAdapter.Section section) {
            name.setText(section.getName());
            // The completed section is recognised by comparing its name with the completed header
            // string, because a Section carries nothing else that identifies it.
            if (section.getName().equals(context.getResources().getString(R.string.challenge_list_header_completed)))
                clear.setText(context.getResources().getString(R.string.challenge_clear));
            else clear.setText("");

        }
    }

    /**
     * Items for one header. getItems returns the stored list itself, and setFeed fills it in
     * place.
     */
    public static class Section extends SectionAdapter.Section<Contest> {
        private List<Contest> items;
        private String name;

        public Section(String name) {
            items = new ArrayList<>();
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public List<Contest> getItems() {
            return items;
        }
    }

    /**
     * Returns 1 for finished or no-status codes (0, 1, 2, 6, 7, 8), 2 for invited (3), 3 for
     * in-progress codes (4, 5) and 0 for anything else.
     */
    public int statusGroup(int status) {
        switch (status) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 0:
                return 1;
            case 3:
                return 2;
            case 4:
            case 5:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * loadContest receives the same status label and color that the tapped row displays.
     */
    public interface Listener {
        void loadContest(Contest contest, String status, @ColorInt int color);

        void clearResults();
    }
}
