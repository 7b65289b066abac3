/*
 * Displays a salary-slip PDF given by an intent URL and offers sharing of that PDF and an optional
 * spreadsheet. onCreate reads both URLs, hides the share button for any blank one, and calls
 * loadPdf. loadPdf has PayrollExportHelper download the file and passes it to renderPdf, which
 * rasterises the pages on a worker thread. The resulting list is then posted to showPages, which
 * shows either the empty text or one card per page.
 */
package com.privevex.qruitend;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a salary-slip PDF inline. The file is downloaded, each page is rendered with the
 * platform {@link PdfRenderer} into a bitmap, and the bitmaps are stacked as cards in a
 * {@link LinearLayout}.
 */
public class PayrollPdfViewerActivity extends AppCompatActivity {

    /**
     * Intent extra keys; onCreate reads both URLs once and keeps them in the fields below for the
     * share buttons.
     */
    public static final String EXTRA_PDF_URL = "pdf_url";
    public static final String EXTRA_EXCEL_URL = "excel_url";
    private String pdfUrl;
    private String excelUrl;

    private LinearLayout pageContainer;
    private ProgressBar progress;
    private View emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payroll_pdf_viewer);
        ScreenHeader.bind(this, "Salary slip", null);

        pageContainer = findViewById(R.id.pageContainer);
        progress = findViewById(R.id.progress);
        emptyText = findViewById(R.id.emptyText);

        pdfUrl = getIntent().getStringExtra(EXTRA_PDF_URL);
        excelUrl = getIntent().getStringExtra(EXTRA_EXCEL_URL);

        Button sharePdf = findViewById(R.id.sharePdfBtn);
        Button shareExcel = findViewById(R.id.shareExcelBtn);
        // A URL that is null, whitespace-only or the text "null" hides its button, so its click
        // handler can only be reached with a non-blank URL.
        if (isBlank(excelUrl)) shareExcel.setVisibility(View.GONE);
        if (isBlank(pdfUrl)) sharePdf.setVisibility(View.GONE);
        sharePdf.setOnClickListener(v -> PayrollExportHelper.sharePdf(this, pdfUrl));
        shareExcel.setOnClickListener(v -> PayrollExportHelper.shareExcel(this, excelUrl));

        loadPdf();
    }

    private void loadPdf() {
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        // On success the downloaded File goes to renderPdf; on failure the spinner is swapped for
        // the empty text.
        PayrollExportHelper.downloadFile(this, pdfUrl, ".pdf", false, this::renderPdf, () -> {
            progress.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        });
    }

    /** Renders every page of {@code file} to a bitmap off the main thread, then draws them. */
    private void renderPdf(File file) {
        new Thread(() -> {
            List<Bitmap> pages = new ArrayList<>();
            ParcelFileDescriptor pfd = null;
            PdfRenderer renderer = null;
            try {
                pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(pfd);

                // Pages are rendered at twice the screen width, with 720 px as the floor. For a
                // 1080 px screen targetWidth is 2160, and a 612 x 792 point page gets a scale of
                // about 3.53 and a height of round(2795.3) = 2795.
                int targetWidth = Math.max(getResources().getDisplayMetrics().widthPixels, 720) * 2;

                for (int i = 0; i < renderer.getPageCount(); i++) {
                    PdfRenderer.Page page = renderer.openPage(i);
                    float scale = (float) targetWidth / page.getWidth();
                    int height = Math.round(page.getHeight() * scale);

                    Bitmap bitmap = Bitmap.createBitmap(targetWidth, height, Bitmap.Config.ARGB_8888);
                    // Fills the bitmap white first, so areas the page does not paint are not left
                    // transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                    pages.add(bitmap);
                }
            } catch (IOException | SecurityException e) {
                // Any failure discards pages that were already rendered, so the user sees the
                // empty text instead of a partial document.
                pages.clear();
            } finally {
                if (renderer != null) renderer.close();
                if (pfd != null) {
                    try { pfd.close(); } catch (IOException ignored) {}
                }
            }

            runOnUiThread(() -> showPages(pages));
        }).start();
    }

    private void showPages(List<Bitmap> pages) {
        // The worker can finish after the activity has closed; in that case no views are touched.
        if (isFinishing() || isDestroyed()) return;
        progress.setVisibility(View.GONE);

        if (pages.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            return;
        }

        float density = getResources().getDisplayMetrics().density;

        for (Bitmap bitmap : pages) {
            CardView card = new CardView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts the 12 dp gap and the 16 dp corner radius to pixels; at density 3.0 they
            // are 36 px and 48 px.
            lp.bottomMargin = Math.round(12 * density);
            card.setLayoutParams(lp);
            card.setRadius(16 * density);
            card.setCardElevation(0);
            card.setCardBackgroundColor(Color.WHITE);

            ImageView page = new ImageView(this);
            page.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // With a WRAP_CONTENT height, adjustViewBounds lets the view take the bitmap's aspect
            // ratio at the card's width.
            page.setAdjustViewBounds(true);
            page.setImageBitmap(bitmap);

            card.addView(page);
            pageContainer.addView(card);
        }
    }

    private static boolean isBlank(String value) {
        // Both checks use the trimmed value, so " null " counts as blank.
        return value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase("null");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
