/*
 * Composes a forum post in one of three modes taken from its arguments: a new post, a reply to a
 * post, or an edit of an existing post. The static factories editPost and replyTo fill the
 * argument bundle, onCreate reads mode and index and picks the page title, and onCreateView shows
 * the user's name and avatar and either prefills the post text or shows the replied-to text.
 * submit validates the input, sends EditDiscussionPost or AddDiscussionPost, and on success stores
 * the returned post in item before navigating back. After that, callers can read item, mode and
 * index through the getters.
 */
package com.zenradex.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.ImageManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.ConversationItem;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

public class WritePostFragment extends AppFragment {

    /**
     * These values are stored under ARG_MODE; an unknown value takes the default title, and submit
     * treats every non-edit mode as an add.
     */
    public static final int MODE_NEW = 1;
    public static final int MODE_REPLY = 2;
    public static final int MODE_EDIT = 3;

    private static final String ARG_MODE = "mode";
    private static final String ARG_SCOPE = "scope";
    private static final String ARG_ID = "id";
    private static final String ARG_INDEX = "index";
    private static final String ARG_POST_ID = "post_id";
    private static final String ARG_TEXT = "text";

    private int mode;
    /**
     * The index is only carried through the arguments and exposed by getIndex; it is not sent with
     * any request.
     */
    private int index;
    /**
     * Stays null until the server returns a post after a successful submit.
     */
    private ConversationItem item;

    private TextInputLayout postTextLayout;
    private EditText postText;

    public ConversationItem getItem() {
        return item;
    }

    public int getMode() {
        return mode;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // An argument bundle is required, and both factory methods set one; a missing mode falls
        // back to MODE_NEW.
        mode = args.getInt(ARG_MODE, MODE_NEW);
        index = args.getInt(ARG_INDEX, 0);

        switch (mode) {
            case MODE_EDIT:
                setName(R.string.page_title_forum_edit);
                break;
            case MODE_REPLY:
                setName(R.string.page_title_forum_reply);
                break;
            default:
                setName(R.string.page_title_forum_write);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_write_post, container, false);

        final ImageView avatar = (ImageView) view.findViewById(R.id.write_page_avatar);
        TextView userName = (TextView) view.findViewById(R.id.write_page_user_name);
        TextView replyTo = (TextView) view.findViewById(R.id.write_page_reply_to);
        postTextLayout = (TextInputLayout) view.findViewById(R.id.input_layout_post);
        postText = (EditText) view.findViewById(R.id.input_post);
        Button postButton = (Button) view.findViewById(R.id.write_page_post_btn);

        UserManager userManager = getApp().getUserManager();
        // The placeholder shows first, and a cached avatar replaces it only if the cache returns a
        // non-null bitmap.
        avatar.setImageResource(R.drawable.no_avatar);
        if (userManager.hasAvatar()) {
            getApp().getImageManager().getAvatarFromCache(userManager.getId(), userManager.getAvatarUrl(),
                    new ImageManager.Listener() {
                        @Override
                        public void onResult(Bitmap bitmap) {
                            if (bitmap != null)
                                avatar.setImageBitmap(bitmap);
                        }
                    });
        }
        userName.setText(userManager.getName());

        Bundle args = getArguments();
        if (mode == MODE_EDIT) {
            postButton.setText(R.string.action_save);
            // The original text is filled in only on first creation, so after a state restore the
            // text the user already edited is not overwritten.
            if (savedInstanceState == null)
                postText.setText(args.getString(ARG_TEXT));
        } else if (mode == MODE_REPLY) {
            // In reply mode ARG_TEXT holds the text of the post being answered, and it is shown
            // above the input.
            replyTo.setText(args.getString(ARG_TEXT));
            replyTo.setVisibility(View.VISIBLE);
        }

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        return view;
    }

    private void submit() {
        String message = postText.getText().toString();
        // Blank or whitespace-only input shows an error on the input layout and sends nothing; the
        // error is cleared once the input is valid.
        if (StringUtils.isNullOrWhitespace(message)) {
            postTextLayout.setError(getString(R.string.forum_write_error));
            return;
        }
        postTextLayout.setError(null);

        Bundle args = getArguments();
        // The message is trimmed before sending, so "  hi " is sent as "hi".
        ParamMap params = ParamMap.create().add("message", message.trim());
        String action;
        if (mode == MODE_EDIT) {
            action = "EditDiscussionPost";
            params.add("postId", args.getInt(ARG_POST_ID));
        } else {
            action = "AddDiscussionPost";
            // The parameter name comes from the caller's scope string and its value is ARG_ID;
            // parentId is 0 when replyTo got no item, that is, for a new post.
            params.add(args.getString(ARG_SCOPE), args.getInt(ARG_ID));
            params.add("parentId", args.getInt(ARG_POST_ID, 0));
        }

        final LoadingDialog loading = new LoadingDialog();
        loading.show(getChildFragmentManager());

        getApp().getWebService().request(PostResult.class, action, params, new Response.Listener<PostResult>() {
            @Override
            public void onResponse(PostResult result) {
                // The response can arrive after the fragment is gone, so the UI is not touched in
                // that case.
                if (!isAlive()) return;
                loading.dismiss();
                // A failed request and a success without a post are both reported as a connection
                // problem, and item is left unchanged.
                if (!result.isSuccessful() || result.getPost() == null) {
                    MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                    return;
                }
                // item is set before navigating back so the previous screen can read the new or
                // edited post through getItem.
                item = result.getPost();
                navigateBack();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The input-resize request is paired with its release in onPause, so it holds only while
        // this fragment is resumed.
        getApp().getActivity().requestInputResize();
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getActivity().releaseInputResize();
    }

    /**
     * item must be non-null; only its id and text are kept, as the post to edit and the prefilled
     * text.
     */
    public static WritePostFragment editPost(ConversationItem item) {
        WritePostFragment fragment = new WritePostFragment();
        fragment.setArguments(new BundleBuilder()
                .putInt(ARG_MODE, MODE_EDIT)
                .putInt(ARG_POST_ID, item.getId())
                .putString(ARG_TEXT, item.getText())
                .toBundle());
        return fragment;
    }

    public static WritePostFragment replyTo(String scope, int id, int index, ConversationItem item) {
        WritePostFragment fragment = new WritePostFragment();
        // A null item produces MODE_NEW with no post id or text; otherwise the item's id becomes
        // the parent post and its text is shown as the replied-to text.
        BundleBuilder builder = new BundleBuilder()
                .putInt(ARG_MODE, item == null ? MODE_NEW : MODE_REPLY)
                .putString(ARG_SCOPE, scope)
                .putInt(ARG_ID, id)
                .putInt(ARG_INDEX, index);
        if (item != null) {
            builder.putInt(ARG_POST_ID, item.getId())
                    .putString(ARG_TEXT, item.getText());
        }
        fragment.setArguments(builder.toBundle());
        return fragment;
    }

    /**
     * Response type for both post actions; a null post is treated by submit as a failure.
     */
    public static class PostResult extends ServiceResult {
        private ConversationItem post;

        public ConversationItem getPost() {
            return post;
        }
    }
}
