/*
 * Chooses the first real screen from the stored sign-in state, Dashboard or Login, and then closes
 * itself.
 */
package com.privevex.qruitend;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The launcher: opens Dashboard for a signed-in user, otherwise Login. */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        Class<?> next = SharedPrefManager.getInstance(this).isLoggedIn() ? Dashboard.class : Login.class;
        startActivity(new Intent(this, next));
        // Finishing keeps the splash off the back stack, so Back never returns to it.
        finish();
    }
}
