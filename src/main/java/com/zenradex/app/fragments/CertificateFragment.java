/*
 * Shows the certificate for the current course. When progress is exactly 100 it downloads the
 * certificate image from the web service "DownloadCertificate", shows it, and enables sharing and
 * saving; otherwise it shows the user's name and a progress bar over a dimmed placeholder. The
 * download callback fills certificateBytes and certificateBitmap, which the share and save
 * handlers and createImageFile read later. Saving runs in this order: a storage permission prompt,
 * then getAlbumDir, then a JPEG write in createImageFile, then a media-scanner broadcast so the
 * picture shows up in the gallery.
 */
package com.zenradex.app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.zenradex.app.AppActivity;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.UserManager;
import com.zenradex.core.web.BinaryResult;
import com.zenradex.core.web.ParamMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

public class CertificateFragment extends AppFragment implements View.OnClickListener {

    /**
     * Saved file name is prefix + course id + suffix, so course 42 gives "Certificate42.jpg";
     * saving again for the same course writes to the same file.
     */
    private static final String JPEG_FILE_PREFIX = "Certificate";
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    private ImageView certificateImage;
    private TextView certificateName;

    private ProgressBar progressBar;
    private LoadingView loadingView;

    private LinearLayout shareSaveParent;
    private Button shareButton;
    private Button saveButton;

    private Button continueButton;

    private TextView congratulationsTitle;
    private TextView congratulationsText;

    /**
     * Both stay null until a download succeeds; the share and save buttons do nothing while they
     * are null.
     */
    private Bitmap certificateBitmap;
    /**
     * Raw response body; used for writing the file and for the full-size decode when sharing.
     */
    private byte[] certificateBytes;
    /**
     * Assigned only in one-app mode; otherwise it stays null and is sent as-is in the download
     * parameters.
     */
    private Integer courseId;

