/*
 * Lets the user edit their name and email, optionally change their password, link or unlink
 * Facebook and Google sign-in, and pick a new avatar. The profile object comes in through
 * forProfile and survives recreation as Gson JSON in the saved state. populateData uses it to seed
 * the inputs and the two connected flags. save validates locally first, then sends the update, and
 * copies the new email and name into the profile only on success. Connect and disconnect clicks
 * update both the flags and the profile's connected-services list on success, and a picked image
 * goes to the crop screen with a 1:1 aspect request.
 */
package com.zenradex.app.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.ImageManager;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.GetProfileResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

public class EditProfileFragment extends SocialInputFragment implements View.OnClickListener {

    /**
     * Bundle key under which the whole profile is stored as JSON.
     */
    private static final String STATE_PROFILE = "profile";

    /**
     * Set by forProfile or restored in onCreate, then read and changed by the network callbacks in
     * save, disconnectService and onSocialConnectionSuccess.
     */
    private GetProfileResult profile;
    private Button facebookButton;
    private Button googleButton;
    private TextView changePasswordButton;
    private ImageView avatar;

    private boolean isFacebookConnected;
    private boolean isGoogleConnected;
    /**
     * Decides whether the two password fields are shown and checked; onCreateView resets it to
     * false on every view creation.
     */
    private boolean changePassword = false;
    private String imagePickerPackage;

    public static final int RESULT_ERROR = 404;
    /**
     * Passed to pickAvatar and matched again in onActivityResult to recognise the picker's reply.
     */
    public static final int REQUEST_PICK = 9162;
    public static final int REQUEST_CROP = 6709;

