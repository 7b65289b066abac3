/*
 * Scans a QR code, works out what kind of payload it holds, and drives the dialogs and server
 * calls that turn it into a check-in, a membership join, a saved business card or a history entry.
 * onCreate either passes a debug payload straight to handleResult or gets camera permission and
 * starts the ML Kit Code Scanner. Once that scanner reports it is unavailable, the activity
 * switches to ZXing's capture activity for good. handleResult decodes a list or card id into ev_id
 * or bc_id; list scans then go through aboutEventReq, an optional location fix and, for normal
 * scans, the shift-state question before agreeScanQR posts the scan. Fields such as ev_id,
 * scanResult, scanLocation, beginShares, snackbar and progressDialog carry state between these
 * asynchronous callbacks, so each later step reads what the current scan set.
 */
package com.privevex.qruitend;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;
import com.privevex.qruitend.network.ApiError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans a QRuiTEND QR and turns it into a scan. Uses Google's code scanner UI
 * (ML Kit, backed by Google Play Services), with ZXing as a fallback.
 */
public class QrCodeScannerActivity extends AppCompatActivity {

    /** Lets debuggable builds seed a QR payload instead of scanning one. */
    private static final String EXTRA_DEBUG_SCAN = "debug_scan";
    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult handles only
     * results that carry this code.
     */
    private static final int REQ_CAMERA = 1101;

    /**
     * Loaded once in onCreate; every request reads its id for the "uid" field.
     */
    private User user;
    /**
     * The scanned text after link unwrapping, with the type marker stripped for list and card
     * codes; agreeOtherScanQR posts it as "others" and opens it when it is an http(s) link.
     */
    private String scanResult;
    /**
     * Decoded list id, or null when the text after the marker is not valid Base64; sent by every
     * list request and by sendShiftStatus, which sends it as an integer.
     */
    private String ev_id;
    /**
     * Decoded card id, set only by the card branch of handleResult and sent only by agreeScanBCQR.
     */
    private String bc_id;
    /**
     * Share text of the last begin dialog, kept so a missed-begin request that comes back without
     * success can reopen the dialog with the same text.
     */
    private String beginShares;
    /** Location of this scan, sent so the API can verify the radius. */
    private String scanLocation;
    /**
     * One dialog shared by all requests; each request shows it before the call and dismisses it in
     * its callbacks.
     */
    ProgressDialog progressDialog;
    /**
     * Content root, used as the anchor for the no-internet snackbar.
     */
    private View parent_view;
    /**
     * Non-null while the no-internet snackbar is showing. The agree methods use it so the snackbar
     * is shown only once, and the first tap after the connection returns only dismisses it,
     * leaving the send to the next tap.
     */
    private Snackbar snackbar = null;

    /**
     * ML Kit client built in onCreate and reused by every startScan call that does not go to
     * ZXing.
     */
    private GmsBarcodeScanner scanner;

    /**
     * Set once the Code Scanner turns out to be unavailable; ZXing's own
     * activity is used from then on.
     */
    private boolean useZxing = false;

