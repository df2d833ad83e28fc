/*
 * Lets the user choose a region of a picked image at a fixed aspect ratio and uploads it as the
 * profile picture. forProfile stores the image Uri and the aspect-ratio extras from the picker
 * result as arguments. onCreate decodes a downsampled bitmap, and onCreateView puts a CropView
 * over it. Save crops the region and scales it to 256 px wide. It then sends the region as Base64
 * JPEG to "Profile/UploadAvatar", reloads the profile and navigates back. A failed upload shows a
 * no-connection or generic error dialog instead.
 */
package com.zenradex.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.web.GetProfileResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ProfileResult;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CropImageFragment extends AppFragment implements View.OnClickListener {

    private static final String ARG_URI = "uri";
    private static final String ARG_ASPECT_X = "aspect_x";
    private static final String ARG_ASPECT_Y = "aspect_y";
    /**
     * Threshold for downsampling in decode: the sample size doubles only while the longer side
     * would still be at least this many pixels after another halving.
     */
    private static final int MAX_SOURCE_SIZE = 1024;
    /**
     * Width in pixels of the uploaded image; its height follows from the aspect ratio.
     */
    private static final int OUTPUT_SIZE = 256;

    private Bitmap bitmap;
    private CropView cropView;

    public static CropImageFragment forProfile(Intent data) {
        CropImageFragment fragment = new CropImageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, data.getData());
        // Both aspect values default to 1, giving a square crop when the extras are absent.
        args.putInt(ARG_ASPECT_X, data.getIntExtra(ARG_ASPECT_X, 1));
        args.putInt(ARG_ASPECT_Y, data.getIntExtra(ARG_ASPECT_Y, 1));
        fragment.setArguments(args);
        return fragment;
    }

    public static CropImageFragment forProfile(GetProfileResult profile, Intent data) {
        // the picture always belongs to the signed-in user, whose profile the result describes
        return forProfile(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_crop_image);
        // Decoded once per fragment instance, so a recreated view reuses the same bitmap; null
        // means the image could not be read.
        bitmap = decode((Uri) getArguments().getParcelable(ARG_URI));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop_image, container, false);
        view.findViewById(R.id.crop_cancel_button).setOnClickListener(this);
        view.findViewById(R.id.crop_save_button).setOnClickListener(this);
        // With no bitmap, no CropView is created and save is disabled, leaving only cancel.
        if (bitmap == null) {
            Toast.makeText(getContext(), R.string.crop_pick_error, Toast.LENGTH_SHORT).show();
            view.findViewById(R.id.crop_save_button).setEnabled(false);
            return view;
        }
        // Float division, with the y value kept at least 1 to avoid dividing by zero; 4 and 3 give
        // about 1.333.
        cropView = new CropView(getContext(), bitmap,
                (float) getArguments().getInt(ARG_ASPECT_X, 1) / Math.max(1, getArguments().getInt(ARG_ASPECT_Y, 1)));
        ((ViewGroup) view.findViewById(R.id.crop_container)).addView(cropView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a save click arriving after the view is gone finds null and does nothing.
        cropView = null;
    }

    private Bitmap decode(Uri uri) {
        if (uri == null)
            return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream stream = getContext().getContentResolver().openInputStream(uri);
            // The first pass reads only the dimensions; that stream is used up, so a second stream
            // is opened for the real decode.
            BitmapFactory.decodeStream(stream, null, bounds);
            stream.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // For a 4000×3000 image: 4000/2 = 2000 ≥ 1024 gives sample size 2, then 4000/4 = 1000
            // < 1024 stops the loop, so a 2000×1500 bitmap is decoded. A 2048-pixel side ends at
            // 2, giving 1024.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SOURCE_SIZE)
                options.inSampleSize *= 2;
            stream = getContext().getContentResolver().openInputStream(uri);
            Bitmap decoded = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            return decoded;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.crop_cancel_button:
                navigateBack();
                break;
            case R.id.crop_save_button:
                if (cropView != null)
                    upload(cropView.getCroppedBitmap(OUTPUT_SIZE));
                break;
        }
    }

    private void upload(Bitmap cropped) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 90, encoded as Base64 without line breaks so the whole image is one
        // request parameter.
        cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        String image = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);

        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        getApp().getWebService().request(ServiceResult.class, "Profile/UploadAvatar",
                ParamMap.create().add("image", image), new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        // The loading dialog is dismissed even when the fragment is gone. Error
                        // dialogs are shown only while isAlive holds, because they need the
                        // context and the child fragment manager.
                        if (!response.isSuccessful()) {
                            loadingDialog.dismiss();
                            if (!isAlive())
                                return;
                            if (response.getError() == ServiceError.NO_CONNECTION)
                                MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                            else
                                MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                            return;
                        }
                        // The avatar is uploaded, so the profile is reloaded before leaving; the
                        // dialog is dismissed when that call returns, and navigation happens only
                        // while the fragment is still alive.
                        getApp().getUserManager().updateProfile(new Response.Listener<ProfileResult>() {
                            @Override
                            public void onResponse(ProfileResult result) {
                                loadingDialog.dismiss();
                                if (isAlive())
                                    navigateBack();
                            }
                        });
                    }
                });
    }

    /**
     * Draws the bitmap fitted and centred in the view, shades everything outside the crop
     * rectangle and draws a white border around it. Dragging moves the rectangle and pinching
     * resizes it, always at the fixed aspect ratio and inside the image.
     */
    private static class CropView extends View {

        private final Bitmap bitmap;
        private final float aspectRatio;
        private final RectF imageRect = new RectF();
        private final RectF cropRect = new RectF();
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint shadePaint = new Paint();
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector scaleDetector;
        private float lastX;
        private float lastY;

        CropView(Context context, Bitmap bitmap, float aspectRatio) {
            super(context);
            this.bitmap = bitmap;
            this.aspectRatio = aspectRatio;
            shadePaint.setColor(Color.argb(160, 0, 0, 0));
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);
            // Three density-independent pixels converted to screen pixels.
            borderPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    resizeCrop(detector.getScaleFactor());
                    return true;
                }
            });
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fits the whole bitmap inside the view. A 2000×1000 bitmap in a 1000×800 view gets
            // scale min(0.5, 0.8) = 0.5 and becomes 1000×500 at (0, 150)–(1000, 650).
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float imageWidth = bitmap.getWidth() * scale;
            float imageHeight = bitmap.getHeight() * scale;
            imageRect.set((w - imageWidth) / 2, (h - imageHeight) / 2, (w + imageWidth) / 2, (h + imageHeight) / 2);

            // Starts at 80% of the largest rectangle with this ratio that fits the image. With
            // ratio 1 in the example above that is min(1000, 500)·0.8 = 400, a 400×400 square
            // centred at (500, 400).
            float cropWidth = Math.min(imageWidth, imageHeight * aspectRatio) * 0.8f;
            float cropHeight = cropWidth / aspectRatio;
            cropRect.set(imageRect.centerX() - cropWidth / 2, imageRect.centerY() - cropHeight / 2,
                    imageRect.centerX() + cropWidth / 2, imageRect.centerY() + cropHeight / 2);
        }

        private void resizeCrop(float factor) {
            float width = cropRect.width() * factor;
            // Clamps the width between a tenth of the image width and the largest width whose
            // height still fits, then scales around the current centre.
            width = Math.max(imageRect.width() / 10, Math.min(width, Math.min(imageRect.width(), imageRect.height() * aspectRatio)));
            float height = width / aspectRatio;
            float centerX = cropRect.centerX();
            float centerY = cropRect.centerY();
            cropRect.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
            // A zero move runs the clamping alone, pulling a rectangle that grew past an image
            // edge back inside.
            moveCrop(0, 0);
        }

        private void moveCrop(float dx, float dy) {
            // Each offset is limited to the gap between the crop edges and the image edges; with
            // the crop's left at 110 and the image's left at 100, a move of −30 becomes −10.
            dx = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
            dy = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
            cropRect.offset(dx, dy);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every event goes to the scale detector first, so pinches are recognised even when
            // the move branch ignores them.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    // Returning true on DOWN is what makes the view receive the following MOVE
                    // events.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Drags only with one finger and no pinch in progress. The last position is
                    // updated either way, so the rectangle doesn't jump when a pinch ends.
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1)
                        moveCrop(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
            // The four shade strips don't overlap: the top and bottom span the full width, and the
            // left and right cover only the crop's height.
            canvas.drawRect(0, 0, getWidth(), cropRect.top, shadePaint);
            canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), shadePaint);
            canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
            canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, shadePaint);
            canvas.drawRect(cropRect, borderPaint);
        }

        Bitmap getCroppedBitmap(int outputWidth) {
            // Converts view pixels back to bitmap pixels. In the example, 2000/1000 = 2, so a crop
            // at (300, 200) of size 400 maps to x 600, y (200 − 150)·2 = 100, size 800, clipped to
            // the bitmap's bounds.
            float scale = bitmap.getWidth() / Math.max(1f, imageRect.width());
            int x = Math.max(0, (int) ((cropRect.left - imageRect.left) * scale));
            int y = Math.max(0, (int) ((cropRect.top - imageRect.top) * scale));
            int width = Math.max(1, Math.min(bitmap.getWidth() - x, (int) (cropRect.width() * scale)));
            int height = Math.max(1, Math.min(bitmap.getHeight() - y, (int) (cropRect.height() * scale)));
            // Before layout the image rectangle is empty, and the whole bitmap is used instead.
            if (imageRect.width() == 0) {
                x = 0;
                y = 0;
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
            // The height follows from the ratio: 256 wide gives 256 at 1:1 and 192 at 4:3, and at
            // least 1.
            int outputHeight = Math.max(1, Math.round(outputWidth / aspectRatio));
            return Bitmap.createScaledBitmap(cropped, outputWidth, outputHeight, true);
        }
    }
}
