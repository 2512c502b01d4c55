/*
 * Stand-in for CropImage of Android-Image-Cropper (com.theartofdev.edmodo.cropper), written for
 * this app: starts CropImageActivity for a picked image and reads back the file Uri it returns.
 * Only the members the app calls.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_BORDER_LINE_COLOR = "CROP_IMAGE_EXTRA_BORDER_LINE_COLOR";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data.getData());
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private int borderLineColor = 0xAAFFFFFF;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setBorderLineColor(int color) {
            borderLineColor = color;
            return this;
        }

        /**
         * This stub ignores the colour, as setBorderCornerColor below also does, unlike the
         * library, which applies it to the crop overlay's guidelines.
         */
        public ActivityBuilder setGuidelinesColor(int color) {
            return this;
        }

        public ActivityBuilder setBorderCornerColor(int color) {
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.setData(source);
            intent.putExtra(EXTRA_BORDER_LINE_COLOR, borderLineColor);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
