/*
 * Shows the accounts that XAppManager finds and lets the user pick one, either by tapping a row or
 * through loginXApp. It then shows that account's card, requests a session token, and turns the
 * token into an authenticated web session. The adapter lives from onCreate, while views and the
 * manager listener are bound between onViewCreated and onDestroyView. An authentication result
 * that arrives while the fragment has no usable view is parked in pendingResponse and replayed in
 * onResume. The outcome reaches subclasses through the empty hooks onUserSelected, onXAppCompleted
 * and onXAppCancelled.
 */
package com.zenradex.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.XAppAdapter;
import com.zenradex.app.views.LoadingView;
import com.zenradex.app.xapp.XAppManager;
import com.zenradex.core.ImageManager;
import com.zenradex.core.web.AuthenticationResult;

import java.util.List;

public abstract class XAppFragment extends SocialInputFragment implements XAppManager.SessionListener, XAppManager.Listener, XAppAdapter.Listener {

    private View userRoot;
    private View listRoot;
    private ImageView userAvatar;
    private TextView userName;
    private TextView userEmail;
    private RecyclerView userList;
    private XAppAdapter userAdapter;
    private LoadingView loadingView;
    /**
     * Authentication result that arrived while the fragment was not alive or had no view; onResume
     * processes it once and clears it.
     */
    private AuthenticationResult pendingResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created here rather than with the view, so it survives view recreation;
        // onViewCreated attaches it to each new list.
        userAdapter = new XAppAdapter(getContext());
        userAdapter.setListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userRoot = view.findViewById(R.id.xapp_user_root);
        userAvatar = (ImageView) view.findViewById(R.id.xapp_avatar);
        userName = (TextView) view.findViewById(R.id.xapp_name);
        userEmail = (TextView) view.findViewById(R.id.xapp_email);
        loadingView = (LoadingView) view.findViewById(R.id.xapp_loading_view);
        listRoot = view.findViewById(R.id.xapp_list_root);
        userList = (RecyclerView) view.findViewById(R.id.xapp_list);
        userList.setLayoutManager(new LinearLayoutManager(getContext()));
        userList.setAdapter(userAdapter);

