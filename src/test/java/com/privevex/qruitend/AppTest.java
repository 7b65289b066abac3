/*
 * Base for screen tests. Before each test it resets the shared backend, clears the chosen Google
 * account and wipes two static caches by reflection. After each test it waits until no HTTP call
 * is in flight and the main looper is idle. Tests drive screens with start, type and click, and
 * observe results with waitFor, next, startedFromApp and the dialog helpers, which idle
 * Robolectric's main looper while replies arrive from other threads.
 */
package com.privevex.qruitend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.privevex.qruitend.network.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.backend.Backend;
import standin.backend.Store;
import standin.signin.ShadowCredentialService;

/** Runs the app's screens under Robolectric against a fresh stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set anew in freshState; subclasses use it to reach the store and to make calls fail.
     */
    protected Backend backend;

    @Before
    public void freshState() throws Exception {
        // Backend.get returns a shared instance, so reset is what keeps one test's data out of the
        // next.
        backend = Backend.get();
        backend.reset();
        ShadowCredentialService.choose(null, null);
        // The singleton keeps the context of whoever made it first, here an earlier test's app.
        Field instance = SharedPrefManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field null, the next getInstance builds a new instance with the current
        // test's context.
        instance.set(null, null);
        // FileProvider keeps the first app's folders, and each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Lets the replies still in flight land within this test, not in the next one's set-up. */
    @After
    public void repliesLand() {
        // Both parts are needed: a call can finish on the HTTP thread while its callback still
        // waits on the main looper.
        waitFor(() -> ApiClient.http().dispatcher().runningCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    protected Store store() {
        return backend.store;
    }

    protected Store.Account account(String email) {
        return store().accountByEmail(email);
    }

    /** Stores the account as the signed-in user, the way Login does. */
    protected User signIn(String email) {
        Store.Account a = account(email);
        // loginType is fixed as normal, as for a password sign-in.
        User user = new User(a.id, a.name, a.email, a.phone, a.photo, a.gmId, a.state, a.country,
                "normal", a.role);
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).userLogin(user);
        return user;
    }

    /** Puts a scan in the stand-in's store, as a scan at that time would have. */
    protected Store.Scan addScan(int uid, int eventId, String action, LocalDateTime at) {
        Store.Scan scan = store().add(uid, eventId, action);
        // The time is overwritten after creation so a test can place the scan at any moment.
        scan.time = at;
        return scan;
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns the controller rather than the activity, so a test can drive later lifecycle steps.
     */
    protected static <T extends Activity> ActivityController<T> controller(Class<T> type) {
        return Robolectric.buildActivity(type).setup();
    }

    /** Runs the main looper until the condition holds, as replies arrive from the backend. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 s; each pass idles the looper, tests the condition, and sleeps 10 ms
        // so background replies can be posted.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // On timeout the failure names the showing dialog and the latest toast, which usually
        // shows why the expected change never came.
        AlertDialog shown = dialog();
        fail("timed out waiting" + (shown == null ? "" : "; showing \"" + title(shown) + "\": " + message(shown))
                + "; toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Lets replies in flight arrive, for checks that nothing changed. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        // Idles continuously for 300 ms with no condition, so a test can then assert that nothing
        // happened.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class name of the next app screen the given one started, or null. */
    protected static String next(Activity activity) {
        // getNextStartedActivity removes each intent it returns, so a second call moves on;
        // intents without a component are skipped.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) return i.getComponent().getClassName();
        }
        return null;
    }

    /** Whether the app's own context started the given screen (as getApplicationContext() callers do). */
    protected static boolean startedFromApp(Class<?> screen) {
        // Starts made from the application context are recorded on the application's shadow, not
        // on any activity's, so they are searched here.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return true;
        }
        return false;
    }

    /** The newest Material/AppCompat dialog still showing, or null. */
    protected static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog backwards, skipping ones that are dismissed or are
        // not AlertDialogs.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    protected static String title(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    protected static String message(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for a dialog with the given title. */
    protected static AlertDialog waitForDialog(String title) {
        AlertDialog[] found = new AlertDialog[1];
        // The one-slot array carries the dialog found inside the lambda out to the caller.
        waitFor(() -> (found[0] = dialog()) != null && title.equals(title(found[0])));
        return found[0];
    }

    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a code into the showing passcode dialog and submits it. */
    protected static AlertDialog enterCode(String code) {
        // Idling first lets a dialog that was just requested actually show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = dialog();
        ((TextView) dialog.findViewById(R.id.passcodeField)).setText(code);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        return dialog;
    }

    protected static String waitForNext(Activity activity) {
        String[] found = new String[1];
        waitFor(() -> (found[0] = next(activity)) != null);
        return found[0];
    }
}
