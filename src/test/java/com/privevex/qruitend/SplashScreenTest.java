package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private String next() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    @Test
    public void opensLoginWithoutAUserAndDashboardWithOne() {
        assertEquals(Login.class.getName(), next());

        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).userLogin(
                new User(7, "Ana", "ana@example.com", "0123456789", "", "", "", "Malaysia", "normal", 0));
        assertEquals(Dashboard.class.getName(), next());
    }
}
