package com.pridavio.tractwms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AuthoriseLoginTest extends AppTestBase {

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void activationStoresClientAndOpensLogin() {
        ActivityAuthorise a = start(ActivityAuthorise.class, null);
        EditText code = a.findViewById(R.id.authenticationCode);
        View activate = a.findViewById(R.id.activate);
        assertFalse(activate.isEnabled());
        code.setText("abc1234x");
        assertEquals("ABC123", code.getText().toString());
        assertTrue(activate.isEnabled());
        code.setText("");
        assertFalse(activate.isEnabled());

        code.setText("abc123");
        activate.performClick();
        idle();
        assertEquals("demo", LoginService.get().getClient());
        assertEquals("Demo Cold Store", LoginService.get().getStoreName());
        assertEquals(ActivityLogin.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void badCodeShowsActivationFailedAndStays() {
        ActivityAuthorise a = start(ActivityAuthorise.class, null);
        type(a, R.id.authenticationCode, "XYZ999");
        a.findViewById(R.id.activate).performClick();
        idle();
        assertEquals("Activation failed", dialogTitle());
        assertEquals("Unknown activation code", dialogMessage());
        assertNull(LoginService.get().getClient());
        assertNull(next(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void loginStoresUserAndReferenceDataAndOpensDeliveries() {
        LoginService.get().activate(app, "ABC123", null);
        idle();
        ActivityLogin a = start(ActivityLogin.class, null);
        type(a, R.id.userId, "storeman");
        type(a, R.id.password, "secret");
        a.findViewById(R.id.login).performClick();
        idle();

        assertTrue(LoginService.get().isLoggedIn());
        User user = User.get();
        assertEquals("storeman", user.id);
        assertEquals("Sam Storeman", user.name);
        assertEquals(1, user.depot);
        assertTrue(user.token.length() > 0);
        assertEquals("Northgate", Depot.get(1).name);
        assertEquals("Southport", Depot.get(2).name);
        assertEquals("Meat Co Wholesale", Supplier.get("MEATCO").name);
        assertEquals("Freezer 1", Coldstore.get(1, "F1").storename);
        assertNull(Coldstore.get(2, "F2"));
        assertEquals("A02", Bay.get(1, "F1", "A02").bay);
        assertEquals(ActivityGoodsInwards.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongPasswordShowsErrorAndLeavesNobodyLoggedIn() {
        LoginService.get().activate(app, "ABC123", null);
        idle();
        ActivityLogin a = start(ActivityLogin.class, null);
        LoginService.get().login(app, "jane", "pass2", null);
        idle();
        type(a, R.id.userId, "storeman");
        type(a, R.id.password, "wrong");
        a.findViewById(R.id.login).performClick();
        idle();

        assertEquals("Login failed", dialogTitle());
        assertEquals("Unknown user or wrong password", dialogMessage());
        assertFalse(LoginService.get().isLoggedIn());
        assertNull(User.get());
        assertNull(next(a));
    }
}
