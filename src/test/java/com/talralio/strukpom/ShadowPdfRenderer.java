/*
 * Stand-in for the platform's android.graphics.pdf.PdfRenderer and its Page, which Robolectric
 * lacks (their native side is pdfium): a Robolectric shadow of the host, with only what
 * PdfActivity calls, that reads the PDF behind the descriptor and draws its pages with Apache
 * PDFBox. As on a device, a page's size is in points (rotation applied) and render draws the page
 * over the bitmap's pixels, scaled to the whole bitmap.
 */
package com.talralio.strukpom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer renderer;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{renderer, index});
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return (int) size(true);
        }

        @Implementation
        protected int getHeight() {
            return (int) size(false);
        }

        /** The page's crop box across (or down), turned as the page is shown. */
        private float size(boolean across) {
            PDPage page = document.getPage(index);
            return across == (page.getRotation() % 180 == 0) ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int w = destination.getWidth();
            int h = destination.getHeight();
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setBackground(new Color(0, 0, 0, 0));
            new PDFRenderer(document).renderPageToGraphics(index, graphics, w / size(true), h / size(false));
            graphics.dispose();
            Bitmap page = Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
            new Canvas(destination).drawBitmap(page, 0, 0, null);
        }

        @Implementation
        protected void close() {
        }
    }
}
