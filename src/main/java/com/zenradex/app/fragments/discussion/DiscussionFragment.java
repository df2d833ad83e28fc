/*
 * Shows a searchable, paged list of discussion posts, which can be limited to one profile's posts.
 * onCreate builds the adapter and reads the initial query, profile id and back-stack flag from the
 * arguments. onCreateView wires the search box with tag autocomplete, the ordering spinner, the
 * post button and the empty-state text. The base class handles paging, stale responses and loading
 * indicators, and calls loadItems to send a "Discussion/Search" request built from the current
 * query, ordering, profile and offset. loadSuccess raises the list's elevation, marks the end on a
 * short page and may start a one-time intro showcase.
 */
package com.zenradex.app.fragments.discussion;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.DiscussionAdapter;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.showcase.ShowcaseItem;
import com.zenradex.app.showcase.ShowcaseSequence;
import com.zenradex.core.models.Post;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.TagAutoCompleteHelper;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.SearchDiscussionResult;

import java.util.Arrays;
import java.util.List;

public class DiscussionFragment extends DiscussionFragmentBase implements DiscussionAdapter.Listener {
    public static final String ARG_PROFILE_ID = "profile_id";

    /**
     * Set when startShowcase runs while this fragment is nested in a parent and not yet visible;
     * setUserVisibleHint then clears it and starts the showcase with a 200 ms delay.
     */
    private boolean postponeShowcase;
    private boolean isVisibleToUser;
    private boolean isBackstackAware;

    /**
     * Ordering used by the latest load; the spinner listener compares against it so picking the
     * ordering already in use does not reload.
     */
    private int lastOrdering = 1;
    private SearchView searchView;
    private String initialQuery = "";
    private Spinner filterSpinner;
    /**
     * Indexed by spinner position, so entry i of R.array.discussion_filters must line up with
     * entry i of R.array.discussion_filter_titles.
     */
    private int[] orderings;

    private DiscussionAdapter adapter;
    private FloatingActionButton floatingActionButton;
    private View mainContent;

