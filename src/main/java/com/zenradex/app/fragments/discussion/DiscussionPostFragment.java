/*
 * Lets the signed-in user write a new discussion post or edit an existing one, with the mode read
 * from the fragment arguments in onCreate. onCreateView binds the form, shows the user's avatar
 * and name, and wires validation. It then fills the fields through applyArgs. The post button
 * validates the form, sends a create or edit request, and on success fills the returned Post with
 * the user's details before navigating away. Typing in the tag field asks the service for matching
 * tags and replaces the autocomplete adapter, and the static factories build the argument bundles
 * that onCreate and applyArgs read.
 */
package com.zenradex.app.fragments.discussion;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.views.TagAutoCompleteView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.Post;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.DiscussionPostResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class DiscussionPostFragment extends AppFragment {

    /**
     * Set from the "edit" argument. It switches the page title, button label and endpoint, and
     * decides whether course default tags are merged and whether the new thread is opened after
     * posting.
     */
    private boolean isEdit;

    private ImageView writePageAvatar;
    private TextInputLayout postTitleLayout;
    private EditText postTitle;
    private TextInputLayout postTextLayout;
    private EditText postText;
    private TagAutoCompleteView postTags;
    private TextInputLayout postTagsLayout;

    /**
     * Id of the post being edited, 0 when absent; it is sent only with the edit request.
     */
    private int postId;
    /**
     * Post returned by the last successful submit, completed with the current user's details; null
     * until then.
     */
    private Post item;
    /**
     * Last tag word sent for suggestions, so text changes that end on the same word don't repeat
     * the request.
     */
    private String currentTagQuery = "";

    public Post getItem() {
        return item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fragment stays in create mode with postId 0.
        if (args != null) {
            isEdit = args.getBoolean("edit", false);
            postId = args.getInt("id", 0);
        }

        setName(isEdit ? R.string.page_title_discussion_edit : R.string.page_title_discussion_post);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discussion_post, container, false);

        writePageAvatar = (ImageView) view.findViewById(R.id.write_page_avatar);
        TextView userName = (TextView) view.findViewById(R.id.write_page_user_name);
        postTitleLayout = (TextInputLayout) view.findViewById(R.id.input_layout_title);
        postTitle = (EditText) view.findViewById(R.id.input_title);
        postTextLayout = (TextInputLayout) view.findViewById(R.id.input_layout_post);
        postText = (EditText) view.findViewById(R.id.input_post);
        postTagsLayout = (TextInputLayout) view.findViewById(R.id.input_layout_tags);
        postTags = (TagAutoCompleteView) view.findViewById(R.id.input_tags);
        Button postButton = (Button) view.findViewById(R.id.write_page_post_btn);

        // Lets a long title wrap over several lines instead of scrolling sideways on one line.
        postTitle.setHorizontallyScrolling(false);
        postTitle.setMaxLines(Integer.MAX_VALUE);
        // Leaving the message field re-runs the whole form check, so title and tag errors show
        // before the button is pressed.
        postText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    validateInput();
            }
        });

        final UserManager userManager = getApp().getUserManager();

        // The placeholder shows until the cache callback delivers a bitmap; a null bitmap keeps
        // the placeholder.
        writePageAvatar.setImageResource(R.drawable.no_avatar);
        if (userManager.hasAvatar()) {
            getApp().getImageManager().getAvatarFromCache(
                    userManager.getId(), userManager.getAvatarUrl(),
                    new ImageManager.Listener() {
                        @Override
                        public void onResult(Bitmap bitmap) {
                            if (bitmap != null)
                                writePageAvatar.setImageBitmap(bitmap);
                        }
                    }
            );
        }
        userName.setText(userManager.getName());

        if (isEdit) {
            postButton.setText(R.string.action_save);
        }

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInput has already set the field errors, so a blank title or tag field
                // just stops the submit here.
                if (!validateInput()) return;

                ParamMap params = ParamMap.create();

                String method = "Discussion/CreatePost";

                if (isEdit) {
                    method = "Discussion/EditPost";
                    params.add("id", postId);
                }

                params.add("title", postTitle.getText().toString());
                params.add("message", postText.getText().toString());
                // Tags go out as an array split on runs of whitespace, e.g. "java  android"
                // becomes "java", "android".
                params.add("tags", postTags.getText().toString().split("\\s+"));
                final LoadingDialog loading = new LoadingDialog();
                loading.show(getChildFragmentManager());

                getApp().getWebService().request(DiscussionPostResult.class, method, params, new Response.Listener<DiscussionPostResult>() {
                    @Override
                    public void onResponse(final DiscussionPostResult result) {
                        // The loading dialog is closed before either outcome is handled.
                        loading.dismiss();
                        if (!result.isSuccessful()) {
                            // Only a lost connection gets its own dialog; every other failure
                            // shows the generic error.
                            if (result.getError() == ServiceError.NO_CONNECTION)
                                MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                            else
                                MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                            return;
                        }

                        // The returned post is completed locally with the author's id, name and
                        // avatar flag, plus the tags as typed, split the same way as they were
                        // sent.
                        item = result.getPost();
                        UserManager userManager = getApp().getUserManager();
                        item.setUserId(userManager.getId());
                        item.setUserName(userManager.getName());
                        item.setHasAvatar(userManager.hasAvatar());
                        item.setTags(Arrays.asList(postTags.getText().toString().split("\\s+")));

                        // The form is always left first. For a new post the previous fragment is
                        // invalidated, the new thread is pushed and shown at once, and then
                        // achievements are checked; an edit only goes back.
                        navigateBack();

                        if (!isEdit) {
                            // The author follows the thread they just created.
                            item.setFollowing(true);
                            getApp().getActivity().invalidatePreviousFragment();
                            navigate(DiscussionThreadFragment.create(item, false));
                            getApp().getActivity().forceImmediateNavigation();
                            getApp().getProgressManager().checkAchievements();
                        }
                    }
                });
            }
        });

        postTags.setSuggestionListener(new TagAutoCompleteView.SuggestionListener() {
            @Override
            public void onSuggestionRequired(String query) {
                // Only logs the query; suggestions come from the text watcher below.
                Log.i("SPAN", query);
            }
        });

        postTags.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The word being typed is the last part after splitting on whitespace or commas,
                // e.g. "java, andr" gives "andr". After "java " the last part is still "java",
                // which matches currentTagQuery, so no new request is made; empty text gives one
                // empty part and is skipped.
                String[] parts = s.toString().split("[\\s,]+");
                if (parts.length > 0) {
                    String currentTag = parts[parts.length - 1];
                    if (currentTag.length() >= 1)
                        updateTagSuggestions(currentTag);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        applyArgs();

        return view;
    }

    /**
     * In edit mode the title and message come from the bundle, which edit always supplies. The tag
     * text is an ordered set of the course default tags (create mode only, and skipped when
     * isOneApp) followed by the preset tags. The LinkedHashSet drops duplicates and keeps the
     * first-seen order, so defaults "java android" with preset "android ui" give "java android
     * ui".
     */
    private void applyArgs() {
        Bundle bundle = getArguments();
        if (isEdit) {
            postTitle.setText(bundle.getString("title"));
            postText.setText(bundle.getString("message"));
        }
        String preset = null;
        if (bundle != null && bundle.getString("tags") != null) {
            preset = bundle.getString("tags");
        }
        String defaultTags = null;
        if(!getApp().isOneApp())
            defaultTags = getApp().getCourseManager().getCourse().getTags();

        HashSet<String> tags = new LinkedHashSet<>();
        if (!isEdit && defaultTags != null) {
            tags.addAll(Arrays.asList(defaultTags.split("\\s")));
        }
        if (preset != null) {
            tags.addAll(Arrays.asList(preset.split("\\s")));
        }
        postTags.setText(TextUtils.join(" ", tags));
    }

    /**
     * Requests tags matching the typed word unless it equals the last query. A reply that arrives
     * after the fragment is no longer alive is ignored. A failed reply installs an empty adapter,
     * which clears the suggestions.
     */
    private void updateTagSuggestions(String query) {
        if (query.equals(currentTagQuery))
            return;

        currentTagQuery = query;
        getApp().getWebService()
                .request(
                        DiscussionPostResult.class,
                        "Discussion/GetTags",
                        ParamMap.create().add("query", query),
                        new Response.Listener<DiscussionPostResult>() {
                            @Override
                            public void onResponse(final DiscussionPostResult result) {
                                if (!isAlive())
                                    return;

                                List<String> tagList = new ArrayList<>();
                                if (result.isSuccessful())
                                    tagList.addAll(result.getTags());
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.view_discussion_autocomplete, tagList);
                                postTags.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                        }
                );
    }

    /**
     * Checks the title and tags but not the message. It sets or clears the error on each layout,
     * so a corrected field loses its old error, and both fields are checked even when the first
     * one fails.
     */
    private boolean validateInput() {
        boolean valid = true;
        String validation = null;

        if (StringUtils.isNullOrWhitespace(postTitle.getText().toString())) {
            validation = getString(R.string.discussion_post_title_error);
            valid = false;
        }
        postTitleLayout.setError(validation);

        validation = null;

        if (StringUtils.isNullOrWhitespace(postTags.getText().toString())) {
            validation = getString(R.string.discussion_post_invalid_tags);
            valid = false;
        }
        postTagsLayout.setError(validation);

        return valid;
    }

    /**
     * Packs the id, the edit flag, the title, the message and the tags joined by spaces; applyArgs
     * later splits the tags back on whitespace.
     */
    public static DiscussionPostFragment edit(Post post) {
        DiscussionPostFragment fragment = new DiscussionPostFragment();
        fragment.setArguments(new BundleBuilder()
                .putInt("id", post.getId())
                .putBoolean("edit", true)
                .putString("title", post.getTitle())
                .putString("message", post.getMessage())
                .putString("tags", TextUtils.join(" ", post.getTags()))
                .toBundle());
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Input resize is requested while the fragment is resumed and released in onPause, so each
        // request is paired with a release.
        getApp().getActivity().requestInputResize();
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getActivity().releaseInputResize();
    }

    /**
     * Builds a create-mode fragment whose space-separated tagline is added after the course
     * default tags, with duplicates dropped.
     */
    public static DiscussionPostFragment withTagline(String tagline) {
        DiscussionPostFragment fragment = new DiscussionPostFragment();
        fragment.setArguments(new BundleBuilder()
                .putString("tags", tagline)
                .toBundle());
        return fragment;
    }
}
