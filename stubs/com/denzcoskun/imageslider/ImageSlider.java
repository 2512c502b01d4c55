/*
 * Stand-in for ImageSlider of the ImageSlideshow library (com.denzcoskun.imageslider), written for
 * this app: a view for layouts that shows one slide at a time, its image with its title across
 * the bottom; a tap moves on to the next slide, after the last one back to the first.
 */
package com.denzcoskun.imageslider;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;

import java.util.ArrayList;
import java.util.List;

public class ImageSlider extends FrameLayout {

    private final ImageView image;
    private final TextView title;
    private final List<SlideModel> slides = new ArrayList<>();
    private int current;

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(0x80000000);
        title.setPadding(16, 8, 16, 8);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setOnClickListener(v -> {
            if (!slides.isEmpty()) {
                show((current + 1) % slides.size());
            }
        });
    }

    public void setImageList(List<SlideModel> imageList, ScaleTypes scaleType) {
        slides.clear();
        slides.addAll(imageList);
        image.setScaleType(ImageView.ScaleType.valueOf(scaleType.name()));
        if (!slides.isEmpty()) {
            show(0);
        }
    }

    private void show(int index) {
        current = index;
        SlideModel slide = slides.get(index);
        image.setImageResource(slide.getImagePath());
        title.setText(slide.getTitle());
    }
}