    /**
     * Null lists everyone's posts; non-null limits the list to that profile, fixes the ordering,
     * hides the header and changes the empty text.
     */
    private Integer profileId;
    private TextView noResults;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_discussion);
        // Every row uses view type 0 and the same preview layouts; the current user id is passed
        // so the adapter can tell the user's own posts.
        adapter = new DiscussionAdapter(getContext(), getApp().getUserManager().getId(), true) {
            @Override
            protected int getPostLayoutRes(int viewType) {
                return R.layout.view_discussion_preview;
            }

            @Override
            protected int getTagLayoutRes() {
                return R.layout.view_discussion_tag_preview;
            }

            @Override
            protected int getViewType(int position) {
                return 0;
            }
        };
        adapter.setListener(this);

        Bundle args = getArguments();
        if (args != null) {
            isBackstackAware = args.getBoolean(ARG_BACKSTACK_AWARE, false);
            if (args.getString(ARG_INITIAL_QUERY) != null)
                initialQuery = args.getString(ARG_INITIAL_QUERY);

            // getInt yields -1 when the key is absent, and -1 is mapped to null, so a stored -1
            // also counts as no profile.
            profileId = args.getInt(ARG_PROFILE_ID, -1);
            if (profileId == -1)
                profileId = null;
        }

        orderings = getResources().getIntArray(R.array.discussion_filters);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.fragment_discussion, container, false);

        mainContent = mainView.findViewById(R.id.main_content);

        searchView = (SearchView) mainView.findViewById(R.id.search_view);
        searchView.setQuery(initialQuery, false);
        // CursorAdapter needs an "_id" column; "tag" holds the suggestion text that is shown in
        // text1 and read back by applySuggestion.
        final String[] columns = new String[]{"_id", "tag"};
        final CursorAdapter searchViewAdapter = new SimpleCursorAdapter(getContext(), R.layout.view_discussion_autocomplete, null,
                columns,
                new int[]{0, android.R.id.text1}, -1000);
        final TagAutoCompleteHelper tagAutoCompleteHelper = new TagAutoCompleteHelper(this.getApp().getWebService()) {
            @Override
            public void onTagSuggestionsReceived(List<String> suggestions) {
                // Each batch builds a new cursor with 1-based ids, e.g. ["java", "javascript"]
                // gives rows (1, java) and (2, javascript); changeCursor swaps it in and closes
                // the previous one.
                MatrixCursor matrixCursor = new MatrixCursor(columns);
                int index = 0;
                for (String s : suggestions) {
                    matrixCursor.addRow(new String[]{Integer.toString(++index), s});
                }
                searchViewAdapter.changeCursor(matrixCursor);
            }
        };

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets SearchView run its default submit handling after the list
                // reloads with the submitted text.
                reload(false);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Every keystroke asks for tag suggestions; clearing the box also reloads at once,
                // so the unfiltered list comes back without a submit.
                tagAutoCompleteHelper.getSuggestions(newText);
                if (newText.equals(""))
                    this.onQueryTextSubmit("");
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                applySuggestion(position);
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                applySuggestion(position);
                return true;
            }

            // Replaces only the word after the last space: "java spr" with "spring" becomes "java
            // spring"; with no space, lastIndexOf gives -1, the cut is at 0, and "ja" becomes
            // "java".
            private void applySuggestion(int position) {
                String selection = ((Cursor) searchViewAdapter.getItem(position)).getString(1);
                String currentQuery = searchView.getQuery().toString();
                int lastIndex = currentQuery.lastIndexOf(' ') + 1;
                searchView.setQuery(currentQuery.substring(0, lastIndex) + selection, false);
            }
        });
        ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text)).setTextSize(14);
        searchView.setSuggestionsAdapter(searchViewAdapter);

        floatingActionButton = (FloatingActionButton) mainView.findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-in users open the post editor with the current query as its tagline;
                // everyone else gets the sign-in dialog.
                if (getApp().getUserManager().isAuthenticated())
                    navigate(DiscussionPostFragment.withTagline(searchView.getQuery().toString()));
                else
                    showSignInToPostDialog();
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload(false);
            }
        });

        filterSpinner = (Spinner) mainView.findViewById(R.id.filter_spinner);
        final ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.discussion_filter_titles,
                R.layout.view_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        filterSpinner.setAdapter(spinnerAdapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // loadItems reads the spinner position itself, so reload needs no argument; it is
                // skipped when the chosen ordering equals the one last loaded.
                if (orderings[position] != lastOrdering)
                    reload(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        noResults = (TextView) mainView.findViewById(R.id.no_results);

        // In profile mode the post button is hidden unless the profile belongs to the signed-in
        // user.
        if (profileId != null) {
            mainView.findViewById(R.id.header).setVisibility(View.GONE);
            noResults.setText(R.string.discussion_no_posts);
            if (profileId != getApp().getUserManager().getId())
                floatingActionButton.setVisibility(View.GONE);
        }

        return mainView;
    }

    /**
     * Skipped in one-app mode and in profile mode, and deferred while nested and invisible; the
     * sequence runs only until "discussion_intro" is marked dismissed.
     */
    private void startShowcase(int startDelay) {
        if (getApp().isOneApp())
            return;
        if (profileId != null)
            return;
        if (getParentFragment() != null && !isVisibleToUser) {
            postponeShowcase = true;
            return;
        }
        if (!getShowcase().isDismissed("discussion_intro"))
            getShowcase()
                    .startSequence(ShowcaseSequence.create("discussion_intro")
                            .withStartDelay(startDelay)
                            .addItem(ShowcaseItem.forView(searchView)
                                    .withTitle(R.string.discussion_showcase_search_title)
                                    .withMessage(R.string.discussion_showcase_search_message))
                            .addItem(ShowcaseItem.forView(floatingActionButton)
                                    .withRadiusScale(1.2f)
                                    .withMessage(R.string.discussion_showcase_post_message)));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser && postponeShowcase) {
            postponeShowcase = false;
            startShowcase(200);
        }
    }

    @Override
    protected DiscussionAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void loadItems(int index, Response.Listener<SearchDiscussionResult> listener) {
        // Updating lastOrdering here keeps the spinner check in step with what was actually
        // requested.
        lastOrdering = orderings[filterSpinner.getSelectedItemPosition()];
        // A profile's posts are listed with a fixed ordering
        int ordering = profileId != null ? 7 : lastOrdering;
        getApp().getWebService().request(SearchDiscussionResult.class, "Discussion/Search", ParamMap.create()
                .add("query", searchView.getQuery().toString())
                .add("orderby", ordering)
                .add("profileId", profileId)
                .add("index", index)
                .add("count", LOAD_COUNT), listener);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // The list lies flat again after a reset until loadSuccess raises it on the next non-empty
        // page.
        ViewCompat.setTranslationZ(mainContent, 0);
    }

    @Override
    protected void loadSuccess(int index, int count) {
        super.loadSuccess(index, count);

        // Runs the showcase only after a first page that has posts, so its targets are on screen
        // with content.
        if (index == 0 && count > 0)
            startShowcase(0);

        if (count > 0) {
            ViewCompat.animate(mainContent)
                    .translationZ(getResources().getDimension(R.dimen.list_elevation))
                    .setDuration(300)
                    .start();
        }

        // A short page, e.g. 12 of 20, means the server has no more, so the adapter stops offering
        // more rows.
        if (count < LOAD_COUNT)
            adapter.setReachedEnd(true);
    }

    @Override
    public void onClick(Post post) {
        // Passes the back-stack flag on, so a thread opened from a back-stack-aware list behaves
        // the same way.
        navigate(DiscussionThreadFragment.create(post, isBackstackAware));
    }

    @Override
    public boolean isMenuEnabled() {
        // Back-stack-aware instances are pushed screens, so the navigation menu is disabled for
        // them.
        return !isBackstackAware;
    }

    public static DiscussionFragment withQuery(String query) {
        DiscussionFragment fragment = new DiscussionFragment();
        fragment.setArguments(new BundleBuilder()
                .putString(ARG_INITIAL_QUERY, query)
                .toBundle());
        return fragment;
    }

    /**
     * The flag goes into the arguments as well as the field, because onCreate re-reads it from the
     * arguments and a recreated fragment gets only the arguments.
     */
    public static DiscussionFragment createBackstackAwareWithQuery(String query) {
        DiscussionFragment fragment = withQuery(query);
        fragment.isBackstackAware = true;
        fragment.getArguments().putBoolean(ARG_BACKSTACK_AWARE, true);
        return fragment;
    }

    @Override
    public AppFragment.Entry getEntry(Fragment fragment) {
        return new AppFragment.Entry(null, Arrays.asList(new String[]{ENTRY_DISCUSSION, ENTRY_DISCUSSION_THREAD}));
    }

    @Override
    protected void syncNoPosts() {
        // The empty text appears only when no real posts are loaded and no load is running, so it
        // does not flash during a fetch.
        noResults.setVisibility(adapter.getRealCount() == 0 && !isLoading() ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getEntryName() {
        return ENTRY_DISCUSSION;
    }

    @Override
    public float getHeaderElevation() {
        return 0;
    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_discussion;
    }

    @Override
    public void onFollowClick(Post post) {

    }

    @Override
    public void onVoteClick(Post post, int type) {

    }

    @Override
    public void onTagClick(String tag) {

    }

    @Override
    public void onUserClick(Post post) {

    }

    @Override
    public void onMoreClick(final View v, final Post post) {

    }

    @Override
    public void onSaveApply(Post post) {

    }

    @Override
    public void onSaveCancel(Post post) {

    }
}