    /**
     * Set by populateData; the continue button reads it to pick where to go.
     */
    private boolean isCompleted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(getApp().getCourseManager().getCourse().getName());
        if (getApp().isOneApp())
            courseId = getApp().getCourseManager().getCourseId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_certificate, container, false);

        certificateImage = (ImageView) view.findViewById(R.id.certificate_image);
        certificateName = (TextView) view.findViewById(R.id.certificate_name);
        progressBar = (ProgressBar)view.findViewById(R.id.certificate_progress);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        shareSaveParent = (LinearLayout) view.findViewById(R.id.certificate_buttons_container);
        shareButton = (Button) view.findViewById(R.id.certificate_share_button);
        saveButton = (Button) view.findViewById(R.id.certificate_save_button);
        congratulationsTitle = (TextView) view.findViewById(R.id.congratulations_title);
        congratulationsText = (TextView) view.findViewById(R.id.congratulations_text);
        continueButton = (Button) view.findViewById(R.id.certificate_continue_button);

        continueButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);

        // Retry from the error state reruns the whole download.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadCertificate();
            }
        });
        // Must run after the findViewById calls above, because it writes to every one of those
        // views.
        populateData();
        return view;
    }

    private void populateData() {
        int progress = getApp().getProgressManager().getPercent();
        // Only exactly 100 counts as completed; 99 still shows the incomplete layout.
        isCompleted = (progress == 100);

        UserManager userManager = getApp().getUserManager();
        if (userManager.isAuthenticated())
            certificateName.setText(userManager.getName());
        else
            certificateName.setText(R.string.certificate_user_name);

        progressBar.setProgress(progress);

        // Half opacity marks the placeholder; a successful download restores full opacity.
        certificateImage.setAlpha(0.5f);
        certificateImage.setImageResource(R.drawable.certificate_placeholder);

            if (isCompleted) {
                certificateName.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                shareSaveParent.setVisibility(View.VISIBLE);
                congratulationsTitle.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.VISIBLE);
                // One-app mode names the course in the message and hides the continue button,
                // overriding the VISIBLE set just above.
                if (getApp().isOneApp()) {
                    congratulationsText.setText(getString(R.string.completed_course_format, getApp().getCourseManager().getCourse().getName()));
                    continueButton.setVisibility(View.GONE);
                }
                else
                    congratulationsText.setText(R.string.completed_course_text);
                // The download starts only in the completed state, so an incomplete course never
                // requests a certificate.
                loadCertificate();
            } else {
                certificateName.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                shareSaveParent.setVisibility(View.GONE);
                congratulationsTitle.setVisibility(View.INVISIBLE);
                continueButton.setVisibility(View.VISIBLE);
                congratulationsText.setText(R.string.incomplete_course_text);
            }
    }

    private void loadCertificate() {
        loadingView.setMode(LoadingView.MODE_LOADING);
        getApp().getWebService()
                .request(BinaryResult.class, "DownloadCertificate", ParamMap.create().add("courseId", courseId), new Response.Listener<BinaryResult>() {
                    @Override
                    public void onResponse(final BinaryResult response) {
                        // A failed response and a fragment that is no longer alive both fall
                        // through to error mode, so views are not filled after the fragment is
                        // gone.
                        if (response.isSuccessful() && isAlive()) {
                            loadingView.setMode(LoadingView.MODE_HIDDEN);
                            certificateBytes = response.getBody();
                            // Decodes at the image view's current width and height for display;
                            // the raw bytes are kept for saving.
                            certificateBitmap = getApp().getImageManager().decodeImage(certificateBytes, certificateImage.getWidth(), certificateImage.getHeight(), true);
                            certificateImage.setImageBitmap(certificateBitmap);
                            certificateImage.setAlpha(1.0f);
                        } else {
                            loadingView.setMode(LoadingView.MODE_ERROR);
                        }
                    }
                });
    }

    private void saveCertificate() {

        // The callback receives whether permission was granted and whether the system can still
        // ask again.
        getApp().getActivity().promptExternalStoragePermissions(new AppActivity.PermissionRequestCallback() {
            @Override
            public void onResponse(boolean granted, boolean canAskAgain) {
                if (granted) {
                    // An IOException is only printed, so the user sees nothing beyond the toasts
                    // from getAlbumDir.
                    try {
                        File imageFile = createImageFile();
                        // Null means no album directory was available, and in that case no scan is
                        // requested.
                        if (imageFile != null)
                            galleryAddPic(imageFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // When access is denied the fragment may already be detached, so there is no view
                // for a snackbar.
                if (getActivity() == null)
                    return;

                // Default text is the rationale; if the system can no longer ask, the text changes
                // to the denied message and an action opens this app's details screen so the
                // permission can be granted by hand.
                Snackbar snackbar = Snackbar.make(getView(), R.string.certificate_permission_rationale, Snackbar.LENGTH_LONG);
                if (!canAskAgain) {
                    snackbar.setText(R.string.certificate_permission_denied);
                    snackbar.setAction(R.string.permission_open_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() == null)
                                return;

                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivity(intent);
                        }
                    });
                }
                snackbar.show();
            }
        });
    }

    /**
     * Precondition: certificateBytes is non-null, which the save button guarantees.
     * FileOutputStream truncates the file, so an older certificate file is replaced entirely.
     * Returns null when getAlbumDir gives null.
     */
    private File createImageFile() throws IOException {
        // Create an image file name

        File albumF = getAlbumDir();
        File imageF = null;
        if (albumF != null) {
            imageF = new File(albumF, JPEG_FILE_PREFIX + getApp().getCourseManager().getCourseId() + JPEG_FILE_SUFFIX);
            if (!imageF.exists()) {
                imageF.createNewFile();
            }
            FileOutputStream stream = new FileOutputStream(imageF);
            try {
                stream.write(certificateBytes, 0, certificateBytes.length);
            } finally {
                stream.close();
            }
        }
        return imageF;
    }



    private String getAlbumName() {
        return getString(R.string.app_name);
    }


    /**
     * Returns null when external storage is not mounted or the directory can be neither created
     * nor found. mkdirs returns false for a directory that already exists, so exists() tells that
     * case apart from a real failure.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = getAlbumStorageDir(getAlbumName());

            if (storageDir != null) {
                if (!storageDir.mkdirs() && !storageDir.exists()) {
                    Toast.makeText(getContext(), R.string.unknown_error_title, Toast.LENGTH_SHORT).show();
                    return null;
                }
                // This toast appears here, before createImageFile writes any bytes.
                Toast.makeText(getContext(), "Certificate saved to Gallery", Toast.LENGTH_SHORT).show();

            }
        } else {
            Toast.makeText(getContext(), R.string.unknown_error_title, Toast.LENGTH_SHORT).show();
        }
        return storageDir;
    }

    /**
     * The broadcast asks the media scanner to index the new file so gallery apps list it.
     */
    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        this.getContext().sendBroadcast(mediaScanIntent);
    }

    /**
     * From FROYO on, the result is <public Pictures directory>/<albumName>; older versions join
     * the storage root path and the name as plain strings.
     */
    public File getAlbumStorageDir(String albumName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), albumName);
        } else {
            return new File(Environment.getExternalStorageDirectory()
                    + albumName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.certificate_share_button:
                // certificateBitmap marks a finished download, but the share decodes the raw bytes
                // again with 0, 0 and false rather than reusing the view-sized bitmap.
                if (certificateBitmap != null) {
                    ShareDialog.share(getApp().getImageManager().decodeImage(certificateBytes, 0, 0, false));
                }
                return;
            case R.id.certificate_save_button:
                // Null bytes mean nothing was downloaded, so no permission prompt is shown.
                if (certificateBytes != null) {
                    saveCertificate();
                }
                return;
            case R.id.certificate_continue_button:
                // A completed course moves on to SimilarFragment; an incomplete one goes home.
                if (isCompleted)
                    navigate(new SimilarFragment());
                else
                    navigateHome();

        }
    }

    @Override
    public Entry getEntry(Fragment fragment) {
        return new Entry(Collections.singletonList(""));
    }
}