    /**
     * Opens the missed-begin request. Finishes when it succeeds, otherwise
     * asks the begin question again.
     */
    private final ActivityResultLauncher<Intent> missedBeginRequest =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Any result other than RESULT_OK, including a back press, reopens the
                        // begin question instead of leaving.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            finish();
                        } else {
                            showBeginDialog(beginShares);
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        parent_view = findViewById(android.R.id.content);

        user = SharedPrefManager.getInstance(this).getUser();
        progressDialog = new ProgressDialog(this);

        // Restricting the client to FORMAT_QR_CODE means other barcode symbologies are not
        // returned by the scanner.
        scanner = GmsBarcodeScanning.getClient(this, new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build());

        // Debug builds can skip the camera entirely — see EXTRA_DEBUG_SCAN
        String dbg = getIntent().getStringExtra(EXTRA_DEBUG_SCAN);
        // The extra is used only when the app's FLAG_DEBUGGABLE bit is set; otherwise it is
        // ignored and the normal permission and scan path runs.
        if (dbg != null && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            handleResult(dbg);
            return;
        }

        // Without the permission, scanning waits for the user's answer, which arrives in
        // onRequestPermissionsResult.
        if (hasCameraPermission()) {
            startScan();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            // An empty grantResults array counts as a denial. A denial only shows a toast and
            // leaves the activity open with no scanner running.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                Toast.makeText(this, "Camera permission is required to scan QR codes",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startScan() {
        // Once useZxing is set, every later call, including each "Scan again" button, goes
        // straight to ZXing.
        if (useZxing) {
            startZxingScan();
            return;
        }
        scanner.startScan()
                .addOnSuccessListener(barcode -> {
                    String raw = barcode.getRawValue();
                    // A barcode with no raw string value is dropped, which leaves the activity
                    // open with no dialog.
                    if (raw != null) {
                        handleResult(raw);
                    }
                })
                .addOnCanceledListener(this::finish)
                .addOnFailureListener(e -> {
                    // Only these mean the Code Scanner itself isn't available.
                    // Anything else is the user closing without a scan, so just leave.
                    if (scannerUnavailable(e)) {
                        Log.w("QrScanner", "GmsBarcode unavailable, using ZXing fallback: " + e.getMessage());
                        useZxing = true;
                        startZxingScan();
                    } else {
                        Log.w("QrScanner", "GmsBarcode closed: " + e.getMessage());
                        finish();
                    }
                });
    }

    /**
     * Returns true for any exception that is not an MlKitException, and for the five listed error
     * codes; every other ML Kit code returns false, so the caller finishes. For example, a plain
     * RuntimeException returns true and leads to the ZXing fallback.
     */
    private static boolean scannerUnavailable(Exception e) {
        if (!(e instanceof MlKitException)) {
            return true;
        }
        switch (((MlKitException) e).getErrorCode()) {
            case MlKitException.UNAVAILABLE:
            case MlKitException.CODE_SCANNER_UNAVAILABLE:
            case MlKitException.CODE_SCANNER_APP_NAME_UNAVAILABLE:
            case MlKitException.CODE_SCANNER_PIPELINE_INITIALIZATION_ERROR:
            case MlKitException.CODE_SCANNER_GOOGLE_PLAY_SERVICES_VERSION_TOO_OLD:
                return true;
            default:
                return false;
        }
    }

    /** Fallback scanner for when Google's Code Scanner is unavailable. */
    private void startZxingScan() {
        // IntentIntegrator starts the capture activity for a result, which comes back through
        // onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("Scan a QR code");
        integrator.setOrientationLocked(true);
        // A portrait capture activity is used together with the orientation lock set above.
        integrator.setCaptureActivity(PortraitCaptureActivity.class);
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that are not ZXing's, so those
        // results fall through to super.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null) {
            // Back from the ZXing fallback scanner (null contents = cancelled)
            if (scan.getContents() == null) {
                finish();
            } else {
                handleResult(scan.getContents());
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleResult(String rawValue) {
        // When payloadFromLink finds no payload in the text, the raw text is used as the payload
        // itself.
        String payload = QrShare.payloadFromLink(rawValue);
        scanResult = payload != null ? payload : rawValue;
        // A fresh scan resets any location fix from a previous one.
        scanLocation = null;
        // The checks use contains and run in this order, so text that holds both the workplace and
        // membership markers takes the workplace path. replace removes every copy of the marker,
        // leaving only the Base64 id.
        if (scanResult.contains(QrShare.WORKPLACE)) {
            scanResult = scanResult.replace(QrShare.WORKPLACE, "");
            try {
                // Base64.DEFAULT decoding throws IllegalArgumentException on bad input, which the
                // catch below turns into a null id.
                byte[] data = Base64.decode(scanResult, Base64.DEFAULT);
                ev_id = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // Text that isn't Base64 names no list, and the server refuses it.
                ev_id = null;
            }
            // "normal" makes aboutEventReq go on to the shift question instead of the join dialog.
            aboutEventReq("normal");
        } else if (scanResult.contains(QrShare.MEMBERSHIP)) {
            scanResult = scanResult.replace(QrShare.MEMBERSHIP, "");
            try {
                byte[] data = Base64.decode(scanResult, Base64.DEFAULT);
                ev_id = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // Text that isn't Base64 names no list, and the server refuses it.
                ev_id = null;
            }
            // "membership" makes aboutEventReq show the join dialog with the shared fields.
            aboutEventReq("membership");
        } else if (scanResult.contains(QrShare.CARD)) {
            scanResult = scanResult.replace(QrShare.CARD, "");
            try {
                byte[] data = Base64.decode(scanResult, Base64.DEFAULT);
                bc_id = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A bad card id still reaches the save dialog; bc_id is simply sent as null.
                bc_id = null;
            }
            // Saving happens only on the positive button; cancelling the dialog ends the activity.
            Dialogs.builder(this)
                    .setTitle("Save business card?")
                    .setMessage("It will be added to your saved business cards.")
                    .setPositiveButton("Save", (dialog, which) -> agreeScanBCQR())
                    .setNegativeButton("Scan again", (dialog, which) -> startScan())
                    .setOnCancelListener(dialog -> finish())
                    .show();
        } else if (scanResult.startsWith("http://") || scanResult.startsWith("https://")) {
            // The link is not opened here; agreeOtherScanQR first records it on the server and
            // opens it only after the call succeeds.
            Dialogs.builder(this)
                    .setTitle("Link scanned")
                    .setMessage(scanResult)
                    .setPositiveButton("Open link", (dialog, which) -> agreeOtherScanQR())
                    .setNegativeButton("Scan again", (dialog, which) -> startScan())
                    .setOnCancelListener(dialog -> finish())
                    .show();
        } else {
            // Any other text is offered only for saving to history; nothing is opened.
            Dialogs.builder(this)
                    .setTitle("QR scanned")
                    .setMessage(scanResult)
                    .setPositiveButton("Save to history", (dialog, which) -> agreeOtherScanQR())
                    .setNegativeButton("Scan again", (dialog, which) -> startScan())
                    .setOnCancelListener(dialog -> finish())
                    .show();
        }
    }

    /**
     * Used by the membership join dialog, which has no shift choice to send.
     */
    public void agreeScanQR(String type) {
        agreeScanQR(type, null);
    }

    /** @param shiftAction "end" or "split", or null when there is no choice to send. */
    public void agreeScanQR(String type, String shiftAction) {
        // When offline, shows an indefinite snackbar once and sends nothing. Its Activate action
        // opens the wireless settings, and the user has to tap the dialog button again to send.
        if (!CheckInternet.isNetworkStatusAvialable(this)) {
            if (snackbar == null) {
                snackbar = Snackbar.make(parent_view, "No Internet Connection!", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Activate", view -> {
                            setMobileDataEnabled();
                            snackbar.dismiss();
                            snackbar = null;
                        });
                snackbar.show();
            }
        } else {
            // If the snackbar is still up after the connection returns, this tap only dismisses
            // it; the scan is sent on the next tap.
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            } else {
                progressDialog.setMessage("Please Wait");
                progressDialog.show();
                Map<String, String> postParam = new HashMap<>();
                // "location" is added only when checkLocation has fixed a position for this scan,
                // since handleResult clears it on each new scan.
                postParam.put("uid", String.valueOf(user.getId()));
                postParam.put("ev_id", ev_id);
                postParam.put("type", type);
                if (shiftAction != null) {
                    postParam.put("shift_action", shiftAction);
                }
                if (scanLocation != null) {
                    postParam.put("location", scanLocation);
                }
                JSONObject obj = new JSONObject(postParam);
                Log.d("URL_SCAN_QR>", "" + postParam);

                // On success, a shift_status of true in the first data item asks the split
                // question; otherwise it shows the server message and moves to the list screen.
                Api.call(this, ApiClient.laravel().scanQr(obj), response -> {
                    Log.d("URL_SCAN_QR>>", response.toString());
                    progressDialog.dismiss();
                    if (getShiftStatus(response)) {
                        showSplitShiftDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, EventListing.class));
                        finish();
                    }
                }, this::onScanFailed);
            }
        }
    }

    /**
     * Same offline and snackbar handling as agreeScanQR, but it sends bc_id and no type. ev_id is
     * not set by the card path, so it carries whatever an earlier scan in this activity left, or
     * null.
     */
    public void agreeScanBCQR() {
        if (!CheckInternet.isNetworkStatusAvialable(this)) {
            if (snackbar == null) {
                snackbar = Snackbar.make(parent_view, "No Internet Connection!", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Activate", view -> {
                            setMobileDataEnabled();
                            snackbar.dismiss();
                            snackbar = null;
                        });
                snackbar.show();
            }
        } else {
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            } else {
                progressDialog.setMessage("Please Wait");
                progressDialog.show();
                Map<String, String> postParam = new HashMap<>();
                postParam.put("uid", String.valueOf(user.getId()));
                postParam.put("ev_id", ev_id);
                postParam.put("bc_id", bc_id);
                JSONObject obj = new JSONObject(postParam);
                Log.d("URL_SCAN_QR>->", "" + postParam);

                Api.call(this, ApiClient.laravel().scanQr(obj), response -> {
                    Log.d("URL_SCAN_QR>>->", response.toString());
                    progressDialog.dismiss();
                    if (getShiftStatus(response)) {
                        showSplitShiftDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, EventListing.class));
                        finish();
                    }
                }, this::onScanFailed);
            }

        }
    }

    /**
     * Same offline and snackbar handling, posting the whole scanned text as "others" for the scan
     * history.
     */
    public void agreeOtherScanQR() {
        if (!CheckInternet.isNetworkStatusAvialable(this)) {
            if (snackbar == null) {
                snackbar = Snackbar.make(parent_view, "No Internet Connection!", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Activate", view -> {
                            setMobileDataEnabled();
                            snackbar.dismiss();
                            snackbar = null;
                        });
                snackbar.show();
            }
        } else {
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            } else {
                progressDialog.setMessage("Please Wait");
                progressDialog.show();
                Map<String, String> postParam = new HashMap<>();
                postParam.put("uid", String.valueOf(user.getId()));
                postParam.put("others", scanResult);
                JSONObject obj = new JSONObject(postParam);
                Log.d("URL_SCAN_QR>-->", "" + postParam);

                Api.call(this, ApiClient.laravel().scanQr(obj), response -> {
                    Log.d("URL_SCAN_QR>>-->", response.toString());
                    progressDialog.dismiss();
                    if (getShiftStatus(response)) {
                        showSplitShiftDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                        // For a link, the activity is not finished, so it is still underneath when
                        // the viewer is closed.
                        if (scanResult.startsWith("http://") || scanResult.startsWith("https://")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scanResult));
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(this, EventListing.class));
                            finish();
                        }
                    }
                }, this::onScanFailed);
            }
        }
    }

    /**
     * Fetches what the list requires; the response "message" names the data that will be shared.
     * "normal" hands that text to askShift, and other types show a join or check-in dialog.
     */
    public void aboutEventReq(String type) {
        Map<String, String> postParam = new HashMap<>();
        postParam.put("ev_id", ev_id);
        postParam.put("type", type);
        if (scanLocation != null) {
            postParam.put("location", scanLocation);
        }
        JSONObject obj = new JSONObject(postParam);
        Log.d("URL_EVENT_REQ>", "" + postParam);

        Api.call(this, ApiClient.laravel().eventRequirements(obj), response -> {
            Log.d("URL_EVENT_REQ>>", response.toString());
            if ("normal".equals(type)) {
                askShift(response.optString("message"));
                return;
            }
            boolean joinMembership = "membership".equals(type);
            Dialogs.builder(this)
                    .setTitle(joinMembership ? "Join this membership?" : "Check in?")
                    .setMessage("This will share your " + response.optString("message") + " with the organiser.")
                    .setPositiveButton(joinMembership ? "Join" : "Check in", (dialog, which) -> agreeScanQR(type))
                    .setNegativeButton("Scan again", (dialog, which) -> startScan())
                    .setOnCancelListener(dialog -> finish())
                    .show();
        }, e -> {
            // Asks for a location only when the refusal is a rejection, no location has been sent
            // yet, and the body sets location_required. The retry then carries scanLocation, so a
            // second refusal goes to showScanError instead of asking again.
            if (e.isRejected() && scanLocation == null && e.getBody() != null
                    && e.getBody().optBoolean("location_required")) {
                checkLocation(e.getBody().optInt("radius"), () -> aboutEventReq(type));
            } else {
                showScanError(e);
            }
        });
    }

    /** Fixes the phone's position, then runs {@code next}. */
    private void checkLocation(int radius, Runnable next) {
        // The wait dialog stays up until CurrentLocation calls back with either a result or an
        // error.
        progressDialog.setMessage("Checking your location…");
        progressDialog.show();
        CurrentLocation.get(this, new CurrentLocation.Callback() {
            @Override
            public void onLocation(Location location) {
                progressDialog.dismiss();
                // Stored in scanLocation so the retried request and any later agreeScanQR call for
                // this scan include it.
                scanLocation = CurrentLocation.format(location);
                next.run();
            }

            @Override
            public void onError(String reason) {
                progressDialog.dismiss();
                // "Try again" restarts the same check with the same radius and continuation;
                // closing or cancelling ends the activity.
                Dialogs.builder(QrCodeScannerActivity.this)
                        .setTitle("Location needed")
                        .setMessage("This QR only works within " + radius + " m of its location. " + reason)
                        .setPositiveButton("Try again", (dialog, which) -> checkLocation(radius, next))
                        .setNegativeButton("Close", (dialog, which) -> finish())
                        .setOnCancelListener(dialog -> finish())
                        .show();
            }
        });
    }

    /** Decides which shift question to ask before this scan goes through. */
    private void askShift(String eventMessage) {
        // A JSONException here is only logged, and the shift-state request is still sent.
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", String.valueOf(user.getId()));
            obj.put("ev_id", ev_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api.call(this, ApiClient.laravel().shiftState(obj), response -> {
            progressDialog.dismiss();
            JSONObject data = response.optJSONObject("data");
            // When the response has no data object, it counts as "begin" and openSince is empty.
            String next = data == null ? "begin" : data.optString("next");
            String openSince = data == null ? "" : ShiftTimes.display(data.optString("open_since"));

            // Branch order matters: "end" with can_split offers the end-or-split choice, plain
            // "end" only ends, "split_in" returns from a split, and any other value, including
            // "begin" or an empty string, asks to begin.
            if ("locked".equals(next)) {
                showShiftLocked(data);
            } else if ("ended_today".equals(next)) {
                JSONObject req = data.optJSONObject("request");
                // A pending missed-begin request changes only the title; the body is still the
                // server's message.
                boolean missedBegin = req != null && "missed_begin".equals(req.optString("kind"));
                Dialogs.builder(this)
                        .setTitle(missedBegin ? "Waiting for an admin" : "Shift ended")
                        .setMessage(data.optString("message"))
                        .setPositiveButton("Close", (dialog, which) -> finish())
                        .setOnCancelListener(dialog -> finish())
                        .show();
            } else if ("end".equals(next) && data.optBoolean("can_split")) {
                // The worker picks whether to end or split the open shift.
                Dialogs.builder(this)
                        .setTitle("End or split your shift?")
                        .setMessage("You started at " + openSince + ". END SHIFT closes today. "
                                + "SPLIT SHIFT keeps it open until you come back and end it.")
                        .setPositiveButton("END SHIFT", (dialog, which) -> agreeScanQR("normal", "end"))
                        .setNegativeButton("SPLIT SHIFT", (dialog, which) -> agreeScanQR("normal", "split"))
                        .setNeutralButton("Scan again", (dialog, which) -> startScan())
                        .setOnCancelListener(dialog -> finish())
                        .show();
            } else if ("end".equals(next)) {
                // Sends shift_action "end" when confirmed.
                showShiftDialog("End shift?", "You started at " + openSince + ".",
                        "END SHIFT", "end");
            } else if ("split_in".equals(next)) {
                // Sends no shift_action, because showShiftDialog passes the null straight to
                // agreeScanQR.
                showShiftDialog("Back from your split?", "You split your shift at " + openSince + ".",
                        "SPLIT SHIFT IN", null);
            } else {
                showBeginDialog(eventMessage);
            }
        }, e -> {
            progressDialog.dismiss();
            showScanError(e);
        });
    }

    /** Asks whether to begin a shift. */
    private void showBeginDialog(String shares) {
        // Saved before the dialog opens so missedBeginRequest can reopen it with the same text.
        beginShares = shares;
        Dialogs.builder(this)
                .setTitle("Begin shift?")
                .setMessage(shares == null ? null : "This will share your " + shares + " with the organiser.")
                .setPositiveButton("BEGIN SHIFT", (dialog, which) -> agreeScanQR("normal", null))
                .setNegativeButton("Scan again", (dialog, which) -> startScan())
                .setNeutralButton("Request", (dialog, which) ->
                        missedBeginRequest.launch(MissedBeginRequestActivity.intent(this, ev_id, scanLocation)))
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    /**
     * Shared by the plain end and split-in questions; shiftAction goes unchanged into agreeScanQR.
     */
    private void showShiftDialog(String title, String message, String positive, String shiftAction) {
        Dialogs.builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> agreeScanQR("normal", shiftAction))
                .setNegativeButton("Scan again", (dialog, which) -> startScan())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    /** Blocked: an earlier shift is still open and needs an admin. */
    private void showShiftLocked(JSONObject data) {
        // When an unlock request is already pending, only its time is shown and no new request can
        // be made from here.
        JSONObject request = data.optJSONObject("request");
        if (request != null) {
            Dialogs.builder(this)
                    .setTitle("Waiting for an admin")
                    .setMessage("You asked an admin on "
                            + ShiftTimes.display(request.optString("requested_at"))
                            + " to close your last shift. You can scan again once they approve.")
                    .setPositiveButton("Close", (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish())
                    .show();
            return;
        }
        // An open_type of "out" means the open shift is a split that was never closed; it changes
        // only the title.
        boolean splitOut = "out".equals(data.optString("open_type"));
        Dialogs.builder(this)
                .setTitle(splitOut ? "Split shift not closed" : "Shift not ended")
                .setMessage(data.optString("message"))
                .setPositiveButton("Request admin permission", (dialog, which) -> requestShiftUnlock())
                .setNegativeButton("Close", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    /**
     * Asks an admin to close the open shift; on success the activity ends once the user dismisses
     * the confirmation.
     */
    private void requestShiftUnlock() {
        progressDialog.setMessage("Please Wait");
        progressDialog.show();

        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", String.valueOf(user.getId()));
            obj.put("ev_id", ev_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api.call(this, ApiClient.laravel().requestShiftUnlock(obj), response -> {
            progressDialog.dismiss();
            Dialogs.builder(this)
                    .setTitle("Request sent")
                    .setMessage(response.optString("message"))
                    .setPositiveButton("OK", (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish())
                    .show();
        }, e -> {
            progressDialog.dismiss();
            showScanError(e);
        });
    }

    /** Reads the refusal's payload to decide what to ask next. */
    private void onScanFailed(ApiError e) {
        // Runs for failures of all three scan posts, so the wait dialog is dismissed first in
        // every case.
        progressDialog.dismiss();
        // A locked shift: ask the shift question again rather than showing the refusal.
        JSONObject data = firstData(e.getBody());
        // askShift(null) asks the shift question again, so a begin dialog reached this way has no
        // share text.
        if (e.isRejected() && data.optBoolean("shift_locked")) {
            askShift(null);
            return;
        }
        // A rejection whose first data item has shift_status true still leads to the split
        // question, as on success.
        if (e.isRejected() && getShiftStatus(e.getBody())) {
            showSplitShiftDialog();
        } else {
            showScanError(e);
        }
    }

    /**
     * The title tells a server rejection apart from any other failure; the message comes from the
     * error in both cases.
     */
    private void showScanError(ApiError e) {
        Dialogs.builder(this)
                .setTitle(e.isRejected() ? "Couldn't check in" : "Something went wrong")
                .setMessage(e.getMessage())
                .setPositiveButton("Scan again", (dialog, which) -> startScan())
                .setNegativeButton("Close", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    /**
     * Returns false when the data array, its first item or the flag is missing.
     */
    private boolean getShiftStatus(JSONObject result) {
        return firstData(result).optBoolean("shift_status", false);
    }

    /** The first item of {@code data}, or an empty object. */
    private static JSONObject firstData(JSONObject result) {
        // For example, {"data":[{"shift_status":true}]} yields that inner object, while
        // {"data":{}} has no array and yields a new empty object.
        JSONArray array = result == null ? null : result.optJSONArray("data");
        JSONObject first = array == null ? null : array.optJSONObject(0);
        return first == null ? new JSONObject() : first;
    }

    /**
     * setCancelable(false) means the user must pick one answer; there is no way to back out.
     */
    private void showSplitShiftDialog() {
        Dialogs.builder(this)
                .setTitle("Split shift?")
                .setMessage("Have you finished work for today, or are you working a split shift?")
                .setPositiveButton("End work", (dialog, which) -> sendShiftStatus(false))
                .setNegativeButton("Split shift", (dialog, which) -> sendShiftStatus(true))
                .setCancelable(false)
                .show();
    }

    /**
     * true records a split shift and false ends work, matching the two buttons of
     * showSplitShiftDialog.
     */
    private void sendShiftStatus(boolean status) {
        progressDialog.setMessage("Please Wait");
        progressDialog.show();
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", String.valueOf(user.getId()));
            obj.put("shift_status", status);
            // ev_id goes as an integer; if it does not parse, the exception is only logged and the
            // request is sent without ev_id.
            obj.put("ev_id", Integer.parseInt(ev_id));
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        Log.d("URL_SHIFT_STATUS>", obj.toString());

        Api.call(this, ApiClient.laravel().shiftStatus(obj), response -> {
            Log.d("URL_SHIFT_STATUS>>", response.toString());
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, Dashboard.class));
            finish();
        }, e -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            // On a rejection, moves to the dashboard; any other failure only shows a toast and
            // leaves the activity open.
            if (e.isRejected()) {
                startActivity(new Intent(this, Dashboard.class));
                finish();
            }
        });
    }

    private void setMobileDataEnabled() {
        // Opens the system wireless settings screen; it does not change the data connection
        // itself.
        Intent in = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(in);
    }
}
