/*
 * Lets the user edit the profile's name and email and start an avatar change. When the view is
 * created, the inputs are filled from the user manager's profile and the avatar is loaded from the
 * cache. Save validates both fields and sends them through updateProfile with a null password. On
 * success it writes them into the in-memory profile before going back. Tapping the avatar or its
 * change button launches an image picker, and a successful pick is handed to a crop screen with
 * 1:1 aspect extras.
 */
package com.zenradex.app.fragments.profile.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.CropImageFragment;
import com.zenradex.app.fragments.InputFragment;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Profile;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

public class EditProfileFragment extends InputFragment implements View.OnClickListener {

    /**
     * Request code that onActivityResult checks to recognise results from the image picker.
     */
    public static final int REQUEST_PICK = 9162;

    private ImageView avatar;
    /**
     * When true, the next successful pick opens the crop screen and sets this flag to false. A
     * successful result that arrives while it is false only sets it back to true.
     */
    private boolean picIsChosen = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setName(getString(R.string.page_title_edit_profile));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_edit_profile, container, false);

        initializeInputs(rootView);

        avatar = (ImageView) rootView.findViewById(R.id.profile_avatar);

        rootView.findViewById(R.id.edit_save_button).setOnClickListener(this);
        rootView.findViewById(R.id.edit_change_avatar).setOnClickListener(this);
        // The avatar image is also clickable and behaves like the change-avatar button.
        avatar.setOnClickListener(this);

        populateData();

        return rootView;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Dispatches by view id, and ids not listed here are ignored.
        switch (id) {
            case R.id.edit_change_avatar:
            case R.id.profile_avatar:
                pickAvatar(getContext(), this, REQUEST_PICK);
                break;
            case R.id.edit_save_button:
                save();
                break;
        }
    }

    private void populateData() {
        Profile profile = getApp().getUserManager().getProfile();
        nameInput.setText(profile.getName());
        emailInput.setText(getApp().getUserManager().getEmail());

        // The cache lookup is only attempted when the profile has an avatar. A null bitmap leaves
        // the image view as it was.
        if (profile.hasAvatar()) {
            getApp().getImageManager().getAvatarFromCache(profile.getId(), profile.getAvatarUrl(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    if (bitmap != null)
                        avatar.setImageBitmap(bitmap);
                }
            });
        }
    }

    private void save() {

        String error;
        String message = "";
        if ((error = validate(emailInput, true)) != null) message += error + "\n";
        if ((error = validate(nameInput, true)) != null) message += error + "\n";

        if (message.length() != 0) {
            MessageDialog.build(getContext())
                    .setTitle(R.string.error_input_invalid)
                    .setMessage(message)
                    .setPositiveButton(R.string.action_ok)
                    .create().show(getChildFragmentManager());
            return;
        }

        final String email = emailInput.getText().toString().trim();
        final String name = nameInput.getText().toString().trim();

        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        // Passes null in the password slot. The email and name are the trimmed values that have
        // already passed validation.
        getApp().getUserManager().updateProfile(email, name, null, new Response.Listener<ServiceResult>() {
            @Override
            public void onResponse(ServiceResult result) {
                loadingDialog.dismiss();
                if (result.isSuccessful()) {
                    // The in-memory profile changes only after the service reports success, so a
                    // failed request leaves it untouched. The previous fragment is then
                    // invalidated before navigating back.
                    Profile profile = getApp().getUserManager().getProfile();
                    profile.setEmail(email);
                    profile.setName(name);
                    getApp().getActivity().invalidatePreviousFragment();
                    navigateBack();
                } else {
                    ServiceError error = result.getError();
                    // Uses the same fault-to-message mapping as the password screen, minus the
                    // password flag. Unmatched faults and non-operation errors fall through to the
                    // connection or unknown-error dialogs.
                    if (error.isOperationFault()) {
                        String message = "";
                        if (error.hasFault(16))
                            message += getString(R.string.error_email_registered);
                        if (error.hasFault(4))
                            message += getString(R.string.error_email_invalid);
                        if (error.hasFault(8))
                            message += getString(R.string.error_name_invalid);

                        if (message.length() != 0) {
                            MessageDialog.build(getContext())
                                    .setTitle(R.string.error_input_invalid)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.action_ok)
                                    .create().show(getChildFragmentManager());
                            return;
                        }
                    }
                    if (error == ServiceError.NO_CONNECTION) {
                        MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                    } else {
                        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                    }
                }
            }
        });
    }

    private void pickAvatar(Context context, Fragment fragment, int reqCode) {
        try {
            fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), reqCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.crop_pick_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds 1:1 aspect extras to the picker's result intent before that intent is passed to the
     * crop fragment.
     */
    private Intent setupIntent(Intent intent) {
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored.
        if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK) {

            if (picIsChosen) {
                navigate(CropImageFragment.forProfile(setupIntent(data)));
                picIsChosen = false;
            } else {
                picIsChosen = true;
            }

            // Runs after every successful pick, whichever branch of the flag was taken.
            getApp().getUserManager().notifyUpdate();
        }
    }
}
