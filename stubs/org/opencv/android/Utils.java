/*
 * Stand-in for Utils of the OpenCV Android SDK (org.opencv.android), written for this app in Java
 * (the SDK's own needs Android's jnigraphics): bitmapToMat gives an RGBA CV_8UC4 Mat of the
 * bitmap; matToBitmap writes a CV_8UC1 (grey), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat of the same
 * size back into the bitmap.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[4 * i] = (byte) (p >> 16);
            rgba[4 * i + 1] = (byte) (p >> 8);
            rgba[4 * i + 2] = (byte) p;
            rgba[4 * i + 3] = (byte) (p >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int channels = mat.channels();
        if (mat.rows() != h || mat.cols() != w || mat.depth() != CvType.CV_8U
                || (channels != 1 && channels != 3 && channels != 4)) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit bitmap " + w + "x" + h);
        }
        byte[] data = new byte[w * h * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int r, g, b, a = 255;
            if (channels == 1) {
                r = g = b = data[i] & 0xFF;
            } else {
                r = data[channels * i] & 0xFF;
                g = data[channels * i + 1] & 0xFF;
                b = data[channels * i + 2] & 0xFF;
                if (channels == 4) {
                    a = data[channels * i + 3] & 0xFF;
                }
            }
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        if (bmp.isMutable()) {
            bmp.setPixels(pixels, 0, w, 0, 0, w, h);
            return;
        }
        // A decoded bitmap is immutable; like the SDK's native call, write its ARGB_8888 memory
        // (RGBA bytes, alpha premultiplied) directly.
        ByteBuffer buffer = ByteBuffer.allocate(w * h * 4);
        for (int p : pixels) {
            int a = p >>> 24;
            buffer.put((byte) ((p >> 16 & 0xFF) * a / 255));
            buffer.put((byte) ((p >> 8 & 0xFF) * a / 255));
            buffer.put((byte) ((p & 0xFF) * a / 255));
            buffer.put((byte) a);
        }
        buffer.rewind();
        bmp.copyPixelsFromBuffer(buffer);
    }
}
