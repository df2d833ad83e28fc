/*
 * Shows a welcome screen that, for a visitor, offers login and register buttons under an
 * auto-advancing carousel of five pages with dot indicators, and, for an authenticated user, shows
 * their name and avatar while user components are initialized before moving on to the follow
 * screen. The pager holds an extra copy at each end; selecting a copy makes the page listener jump
 * to the real page with the same item, while selecting a real page highlights its dot and restarts
 * the auto-advance timer. onResume chooses between the two layouts each time the fragment resumes.
 */
package com.zenradex.app.fragments.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.fragments.RegisterFragment;
import com.zenradex.app.fragments.profile.follow.FollowFragment;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class OnboardingFragment extends AppFragment implements View.OnClickListener {

    private ViewPager viewPager;
    private LinearLayout dotContainer;
    private View loginButton;
    private View registerButton;
    private View userContainer;
    private TextView userName;
    private ImageView userAvatar;
    private LoadingView loadingView;
    /**
     * Advances the pager by one page; it is removed before each reschedule, so only one advance is
     * pending at a time.
     */
    private Runnable switchRunnable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);

        viewPager = view.findViewById(R.id.view_pager);
        dotContainer = view.findViewById(R.id.dot_container);
        final Adapter adapter = new Adapter();
        viewPager.setAdapter(adapter);
        // Page 1 holds the first real item, because page 0 is the copy of the last one.
        viewPager.setCurrentItem(1);

        loginButton = view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        registerButton = view.findViewById(R.id.register_button);
        registerButton.setOnClickListener(this);

        userContainer = view.findViewById(R.id.user_container);
        userAvatar = view.findViewById(R.id.user_avatar);
        userName = view.findViewById(R.id.user_name);
        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                initializeUserData();
            }
        });
        loadingView.setDarkModeEnabled(true);

        switchRunnable = new Runnable() {
            @Override
            public void run() {
                // With seven pages, an advance from page 5, the last real item, lands on page 6,
                // the copy of the first item, which then jumps to page 1.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % adapter.getCount());
            }
        };

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // The first and last pages are copies used to wrap around to the opposite end
                if (position == adapter.getCount() - 1 || position == 0) {
                    // After 300 ms the pager jumps without animation to the real page showing the
                    // same item: page 0 goes to page 5, which is getItemCount, and page 6 goes to
                    // page 1.
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setCurrentItem(position == 0 ? adapter.getItemCount() : 1, false);
                        }
                    }, 300);
                    // Page 0 lights dot 4, the last item, and page 6 lights dot 0.
                    highlightDot(position == 0 ? adapter.getItemCount() - 1 : 0);
                } else {
                    // Real page p lights dot p - 1, and the timer restarts so the next advance
                    // comes 5 s after the latest selection, whether it came from a swipe or from
                    // the timer.
                    highlightDot(position - 1);
                    viewPager.removeCallbacks(switchRunnable);
                    viewPager.postDelayed(switchRunnable, 5000);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            private void highlightDot(int dotIndex) {
                for (int index = 0; index < dotContainer.getChildCount(); index++) {
                    View dot = dotContainer.getChildAt(index);
                    dot.setSelected((dotIndex == index));
                }
            }
        });
        // The first automatic advance comes 2 s after the view is built.
        viewPager.postDelayed(switchRunnable, 2000);

        // One dot per real item, five in all, not one per pager page.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            dotContainer.addView(inflater.inflate(R.layout.view_onboarding_dot, dotContainer, false));
        }
        dotContainer.getChildAt(0).setSelected(true);

        userContainer.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending advance is dropped so it does not run against the pager of a destroyed view.
        viewPager.removeCallbacks(switchRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // An authenticated user sees only the user container and starts initialization; otherwise
        // the account query is started instead.
        if (getApp().getUserManager().isAuthenticated()) {
            registerButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            dotContainer.setVisibility(View.GONE);
            userContainer.setVisibility(View.VISIBLE);
            initializeUserData();
        } else {
            getApp().getXAppManager().queryAccounts();
        }
    }

    private void initializeUserData() {
        userName.setText(getApp().getUserManager().getName());
        // The placeholder stays unless the cache lookup returns a non-null bitmap.
        userAvatar.setImageResource(R.drawable.no_avatar);
        if (getApp().getUserManager().hasAvatar()) {
            getApp().getImageManager().getAvatarFromCache(getApp().getUserManager().getId(), getApp().getUserManager().getAvatarUrl(),
                    new ImageManager.Listener() {
                        @Override
                        public void onResult(Bitmap bitmap) {
                            if (bitmap != null)
                                userAvatar.setImageBitmap(bitmap);
                        }
                    });
        }
        loadingView.setMode(LoadingView.MODE_LOADING);
        // Navigation waits until at least 3000 ms after the start: if initialization ends after
        // 1200 ms, the follow screen opens 1800 ms later; at 3000 ms or more it opens at once.
        final long initStart = System.currentTimeMillis();
        getApp().initializeUserComponents(new App.InitializationListener() {
            @Override
            public void onSuccess() {
                long elapsed = System.currentTimeMillis() - initStart;
                if (elapsed < 3000) {
                    loadingView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigate(new FollowFragment());
                        }
                    }, 3000 - elapsed);
                } else {
                    navigate(new FollowFragment());
                }
            }

            @Override
            public void onError() {
                // Retry from the error state runs this whole method again, including the name and
                // avatar setup.
                loadingView.setMode(LoadingView.MODE_ERROR);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_button:
                LoginFragment loginFragment = new LoginFragment();
                Bundle args = new Bundle();
                // Login is opened with the smart lock argument set to true, while register is
                // opened with no arguments.
                args.putBoolean(LoginFragment.ARG_ENABLE_SMART_LOCK, true);
                loginFragment.setArguments(args);
                navigate(loginFragment);
                break;
            case R.id.register_button:
                navigate(new RegisterFragment());
                break;
        }
    }

    @Override
    public boolean isEntryPoint() {
        return true;
    }

    @Override
    public boolean isToolbarEnabled() {
        return false;
    }

    private static class Adapter extends PagerAdapter {

        private List<Item> items = new ArrayList<>();

        public Adapter() {
            items.add(new Item(R.drawable.tab_learn, R.string.onboarding_title_learn, R.string.onboarding_message_learn));
            items.add(new Item(R.drawable.tab_play, R.string.onboarding_title_play, R.string.onboarding_message_play));
            items.add(new Item(R.drawable.tab_practice, R.string.onboarding_title_code, R.string.onboarding_message_code));
            items.add(new Item(R.drawable.tab_discuss, R.string.onboarding_title_discuss, R.string.onboarding_message_discuss));
            items.add(new Item(R.drawable.tab_profile, R.string.onboarding_title_profile, R.string.onboarding_message_profile));
        }

        // Two extra pages wrap around to the last and first items
        @Override
        public int getCount() {
            return items.size() + 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup itemView = (ViewGroup) LayoutInflater.from(container.getContext()).
                    inflate(R.layout.view_onboarding_item, container, false);

            // Maps pager positions to items with wrap-around: with five items, position 0 gives (0
            // + 4) % 5 = 4, the last item, position 1 gives 0, position 5 gives 4, and position 6
            // gives 0.
            int itemIndex = (position + items.size() - 1) % items.size();
            Item item = items.get(itemIndex);
            ((ImageView) itemView.findViewById(R.id.onboarding_icon)).setImageResource(item.iconRes);
            ((TextView) itemView.findViewById(R.id.onboarding_title)).setText(item.titleRes);
            ((TextView) itemView.findViewById(R.id.onboarding_message)).setText(item.messageRes);

            // The inflated view is both added to the pager and returned as its key, which
            // isViewFromObject matches by identity.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Counts only the real items, two fewer than getCount.
         */
        public int getItemCount() {
            return items.size();
        }

        private static class Item {
            private int iconRes;
            private int titleRes;
            private int messageRes;

            public Item(int iconRes, int titleRes, int messageRes) {
                this.iconRes = iconRes;
                this.titleRes = titleRes;
                this.messageRes = messageRes;
            }
        }
    }
}
