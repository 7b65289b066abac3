package com.privevex.qruitend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.privevex.qruitend.network.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Opens or shares payroll export files (PDF / Excel) from their URLs.
 * Blank / "null" values are ignored and toast messages are shown instead.
 */
public class PayrollExportHelper {

    private static final String TAG = "PayrollExport";
    private static final String PDF_MIME =
            "application/pdf";
    private static final String EXCEL_MIME =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void handlePayrollFiles(Activity activity, String pdfUrl, String excelUrl) {
        // A finishing activity must not start the viewer or show toasts.
        if (activity == null || activity.isFinishing()) return;

        // Blank strings and the literal text "null" both count as no file.
        boolean hasPdf = !isBlank(pdfUrl);
        boolean hasExcel = !isBlank(excelUrl);

        if (!hasPdf && !hasExcel) {
            Toast.makeText(activity, "Payroll saved, but no files were returned",
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (hasPdf) {
            // PDF first: open it in the in-app viewer. The Excel URL (if any)
            // is passed along too.
            Intent intent =
                    new Intent(activity, PayrollPdfViewerActivity.class);
            intent.putExtra("pdf_url", pdfUrl);
            // The Excel URL is passed even when blank, so the viewer must treat blank or "null" as
            // absent.
            intent.putExtra("excel_url", excelUrl);
            activity.startActivity(intent);
        } else {
            // Without a PDF there is nothing to view, so Excel goes straight to the share sheet.
            shareExcel(activity, excelUrl);
        }
    }

    public static void sharePdf(Context context, String pdfUrl) {
        shareFile(context, pdfUrl, ".pdf", PDF_MIME, "Salary Slip (PDF)");
    }

    public static void shareExcel(Context context, String excelUrl) {
        shareFile(context, excelUrl, ".xlsx", EXCEL_MIME, "Salary Slip (Excel)");
    }

    /** Downloads the file, then opens the system share chooser. */
    private static void shareFile(Context context, String url, String extension, String mime,
                                  String subject) {
        downloadFile(context, url, extension, true, file -> {
            Uri uri = fileUri(context, file);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mime);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(Intent.createChooser(shareIntent, "Share " + subject));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "No app found to share file", Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The file's content:// URI, for sharing. */
    private static Uri fileUri(Context context, File file) {
        // The authority must match a FileProvider declared as package name + ".fileprovider", and
        // the file must sit under a path that provider exposes.
        return FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                file
        );
    }

    /** Receives a payroll export file once it is cached on disk. */
    public interface FileReady {
        void onReady(File file);
    }

    /**
     * Downloads a payroll export and hands the cached file to {@code ready}.
     *
     * <p>The file is cached by its name, so a file already downloaded is handed
     * back without a second download. {@code ready} always runs on the main thread.
     *
     * @param showProgress whether to toast "Preparing file…" first
     */
    public static void downloadFile(Context context, String url, String extension,
                                    boolean showProgress, FileReady ready) {
        downloadFile(context, url, extension, showProgress, ready, null);
    }

    /**
     * {@link #downloadFile(Context, String, String, boolean, FileReady)} plus a
     * {@code failed} callback that runs after the failure toast.
     */
    public static void downloadFile(Context context, String url, String extension,
                                    boolean showProgress, FileReady ready, Runnable failed) {
        if (isBlank(url)) {
            Toast.makeText(context, "File not available", Toast.LENGTH_SHORT).show();
            if (failed != null) failed.run();
            return;
        }

        // Callbacks can outlive the calling screen, so toasts after the download use the
        // application context.
        Context appContext = context.getApplicationContext();

        if (showProgress) {
            Toast.makeText(context, "Preparing file…", Toast.LENGTH_SHORT).show();
        }

        final File file;
        try {
            File baseDir = new File(appContext.getCacheDir(), "payroll_exports");
            if (!baseDir.exists()) baseDir.mkdirs();
            // The cache is keyed only by the name taken from the URL: two URLs ending in the same
            // name resolve to the same cached file.
            file = new File(baseDir, fileNameFromUrl(url, extension));
        } catch (RuntimeException e) {
            fail(appContext, url, e, failed);
            return;
        }

        // Already downloaded on a previous tap — no need to hit the network.
        if (file.exists() && file.length() > 0) {
            // Posted even on the main thread, so ready always runs later and on the main thread,
            // never inline.
            MAIN.post(() -> ready.onReady(file));
            return;
        }

        // A URL that OkHttp can't parse takes the failure path.
        final Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            fail(appContext, url, e, failed);
            return;
        }

        // OkHttp runs these callbacks on a background thread, so all UI work below is posted to
        // MAIN.
        ApiClient.http().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Write to a temporary file first, so a failed download never
                // leaves a half-written file behind to be mistaken for a good one.
                File temp = new File(file.getPath() + ".part");
                // Closing the response here releases the connection on every path, including the
                // thrown ones.
                try (Response resp = response) {
                    // Non-2xx codes go through the same catch as network errors, e.g. "HTTP 404".
                    if (!resp.isSuccessful() || resp.body() == null) {
                        throw new IOException("HTTP " + resp.code());
                    }

                    try (InputStream in = resp.body().byteStream();
                         FileOutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }

                    // The final name appears only after a complete copy, which is what the
                    // file.length() check above relies on.
                    if (!temp.renameTo(file)) {
                        throw new IOException("Couldn't move download into place");
                    }
                    MAIN.post(() -> ready.onReady(file));
                } catch (IOException e) {
                    //noinspection ResultOfMethodCallIgnored
                    temp.delete();
                    // Toasts need the main thread, so failure reporting is posted.
                    MAIN.post(() -> fail(appContext, url, e, failed));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> fail(appContext, url, e, failed));
            }
        });
    }

    private static void fail(Context context, String url, Exception e, Runnable failed) {
        Log.e(TAG, "download failed: " + url, e);
        Toast.makeText(context, "Failed to download file", Toast.LENGTH_LONG).show();
        if (failed != null) failed.run();
    }

    private static String fileNameFromUrl(String url, String fallbackExtension) {
        int slash = url.lastIndexOf('/');
        // Takes the part after the last slash and drops the query, then replaces runs of other
        // characters with "_". Example: ".../exports/jan slip.pdf?sig=1" gives "jan_slip.pdf". A
        // trailing slash makes the whole URL the name.
        String name = (slash >= 0 && slash < url.length() - 1) ? url.substring(slash + 1) : url;
        int question = name.indexOf('?');
        if (question >= 0) name = name.substring(0, question);
        name = name.replaceAll("[^a-zA-Z0-9._-]+", "_");
        // A name without a dot gets a timestamped name, so such downloads are never found in the
        // cache again.
        if (isBlank(name) || !name.contains(".")) {
            name = "payroll_" + System.currentTimeMillis() + fallbackExtension;
        }
        return name;
    }

    private static boolean isBlank(String value) {
        // The literal string "null" is treated like a missing value, whatever its case or
        // surrounding spaces.
        return value == null
                || value.trim().isEmpty()
                || value.trim().equalsIgnoreCase("null");
    }

    private PayrollExportHelper() {
    }

}
