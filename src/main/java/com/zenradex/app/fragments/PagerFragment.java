/*
 * Hosts a ViewPager whose pages are Page records holding a title or title resource, an optional
 * icon, a fragment class name and arguments. Pages are added through addFragment and are written
 * to and read back from Bundles across instance state. The Adapter creates page fragments by class
 * name, keeps the live ones by position, and sends badge counts from BadgeProvider pages to icon
 * tab views. The page shown when the view is built comes from a pending setPage call, then the
 * static per-key memory, then the last current page, then getDefaultPage. A top-level pager
 * registers its ViewPager with the activity and reports page titles to it, while back presses, key
 * events, scrolling, offsets and navigation prompts are passed on to page fragments.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.AppActivity;
import com.zenradex.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PagerFragment extends AppFragment {

    private static final String STATE_PAGES = "pager_pages";
    private static final String STATE_PAGE = "pager_page";
    private static final String STATE_NAME = "pager_name";
    private static final String STATE_ENTRY_NAME = "pager_entry_name";

    /**
     * Static, so selections are shared by every pager with the same key for as long as the class
     * is loaded, independent of each fragment's saved state.
     */
    private static final Map<String, Integer> storedSelections = new HashMap<>();

    protected ViewPager viewPager;

    private final List<Page> pages = new ArrayList<>();
    private Adapter adapter;
    private String entryName;
    /**
     * -1 means no page known yet; it is updated on every page selection and when the view is
     * destroyed.
     */
    private int currentPage = -1;
    /**
     * A page asked for through setPage while there was no view; getInitialPage uses it once and
     * then clears it.
     */
    private int pendingPage = -1;
    /**
     * Remembers which page fragment accepted interceptNavigation, so the next promptNavigate goes
     * to that same fragment.
     */
    private AppFragment interceptingFragment;

    private final BadgeListener badgeListener = new BadgeListener() {
        @Override
        public void onBadgeChanged(BadgeProvider provider, int count) {
            // The adapter is null between onDestroyView and the next onCreateView, and badge
            // changes in that window are dropped.
            if (adapter != null)
                adapter.setBadge(provider, count);
        }
    };

    public static void storeSelection(String pagerName, int page) {
        storedSelections.put(pagerName, page);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored pages replace the list; they must be in place before onCreateView, because
            // the adapter reads pages directly.
            pages.clear();
            ArrayList<Bundle> savedPages = savedInstanceState.getParcelableArrayList(STATE_PAGES);
            if (savedPages != null) {
                for (Bundle page : savedPages)
                    pages.add(Page.fromBundle(page));
            }
            currentPage = savedInstanceState.getInt(STATE_PAGE, -1);
            entryName = savedInstanceState.getString(STATE_ENTRY_NAME);
            String name = savedInstanceState.getString(STATE_NAME);
            if (name != null)
                setName(name);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<Bundle> savedPages = new ArrayList<>();
        for (Page page : pages)
            savedPages.add(page.toBundle());
        outState.putParcelableArrayList(STATE_PAGES, savedPages);
        // Saves the live ViewPager position when there is one, otherwise the last known page.
        outState.putInt(STATE_PAGE, getPage());
        outState.putString(STATE_ENTRY_NAME, entryName);
        outState.putString(STATE_NAME, getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // the selected page is restored by this fragment (getInitialPage), not by the ViewPager's own state
        viewPager.setSaveEnabled(false);
        adapter = new Adapter(this);
        // Keeps every page alive: with 4 pages the limit is 3, and the floor of 1 covers pagers
        // with 0 or 1 page.
        viewPager.setOffscreenPageLimit(Math.max(1, pages.size() - 1));
        viewPager.setAdapter(adapter);
        // Moves to the start page without a scroll animation, before the listener below is
        // attached.
        viewPager.setCurrentItem(getInitialPage(), false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PagerFragment.this.onPageSelected(position);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getParentFragment() == null) {
            AppActivity activity = getAppActivity();
            if (activity != null)
                activity.setViewPager(viewPager);
        }
        // The start page set in onCreateView did not reach the listener, so it is reported here
        // once.
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onDestroyView() {
        // Saves the position so a rebuilt view can come back to it through getInitialPage.
        currentPage = viewPager.getCurrentItem();
        viewPager.clearOnPageChangeListeners();
        // Detaches badge listeners from every live page before the adapter is dropped.
        for (int i = 0; i < adapter.fragments.size(); i++) {
            Fragment fragment = adapter.fragments.valueAt(i);
            if (fragment instanceof BadgeProvider)
                ((BadgeProvider) fragment).setBadgeListener(null);
        }
        if (getParentFragment() == null) {
            AppActivity activity = getAppActivity();
            if (activity != null) {
                Fragment current = activity.getCurrentFragment();
                // Clears the activity's pager unless another PagerFragment is now current and may
                // have registered its own.
                if (current == this || !(current instanceof PagerFragment))
                    activity.setViewPager(null);
            }
        }
        super.onDestroyView();
        viewPager = null;
        adapter = null;
    }

    /**
     * Priority is pending page, then stored selection, then current page, then default, and the
     * result is clamped into range. Example: with 3 pages, a stored 5 becomes min(5, 2) = 2; with
     * no pages, min(page, -1) = -1 and max(0, -1) = 0.
     */
    private int getInitialPage() {
        int page;
        String key = getSelectionKey();
        if (pendingPage >= 0) {
            page = pendingPage;
            // Cleared so a setPage call made before the view existed applies only once.
            pendingPage = -1;
        } else if (key != null && storedSelections.containsKey(key)) {
            page = storedSelections.get(key);
        } else if (currentPage >= 0) {
            page = currentPage;
        } else {
            page = getDefaultPage();
        }
        return Math.max(0, Math.min(page, pages.size() - 1));
    }

    /** Key under which the selected page is remembered (see storeSelection); null keeps no memory. */
    protected String getSelectionKey() {
        return null;
    }

    protected int getDefaultPage() {
        return 0;
    }

    public void addFragment(@StringRes int titleRes, Class<? extends Fragment> fragmentClass, Bundle args) {
        // A zero title resource or icon resource means none; getPageTitle prefers a non-null
        // string title over the resource.
        addPage(new Page(null, titleRes, 0, fragmentClass.getName(), args));
    }

    public void addFragment(String title, Class<? extends Fragment> fragmentClass, Bundle args) {
        addPage(new Page(title, 0, 0, fragmentClass.getName(), args));
    }

    protected void addFragment(@StringRes int titleRes, @DrawableRes int iconRes, Class<? extends Fragment> fragmentClass, Bundle args) {
        addPage(new Page(null, titleRes, iconRes, fragmentClass.getName(), args));
    }

    /**
     * Before the view exists only the list grows; afterwards, the offscreen limit and the adapter
     * are refreshed so the new page shows.
     */
    private void addPage(Page page) {
        pages.add(page);
        if (adapter != null) {
            viewPager.setOffscreenPageLimit(Math.max(1, pages.size() - 1));
            adapter.notifyDataSetChanged();
        }
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    @Override
    public String getEntryName() {
        return entryName;
    }

    public int getPage() {
        // Returns -1 when there is no view and no page has been selected yet.
        return viewPager != null ? viewPager.getCurrentItem() : currentPage;
    }

    public void setPage(int page) {
        if (viewPager != null)
            viewPager.setCurrentItem(page);
        else
            pendingPage = page;
    }

    /**
     * The selection is stored under the key even for out-of-range pages; only a top-level pager
     * with a valid page then updates the activity.
     */
    public void onPageSelected(int page) {
        currentPage = page;
        String key = getSelectionKey();
        if (key != null)
            storeSelection(key, page);

        if (getParentFragment() != null || page < 0 || page >= pages.size())
            return;
        AppActivity activity = getAppActivity();
        if (activity != null && activity.getCurrentAppFragment() != null) {
            String title = getPageTitle(page);
            String name = setsToolbarTitle() ? title : getName();
            // An empty name skips the activity update.
            if (!name.isEmpty())
                activity.setViewPagerPage(page, name, title);
        }
    }

    /**
     * Runs on every instantiateItem, including fragments the manager reuses, so each page
     * re-registers its listener and pushes its current count.
     */
    protected void onFragmentCreated(Fragment fragment, int position) {
        if (fragment instanceof BadgeProvider) {
            BadgeProvider provider = (BadgeProvider) fragment;
            provider.setBadgeListener(badgeListener);
            adapter.setBadge(provider, provider.getBadgeCount());
        }
    }

    private String getPageTitle(int position) {
        Page page = pages.get(position);
        if (page.title != null)
            return page.title;
        // A page with neither a string title nor a title resource gets an empty title.
        return page.titleRes != 0 ? getString(page.titleRes) : "";
    }

    private AppFragment getCurrentPageFragment() {
        if (adapter == null || viewPager == null)
            return null;
        // Only pages the adapter currently holds are found; a missing entry gives null.
        Fragment fragment = adapter.fragments.get(viewPager.getCurrentItem());
        return fragment instanceof AppFragment ? (AppFragment) fragment : null;
    }

    private List<AppFragment> getPageFragments() {
        List<AppFragment> result = new ArrayList<>();
        // Takes every AppFragment child of this fragment, not only the pages the adapter tracks;
        // the instanceof check also skips null entries.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof AppFragment)
                    result.add((AppFragment) fragment);
            }
        }
        return result;
    }

    @Override
    public int getHeaderOffset() {
        AppActivity activity = getAppActivity();
        if (activity == null)
            return 0;
        // The tab offset always applies, and the list offset is added when a header adapter
        // exists.
        int flags = AppActivity.OFFSET_TABS;
        if (getHeaderAdapter() != null)
            flags |= AppActivity.OFFSET_LIST;
        return activity.getToolbarOffset(flags);
    }

    @Override
    public void setPageOffset(float offset) {
        for (AppFragment fragment : getPageFragments())
            fragment.setPageOffset(offset);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        for (AppFragment fragment : getPageFragments())
            fragment.invalidate();
    }

    @Override
    public void scrollToTop() {
        AppFragment fragment = getCurrentPageFragment();
        if (fragment != null)
            fragment.scrollToTop();
    }

    @Override
    public boolean onBackPressed() {
        // This fragment handles back first, and only then the current page.
        if (super.onBackPressed())
            return true;
        AppFragment fragment = getCurrentPageFragment();
        return fragment != null && fragment.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppFragment fragment = getCurrentPageFragment();
        return fragment != null && fragment.onKeyUp(keyCode, event);
    }

    @Override
    public boolean interceptNavigation() {
        AppFragment fragment = getCurrentPageFragment();
        // Cleared whenever the current page does not intercept, so a stale fragment is never
        // prompted.
        interceptingFragment = fragment != null && fragment.interceptNavigation() ? fragment : null;
        return interceptingFragment != null;
    }

    @Override
    public void promptNavigate(NavigationPromptListener listener) {
        AppFragment fragment = interceptingFragment;
        interceptingFragment = null;
        if (fragment != null)
            fragment.promptNavigate(listener);
        else
            super.promptNavigate(listener);
    }

    public interface BadgeProvider {
        int getBadgeCount();

        void setBadgeListener(BadgeListener listener);
    }

    public interface BadgeListener {
        void onBadgeChanged(BadgeProvider provider, int count);
    }

    /**
     * Each position maps to one Page, and the SparseArrays hold the live fragments, the icon tab
     * views and the last badge count for each position.
     */
    public static class Adapter extends FragmentPagerAdapter {

        private final PagerFragment pager;
        private final SparseArray<Fragment> fragments = new SparseArray<>();
        private final SparseArray<View> tabViews = new SparseArray<>();
        private final SparseArray<Integer> badges = new SparseArray<>();

        Adapter(PagerFragment pager) {
            super(pager.getChildFragmentManager());
            this.pager = pager;
        }

        @Override
        public Fragment getItem(int position) {
            Page page = pager.pages.get(position);
            // Each new fragment gets a copy of the arguments, so changes it makes to them do not
            // alter the saved Page.
            Bundle args = page.args != null ? new Bundle(page.args) : null;
            return Fragment.instantiate(pager.getContext(), page.className, args);
        }

        @Override
        public int getCount() {
            return pager.pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pager.getPageTitle(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the manager already holds for this position, so
            // every returned fragment is tracked here, not only new ones from getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            pager.onFragmentCreated(fragment, position);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Untracks the position so getCurrentPageFragment and setBadge ignore the fragment
            // once it is removed.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for pages without an icon or when detached; otherwise it builds the icon
         * tab, keeps it for later badge updates and shows any count stored earlier.
         */
        public View getTabView(int position) {
            Page page = pager.pages.get(position);
            if (page.iconRes == 0 || pager.getContext() == null)
                return null;
            View view = LayoutInflater.from(pager.getContext()).inflate(R.layout.view_pager_tab, null);
            ImageView icon = (ImageView) view.findViewById(R.id.tab_icon);
            icon.setImageResource(page.iconRes);
            icon.setContentDescription(pager.getPageTitle(position));
            tabViews.put(position, view);
            Integer badge = badges.get(position);
            updateBadge(view, badge != null ? badge : 0);
            return view;
        }

        /**
         * Finds the position by looking up the provider among live fragments, ignoring unknown
         * providers, and stores the count so a tab view built later still shows it.
         */
        private void setBadge(BadgeProvider provider, int count) {
            if (!(provider instanceof Fragment))
                return;
            int index = fragments.indexOfValue((Fragment) provider);
            if (index < 0)
                return;
            int position = fragments.keyAt(index);
            badges.put(position, count);
            View view = tabViews.get(position);
            if (view != null)
                updateBadge(view, count);
        }

        private static void updateBadge(View tabView, int count) {
            TextView badge = (TextView) tabView.findViewById(R.id.tab_badge);
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            // Counts above 99 show as "99+", so 150 shows "99+", and a count of 0 hides the badge.
            badge.setText(count > 99 ? "99+" : Integer.toString(count));
        }
    }

    private static class Page {
        private static final String KEY_TITLE = "title";
        private static final String KEY_TITLE_RES = "title_res";
        private static final String KEY_ICON_RES = "icon_res";
        private static final String KEY_CLASS = "class";
        private static final String KEY_ARGS = "args";

        final String title;
        final int titleRes;
        final int iconRes;
        final String className;
        final Bundle args;

        Page(String title, int titleRes, int iconRes, String className, Bundle args) {
            this.title = title;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.className = className;
            this.args = args;
        }

        /**
         * A null title or args is stored as-is and comes back as null through fromBundle.
         */
        Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_TITLE, title);
            bundle.putInt(KEY_TITLE_RES, titleRes);
            bundle.putInt(KEY_ICON_RES, iconRes);
            bundle.putString(KEY_CLASS, className);
            bundle.putBundle(KEY_ARGS, args);
            return bundle;
        }

        static Page fromBundle(Bundle bundle) {
            return new Page(bundle.getString(KEY_TITLE), bundle.getInt(KEY_TITLE_RES), bundle.getInt(KEY_ICON_RES),
                    bundle.getString(KEY_CLASS), bundle.getBundle(KEY_ARGS));
        }
    }
}
