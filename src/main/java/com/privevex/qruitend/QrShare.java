package com.privevex.qruitend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Builds QR payloads and share links, and shares QR codes as JPEG images.
 */
final class QrShare {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private QrShare() {}

    // Payload prefix for business cards.
    static final String CARD = "QRuiTEND_BC-";
    // Payload prefix for membership events.
    static final String MEMBERSHIP = "QRuiTENDMSE-";
    // Payload prefix for all other events.
    static final String WORKPLACE = "QRuiTEND-";

    /**
     * Base64 of the UTF-8 JSON with NO_WRAP, so no line breaks appear in the payload. The standard
     * alphabet can still produce '+', '/' and '='. For example, "{}" with WORKPLACE gives
     * "QRuiTEND-e30=".
     */
    static String payload(String prefix, String json) {
        return prefix
                + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * A null type gives WORKPLACE. The match is a case-sensitive substring test, so any type
     * containing "membership" gives MEMBERSHIP.
     */
    static String eventPayload(String eventType, String json) {
        String prefix = (eventType != null && eventType.contains("membership"))
                ? MEMBERSHIP : WORKPLACE;
        return payload(prefix, json);
    }

    // ---- shareable links -------------------------------------------------

    // The payload rides in the link path as one segment.
    private static final String LINK_PATH = "c/";

    /**
     * Percent-encoding '/' keeps the payload a single path segment.
     */
    static String linkFor(String payload) {
        // '=' is left as is; other reserved characters such as '+' and '/'
        // are percent-encoded.
        return "https://share.example/app/" + LINK_PATH
                + Uri.encode(payload, "=");
    }

    /** Inverse of {@link #linkFor}: the encoded payload, or null. */
    static String payloadFromLink(String link) {
        if (link == null) return null;
        String marker = "https://share.example/app/" + LINK_PATH;
        if (!link.startsWith(marker)) return null;
        // The decoded text is accepted only with a known prefix. None of the three prefixes begins
        // with another, so the order of the checks doesn't matter.
        String p = Uri.decode(link.substring(marker.length()));
        if (p.startsWith(WORKPLACE) || p.startsWith(MEMBERSHIP) || p.startsWith(CARD)) return p;
        return null;
    }

    /** Shares a QR image of the link, with the link itself as text. */
    static void shareLink(Activity ctx, String payload) {
        String url = linkFor(payload);
        Bitmap qr;
        try {
            // Encoding can fail, for example when the link is too long for a QR code at level H.
            qr = linkBitmap(url);
        } catch (WriterException error) {
            Toast.makeText(ctx, "Couldn't make the QR. Try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        share(ctx, qr, "Scan with your phone camera or open: " + url);
    }

    private static final int MODULE_PX = 12;
    private static final String CAPTION = "For Any QR Scanner";

    /** The QR image for a link, with a caption strip underneath. */
    static Bitmap linkBitmap(String url) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Level H tolerates the most damage but needs a larger symbol for the same link.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A requested size of 0x0 returns one matrix cell per module, including the 4-module quiet
        // zone on each side.
        BitMatrix matrix = new QRCodeWriter().encode(url,
                BarcodeFormat.QR_CODE, 0, 0, hints);
        // For example, 21 modules plus the 8-module margin gives 29 x 12 = 348 px, so the caption
        // strip is round(48.72) = 49 px and the bitmap is 348x397.
        int px = matrix.getWidth() * MODULE_PX;
        int caption = Math.round(px * 0.14f);
        Bitmap bitmap = Bitmap.createBitmap(px, px + caption, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bitmap starts transparent and JPEG has no alpha channel, so the background is
        // painted white first.
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    canvas.drawRect(x * MODULE_PX, y * MODULE_PX,
                            (x + 1) * MODULE_PX, (y + 1) * MODULE_PX, ink);
                }
            }
        }
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.parseColor("#14303A"));
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(px * 0.06f);
        // Centres the text in the strip (ascent is negative), then raises it by a fifth of the
        // strip height.
        float baseline = px + (caption - text.descent() - text.ascent()) / 2f
                - caption * 0.2f;
        canvas.drawText(CAPTION, px / 2f, baseline, text);
        return bitmap;
    }

    /**
     * Writes the image to the app cache and opens the system chooser.
     *
     * @param caption optional share text attached alongside the image.
     */
    static void share(Activity ctx, Bitmap bitmap, String caption) {
        Uri uri;
        try {
            File dir = new File(ctx.getCacheDir(), "share_qr");
            // A missing folder that can't be created goes to the same toast path as a write
            // failure.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("No cache folder");
            }
            // Fixed name so repeat shares overwrite instead of piling up.
            File file = new File(dir, "qr.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            // The authority must match a FileProvider declared for this package, and that provider
            // must cover the share_qr cache folder.
            uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", file);
        } catch (IOException e) {
            Toast.makeText(ctx, "Couldn't share the QR. Try again.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/jpeg");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        if (caption != null) send.putExtra(Intent.EXTRA_TEXT, caption);
        // The receiving app can read the content URI only with this grant.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(send, "Share Image"));
    }
}
