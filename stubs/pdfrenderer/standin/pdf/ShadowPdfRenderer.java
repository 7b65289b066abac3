/*
 * Stand-in for the platform's PDF renderer, which Robolectric doesn't have: a Robolectric
 * shadow of android.graphics.pdf.PdfRenderer (and its Page, below) that counts, measures and
 * draws the pages with PDFBox, so the payslip viewer's own code runs. Registered in
 * robolectric.properties.
 */
package standin.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer real;
    PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor is the app's to close; the bytes are read from it without closing it.
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        document = Loader.loadPDF(in.readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Unlike the platform, which throws IllegalStateException, this opens a page while another
        // is still open.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ShadowPdfRendererPage shadow = Shadow.extract(page);
        shadow.open(document, index);
        return page;
    }

    @Implementation
    protected void close() {
        // The descriptor stays open here, unlike the platform, whose close also closes it.
        try {
            document.close();
        } catch (IOException ignored) {
            // Nothing is left to release.
        }
    }
}
