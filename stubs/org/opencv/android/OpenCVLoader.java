/*
 * Stand-in for OpenCVLoader of the OpenCV Android SDK (org.opencv.android), written for this app:
 * initLocal() loads the desktop OpenCV natives that org.bytedeco:opencv ships (linux-x86_64,
 * linux-arm64), which back the org.opencv Java API in that jar.
 */
package org.opencv.android;

import android.util.Log;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {

    public static boolean initLocal() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (Throwable t) {
            Log.e("OpenCVLoader", "OpenCV natives not loaded", t);
            return false;
        }
    }
}
