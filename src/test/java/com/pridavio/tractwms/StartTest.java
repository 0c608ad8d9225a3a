/*
 * Checks where ActivityLogin sends the user at each stage: before activation, after activation
 * with no user, and with a stored login read back after a fresh start.
 */
package com.pridavio.tractwms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startRoutesByActivationAndStoredUser() throws Exception {
        // Before activation it forwards to ActivityAuthorise and finishes itself.
        ActivityLogin login = start(ActivityLogin.class, null);
        assertEquals(ActivityAuthorise.class.getName(), next(login).getComponent().getClassName());
        assertTrue(login.isFinishing());

        LoginService.get().activate(app, "ABC123", null);
        idle();
        login = start(ActivityLogin.class, null);
        assertEquals("Demo Cold Store", login.getTitle().toString());
        // Once activated, it shows the client's name as its title and stays open.
        assertEquals(null, next(login));

        LoginService.get().login(app, "storeman", "secret", null);
        idle();
        // A new process reads the stored user.
        app.onCreate();
        resetSingletons();
        login = start(ActivityLogin.class, null);
        assertEquals(ActivityGoodsInwards.class.getName(), next(login).getComponent().getClassName());
    }
}
