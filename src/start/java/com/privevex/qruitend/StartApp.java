/*
 * Drives one launch under Robolectric. It builds SplashScreen, follows the screen the splash
 * starts, and can fill in and submit the login form and follow again. It then lets the main looper
 * run for a moment and draws the final screen into a PNG. follow consumes the next started intent,
 * so it is called once per screen change.
 */
package com.privevex.qruitend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a launcher would, under Robolectric (this app's host here) with the
 * stand-in backend, and saves a picture of the screen it ends on to target/screen.png. Run by
 * the README's start command. With -Demail=... -Dpassword=... it signs in on the login screen
 * first and pictures the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity shown = follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
        String email = System.getProperty("email");
        // The login steps run only when an email property is given and the splash actually opened
        // Login; a stored session that opens Dashboard skips them.
        if (email != null && shown instanceof Login) {
            ((TextView) shown.findViewById(R.id.emailTxt)).setText(email);
            ((TextView) shown.findViewById(R.id.loginPassword)).setText(System.getProperty("password", ""));
            shown.findViewById(R.id.loginBtn).performClick();
            // Polls up to 500 times with 10 ms sleeps, about five seconds, for the login reply to
            // start a new screen.
            for (int i = 0; i < 500 && shadowOf(shown).peekNextStartedActivity() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // With no new screen by then, the login screen itself is pictured, with any error it
            // shows.
            if (shadowOf(shown).peekNextStartedActivity() != null) shown = follow(shown);
        }
        // About half a second more of looper work lets pending replies and layout finish before
        // drawing.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        save(shown, new File("target/screen.png"));
        System.out.println("The app shows " + shown.getClass().getSimpleName() + ": picture in target/screen.png");
    }

    @SuppressWarnings("unchecked")
    private static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // The started intent is handed to the new activity, so extras put there by the previous
        // screen reach it.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact 1080 by 1920 specs give the decor view a fixed phone-sized canvas whatever the
        // host window is.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
