/*
 * Shows one challenge contest between the user and an opponent, and lets the user play its quiz
 * round. The static factories put a contest id, a create flag, the opponent, the course and an
 * initial status into the arguments, which onCreate copies into fields. load either creates a
 * contest or fetches one, and request sends every contest call; on success it replaces contest and
 * quizzes, clears results and rebinds the players, status and buttons through bindContest.
 * Pressing play starts a results list, showQuiz and onCheckClick step through the quizzes and
 * record whether each answer was correct, and submit sends the results through request.
 * avatarRequest acts as a generation counter so that avatar callbacks from a destroyed view are
 * dropped.
 */
package com.zenradex.app.fragments.challenge;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.ProfilePreviewDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.app.views.quizzes.QuizView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Quiz;
import com.zenradex.core.models.User;
import com.zenradex.core.models.challenge.Contest;
import com.zenradex.core.models.challenge.Player;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

public class ResultFragment extends AppFragment implements View.OnClickListener, QuizView.Listener {

    private static final String ARG_CONTEST_ID = "contest_id";
    private static final String ARG_CREATE = "create";
    private static final String ARG_OPPONENT_ID = "opponent_id";
    private static final String ARG_OPPONENT_NAME = "opponent_name";
    private static final String ARG_COURSE_ID = "course_id";
    private static final String ARG_STATUS_TEXT = "status_text";
    private static final String ARG_STATUS_COLOR = "status_color";

    /**
     * Player status codes that drive the buttons: invited shows accept and decline, and your-turn
     * shows play; every code is given text in getStatusText.
     */
    private static final int STATUS_INVITED = 3;
    private static final int STATUS_YOUR_TURN = 4;

    /**
     * 0 means no contest yet; after any successful response it holds the server's id, so a later
     * load fetches the contest instead of creating another.
     */
    private int contestId;
    private boolean createNew;
    /**
     * These stay null when the arguments lack them and are passed as-is into the CreateContest
     * parameters.
     */
    private Integer opponentId;
    private Integer courseId;
    /**
     * Kept on the fragment rather than the view, so a rebuilt view can bind it without loading
     * again.
     */
    private Contest contest;
    private List<Quiz> quizzes = new ArrayList<>();

    /**
     * null means no round is in progress; otherwise it holds one entry per checked quiz in order,
     * so its size is the number of quizzes already answered.
     */
    private List<Boolean> results;
    private int quizIndex;
    /**
     * True once the shown quiz has been checked; the check button then moves on or submits instead
     * of checking.
     */
    private boolean isAnswerChecked;
    private QuizView quizView;

    private LoadingView loadingView;
    private View content;
    private TextView statusText;
    private TextView infoText;
    private View actions;
    private Button acceptButton;
    private Button declineButton;
    private Button playButton;
    private View playLayout;
    private TextView questionProgress;
    private ViewGroup quizContainer;
    private TextView quizResult;
    private Button checkButton;
    private int avatarRequest;

    /**
     * The status text and color are shown at once, before the contest loads, and the opponent's
     * name is filled in only when the contest has an opponent.
     */
    public static ResultFragment forContest(Contest contest, String statusText, @ColorInt int accent) {
        Bundle args = new Bundle();
        args.putInt(ARG_CONTEST_ID, contest.getId());
        args.putString(ARG_STATUS_TEXT, statusText);
        args.putInt(ARG_STATUS_COLOR, accent);
        if (contest.getOpponent() != null)
            args.putString(ARG_OPPONENT_NAME, contest.getOpponent().getName());
        return withArgs(args);
    }

    /**
     * Only the id is known, so the name and the status come from the loaded contest.
     */
    public static ResultFragment forNotifications(int contestId) {
        Bundle args = new Bundle();
        args.putInt(ARG_CONTEST_ID, contestId);
        return withArgs(args);
    }