    /**
     * Flipped on every successful pick result; only while it is true does a result open the crop
     * screen.
     */
    private boolean picIsChosen = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_edit_profile);
        // A fresh instance from forProfile has no saved state and keeps the profile it was given;
        // a recreated one rebuilds it from JSON.
        if (savedInstanceState != null)
            profile = new Gson().fromJson(savedInstanceState.getString(STATE_PROFILE), GetProfileResult.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialising the whole object keeps the connected-services list as well as the name and
        // email.
        outState.putString(STATE_PROFILE, new Gson().toJson(profile));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        // Must run before the lines below, because it binds the name, email and password inputs
        // that toggleChangePassword and populateData use.
        initializeInputs(view);
        changePasswordButton = (TextView) view.findViewById(R.id.edit_change_password);
        facebookButton = (Button) view.findViewById(R.id.login_facebook);
        googleButton = (Button) view.findViewById(R.id.login_google);
        avatar = (ImageView) view.findViewById(R.id.profile_avatar);
        view.findViewById(R.id.edit_save_button).setOnClickListener(this);
        view.findViewById(R.id.edit_change_avatar).setOnClickListener(this);
        avatar.setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        // Starts with the password fields hidden, so save skips password checks until the user
        // opts in.
        toggleChangePassword(false);
        // Without a profile the inputs stay empty and both social flags keep their default false.
        if (profile != null)
            populateData();
        updateSocialVisuals();
        return view;
    }

    private void populateData() {
        nameInput.setText(profile.getName());
        emailInput.setText(profile.getEmail());
        // Service names are matched exactly as "Facebook" and "Google", the same strings that
        // onClick and the connect and disconnect callbacks use.
        isFacebookConnected = profile.getConnectedServices().contains("Facebook");
        isGoogleConnected = profile.getConnectedServices().contains("Google");
        if (profile.hasAvatar()) {
            // The avatar loads asynchronously; a null bitmap leaves the current image in place.
            getApp().getImageManager().getAvatarFromCache(profile.getId(), profile.getAvatarUrl(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    if (bitmap != null)
                        avatar.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Validates with skipEmpty true and gathers every message, one per line, so a single dialog
     * lists all problems instead of only the first.
     */
    private void save() {
        String message = "";
        String result;
        result = validate(emailInput, true);
        if (result != null)
            message += result + "\n";
        result = validate(nameInput, true);
        if (result != null)
            message += result + "\n";
        if (changePassword) {
            result = validate(passwordInput, true);
            if (result != null)
                message += result + "\n";
            result = validate(passwordCopyInput, true);
            if (result != null)
                message += result + "\n";
        }
        // Any local error stops here, before any network call is made.
        if (message.length() != 0) {
            MessageDialog.build(getContext())
                    .setTitle(R.string.error_input_invalid)
                    .setMessage(message)
                    .setPositiveButton(R.string.action_ok)
                    .create()
                    .show(getChildFragmentManager());
            return;
        }
        final String email = emailInput.getText().toString().trim();
        final String name = nameInput.getText().toString().trim();
        // Null is sent when the password section is hidden.
        final String password = changePassword ? passwordInput.getText().toString().trim() : null;
        final LoadingDialog loadingDialog = new LoadingDialog();
        // Shown before the request and dismissed first thing in the callback, whatever the
        // outcome.
        loadingDialog.show(getChildFragmentManager());
        getApp().getUserManager().updateProfile(email, name, password, new Response.Listener<ServiceResult>() {
            @Override
            public void onResponse(ServiceResult result) {
                loadingDialog.dismiss();
                if (result.isSuccessful()) {
                    // The local profile is updated only after success, using the same trimmed
                    // values that were sent.
                    profile.setEmail(email);
                    profile.setName(name);
                    navigateBack();
                } else {
                    ServiceError error = result.getError();
                    // Server fault codes map to messages: 16 email already registered, 4 email
                    // invalid, 8 name invalid, 32 password invalid. These are the same codes that
                    // handleFault in InputFragment checks.
                    if (error.isOperationFault()) {
                        String message = "";
                        if (error.hasFault(16))
                            message += getString(R.string.error_email_registered);
                        if (error.hasFault(4))
                            message += getString(R.string.error_email_invalid);
                        if (error.hasFault(8))
                            message += getString(R.string.error_name_invalid);
                        if (error.hasFault(32))
                            message += getString(R.string.error_password_invalid);
                        // If none of those codes matched, control falls through to the generic
                        // dialogs below.
                        if (message.length() != 0) {
                            MessageDialog.build(getContext())
                                    .setTitle(R.string.error_input_invalid)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.action_ok)
                                    .create()
                                    .show(getChildFragmentManager());
                            return;
                        }
                    }
                    // Compared by identity with the shared NO_CONNECTION constant.
                    if (error == ServiceError.NO_CONNECTION) {
                        MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                    } else {
                        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                    }
                }
            }
        });
    }

    /**
     * A linked service shows the connected label and an unlinked one its sign-in label; onClick
     * then disconnects or connects to match.
     */
    private void updateSocialVisuals() {
        facebookButton.setText(isFacebookConnected ? R.string.edit_connected_text : R.string.login_facebook_text);
        googleButton.setText(isGoogleConnected ? R.string.edit_connected_text : R.string.login_google_text);
    }

    /**
     * The local flag and list change only on success, so a failed request leaves the button as it
     * was.
     */
    private void disconnectService(final String service) {
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        getApp().getWebService().request(ServiceResult.class, "DisconnectService",
                ParamMap.create().add("service", service), new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult serviceResult) {
                        loadingDialog.dismiss();
                        if (serviceResult.isSuccessful()) {
                            if (service.equals("Facebook"))
                                isFacebookConnected = false;
                            if (service.equals("Google"))
                                isGoogleConnected = false;
                            profile.getConnectedServices().remove(service);
                            updateSocialVisuals();
                        } else {
                            MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                        }
                    }
                });
    }

    @Override
    protected void onSocialConnectionSuccess(final String service, String accessToken, String accessTokenExtra) {
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        getApp().getUserManager().loginWithAccessToken(service, accessToken, accessTokenExtra, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult result) {
                loadingDialog.dismiss();
                if (result.isSuccessful()) {
                    if (service.equals("Facebook"))
                        isFacebookConnected = true;
                    if (service.equals("Google"))
                        isGoogleConnected = true;
                    profile.getConnectedServices().add(service);
                    updateSocialVisuals();
                } else {
                    // Showing the failure is left to the inherited handler.
                    handleSocialAuthenticationError(result);
                }
            }
        });
    }

    @Override
    protected void onSocialConnectionFailure(String service, String fault) {
        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
    }

    /**
     * The profile is assigned straight to the field rather than put in arguments;
     * onSaveInstanceState is what carries it across recreation.
     */
    public static Fragment forProfile(GetProfileResult profile) {
        EditProfileFragment fragment = new EditProfileFragment();

        fragment.profile = profile;
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_save_button:
                save();
                break;
            case R.id.edit_change_password:
                toggleChangePassword();
                break;
            case R.id.login_facebook:
                if (isFacebookConnected)
                    disconnectService("Facebook");
                else
                    connectFacebook();
                break;
            case R.id.login_google:
                if (isGoogleConnected)
                    disconnectService("Google");
                else
                    connectGoogle();
                break;
            case R.id.edit_change_avatar:
            // The change-avatar label and the avatar image both open the same picker.
            case R.id.profile_avatar:
                pickAvatar(getContext(), this, REQUEST_PICK);
                break;
        }
    }

    /**
     * The label offers the opposite action: it shows the keep text while the fields are visible
     * and the change text while they are hidden. The whole text is underlined.
     */
    private void toggleChangePassword(boolean set) {
        changePassword = set;
        SpannableString changePasswordText;
        if (changePassword){
            changePasswordText = new SpannableString(getString(R.string.edit_keep_password));
            passwordInput.setVisibility(View.VISIBLE);
            passwordCopyInput.setVisibility(View.VISIBLE);
        }else{
            changePasswordText = new SpannableString(getString(R.string.edit_change_password));
            passwordInput.setVisibility(View.GONE);
            passwordCopyInput.setVisibility(View.GONE);
        }
        changePasswordText.setSpan(new UnderlineSpan(), 0, changePasswordText.length(), 0);
        changePasswordButton.setText(changePasswordText);
    }
    private void toggleChangePassword() {
        toggleChangePassword(!changePassword);
    }

    /**
     * If no app can handle image content, ActivityNotFoundException is caught and a toast is shown
     * instead.
     */
    private void pickAvatar(Context context, Fragment fragment, int requestCode) {
        try {
            fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*"), requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.crop_pick_error, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onBackPressed() {
        // Fires the user manager's update notification before the default back handling runs.
        getApp().getUserManager().notifyUpdate();
        return super.onBackPressed();
    }
    /**
     * Adds a 1:1 aspect request to the picker's result intent before it is passed to the crop
     * screen.
     */
    private Intent setupIntent(Intent data) {
        data.putExtra("aspect_x", 1).putExtra("aspect_y", 1);
        return data;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and cancelled picks are ignored.
        if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            // The flag starts true, so the first successful result opens the crop screen. The next
            // one only flips the flag back, and the pattern repeats from there.
            if (picIsChosen) {
                navigate(CropImageFragment.forProfile(profile, setupIntent(data)));

                picIsChosen = !picIsChosen;
            } else {
                picIsChosen = !picIsChosen;
            }
            // Runs for every successful pick result, whether or not the crop screen was opened.
            getApp().getUserManager().notifyUpdate();
        }
    }
}
