/*
 * Shows a paged, searchable list of playground codes fetched from the "Playground/GetPublicCodes"
 * web endpoint, optionally limited to one profile and, in one-app mode, to a chosen language.
 * onCreate reads the arguments and picks the language mode. onCreateView wires the spinners,
 * search box, swipe refresh and scroll listener, and each of them ends in reload or loadMore.
 * loadMore copies the current spinner choices into lastOrdering and lastLanguage, then request
 * sends them with the current item count as the skip index. A shared loadingId token discards
 * responses that a later reload has made stale. Row actions such as rename and delete change the
 * list at once and undo the change if the server call fails.
 */
package com.zenradex.app.fragments.playground;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.adapters.CodeAdapter;
import com.zenradex.app.adapters.CodeLanguageSelectionAdapter;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.dialogs.PickerDialog;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.dialogs.TextInputDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.LoginFragment;
import com.zenradex.app.showcase.ShowcaseItem;
import com.zenradex.app.showcase.ShowcaseSequence;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.models.Code;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.CodeResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Registered as the adapter's listener in onCreate, so row clicks, menu presses, shares and votes
 * from CodeAdapter come back to the methods below.
 */
public class CodesFragment extends AppFragment implements CodeAdapter.Listener {

    /**
     * Argument key for a profile id; onCreate turns a missing value, read as -1, into null.
     */
    public static final String ARG_PROFILE_ID = "profile_id";
    public static final String ARG_LANGUAGE = "codes_language";

    /**
     * Storage key holding the last chosen filter spinner position; onCreateView restores it only
     * when no profile id is set.
     */
    private static final String SPINNER_POSITION_KEY = "codes_filter_position";

    /**
     * Page size sent as "count"; a response with fewer codes than this marks the end of the list.
     */
    protected static final int LOAD_COUNT = 10;

    private CodeAdapter adapter;
    private LoadingView loadingView;
    private View mainContent;
    private TextView noResults;
    private View noCodesView;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Spinner filterSpinner;
    private FloatingActionButton floatingActionButton;
    private Spinner languageSpinner;
    /**
     * Null means the list is not limited to one profile; when it is set, the header is hidden and
     * the showcase is skipped.
     */
    private Integer profileId;
    private String language;

    /**
     * Request token; reload and every loadMore increment it, and a response whose captured copy no
     * longer matches is ignored.
     */
    private int loadingId = 1;
    /**
     * Blocks overlapping page requests; it is cleared only by reload or by a response that is
     * still current.
     */
    private boolean isLoading;
    private boolean hasReachedEnd;
    private boolean isVisibleToUser;
    /**
     * Set when the showcase could not start because this nested fragment was hidden;
     * setUserVisibleHint starts it later.
     */
    private boolean postponeShowcase;

    /**
     * Ordering codes read from a resource and indexed by filter spinner position; the selected one
     * is sent as "orderby".
     */
    private int[] orderings;
    /**
     * Ordering used by the last loadMore; syncNoCodes treats the value 3 specially when choosing
     * empty-state text and views.
     */
    private int lastOrdering = 1;
    private boolean allowLanguageSelection;
    /**
     * Language values in the same order as the language spinner items, with "" at index 0 for the
     * "All" entry.
     */
    private String[] languages;
    /**
     * Language sent with each request; it is "" when a profile is shown outside language-selection
     * mode or when "All" is selected.
     */
    private String lastLanguage = "";

