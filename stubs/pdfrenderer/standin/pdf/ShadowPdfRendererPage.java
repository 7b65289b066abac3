/*
 * Stand-in for a page of the platform's PDF renderer (see ShadowPdfRenderer): its size in
 * points, and its drawing into a bitmap, done by PDFBox.
 */
package standin.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Sizes a PDF page from its media box and draws it into a bitmap with PDFBox.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        // The page is set up by open(); the platform's native page isn't there.
    }

    void open(PDDocument document, int index) {
        this.document = document;
        this.index = index;
    }

    private PDRectangle box() {
        return document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getWidth() {
        return Math.round(box().getWidth());
    }

    @Implementation
    protected int getHeight() {
        return Math.round(box().getHeight());
    }

    /** Draws the whole page scaled to the bitmap, over what is there (the platform's way). */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
        // Clip, transform and mode are ignored here, unlike the platform, which applies the
        // transform and clip.
        float scale = destination.getWidth() / box().getWidth();
        try {
            BufferedImage image = new PDFRenderer(document).renderImage(index, scale);
            int w = Math.min(image.getWidth(), destination.getWidth());
            int h = Math.min(image.getHeight(), destination.getHeight());
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void close() {
        // Nothing native to release.
    }
}
