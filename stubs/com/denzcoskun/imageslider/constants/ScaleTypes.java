/*
 * Stand-in for ScaleTypes of the ImageSlideshow library (com.denzcoskun.imageslider), written for
 * this app: how ImageSlider scales each slide's image.
 */
package com.denzcoskun.imageslider.constants;

public enum ScaleTypes {
    CENTER_INSIDE
}
