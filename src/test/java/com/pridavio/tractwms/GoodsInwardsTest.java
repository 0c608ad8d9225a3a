/*
 * Tests the goods-inwards deliveries screen under Robolectric, using the test server held by the
 * base class. The tests cover the order list, sorting, lock warnings, a failed download, opening
 * an order, the shared options menu and logout. The helpers force the order RecyclerView to lay
 * out at a fixed size so view holders exist, then read the visible text of a cell in a given row.
 * Each test logs in before the screen starts and calls idle() after an action, before asserting.
 * Lock changes come from a push payload handed to WappieMessagingService.onMessageReceived.
 */
package com.pridavio.tractwms;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class GoodsInwardsTest extends AppTestBase {

    /**
     * An unmeasured RecyclerView binds no holders, so findViewHolderForAdapterPosition would
     * return null. Measuring and laying it out at 800 by 1200 first makes the holder lookup work.
     * A position that is still not bound gives a null holder, and reading itemView then throws a
     * NullPointerException.
     */
    private static View row(ActivityGoodsInwards a, int pos) {
        RecyclerView rv = a.findViewById(R.id.listOrders);
        rv.measure(makeMeasureSpec(800, EXACTLY), makeMeasureSpec(1200, EXACTLY));
        rv.layout(0, 0, 800, 1200);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Returns null for a label that is not VISIBLE, so a hidden label differs from an empty
     * visible one. A hidden warning gives null, while row 2's visible but blank time cell gives
     * "".
     */
    private static String cell(ActivityGoodsInwards a, int pos, int id) {
        TextView v = row(a, pos).findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /**
     * Joins the order number of every row with single spaces and trims the trailing space, so
     * three rows give "5001 5002 5003". One assertEquals then checks the whole sort order.
     */
    private static String orderNos(ActivityGoodsInwards a) {
        RecyclerView rv = a.findViewById(R.id.listOrders);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            s.append(cell(a, i, R.id.labOrderNo)).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Logs in before starting the screen. Tests that need a step between the two, such as stopping
     * the server, call activateAndLogin() and start() themselves.
     */
    private ActivityGoodsInwards deliveries() {
        activateAndLogin();
        return start(ActivityGoodsInwards.class, null);
    }

    /**
     * Calls the handler directly with a supplied item instead of through an inflated menu. The
     * idle() afterwards lets any dialog or started activity appear before the next assertion.
     */
    private static void select(ActivityGoodsInwards a, MenuItem item) {
        a.onOptionsItemSelected(item);
        idle();
    }

    private static String items(Menu m) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < m.size(); i++) {
            s.append(i > 0 ? ", " : "").append(m.getItem(i).getTitle()).append('@').append(m.getItem(i).getItemId());
        }
        return s.toString();
    }

    @Test
    public void deliveriesListShowsDepotOrdersSortsAndFollowsLocks() {
        ActivityGoodsInwards a = deliveries();
        assertEquals("Northgate Deliveries", a.getTitle().toString());
        assertEquals("5001 5002 5003", orderNos(a));
        assertEquals("Frost Foods Ltd", cell(a, 0, R.id.labSupName));
        assertEquals("08:30:00", cell(a, 0, R.id.labTime));
        assertEquals("Cases: 140 Pallets: 2", cell(a, 0, R.id.labQuantity));
        // Row 0 has no lock, so its warning label is hidden. Row 1 is locked by another user, and
        // its time reads "Unconfirmed". Row 2 has a red date background and an empty but visible
        // time.
        assertNull(cell(a, 0, R.id.labWarning));
        assertEquals("Unconfirmed", cell(a, 1, R.id.labTime));
        assertEquals("Being dealt with by jane", cell(a, 1, R.id.labWarning));
        assertEquals("2020-01-10", cell(a, 2, R.id.labDate));
        assertEquals(Color.RED, ((ColorDrawable) row(a, 2).findViewById(R.id.labDate).getBackground()).getColor());
        assertEquals("", cell(a, 2, R.id.labTime));
        assertEquals("Cases: 30", cell(a, 2, R.id.labQuantity));
        assertNull(cell(a, 2, R.id.labWarning));

        // The spinner offers three sort choices. Ticking the descending box reverses the default
        // order. Choice 2 gives 5002 5001 5003 while still descending.
        Spinner sort = a.findViewById(R.id.spinner_sort);
        assertEquals(3, sort.getCount());
        a.findViewById(R.id.check_desc).performClick();
        assertEquals("5003 5002 5001", orderNos(a));
        sort.setSelection(2);
        idle();
        assertEquals("5002 5001 5003", orderNos(a));

        // A second instance of the screen comes back with the same spinner position, checkbox and
        // row order. This shows the sort choice outlasts one activity instance.
        ActivityGoodsInwards again = start(ActivityGoodsInwards.class, null);
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinner_sort)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.check_desc)).isChecked());
        assertEquals("5002 5001 5003", orderNos(again));

        // After sorting, position 2 holds order 5003. A locks push naming 5003 adds a warning to
        // that row on the already-open screen and leaves row 0 clear.
        WappieMessagingService service = Robolectric.buildService(WappieMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("m1", System.currentTimeMillis(), Collections.singletonMap("locks",
                "[{\"lock_thing\":\"ORDER\",\"lock_thing_id\":\"5003\",\"lock_user_id\":\"bob\",\"lock_time\":\"2025-01-08 08:00:00\"}]")));
        idle();
        assertEquals("Being dealt with by bob", cell(again, 2, R.id.labWarning));
        assertNull(cell(again, 0, R.id.labWarning));
    }

    @Test
    public void failedDownloadOffersTryAgainAndCancelFinishes() {
        // Stopping the server after login but before the screen starts makes the first download
        // fail.
        activateAndLogin();
        server.stop();
        ActivityGoodsInwards a = start(ActivityGoodsInwards.class, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download failed", dialogMessage());
        // The positive button of "Download failed" opens a second dialog, a different object that
        // is showing, with Try again and Cancel. Only Cancel finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry != dialog && retry.isShowing());
        assertEquals("Try again", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", retry.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(a.isFinishing());
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void clickingAnOrderLoadsItsDetailAndOpensIt() {
        ActivityGoodsInwards a = deliveries();
        // The dialog count is taken first so the test can show that clicking locked row 1 shows no
        // new dialog, starts nothing and loads no line.
        int shown = ShadowDialog.getShownDialogs().size();
        row(a, 1).performClick();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertNull(next(a));
        assertNull(Line.get(20001));

        // Clicking unlocked row 0 stores the order's two lines and three barcode rows. It then
        // starts ActivityOrder with orderNo 5001.
        row(a, 0).performClick();
        idle();
        assertNotNull(Line.get(10001));
        assertNotNull(Line.get(10002));
        assertEquals(3, DatabaseUtils.queryNumEntries(DB.sharedInstance.getReadableDatabase(), "barcodes"));
        Intent intent = next(a);
        assertEquals(ActivityOrder.class.getName(), intent.getComponent().getClassName());
        assertEquals(5001, intent.getIntExtra("orderNo", 0));
    }

    @Test
    public void orderLockedOnServerOnlyShowsTheRefusal() {
        // An empty locks push clears the local locks. Clicking row 1 still ends in the refusal
        // dialog naming the holder and starts nothing, so the refusal does not depend on a local
        // lock.
        ActivityGoodsInwards a = deliveries();
        Robolectric.buildService(WappieMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage("m1", System.currentTimeMillis(), Collections.singletonMap("locks", "[]")));
        idle();
        row(a, 1).performClick();
        idle();
        assertEquals("Order 5002 is being dealt with by jane", dialogMessage());
        assertNull(next(a));
    }

    @Test
    public void sharedMenuHoldsItsItemsAndOpensTheirScreens() {
        // Filling a plain MenuBuilder lets the test inspect the shared menu without a toolbar. The
        // About submenu's first item is a disabled version line.
        ActivityGoodsInwards a = deliveries();
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        assertEquals("Settings@0, Logout@99995, Privacy policy@99996, Messages@99997, About@0", items(menu));
        assertEquals("Connection@99992, Scanner@99993, Voice prompts@0", items(menu.getItem(0).getSubMenu()));
        MenuItem version = menu.getItem(4).getSubMenu().getItem(0);
        assertEquals("TRACT Storeman Version: 0.9.24g", version.getTitle().toString());
        assertFalse(version.isEnabled());

        // Each of these items starts its own screen or shows a dialog, and next(a) reads the
        // intent that was just started.
        select(a, menu.findItem(CommonMenuActivity.MENU_ITEM_CONNECTION));
        assertEquals(ActivitySettings.class.getName(), next(a).getComponent().getClassName());
        select(a, menu.findItem(CommonMenuActivity.MENU_ITEM_MESSAGES));
        assertEquals(MessageActivity.class.getName(), next(a).getComponent().getClassName());
        select(a, menu.findItem(CommonMenuActivity.MENU_ITEM_SCANNER));
        assertEquals(ActivityBluetoothScanner.class.getName(), next(a).getComponent().getClassName());
        select(a, menu.findItem(CommonMenuActivity.MENU_ITEM_PRIVACY_POLICY));
        assertEquals("Privacy policy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Text set on the two EditTextPreferences through the settings fragment is stored in the
        // default shared preferences under the same keys, as reading them back confirms.
        ActivitySettings s = start(ActivitySettings.class, null);
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(android.R.id.content);
        String url = "http://127.0.0.1:" + server.port() + "/wappie.php";
        ((EditTextPreference) f.findPreference("pref_key_putforms_url")).setText(url);
        ((EditTextPreference) f.findPreference("pref_key_user_key")).setText("KEY-STOREMAN-01");
        assertEquals(url, PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_putforms_url", null));
        assertEquals("KEY-STOREMAN-01", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_user_key", null));
    }

    @Test
    public void logoutClearsUserAndDataAndShowsLogin() throws Exception {
        ActivityGoodsInwards a = deliveries();
        // The user is kept so it can be put back after logout.
        User old = User.get();
        // Logout clears the user, depot 1 and the login state. It starts ActivityLogin with
        // FLAG_ACTIVITY_CLEAR_TASK, checked here as a bit in the flags.
        select(a, new RoboMenuItem(CommonMenuActivity.MENU_ITEM_LOGOUT));
        assertNull(User.get());
        assertNull(Depot.get(1));
        assertFalse(LoginService.get().isLoggedIn());
        Intent intent = next(a);
        assertEquals(ActivityLogin.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The old user row is restored and the singletons are reset, yet a locks request still
        // reports "Not logged in". So a stored user row alone does not restore the login. The
        // one-element array lets the lambda hand back its result.
        old.insert();
        resetSingletons();
        DownloadTask.Result[] result = new DownloadTask.Result[1];
        OrdersService.get().getLocks(app, 0, r -> result[0] = r);
        idle();
        assertEquals("Not logged in", result[0].getError());
    }

    @Test
    public void logoutNotConfirmedKeepsUser() {
        ActivityGoodsInwards a = deliveries();
        // With the server stopped, logout only shows "Download failed". The login, depot and
        // screen stay as they were, so the data is cleared only after the server call succeeds.
        server.stop();
        select(a, new RoboMenuItem(CommonMenuActivity.MENU_ITEM_LOGOUT));
        assertEquals("Download failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(LoginService.get().isLoggedIn());
        assertNotNull(Depot.get(1));
        assertNull(next(a));
    }
}
