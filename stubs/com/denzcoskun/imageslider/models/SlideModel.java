/*
 * Stand-in for SlideModel of the ImageSlideshow library (com.denzcoskun.imageslider), written for
 * this app: one slide, a drawable resource and its title.
 */
package com.denzcoskun.imageslider.models;

public class SlideModel {

    private final int imagePath;
    private final String title;

    public SlideModel(int imagePath, String title) {
        this.imagePath = imagePath;
        this.title = title;
    }

    public int getImagePath() {
        return imagePath;
    }

    public String getTitle() {
        return title;
    }
}