    /**
     * With the create flag and no opponent id, load sends CreateContest with opponentId left null.
     */
    public static ResultFragment forRandom(Integer courseId) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_CREATE, true);
        if (courseId != null)
            args.putInt(ARG_COURSE_ID, courseId);
        return withArgs(args);
    }

    public static ResultFragment forUser(User user, Integer courseId) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_CREATE, true);
        args.putInt(ARG_OPPONENT_ID, user.getId());
        args.putString(ARG_OPPONENT_NAME, user.getName());
        if (courseId != null)
            args.putInt(ARG_COURSE_ID, courseId);
        return withArgs(args);
    }

    private static ResultFragment withArgs(Bundle args) {
        ResultFragment fragment = new ResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_challenges);
        Bundle args = getArguments();
        contestId = args.getInt(ARG_CONTEST_ID, 0);
        createNew = args.getBoolean(ARG_CREATE, false);
        // containsKey keeps an absent value null instead of reading a default of 0.
        if (args.containsKey(ARG_OPPONENT_ID))
            opponentId = args.getInt(ARG_OPPONENT_ID);
        if (args.containsKey(ARG_COURSE_ID))
            courseId = args.getInt(ARG_COURSE_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contest, container, false);
        content = view.findViewById(R.id.contest_content);
        statusText = (TextView) view.findViewById(R.id.contest_status);
        infoText = (TextView) view.findViewById(R.id.contest_info);
        actions = view.findViewById(R.id.contest_actions);
        acceptButton = (Button) view.findViewById(R.id.contest_accept_button);
        declineButton = (Button) view.findViewById(R.id.contest_decline_button);
        playButton = (Button) view.findViewById(R.id.contest_play_button);
        playLayout = view.findViewById(R.id.contest_play_layout);
        questionProgress = (TextView) view.findViewById(R.id.contest_question_progress);
        quizContainer = (ViewGroup) view.findViewById(R.id.contest_quiz_container);
        quizResult = (TextView) view.findViewById(R.id.contest_quiz_result);
        checkButton = (Button) view.findViewById(R.id.contest_check_button);
        view.findViewById(R.id.contest_opponent_avatar).setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);

        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });

        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.contest_player_name)).setText(getApp().getUserManager().getName());
        ((TextView) view.findViewById(R.id.contest_opponent_name)).setText(args.getString(ARG_OPPONENT_NAME, ""));
        // The status text is present only for fragments built by forContest; otherwise it stays
        // empty until bindContest runs.
        if (args.getString(ARG_STATUS_TEXT) != null) {
            statusText.setText(args.getString(ARG_STATUS_TEXT));
            statusText.setBackgroundColor(args.getInt(ARG_STATUS_COLOR));
        }

        // The first view loads the contest; a rebuilt view binds the stored contest and, if a
        // round was in progress, shows the current quiz again.
        if (contest == null) {
            load();
        } else {
            bindContest(view);
            if (results != null)
                showQuiz();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Raising the counter makes pending avatar callbacks from the old view fail their check,
        // so they never set a bitmap on detached views.
        avatarRequest++;
        loadingView.setOnRetryListener(null);
        if (quizView != null) {
            quizView.setListener(null);
            quizView = null;
        }
    }

    private void load() {
        // A contest is created only when creation was requested and no contest id is known yet;
        // otherwise the known id is fetched.
        if (createNew && contestId == 0) {
            request("Challenge/CreateContest", ParamMap.create()
                    .add("opponentId", opponentId)
                    .add("courseId", courseId));
        } else {
            request("Challenge/GetContest", ParamMap.create().add("id", contestId));
        }
    }

    private void request(String action, ParamMap params) {
        loadingView.setMode(LoadingView.MODE_LOADING);
        // Content is hidden during the first load but stays visible while an existing contest
        // refreshes.
        content.setVisibility(contest == null ? View.INVISIBLE : View.VISIBLE);
        getApp().getWebService().request(ContestResult.class, action, params, new Response.Listener<ContestResult>() {
            @Override
            public void onResponse(ContestResult response) {
                if (!isAlive())
                    return;
                if (response.isSuccessful() && response.getContest() != null) {
                    // Any successful contest response ends a round in progress; after
                    // SubmitResults, for example, results is null, so bindContest hides the play
                    // layout and shows the actions again.
                    results = null;
                    contest = response.getContest();
                    contestId = contest.getId();
                    getApp().getProgressManager().setContestUpdate(contestId, System.currentTimeMillis());
                    // A missing quiz list becomes an empty list, so the size and emptiness checks
                    // in bindContest and showQuiz work on it.
                    quizzes = response.getQuizzes() != null ? response.getQuizzes() : new ArrayList<Quiz>();
                    loadingView.setMode(LoadingView.MODE_HIDDEN);
                    content.setVisibility(View.VISIBLE);
                    bindContest(getView());
                } else if (contest != null) {
                    loadingView.setMode(LoadingView.MODE_HIDDEN);
                    if (results != null)
                        playLayout.setVisibility(View.VISIBLE);
                    if (response.getError() == ServiceError.NO_CONNECTION)
                        MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                    else
                        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                } else if (!getApp().getUserManager().isAuthenticated() && !response.isSuccessful() && response.getError().getCode() == WebService.NOT_AUTHENTICATED) {
                    // not authenticated: a guest is asked to log in
                    loadingView.setMode(LoadingView.MODE_HIDDEN);
                    MessageDialog.create(getContext(), R.string.quiz_login_hint_title, R.string.challenge_login_please,
                            R.string.action_login, R.string.action_not_now, new MessageDialog.Listener() {
                                @Override
                                public void onResult(int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                        navigate(LoginFragment.createBackStackAware());
                                }
                            }).show(getChildFragmentManager());
                } else {
                    // This branch runs only when no contest is loaded, so the retry action, load,
                    // fetches or creates it again.
                    loadingView.setMode(LoadingView.MODE_ERROR);
                }
            }
        });
    }

    private void bindContest(View view) {
        Player player = contest.getPlayer();
        Player opponent = contest.getOpponent();
        bindPlayer(player, (ImageView) view.findViewById(R.id.contest_player_avatar),
                (TextView) view.findViewById(R.id.contest_player_name), (TextView) view.findViewById(R.id.contest_player_score));
        bindPlayer(opponent, (ImageView) view.findViewById(R.id.contest_opponent_avatar),
                (TextView) view.findViewById(R.id.contest_opponent_name), (TextView) view.findViewById(R.id.contest_opponent_score));

        // With no player, status is 0, which gives the default status text and the default color.
        int status = player != null ? player.getStatus() : 0;
        statusText.setText(getStatusText(status));
        statusText.setBackgroundColor(getStatusColor(status));
        if (player != null && player.getRewardXp() > 0) {
            infoText.setVisibility(View.VISIBLE);
            infoText.setText(getString(R.string.challenge_reward_xp, player.getRewardXp()));
        } else {
            infoText.setVisibility(View.GONE);
        }

        boolean isPlaying = results != null;
        actions.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        acceptButton.setVisibility(status == STATUS_INVITED ? View.VISIBLE : View.GONE);
        declineButton.setVisibility(status == STATUS_INVITED ? View.VISIBLE : View.GONE);
        // Play requires both the user's turn and at least one quiz, because showQuiz reads the
        // quiz at index 0.
        playButton.setVisibility(status == STATUS_YOUR_TURN && !quizzes.isEmpty() ? View.VISIBLE : View.GONE);
        playLayout.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void bindPlayer(Player player, final ImageView avatar, TextView name, TextView score) {
        // A missing player leaves the views as they are, so the opponent's name from the arguments
        // stays.
        if (player == null)
            return;
        name.setText(player.getName());
        score.setText(String.valueOf(player.getScore()));
        avatar.setImageResource(R.drawable.no_avatar);
        if (player.hasAvatar()) {
            // The counter value is captured at request time; the bitmap is applied only if no view
            // destruction has raised it since.
            final int request = avatarRequest;
            getApp().getImageManager().getAvatar(player.getId(), player.getAvatarUrl(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    if (bitmap != null && request == avatarRequest)
                        avatar.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Codes not listed, including 0, get the "none" text.
     */
    private String getStatusText(int status) {
        switch (status) {
            case 1:
                return getString(R.string.challenge_status_won);
            case 2:
                return getString(R.string.challenge_status_lost);
            case STATUS_INVITED:
                return getString(R.string.challenge_status_you_are_invited);
            case STATUS_YOUR_TURN:
                return getString(R.string.challenge_status_your_turn);
            case 5:
                return getString(R.string.challenge_status_waiting);
            case 6:
                return getString(R.string.challenge_status_declined);
            case 7:
                return getString(R.string.challenge_status_expired);
            case 8:
                return getString(R.string.challenge_status_draw);
            default:
                return getString(R.string.challenge_status_none);
        }
    }

    @ColorInt
    private int getStatusColor(int status) {
        int color;
        switch (status) {
            case 1:
                color = R.color.app_accent_color;
                break;
            case 2:
                color = R.color.login_google_color;
                break;
            case STATUS_YOUR_TURN:
                color = R.color.app_primary_color;
                break;
            case 8:
                color = R.color.app_primary_color_700;
                break;
            default:
                color = R.color.item_bg_color;
        }
        return ContextCompat.getColor(getContext(), color);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contest_accept_button:
                request("Challenge/AcceptChallenge", ParamMap.create().add("id", contestId));
                break;
            case R.id.contest_decline_button:
                request("Challenge/DeclineChallenge", ParamMap.create().add("id", contestId));
                break;
            case R.id.contest_play_button:
                // Starting a round resets the recorded answers and begins at the first quiz.
                results = new ArrayList<>();
                quizIndex = 0;
                actions.setVisibility(View.GONE);
                infoText.setVisibility(View.GONE);
                playLayout.setVisibility(View.VISIBLE);
                showQuiz();
                break;
            case R.id.contest_check_button:
                onCheckClick();
                break;
            case R.id.contest_opponent_avatar:
                // The profile preview opens only once a contest with an opponent has loaded.
                if (contest != null && contest.getOpponent() != null)
                    ProfilePreviewDialog.forChallenge(contest.getOpponent(), contest.getCourseId()).show(getChildFragmentManager());
                break;
        }
    }

    private void showQuiz() {
        // The old quiz view is removed and its listener cleared, so its answer changes can no
        // longer toggle the check button.
        quizContainer.removeAllViews();
        if (quizView != null)
            quizView.setListener(null);
        quizView = QuizView.create(getContext(), quizzes.get(quizIndex));
        quizView.setListener(this);
        quizContainer.addView(quizView);
        questionProgress.setText(getString(R.string.quiz_progress_format, quizIndex + 1, quizzes.size()));
        // A quiz counts as already checked when results has an entry for its index; with 2 results
        // and index 1 the stored answer is shown and input is locked, which happens when the view
        // is rebuilt after a check.
        isAnswerChecked = results.size() > quizIndex;
        quizResult.setVisibility(View.GONE);
        if (isAnswerChecked) {
            quizView.setInputEnabled(false);
            showAnswerResult(results.get(quizIndex));
        } else {
            checkButton.setText(R.string.quiz_check);
            // The check button stays disabled until onAnswerChanged reports an answer.
            checkButton.setEnabled(false);
        }
    }

    @Override
    public void onAnswerChanged(boolean isAnswered) {
        // After a check the button stays enabled for continue or submit, whatever the quiz view
        // reports.
        if (!isAnswerChecked)
            checkButton.setEnabled(isAnswered);
    }

    private void onCheckClick() {
        // The first press checks and records the answer, and later presses advance or submit; with
        // 3 quizzes at index 2, 2 + 1 < 3 is false, so it submits.
        if (!isAnswerChecked) {
            boolean isCorrect = quizView.check();
            quizView.setInputEnabled(false);
            results.add(isCorrect);
            isAnswerChecked = true;
            showAnswerResult(isCorrect);
        } else if (quizIndex + 1 < quizzes.size()) {
            quizIndex++;
            showQuiz();
        } else {
            submit();
        }
    }

    private void showAnswerResult(boolean isCorrect) {
        quizResult.setVisibility(View.VISIBLE);
        quizResult.setText(isCorrect ? R.string.quiz_correct : R.string.quiz_wrong);
        quizResult.setBackgroundColor(ContextCompat.getColor(getContext(),
                isCorrect ? R.color.app_accent_color : R.color.wrong_text));
        checkButton.setEnabled(true);
        // The label shows continue while more quizzes follow and submit on the last one.
        checkButton.setText(quizIndex + 1 < quizzes.size() ? R.string.action_continue : R.string.contest_submit);
    }

    private void submit() {
        // Unanswered quizzes are padded as wrong; with 5 quizzes and 2 answers the list sent is
        // the two results followed by three false values, which covers leaving early through the
        // back dialog.
        List<Boolean> answers = new ArrayList<>(results);
        while (answers.size() < quizzes.size())
            answers.add(false);
        // The play layout is hidden while the request runs; request shows it again on failure,
        // since results is still set then.
        playLayout.setVisibility(View.GONE);
        request("Challenge/SubmitResults", ParamMap.create()
                .add("id", contestId)
                .add("results", answers));
    }

    @Override
    public boolean onBackPressed() {
        // Back during a round asks whether to submit; results is checked again in the callback
        // because a response may have cleared it by then.
        if (results != null && playLayout.getVisibility() == View.VISIBLE) {
            MessageDialog.create(getContext(), R.string.contest_leave_title, R.string.contest_leave_text,
                    R.string.contest_submit, R.string.action_cancel, new MessageDialog.Listener() {
                        @Override
                        public void onResult(int result) {
                            if (result == DialogInterface.BUTTON_POSITIVE && results != null)
                                submit();
                        }
                    }).show(getChildFragmentManager());
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Response type shared by every contest action; quizzes may be null, and request replaces null
     * with an empty list.
     */
    public static class ContestResult extends ServiceResult {
        private Contest contest;
        private List<Quiz> quizzes;

        public Contest getContest() {
            return contest;
        }

        public List<Quiz> getQuizzes() {
            return quizzes;
        }
    }
}
