/*
 * Checks SplashScreen's routing: with no signed-in user the next screen started is Login, and
 * after signIn it is Dashboard.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplashScreenTest extends AppTest {

    @Test
    public void opensLoginWithoutAUserAndDashboardWithOne() {
        assertEquals(Login.class.getName(), next(start(SplashScreen.class)));

        signIn("staff@qruitend.test");
        assertEquals(Dashboard.class.getName(), next(start(SplashScreen.class)));
    }
}
