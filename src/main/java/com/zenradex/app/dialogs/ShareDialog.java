/*
 * Opens the system share chooser for plain text or for a bitmap. For an image, it first asks the
 * current activity for external storage permission, then writes the bitmap to the shared image
 * store and shares the URI it gets back. startChooser launches from the activity when there is
 * one. Otherwise it launches from the application with FLAG_ACTIVITY_NEW_TASK, which starting an
 * activity from a non-activity context requires.
 */
package com.zenradex.app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenradex.app.App;
import com.zenradex.app.AppActivity;
import com.zenradex.app.R;

/** Opens the system's share sheet for a text or an image. */
public final class ShareDialog {

    private ShareDialog() {
    }

    /** Base of the web links shared for the app's content, ends with '/'. */
    public static String getShareUriBase() {
        return App.getInstance().getString(R.string.share_uri_base);
    }

    public static void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(intent);
    }

    public static void share(final Bitmap image) {
        // A null image or no current activity ends here silently, and the caller gets no callback.
        if (image == null)
            return;
        AppActivity activity = App.getInstance().getActivity();
        if (activity == null)
            return;
        activity.promptExternalStoragePermissions(new AppActivity.PermissionRequestCallback() {
            @Override
            public void onResponse(boolean granted, boolean canAskAgain) {
                if (!granted)
                    return;
                Context context = App.getInstance();
                // insertImage returns null when the write fails, and sharing is then skipped. The
                // app name is used as the image title.
                String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), image,
                        context.getString(R.string.app_name), null);
                if (path == null)
                    return;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                // Lets the receiving app read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startChooser(intent);
            }
        });
    }

    private static void startChooser(Intent intent) {
        App app = App.getInstance();
        AppActivity activity = app.getActivity();
        Intent chooser = Intent.createChooser(intent, app.getString(R.string.action_share));
        if (activity != null) {
            activity.startActivity(chooser);
        } else {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(chooser);
        }
    }
}