        // Paired with removeListener in onDestroyView, so account callbacks, which write to view
        // fields, are registered only while this view exists.
        getApp().getXAppManager().addListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingResponse != null) {
            // Cleared right after processing so a parked result is handled exactly once.
            processSessionResponse(pendingResponse);
            pendingResponse = null;
        }
    }

    /**
     * Puts the loading view into login mode, fills the user card and starts the avatar load, then
     * asks for a session; the answer comes back through onSessionResponse.
     */
    private void loginWithUser(XAppManager.User user) {

        loadingView.setLoadingRes(R.string.xapp_logging_in);
        loadingView.setErrorRes(R.string.xapp_login_failed);
        loadingView.setButtonRes(getXAppFailAction());
        // The failure button does not retry: it ends the flow through onXAppCancelled.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                onXAppCancelled();
            }
        });
        loadingView.setMode(LoadingView.MODE_LOADING);

        userName.setText(user.getName());
        userEmail.setText(user.getEmail());
        // The placeholder is set first so a previously shown avatar is not left in place; the
        // loaded bitmap replaces it only when it is non-null.
        userAvatar.setImageResource(R.drawable.no_avatar);

        getApp().getImageManager().getAvatar(user.getId(), user.getAvatarUrl(), new ImageManager.Listener() {
            @Override
            public void onResult(Bitmap bitmap) {
                if (bitmap != null) {
                    userAvatar.setImageBitmap(bitmap);
                }
            }
        });

        getApp().getXAppManager().requestSession(user, this);
    }

    /**
     * Programmatic entry point: hides the list and slides the user card in from 200 px below while
     * it fades in over 300 ms.
     */
    protected void loginXApp(XAppManager.User user) {

        loginWithUser(user);
        listRoot.setVisibility(View.GONE);

        userRoot.setTranslationY(200);
        userRoot.setAlpha(0);
        ViewCompat.animate(userRoot)
                .alpha(1f)
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(300)
                .start();
        userRoot.setVisibility(View.VISIBLE);

        onUserSelected(user);
    }

    @Override
    public void onSessionResponse(String token) {

        // A null token means no session was obtained, so the loading view switches to error and
        // shows the cancel button.
        if (token != null) {
            getApp().getWebService().forceAuthentication(token, new Response.Listener<AuthenticationResult>() {
                @Override
                public void onResponse(AuthenticationResult result) {
                    // The network reply can arrive after the fragment is paused or has lost its
                    // view, so the result is parked for onResume instead.
                    if (!isAlive() || getView() == null) {
                        pendingResponse = result;
                        return;
                    }
                    processSessionResponse(result);
                }
            });
        } else {
            loadingView.setMode(LoadingView.MODE_ERROR);
        }
    }

    /**
     * Needs getView() to be non-null. On success it waits 1000 ms and calls onXAppCompleted only
     * if the fragment is still visible; on failure it cancels at once.
     */
    private void processSessionResponse(AuthenticationResult result) {

        if (result.isSuccessful()) {

            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisible())
                        onXAppCompleted();
                }
            }, 1000);

        } else {
            onXAppCancelled();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getApp().getXAppManager().removeListener(this);
    }

    @Override
    public void onClick(final XAppManager.User user, final int position) {
        loginWithUser(user);
        userRoot.setVisibility(View.VISIBLE);

        // Avatar and name stay invisible until the posted runnable places them over the tapped
        // row, so they never flash in their final spot.
        userAvatar.setVisibility(View.INVISIBLE);
        userName.setVisibility(View.INVISIBLE);
        // post runs after the card has been laid out, so window positions and sizes can be
        // measured.
        userRoot.post(new Runnable() {
            @Override
            public void run() {
                userAvatar.setVisibility(View.VISIBLE);
                userName.setVisibility(View.VISIBLE);

                RecyclerView.LayoutManager layoutManager = userList.getLayoutManager();
                // The tapped row must still be laid out at this position for its avatar and name
                // to be found.
                View itemView = layoutManager.findViewByPosition(position);
                View targetAvatar = itemView.findViewById(R.id.xapp_avatar);
                View targetName = itemView.findViewById(R.id.xapp_name);
                animateViewBack(userAvatar, targetAvatar);
                animateViewBack(userName, targetName);
                // The list is hidden only after the start positions have been read from its row.
                listRoot.setVisibility(View.GONE);
            }
        });
        onUserSelected(user);
    }

    /**
     * Offsets and scales v so it sits over target, then animates back to its own place. Example: v
     * at window x 100 and 96 px wide, target at x 40 and 48 px wide, gives translationX -60 and
     * scaleX 0.5. v must have a nonzero width and height.
     */
    private void animateViewBack(View v, View target) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);

        int[] loc2 = new int[2];
        target.getLocationInWindow(loc2);

        v.setTranslationX(loc2[0] - loc[0]);
        v.setTranslationY(loc2[1] - loc[1]);

        float scaleX = 1f * target.getWidth() / v.getWidth();
        float scaleY = 1f * target.getHeight() / v.getHeight();
        v.setScaleX(scaleX);
        v.setScaleY(scaleY);

        ViewCompat.animate(v)
                .translationX(0)
                .translationY(0)
                .scaleX(1)
                .scaleY(1)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(300)
                .start();
    }

    protected void queryXApp() {
        // Accounts the manager already knows are shown at once; the loader and hidden list appear
        // only when there are none.
        List<XAppManager.User> authenticated = getApp().getXAppManager().getAccounts();
        userAdapter.setUsers(authenticated);
        if (authenticated.size() == 0) {
            loadingView.setLoadingRes(R.string.xapp_searching_accounts);
            loadingView.setMode(LoadingView.MODE_LOADING);
            listRoot.setVisibility(View.GONE);
        }

        // Results arrive through onAccountFound, onAccountUpdated and onQueryEnded.
        getApp().getXAppManager().queryAccounts();
    }

    @Override
    public void onAccountFound(XAppManager.User user) {
        userAdapter.add(user);
        // Each found account hides the loader and reveals the list, which is harmless on repeat
        // calls.
        loadingView.setMode(LoadingView.MODE_HIDDEN);
        listRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAccountUpdated(XAppManager.User user) {
        int index = userAdapter.indexOf(user);
        // Updates for accounts not in the adapter (index -1) are ignored.
        if (index != -1) {
            userAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onQueryEnded(List<XAppManager.User> accounts) {
        loadingView.setMode(LoadingView.MODE_HIDDEN);
        // Decided by the manager's list, not the adapter: an empty query result ends the flow.
        if (accounts.size() == 0) {
            onXAppCancelled();
        }
    }

    protected XAppAdapter getXAppAdapter() {
        return userAdapter;
    }

    @StringRes
    protected int getXAppFailAction() {
        return R.string.xapp_login_failed_button;
    }

    /**
     * Called right after loginWithUser starts; empty by default, as are the two hooks below.
     */
    protected void onUserSelected(XAppManager.User user) {

    }

    protected void onXAppCompleted() {

    }

    protected void onXAppCancelled() {

    }

}
