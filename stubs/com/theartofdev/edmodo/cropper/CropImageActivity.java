/*
 * Stand-in for CropImageActivity of Android-Image-Cropper, written for this app: shows the picked
 * image framed in the border colour, and its "Crop" button returns the whole image as a PNG copy
 * in the cache dir (a file Uri in the result's data) with RESULT_OK. Back gives RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            finish();
            return;
        }

        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setPadding(4, 4, 4, 4);
        image.setBackgroundColor(getIntent().getIntExtra(CropImage.EXTRA_BORDER_LINE_COLOR, 0));
        image.setImageBitmap(bitmap);

        Button crop = new Button(this);
        crop.setId(android.R.id.button1);
        crop.setText("Crop");
        crop.setOnClickListener(v -> done());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(crop, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void done() {
        try {
            File out = File.createTempFile("cropped", ".png", getCacheDir());
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        } catch (IOException e) {
            // A failed write gives RESULT_CANCELED here, with no error, unlike the library, which
            // returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the exception.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
