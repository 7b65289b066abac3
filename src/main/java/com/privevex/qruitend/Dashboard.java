/*
 * Home screen for a signed-in user. Without a stored session it sends the user to Login. Otherwise
 * it shows the user's name, the admin-only entries, a combined count badge and an
 * unread-notifications badge, and opens a screen for each tile tapped. While the screen is
 * resumed, a handler polls the counts and the unread total every 5000 ms, and a receiver that is
 * not exported refreshes the badge when a push arrives; onPause stops both. Logout clears the
 * credential state and the local session, then reports this device to the server before the screen
 * closes.
 */
package com.privevex.qruitend;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.ClearCredentialException;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shown only during the server logout request and dismissed in both of its outcomes.
     */
    ProgressDialog progressDialog;
    private TextView name;
    private TextView qrTotal;
    private TextView adminBadge;

    private View myBusinessCard;
    private View businessCards;
    private View eventPage;

    private View historyCard;
    private View openScanner;
    private View biometricChip;
    private ImageView logout;
    /**
     * Taken from the stored user in onCreate and used to build the profile photo URL in onResume.
     */
    private int uid;

    private ImageView profileImg;
    /**
     * Raw string counts from the last counts reply; getTotalEv parses them as integers and sums
     * them into qrTotal.
     */
    private String ev_total_guests, evm_total_guests, notification_total;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so posted runs can touch views; runnable re-posts itself every delay
     * milliseconds.
     */
    Handler handler = new Handler();
    Runnable runnable;
    int delay = 5000;
    private CredentialManager credentialManager;
    private User user;

    /**
     * Sent with the logout request so the server knows which device signed out.
     */
    private String deviceId;
    private String deviceModel;

    private String loggedInWith;

    /**
     * Request codes that onRequestPermissionsResult tells apart; only REQ_CAMERA has a branch
     * there.
     */
    private static final int REQ_POST_NOTIFICATIONS = 1001;
    private static final int REQ_CAMERA = 1002;

    private View notificationsButton;
    private TextView notificationsBadge;
    private TextView greeting;

    /**
     * Registered in onResume and unregistered in onPause, so a push refreshes the badge only while
     * the screen is in the foreground.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNotificationsBadge();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.home_bg));
        // ANDROID_ID is per device, and for newer Android versions per app signing key as well; it
        // goes to the server on logout.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceModel = Build.BRAND+" "+ Build.MODEL;

        Log.d("DeviceID", "onCreate: " +deviceId);

        // Everything below depends on a stored user. Without one, Login is started and the method
        // returns before any step reads user.
        if (SharedPrefManager.getInstance(this).isLoggedIn()) {
            name = findViewById(R.id.name);
            adminBadge = findViewById(R.id.adminBadge);
            logout = findViewById(R.id.logout);

            user = SharedPrefManager.getInstance(this).getUser();
            uid = user.getId();
            name.setText(user.getName());

            // The badge is only ever turned visible here; for non-admins it keeps whatever
            // visibility the layout gives it.
            if (user.isAdmin()) adminBadge.setVisibility(View.VISIBLE);
            View manage = findViewById(R.id.manageEmployees);
            // Employee management and shift requests are admin-only, so for other users they are
            // removed from the layout with GONE.
            manage.setVisibility(user.isAdmin() ? View.VISIBLE : View.GONE);
            manage.setOnClickListener(this);
            View shifts = findViewById(R.id.shiftRequests);
            shifts.setVisibility(user.isAdmin() ? View.VISIBLE : View.GONE);
            shifts.setOnClickListener(this);
            logout.setOnClickListener(this);

            qrTotal = findViewById(R.id.qrTotal);

            myBusinessCard = findViewById(R.id.myBusinessCard);
            businessCards = findViewById(R.id.businessCards);
            eventPage = findViewById(R.id.eventPage);

            myBusinessCard.setOnClickListener(this);
            businessCards.setOnClickListener(this);
            eventPage.setOnClickListener(this);

            historyCard = findViewById(R.id.historyCard);
            openScanner = findViewById(R.id.openScanner);
            historyCard.setOnClickListener(this);
            openScanner.setOnClickListener(this);

            notificationsButton = findViewById(R.id.notificationsButton);
            notificationsBadge = findViewById(R.id.notificationsBadge);
            notificationsButton.setOnClickListener(this);

            greeting = findViewById(R.id.greeting);
            // Computed once at creation, so the greeting does not change while the activity stays
            // alive.
            greeting.setText(greetingForNow());
        } else {
            startActivity(new Intent(this, Login.class));
            finish();
            return;
        }

        // These run only on the logged-in path, after the early return above.
        progressDialog = new ProgressDialog(this);
        credentialManager = CredentialManager.create(this);
        setupPushNotifications();

        // Binds profileImg, which onResume needs for the photo load, and fetches the first counts.
        initComponent();

        // Google sign-ins get a prompt to check their name. Both buttons store "normal" under
        // keyloginwith in the volleyregisterlogin preferences; the positive one also opens
        // EditProfileActivity.
        loggedInWith = user.getLoginType();
        if (loggedInWith.equals("google")) {

            MaterialAlertDialogBuilder builder = Dialogs.builder(Dashboard.this);

            builder.setTitle("Alert");

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPreferences = getSharedPreferences("volleyregisterlogin", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("keyloginwith", "normal");
                    editor.apply();
                    Intent intent = new Intent(getApplicationContext(), EditProfileActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Already Updated", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPreferences = getSharedPreferences("volleyregisterlogin", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("keyloginwith", "normal");
                    editor.apply();
                    dialog.dismiss();
                }
            });
            builder.setMessage("MAKE SURE YOUR NAME IS AS PER IC");
            // Create the dialog
            AlertDialog dialog = builder.create();

            // Show the dialog
            dialog.show();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Badge may be stale after notifications were read elsewhere (or push arrived while paused).
        refreshNotificationsBadge();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, such as the one the
        // messaging service sends on a push.
        ContextCompat.registerReceiver(this, pushReceiver,
            new IntentFilter(MyFirebaseMessagingService.ACTION_NOTIFICATION_RECEIVED),
            ContextCompat.RECEIVER_NOT_EXPORTED);

        // Looked up before showScanLockChip, which reads it both now and when
        // ScanPasscode.refreshStatus calls it back.
        biometricChip = findViewById(R.id.biometricChip);
        // Show a chip whenever biometric or passcode is enabled; the icon and label
        // follow the active method so the chip reads "Biometric" vs "Passcode".
        showScanLockChip();
        // Reconcile with the server.
        ScanPasscode.refreshStatus(this, this::showScanLockChip);

        // The first run comes after delay ms. Each run re-posts itself before fetching, so polling
        // repeats every 5000 ms until onPause removes it. Assigning runnable inside the call gives
        // the run body and onPause the same instance.
        handler.postDelayed( runnable = new Runnable() {
            public void run() {
                handler.postDelayed(runnable, delay);
                getTotalEv();
                refreshNotificationsBadge();
            }
        }, delay);

        // Read again from storage on every resume, so a name changed while this screen was away is
        // shown.
        name.setText(SharedPrefManager.getInstance(this).getUser().getName());

        // The photo URL is keyed by uid. If the load fails, the app logo is shown instead. The
        // URL stays the same when the photo changes, so both Glide caches are bypassed.
        Glide.with(this)
                .load(URLs.PROFILE_IMG_URL + uid + ".jpeg")
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .error(R.drawable.logo).into(profileImg);
    }

    /**
     * Called from onCreate after user is set, because getTotalEv reads user.getId().
     */
    private void initComponent() {

        logout = findViewById(R.id.logout);
        logout.setOnClickListener(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Attaches the shared bottom navigation with the home tab selected.
        BottomNav.bind(this, BottomNav.Tab.HOME);

        profileImg = findViewById(R.id.profileImg);
        getTotalEv();
    }

    /**
     * Does nothing until the badge is bound. Counts above 99 show as "99+", so 150 gives "99+" and
     * 7 gives "7"; a count of 0 hides the badge.
     */
    private void refreshNotificationsBadge() {
        if (notificationsBadge == null) return;
        NotificationsApi.fetchUnread(this, unread -> {
            notificationsBadge.setText(unread > 99 ? "99+" : String.valueOf(unread));
            notificationsBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Hours 0–11 give morning, 12–16 give afternoon and 17–23 give evening; at 16:59 the hour is
     * 16, so "Good afternoon".
     */
    private static String greetingForNow() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 12) return "Good morning";
        if (h < 17) return "Good afternoon";
        return "Good evening";
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A stored biometric flag of 1 means biometric is on. When both lock methods are on, the label
     * and icon show Biometric, because biometric is checked first.
     */
    private void showScanLockChip() {
        SharedPrefManager sp = SharedPrefManager.getInstance(this);
        boolean biometric = sp.getBiometricEnabled() == 1;
        boolean passcode = sp.isScanPasscodeEnabled();
        biometricChip.setVisibility((biometric || passcode) ? View.VISIBLE : View.GONE);

        TextView chipText = findViewById(R.id.biometricChipText);
        ImageView chipIcon = findViewById(R.id.biometricChipIcon);
        chipText.setText(biometric ? "Biometric" : "Passcode");
        chipIcon.setImageResource(biometric ? R.drawable.fingerprint : R.drawable.ic_login_lock);
    }

    private void openScanFlow() {
        // Opens the scanner gate once the scan lock set-up is satisfied.
        ScannerLockSetup.require(this, () ->
                startActivity(new Intent(this, BiometricGateActivity.class)));
    }

    /**
     * Only the camera request carries on an action: a grant opens the scan flow, a refusal shows a
     * toast. Results for the notification request fall through unhandled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openScanFlow();
            } else {
                Toast.makeText(this, "Camera permission is required to scan QR codes", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setupPushNotifications() {
        // The notification permission is asked for at runtime only from API 33 onward; older
        // versions grant it at install.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIFICATIONS);
            }
        }

        // The token is registered at once, without waiting for the user to answer the permission
        // prompt.
        FcmTokenHelper.registerToken(this);
    }

    @Override
    public void onClick(View view) {
        // The scanner tile needs the camera. If the permission is missing it is requested, and the
        // scan continues from onRequestPermissionsResult once it is granted.
        if (view.getId() == R.id.openScanner) {
            if (hasCameraPermission()) {
                openScanFlow();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            }
        } else if (view.getId() == R.id.historyCard) {
            Intent history = new Intent(getApplicationContext(), EventListing.class);
            startActivity(history);
        } else if (view.getId() == R.id.eventPage) {
            startActivity(new Intent(this, QRScanner.class));
        } else if (view.getId() == R.id.myBusinessCard) {
            startActivity(new Intent(this, MyBusinessCard.class));
        } else if (view.getId() == R.id.businessCards) {
            startActivity(new Intent(this, BussCardList.class));
        } else if (view.getId() == R.id.manageEmployees) {
            startActivity(new Intent(this, EmployeesActivity.class));
        } else if (view.getId() == R.id.shiftRequests) {
            startActivity(new Intent(this, ShiftRequestsActivity.class));
        } else if (view.getId() == R.id.notificationsButton) {
            startActivity(new Intent(this, NotificationsActivity.class));
        } else if (view.getId() == R.id.logout) {
            // Logout goes through a confirmation dialog; nothing is cleared until its confirm
            // button is pressed.
            showConfirmDialog();
        }
    }

    private void showConfirmDialog() {

        // A title-less custom dialog on a transparent background, so the layout draws its own
        // shape.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.logout_dialog);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The window attributes are copied here and applied after show, making the dialog window
        // wrap its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        final AppCompatButton sure = dialog.findViewById(R.id.bt_sure);

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The callback runs on the main thread's executor. Both outcomes clear the local
                // session first.
                credentialManager.clearCredentialStateAsync(new ClearCredentialStateRequest(), null, ContextCompat.getMainExecutor(Dashboard.this), new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void unused) {
                        runOnUiThread(() -> {
                            // The local session is cleared before the server call; the user field
                            // still holds the id sent below.
                            SharedPrefManager.getInstance(getApplicationContext()).logout();
                            progressDialog.setMessage("Please Wait");
                            progressDialog.show();

                            // The server identifies the logout by user id together with this
                            // device's id and model.
                            Map<String, String> postParam = new HashMap<>();
                            postParam.put("uid", String.valueOf( user.getId()));
                            postParam.put("deviceId", deviceId);
                            postParam.put("deviceModel", deviceModel);

                            Log.d("DeviceID", "postParam: " + postParam);

                            // Tell the server this device logged out, then close the screen. The
                            // local session is gone either way, so a failure closes it too.
                            Api.call(Dashboard.this,
                                    ApiClient.laravel().logout(new JSONObject(postParam)),
                                    response -> {
                                        Log.d("DeviceID", "response: " + response);
                                        progressDialog.dismiss();
                                        dialog.dismiss();
                                        finish();
                                    },
                                    error -> {
                                        // On failure the server's message is shown as a toast, but
                                        // the screen still closes because the local session is
                                        // already gone.
                                        progressDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), error.getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                        finish();
                                    });

                        });
                    }

                    @Override
                    public void onError(@NonNull ClearCredentialException e) {
                        // If the credential state can't be cleared, the local session is still
                        // dropped and the screen closes, and no logout request goes to the server.
                        runOnUiThread(() -> {
                            SharedPrefManager.getInstance(getApplicationContext()).logout();
                            dialog.dismiss();
                            finish();
                        });
                    }
                });
            }
        });

        final AppCompatButton bt_close = dialog.findViewById(R.id.bt_close);

        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Sums three counts from the server into qrTotal: "2", "3" and "0" show 5, and a total of 0
     * hides the view. A missing or non-numeric field is logged and leaves the view as it was.
     * Called once from initComponent and then by each polling run.
     */
    public void getTotalEv() {

        Map<String, String> postParam = new HashMap<>();
        postParam.put("uid", String.valueOf( user.getId()));

        Api.call(this,
                ApiClient.laravel().counts(new JSONObject(postParam)),
                response -> {
                    try {
                        ev_total_guests = response.getString("ev_total_guests");
                        evm_total_guests = response.getString("evm_total_guests");
                        notification_total = response.getString("notification_total");

                        int total = Integer.parseInt(ev_total_guests) + Integer.parseInt(evm_total_guests) + Integer.parseInt(notification_total);
                        if (total > 0) {
                            qrTotal.setText(String.valueOf(total));
                            qrTotal.setVisibility(View.VISIBLE);
                        } else {
                            qrTotal.setVisibility(View.GONE);
                        }

                    } catch (JSONException | NumberFormatException e) {
                        Log.w("Dashboard", "Bad counts reply: " + response, e);
                    }
                },
                error -> {
                    // Only errors flagged as rejected raise a toast, so other failures stay silent
                    // during the five-second polling.
                    if (error.isRejected()) {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling and unregisters the receiver, matching what onResume set up, so
        // neither runs while the screen is paused.
        handler.removeCallbacks(runnable);
        unregisterReceiver(pushReceiver);
    }

    /**
     * Time of the last back press that showed the exit hint. Starting at 0 makes the first press
     * always show the hint.
     */
    private long exitTime = 0;
    private Vibrator vibrator;

    @Override
    public void onBackPressed() {
        doExitApp();
    }

    /**
     * A second press within 2000 ms of the hint finishes the activity. Presses at t and t+1500
     * close it; a press at t+2500 shows the hint again and resets the timer.
     */
    public void doExitApp() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "Press again to exit app", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

}