    /**
     * Kept so showNoConnectionSnack can avoid stacking a second snackbar while one is shown or
     * queued.
     */
    Snackbar currentSnackbar;
    /**
     * Last submitted search text; it stops repeat submissions from reloading and feeds the
     * empty-state check in syncNoCodes.
     */
    String currentQuery = "";
    /**
     * Set by invalidate() so the next onCreateView reloads even when the adapter still holds
     * items.
     */
    private boolean invalidate;
    private int[] languageColors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_playground);
        // The adapter is made once per fragment rather than per view, so its items survive view
        // recreation and onCreateView can reuse them.
        adapter = new CodeAdapter(getContext(), getApp().getUserManager().getId());
        adapter.setListener(this);
        orderings = getResources().getIntArray(R.array.code_filters);

        if (getArguments() != null) {
            language = getArguments().getString(ARG_LANGUAGE);
            // An absent profile id comes back as the default -1, which is normalised to null just
            // below.
            profileId = getArguments().getInt(ARG_PROFILE_ID, -1);
            if (profileId == -1) {
                profileId = null;
            }
        }

        // Without a language argument, the default editor language from resources is used.
        if (language == null) {
            language = getString(R.string.code_editor_language);
        }
        // In one-app mode the language comes from a spinner; otherwise the fixed language becomes
        // the request filter.
        if (getApp().isOneApp()) {
            allowLanguageSelection = true;
        } else {
            lastLanguage = language;
        }

        // A profile list is not filtered by language; in language-selection mode loadMore
        // overwrites this from the spinner anyway.
        if (profileId != null) {
            lastLanguage = "";
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playground_codes, container, false);

        if (profileId != null) {
            view.findViewById(R.id.header).setVisibility(View.GONE);
        }

        mainContent = view.findViewById(R.id.main_content);
        searchView = (SearchView) view.findViewById(R.id.search_view);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        noCodesView = view.findViewById(R.id.no_codes);
        noResults = (TextView) view.findViewById(R.id.no_results);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Infinite scroll: a page is requested once the last visible position is within 5
                // of the end. For example, with 20 items and position 15 visible, 20 <= 20
                // triggers loadMore. The isLoading and hasReachedEnd checks in loadMore absorb the
                // repeated scroll events.
                if (layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + 5) {
                    loadMore(false);
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        // The refresh layout may be absent from the layout, so every use of it is null-checked.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.app_primary_color_700, R.color.app_primary_color, R.color.app_accent_color, R.color.app_accent_color_700);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A forced reload skips the footer and full-screen loading indicators, because
                    // the swipe layout shows its own spinner.
                    reload(true);
                }
            });
        }

        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        // Retry continues paging from the adapter's current count instead of clearing the list.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadMore(false);
            }
        });

        floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In language-selection mode a picker opens, and the picked index "which" looks up
                // the extension in langExtensions, which must share the order of the names list.
                if (allowLanguageSelection) {
                    final String[] langExtensions = getResources().getStringArray(R.array.code_editor_languages);
                    PickerDialog.build(getContext())
                            .setTitle("Choose a language")
                            .setAdapter(new CodeLanguageSelectionAdapter(
                                    getResources().getStringArray(R.array.code_editor_language_names),
                                    langExtensions,
                                    getResources().getStringArray(R.array.code_editor_language_colors)))
                            .setList(R.array.code_editor_language_names)
                            .setListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    navigate(CodeManager.createFragmentForLanguage(langExtensions[which]));
                                }
                            })
                            .create()
                            .show(getChildFragmentManager());
                } else {
                    navigate(CodeManager.createFragment());
                }
            }
        };

        ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text)).setTextSize(14);
        floatingActionButton.setOnClickListener(clickListener);

        // The empty-state button opens the same create flow as the floating button.
        view.findViewById(R.id.no_codes_button).setOnClickListener(clickListener);

        filterSpinner = (Spinner) view.findViewById(R.id.filter_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.code_filter_titles, R.layout.view_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        filterSpinner.setAdapter(adapter);

        // Profile lists start at filter position 3 instead of the stored position.
        if (profileId != null) {
            filterSpinner.setSelection(3);
        } else {
            filterSpinner.setSelection(getApp().getStorage().getInt(SPINNER_POSITION_KEY, 0));
        }

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The listener can fire for a selection that keeps the same ordering, so a reload
                // happens only when the ordering value differs from the last one loaded. The
                // position is saved first, and loadMore then reads it back from the spinner.
                if (orderings[position] != lastOrdering) {
                    getApp().getStorage().setInt(SPINNER_POSITION_KEY, position);
                    reload(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Builds the language spinner with "All" added at index 0 in both the labels and the
        // values, so languages[position] matches the selected label.
        if (allowLanguageSelection) {
            String[] languages = getResources().getStringArray(R.array.code_editor_languages);
            List<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.code_editor_language_names)));
            List<String> itemValues = new ArrayList<>(Arrays.asList(languages));
            items.add(0, "All");
            itemValues.add(0, "");
            this.languages = itemValues.toArray(new String[itemValues.size()]);
            String[] colorStrings = getResources().getStringArray(R.array.code_editor_language_colors);
            languageColors = new int[colorStrings.length];
            HashMap<String, Integer> colorMap = new HashMap<>();
            // Colour i is paired with language extension i, giving both the color array and a map
            // keyed by extension, which the adapter uses to tint rows.
            for (int i = 0; i < colorStrings.length; i++) {
                languageColors[i] = Color.parseColor(colorStrings[i]);
                colorMap.put(languages[i], languageColors[i]);
            }
            this.adapter.setColorMap(colorMap);

            languageSpinner = (Spinner) view.findViewById(R.id.language_spinner);
            ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_language_spinner_item, android.R.id.text1, items);
            languageAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            languageSpinner.setAdapter(languageAdapter);
            languageSpinner.setVisibility(View.VISIBLE);

            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // lastLanguage holds the value loadMore last used, so picking the language
                    // already shown does not reload.
                    if (!CodesFragment.this.languages[position].equals(lastLanguage)) {
                        reload(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Resubmitting the current query does nothing; a new query is remembered and
                // reloads the list.
                if (!query.equals(currentQuery)) {
                    currentQuery = query;
                    reload(false);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box counts as submitting an empty query, so the unfiltered list
                // returns without pressing search.
                if (newText.equals("")) {
                    onQueryTextSubmit("");
                }
                return false;
            }
        });

        // Existing items are kept only when they belong to the same user id, the list is not empty
        // and no invalidate() is pending. Otherwise, for example after signing in as another user,
        // the adapter takes the new id and reloads.
        int id = getApp().getUserManager().getId();
        if (this.adapter.getUserId() == id && this.adapter.getRealCount() != 0 && !invalidate) {
            syncNoCodes();
        } else {
            this.adapter.setUserId(id);
            reload(false);
            // Cleared after the reload so later view recreations can reuse the freshly loaded
            // items.
            invalidate = false;
        }

        return view;
    }

    @Override
    protected void onDestroyViewAfterAnimation() {
        // The adapter outlives the view, so it is detached from the list view here.
        super.onDestroyViewAfterAnimation();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        invalidate = true;
    }

    /**
     * Resets paging state, hides every indicator and clears the items before fetching page one.
     * isLoading is cleared first so loadMore is not blocked by a request still in flight. The
     * loadingId increment makes that request's response be ignored.
     */
    private void reload(boolean forced) {
        hasReachedEnd = false;
        isLoading = false;
        loadingView.setMode(LoadingView.MODE_HIDDEN);
        adapter.hideLoading();
        ++loadingId;
        adapter.reset();
        loadMore(forced);
        // Elevation is dropped to 0 here; loadMore animates it back when the first page has items.
        ViewCompat.setTranslationZ(mainContent, 0);
    }

    /**
     * The query comes from the search box's live text, not from currentQuery, and skip becomes the
     * "index" parameter.
     */
    protected void request(int skip, Response.Listener<CodeResult> responseListener) {
        getApp().getWebService().request(CodeResult.class, "Playground/GetPublicCodes",
                ParamMap.create()
                        .add("query", searchView.getQuery().toString())
                        .add("language", lastLanguage)
                        .add("profileId", profileId)
                        .add("index", skip)
                        .add("count", LOAD_COUNT)
                        .add("orderby", lastOrdering), responseListener);
    }

    /**
     * Spinner selections are copied into lastOrdering and lastLanguage before the early returns,
     * so they are current even when no request is sent.
     */
    private void loadMore(final boolean isForced) {
        lastOrdering = orderings[filterSpinner.getSelectedItemPosition()];

        if (allowLanguageSelection) {
            lastLanguage = languages[languageSpinner.getSelectedItemPosition()];
            adapter.setColoringEnabled(!lastLanguage.isEmpty());
        }

        if (isLoading)
            return;
        // At the end of the list no request is made, and only the indicators are cleared.
        if (hasReachedEnd) {
            hideAllLoadings(true);
            return;
        }

        isLoading = true;
        // Called after isLoading is set, so neither empty-state view shows while a page loads.
        syncNoCodes();
        // Token captured for this request; any reload or later loadMore before the response
        // changes loadingId and makes this response stale.
        final int currentLoadingId = ++loadingId;
        final int realCount = adapter.getRealCount();

        // A non-forced load shows a footer spinner when items exist and the full loading view when
        // the list is empty.
        if (!isForced) {
            if (realCount > 0) {
                adapter.showLoading();
            } else {
                loadingView.setMode(LoadingView.MODE_LOADING);
            }
        }
        // Zero here means this request fetches the first page, which decides the elevation
        // animation and the showcase below.
        final int currentCount = adapter.getRealCount();
        request(adapter.getRealCount(), new Response.Listener<CodeResult>() {
            @Override
            public void onResponse(CodeResult response) {
                // The stale check comes before clearing isLoading, so an old response cannot clear
                // the flag for a newer request.
                if (currentLoadingId != loadingId)
                    return;
                isLoading = false;

                if (!isAlive())
                    return;

                if (response.isSuccessful()) {

                    adapter.addAll(response.getCodes());
                    // A short page ends paging: 7 codes with LOAD_COUNT 10 sets the end flag,
                    // while exactly 10 allows another request that may return none.
                    hasReachedEnd = response.getCodes().size() < LOAD_COUNT;
                    adapter.setReachedEnd(hasReachedEnd);
                    if (currentCount == 0) {
                        if (response.getCodes().size() > 0) {
                            ViewCompat.animate(mainContent).translationZ(getResources().getDimension(R.dimen.list_elevation)).setDuration(300).start();
                        }
                        startShowcase(0);
                    }
                }

                // The error view appears only when the request failed and no items are shown; a
                // failure with items already listed just hides the indicators.
                hideAllLoadings(adapter.getRealCount() > 0 || response.isSuccessful());
                if (response.isSuccessful()) {
                    syncNoCodes();
                }
            }
        });
    }

    /**
     * Chooses between the "no codes" panel, the no-results text and the floating button. With
     * ordering 3, an empty query and nothing loaded, the panel shows and both the text and the
     * button are hidden. With a profile id, the panel and button appear only on the user's own
     * profile, and others get the profile message.
     */
    private void syncNoCodes() {
        boolean empty = !isLoading && adapter.getRealCount() == 0;
        boolean mineNoQuery = lastOrdering == 3 && currentQuery.isEmpty();
        int noResultsMessage = R.string.codes_no_results;
        if (lastOrdering == 3) {
            noResultsMessage = R.string.your_codes_no_results;
        }
        boolean showButton = true;
        if (profileId != null) {
            mineNoQuery = profileId == getApp().getUserManager().getId();
            showButton = mineNoQuery;
            noResultsMessage = R.string.playground_no_codes_profile;
        }
        noCodesView.setVisibility(empty && mineNoQuery ? View.VISIBLE : View.GONE);
        noResults.setVisibility(empty && !mineNoQuery ? View.VISIBLE : View.GONE);
        noResults.setText(noResultsMessage);

        floatingActionButton.setVisibility((!empty || !mineNoQuery) && showButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops every kind of loading indicator; a false success puts the full-screen view into its
     * error mode with retry.
     */
    private void hideAllLoadings(boolean success) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        adapter.hideLoading();
        loadingView.setMode(success ? LoadingView.MODE_HIDDEN : LoadingView.MODE_ERROR);
    }

    @Override
    public void onClick(Code code) {
        if (code.getUserId() == adapter.getUserId()) {
            navigate(CodeManager.createFragment(code.getId(), code.getLanguage()));
        } else {
            navigate(CodeManager.createFragment(code.getPublicId(), code.getLanguage()));
        }
    }

    @Override
    public void onMenuClick(final Code code, View pressedView) {
        PopupMenu menu = new PopupMenu(getContext(), pressedView);
        menu.getMenuInflater().inflate(R.menu.playground_code, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_rename:
                        onRenameClick(code);
                        break;
                    case R.id.action_delete:
                        onDeleteClick(code);
                        break;
                }
                // Returns true for every item, so the click counts as handled even for ids not
                // matched above.
                return true;
            }
        });
        menu.show();
    }

    private void onRenameClick(final Code code) {
        TextInputDialog dialog = TextInputDialog.build(getContext())
                .setTitle(R.string.playground_rename_title)
                .setHint(R.string.playground_rename_hint)
                .setSelectValue(true)
                .setValue(code.getName())
                .setNegativeButton(R.string.action_cancel)
                .setPositiveButton(R.string.action_rename)
                .create();

        // The validator requires at least one non-space character; onSubmit checks again for blank
        // values.
        dialog.addValidator(Pattern.compile("\\S+"), getString(R.string.playground_rename_empty_error));

        dialog.setListener(new TextInputDialog.Listener() {
            @Override
            public void onSubmit(String value) {
                if (StringUtils.isNullOrWhitespace(value)) {
                    return;
                }
                // The rename is shown at once. If the save fails, the previous name is restored
                // and the row refreshed only if it is still in the adapter, since a reload may
                // have removed it.
                final String prevName = code.getName();
                code.setName(value);
                adapter.notifyItemChanged(adapter.indexOf(code));
                getApp().getWebService().request(CodeResult.class, "Playground/SaveCode",
                        ParamMap.create().add("id", code.getId()).add("name", value),
                        new Response.Listener<CodeResult>() {
                            @Override
                            public void onResponse(CodeResult response) {
                                if (!response.isSuccessful() && isAlive()) {
                                    int index = adapter.indexOf(code);
                                    code.setName(prevName);
                                    if (index >= 0) {
                                        adapter.notifyItemChanged(index);
                                    }
                                    Snackbar.make(getView(), R.string.playground_rename_failed, Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        }
                );
            }
        });
        dialog.show(getChildFragmentManager());
    }

    private void onDeleteClick(final Code code) {
        MessageDialog.create(getContext(),
                R.string.playground_delete_title,
                R.string.playground_delete_message,
                R.string.action_delete, R.string.action_cancel,
                new MessageDialog.Listener() {
                    @Override
                    public void onResult(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The index is taken before removal so a failed delete puts the code
                            // back at its old position, after which the empty state is recomputed.
                            final int index = adapter.indexOf(code);
                            adapter.remove(code);
                            syncNoCodes();
                            getApp().getWebService().request(ServiceResult.class, "Playground/DeleteCode",
                                    ParamMap.create().add("id", code.getId()),
                                    new Response.Listener<ServiceResult>() {
                                        @Override
                                        public void onResponse(ServiceResult response) {
                                            if (!response.isSuccessful() && isAlive()) {
                                                adapter.insert(index, code);
                                                syncNoCodes();
                                                Snackbar.make(getView(), R.string.playground_delete_failed, Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                            );
                        }
                    }
                })
                .show(getChildFragmentManager());
    }

    @Override
    public void onShareClick(Code code) {
        // The share link is the share URI base followed by "playground/", the public id and a
        // trailing slash, inserted into a localized text.
        String text = getString(R.string.playground_code_share_text, ShareDialog.getShareUriBase() + "playground/" + code.getPublicId() + "/");
        ShareDialog.share(text);
    }

    @Override
    public void onVoteClick(final Code code, int vote) {
        // Voting does not change the row here; a failed vote only shows the no-connection
        // snackbar, and signed-out users get a login prompt.
        if (getApp().getUserManager().isAuthenticated()) {
            getApp().getWebService().request(ServiceResult.class, "Playground/VoteCode",
                    ParamMap.create().add("id", code.getId()).add("vote", vote),
                    new Response.Listener<ServiceResult>() {
                        @Override
                        public void onResponse(ServiceResult response) {
                            if (!isAlive()) return;
                            if (!response.isSuccessful()) {
                                showNoConnectionSnack();
                            }
                        }
                    });
        } else {
            showLoginDialog(R.string.forum_not_signed_in_to_vote);
        }
    }

    private void showLoginDialog(@StringRes int resId) {
        MessageDialog.create(getContext(),
                R.string.forum_login_hint_title,
                resId,
                R.string.action_login,
                R.string.action_cancel, new MessageDialog.Listener() {
                    @Override
                    public void onResult(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Login navigation runs 10 ms later, posted on the list view, instead
                            // of inside the dialog callback.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    navigate(LoginFragment.createBackStackAware());
                                }
                            }, 10);
                        }
                    }
                }).show(getChildFragmentManager());
    }

    protected void showNoConnectionSnack() {
        // Only one no-connection snackbar is shown at a time, and none when the fragment has no
        // view.
        if (currentSnackbar != null && currentSnackbar.isShownOrQueued()) {
            return;
        }
        View parentView = getView();
        if (parentView != null) {
            currentSnackbar = Snackbar.make(parentView, R.string.snackbar_no_connection, Snackbar.LENGTH_SHORT);
            currentSnackbar.show();
        }
    }

    private void startShowcase(int delay) {
        // The intro showcase is skipped in one-app mode and on profile lists, and it is shown only
        // until "codes_intro" is dismissed.
        if (getApp().isOneApp())
            return;

        if (profileId != null)
            return;

        // When nested in a parent fragment that has not made this page visible, the showcase waits
        // for setUserVisibleHint.
        if (getParentFragment() != null && !isVisibleToUser) {
            postponeShowcase = true;
            return;
        }
        if (!getShowcase().isDismissed("codes_intro")) {
            getShowcase().startSequence(
                    ShowcaseSequence.create("codes_intro")
                            .withStartDelay(delay)
                            .addItem(ShowcaseItem.forView(filterSpinner)
                                    .withTitle(R.string.playground_showcase_filter_title)
                                    .withMessage(R.string.playground_showcase_filter_message))
                            .addItem(ShowcaseItem.forView(floatingActionButton)
                                    .withRadiusScale(1.2f)
                                    .withTitle(R.string.playground_showcase_add_title)
                                    .withMessage(R.string.playground_showcase_add_message))
            );
        }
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
    public float getHeaderElevation() {
        return 0;
    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_playground;
    }

    @Override
    public boolean isMenuEnabled() {
        return true;
    }
}
