package com.pridavio.tractwms;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class OrderLineTest extends AppTestBase {

    @Test
    public void orderScreenShowsOrderStoresDetailsAndCompletes() throws Exception {
        ActivityOrder order = openOrder();
        // Opening the order shows its stored fields, joins the address lines with newlines and
        // creates an OrderInfo row for 5001.
        assertEquals("5001", text(order, R.id.valOrderNo));
        assertEquals("Frost Foods Ltd", text(order, R.id.valSupName));
        assertEquals("Unit 4\nHarbour Road\nGrimsby\nLincolnshire\nDN31 3AA", text(order, R.id.valSupAddress));
        assertEquals("2099-06-15 08:30:00", text(order, R.id.valExpectedDate));
        assertEquals("Cases: 140 Pallets: 2", text(order, R.id.valQuantity));
        assertEquals(2, ((RecyclerView) order.findViewById(R.id.listLines)).getAdapter().getItemCount());
        assertNotNull(OrderInfo.get(5001));

        // The three fields write straight to OrderInfo. The temperatures are parsed to Integer,
        // negative values included.
        type(order.getWindow().getDecorView(), R.id.valDeliverySheetNo, "DS-77");
        type(order.getWindow().getDecorView(), R.id.valChilledTemp, "3");
        type(order.getWindow().getDecorView(), R.id.valFrozenTemp, "-18");
        OrderInfo info = OrderInfo.get(5001);
        assertEquals("DS-77", info.delivery_sheet_no);
        assertEquals(Integer.valueOf(3), info.chilled_temp);
        assertEquals(Integer.valueOf(-18), info.frozen_temp);

        // Complete starts ActivityCompletion for a result, carrying the order number and
        // REQUEST_SAVE. A cancelled result leaves the order open, and only RESULT_OK finishes it.
        order.onOptionsItemSelected(new RoboMenuItem(ActivityOrder.MENU_ITEM_COMPLETE));
        ShadowActivity.IntentForResult request = shadowOf(order).getNextStartedActivityForResult();
        assertEquals(ActivityCompletion.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(5001, request.intent.getIntExtra(ActivityCompletion.ARG_ORDERNO, -1));
        assertEquals(ActivityCompletion.REQUEST_SAVE, request.requestCode);
        shadowOf(order).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(order.isFinishing());
        shadowOf(order).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(order.isFinishing());

        // The reopened screen shows the stored delivery sheet number, and back finishes it without
        // a prompt.
        ActivityOrder again = start(ActivityOrder.class, orderIntent());
        assertEquals("DS-77", text(again, R.id.valDeliverySheetNo));
        again.onBackPressed();
        idle();
        assertTrue(again.isFinishing());
        // The test logs in as a second user and fetches the detail. The fetch succeeds, so leaving
        // the order does not keep it from another user.
        LoginService.get().login(app, "jane", "pass2", null);
        idle();
        DownloadTask.Result[] result = new DownloadTask.Result[1];
        OrdersService.get().getOrderDetail(app, 5001, r -> result[0] = r);
        idle();
        assertTrue(result[0].getError(), result[0].isOK());
    }

    @Test
    public void lineReceivesBatchesAndSaves() throws Exception {
        openOrder();
        // Opening a line creates its LineInfo with one empty batch.
        ActivityLine line = line(10001);
        assertNotNull(LineInfo.get(10001));
        assertEquals(1, BatchInfo.getAll(10001).size());

        // Each field updates the stored batch immediately: cases as a double, blocks as an int.
        // setBBF stores the date as year-month-day text. GregorianCalendar months start at 0, so 5
        // is June.
        BatchViewAdapter.BatchHolder h = holder(line, 0);
        type(h.itemView, R.id.valCases, "50");
        type(h.itemView, R.id.valBlocks, "3");
        type(h.itemView, R.id.valStore, "C1");
        type(h.itemView, R.id.valBay, "X");
        h.setBBF(new GregorianCalendar(2026, 5, 1));
        BatchInfo batch = BatchInfo.getAll(10001).get(0);
        assertEquals(50.0, batch.cases, 0);
        assertEquals(3, batch.blocks);
        assertEquals("C1", batch.store);
        assertEquals("X", batch.bay);
        assertEquals("2026-06-01", batch.bbf);
        // The figures match the product's 60 cases per pallet and 10 per layer shown in
        // productInfoShowsTheLinesProduct. 50 cases is 0 pallets and 5 layers.
        assertEquals("50 cases (0 P, 5 L)", text(line, R.id.valBatchesTotal));

        // Adding a batch puts the new empty batch at position 0, so typing 30 there gives 50 + 30
        // = 80. That is 1 pallet of 60 plus 2 layers of 10.
        bar(line, 1).performClick();
        assertEquals(2, BatchInfo.getAll(10001).size());
        h = holder(line, 0);
        type(h.itemView, R.id.valCases, "30");
        h.setBBF(new GregorianCalendar(2026, 5, 2));
        assertEquals("80 cases (1 P, 2 L)", text(line, R.id.valBatchesTotal));

        // Saving finishes the screen and copies the total and both batches into the backup
        // variant.
        save(line);
        assertTrue(line.isFinishing());
        assertEquals(80.0, LineInfo.get(10001, DBThing.Variant.backup).total_cases, 0);
        assertEquals(2, BatchInfo.getAll(10001, DBThing.Variant.backup).size());
    }

    @Test
    public void addBatchRefusedWhileBatchIncompleteAndDeleteRemovesIt() throws Exception {
        openOrder();
        ActivityLine peas = line(10001);
        // Adding is refused while a batch is incomplete. The missing items are joined with "; ".
        // Product 10001 needs a best before date, while 10002 needs a production code instead.
        bar(peas, 1).performClick();
        assertEquals("Every batch needs a quantity; Best before date not set", dialogMessage());
        assertEquals(1, BatchInfo.getAll(10001).size());

        ActivityLine chips = line(10002);
        View add = bar(chips, 1);
        add.performClick();
        assertEquals("Every batch needs a quantity; Production code not set", dialogMessage());
        View cell = holder(chips, 0).itemView;
        // With one batch the minus button is INVISIBLE, so the last batch cannot be removed.
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.btnMinus).getVisibility());
        type(cell, R.id.valCases, "60");
        add.performClick();
        assertEquals("Production code not set", dialogMessage());
        assertEquals(1, BatchInfo.getAll(10002).size());
        type(cell, R.id.valProdCode, "P1");
        add.performClick();
        assertEquals(2, BatchInfo.getAll(10002).size());

        // After the add, position 0 is the new empty batch. Removing it leaves the batch with P1,
        // and the minus button hides again.
        View minus = holder(chips, 0).itemView.findViewById(R.id.btnMinus);
        assertEquals(View.VISIBLE, minus.getVisibility());
        minus.performClick();
        assertEquals(1, BatchInfo.getAll(10002).size());
        assertEquals("P1", BatchInfo.getAll(10002).get(0).prodcode);
        assertEquals(View.INVISIBLE, holder(chips, 0).itemView.findViewById(R.id.btnMinus).getVisibility());
    }

    @Test
    public void saveShowsProblemsAsErrorAndWarningsForAcceptance() throws Exception {
        openOrder();
        ActivityLine line = line(10001);
        // Batch problems and the total mismatch are joined with ". " under an "Error" title.
        save(line);
        assertEquals("Error", dialogTitle());
        assertEquals("Every batch needs a quantity; Best before date not set. Total 0 does not match the expected 80",
                dialogMessage());

        BatchViewAdapter.BatchHolder h = holder(line, 0);
        type(h.itemView, R.id.valCases, "70");
        h.setBBF(new GregorianCalendar(2026, 5, 1));
        type(h.itemView, R.id.valStore, "X9");
        save(line);
        // An unknown store is still an error, and the positive button does not finish the screen.
        assertEquals("Cold store not recognised. Total 70 does not match the expected 80", dialogMessage());
        button(BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(line.isFinishing());

        type(h.itemView, R.id.valStore, "F1");
        type(h.itemView, R.id.valBay, "Z99");
        save(line);
        // An unknown bay is also an error, even with a known store.
        assertEquals("Bay not recognised. Total 70 does not match the expected 80", dialogMessage());

        type(h.itemView, R.id.valBay, "A01");
        save(line);
        // Once only the total mismatch is left, the dialog becomes a "Warning" with Accept.
        // Accepting saves the 70 cases to backup and finishes.
        assertEquals("Warning", dialogTitle());
        assertEquals("Total 70 does not match the expected 80", dialogMessage());
        assertFalse(line.isFinishing());
        assertEquals("Accept", button(BUTTON_POSITIVE).getText().toString());
        button(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(line.isFinishing());
        assertEquals(70.0, BatchInfo.getAll(10001, DBThing.Variant.backup).get(0).cases, 0);
    }

    @Test
    public void backWithUnsavedChangesOffersSaveDiscardCancel() throws Exception {
        openOrder();
        ActivityLine line = line(10001);
        BatchViewAdapter.BatchHolder h = holder(line, 0);
        type(h.itemView, R.id.valCases, "40");
        h.setBBF(new GregorianCalendar(2026, 5, 1));
        bar(line, 1).performClick();
        assertEquals(2, BatchInfo.getAll(10001).size());

        // Back offers Save, Cancel (neutral) and Discard (negative). Cancel keeps the screen open.
        line.onBackPressed();
        assertEquals("There are unsaved changes", dialogMessage());
        assertEquals("Save", button(BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", button(BUTTON_NEUTRAL).getText().toString());
        button(BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(line.isFinishing());

        line.onBackPressed();
        assertEquals("Discard", button(BUTTON_NEGATIVE).getText().toString());
        // Discard finishes the screen. It reverts to a single empty batch and a total of 0,
        // dropping both the added batch and the typed values.
        button(BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(line.isFinishing());
        assertEquals(1, BatchInfo.getAll(10001).size());
        assertNull(BatchInfo.getAll(10001).get(0).cases);
        assertNull(BatchInfo.getAll(10001).get(0).bbf);
        assertEquals(0.0, LineInfo.get(10001).total_cases, 0);

        // The latest dialog is kept so the test can show that back on an untouched line finishes
        // without a new dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        ActivityLine unchanged = line(10001);
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void openingALineChangesNothingAndAnUnknownOneCloses() {
        openOrder();
        // Binding a holder fills in no production code. Back then finishes at once, so opening a
        // line alone counts as no change.
        ActivityLine chips = line(10002);
        holder(chips, 0);
        assertNull(BatchInfo.getAll(10002).get(0).prodcode);
        chips.onBackPressed();
        assertTrue(chips.isFinishing());

        ActivityLine peas = line(10001);
        BatchViewAdapter.BatchHolder h = holder(peas, 0);
        // Bay Z99 is flagged while no store is set, and setting store C1 removes the flag. So the
        // bay check depends on the chosen store.
        type(h.itemView, R.id.valBay, "Z99");
        assertTrue(warned(h.itemView.findViewById(R.id.valBay)));
        type(h.itemView, R.id.valStore, "C1");
        assertFalse(warned(h.itemView.findViewById(R.id.valBay)));

        // A product id with no stored line makes the line screen finish at once.
        assertTrue(line(99999).isFinishing());
    }

    @Test
    public void bestBeforeDateRules() throws Exception {
        openOrder();
        ActivityLine line = line(10001);
        BatchViewAdapter.BatchHolder h = holder(line, 0);
        TextView shown = h.itemView.findViewById(R.id.valBBF);
        // A date within the limits is stored without any dialog, as assertSame on the latest
        // dialog shows.
        Dialog before = ShadowDialog.getLatestDialog();
        h.setBBF(new GregorianCalendar(2026, 5, 1));
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals("2026-06-01", bbf());

        // A date outside the limits is refused with a message. Both the stored value and the
        // displayed text keep the previous date.
        h.setBBF(new GregorianCalendar(2025, 11, 31));
        assertEquals("Best before date 2025-12-31 is earlier than the limit 2026-01-01", dialogMessage());
        assertEquals("2026-06-01", bbf());
        assertEquals("2026-06-01", shown.getText().toString());
        h.setBBF(new GregorianCalendar(2027, 6, 1));
        assertEquals("Best before date 2027-07-01 is later than the limit 2027-06-30", dialogMessage());
        assertEquals("2026-06-01", bbf());

        // A date earlier than the existing date asks first. The negative button keeps the old
        // date, and the positive button stores the new one.
        h.setBBF(new GregorianCalendar(2026, 1, 1));
        assertEquals("Best before date 2026-02-01 is earlier than the existing date 2026-03-31", dialogMessage());
        button(BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("2026-06-01", bbf());
        assertEquals("2026-06-01", shown.getText().toString());
        h.setBBF(new GregorianCalendar(2026, 1, 1));
        button(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2026-02-01", bbf());
    }

    @Test
    public void productInfoShowsTheLinesProduct() throws Exception {
        openOrder();
        ActivityLine line = line(10001);
        // Bar button 0 starts ActivityProductInfo with the line's product id. That screen lists
        // the product fields one per line, with the product name as its title.
        bar(line, 0).performClick();
        Intent intent = next(line);
        assertEquals(ActivityProductInfo.class.getName(), intent.getComponent().getClassName());
        assertEquals(10001, intent.getIntExtra(ActivityLine.ARG_PRODUCTID, -1));
        ActivityProductInfo info = start(ActivityProductInfo.class, intent);
        assertEquals("Garden Peas", info.getTitle().toString());
        assertEquals("Brand: Frost\nDescription: Frozen garden peas 10 x 1kg\nUnit: 1kg bag\nCase: 10 x 1kg\n"
                + "Weight: 10\nUnits per case: 10\nCases per layer: 10\nCases per pallet: 60\nClass: FROZEN\nGroup: VEG",
                text(info, R.id.valProductInfo));
    }

    @Test
    public void completionUploadsOrderWithLinesAndBatches() throws Exception {
        ActivityOrder order = openOrder();
        type(order.getWindow().getDecorView(), R.id.valDeliverySheetNo, "DS-77");
        ActivityLine line = line(10001);
        BatchViewAdapter.BatchHolder h = holder(line, 0);
        type(h.itemView, R.id.valCases, "80");
        h.setBBF(new GregorianCalendar(2026, 5, 1));
        save(line);
        assertTrue(line.isFinishing());

        order.onOptionsItemSelected(new RoboMenuItem(ActivityOrder.MENU_ITEM_COMPLETE));
        // The completion intent is taken from the pending result request and started directly.
        ActivityCompletion done = start(ActivityCompletion.class, shadowOf(order).getNextStartedActivityForResult().intent);
        assertEquals(View.VISIBLE, done.findViewById(R.id.grpWarning).getVisibility());
        assertEquals("1 of 2 lines are incomplete", text(done, R.id.labWarning));
        // Upload is refused until a reason for the missing items is picked, and nothing reaches
        // the server.
        upload(done);
        assertEquals("Reason for missing items required", dialogMessage());
        assertEquals(0, server.recorded("goodsinwards").length());

        ((RadioButton) done.findViewById(R.id.radRefused)).setChecked(true);
        // The newline in the notes is sent as a space, and the Refused radio gives the marker
        // "REFUSED".
        type(done.getWindow().getDecorView(), R.id.valNotes, "Pallet damaged\nat door");
        upload(done);
        assertEquals(1, server.recorded("goodsinwards").length());
        JSONObject sent = server.recorded("goodsinwards").getJSONObject(0);
        JSONObject o = sent.getJSONObject("order");
        assertEquals(5001, o.getInt("orderno"));
        assertEquals("DS-77", o.getString("delivery_sheet_no"));
        assertEquals("REFUSED", o.getString("missing_line_marker"));
        assertEquals("Pallet damaged at door", o.getString("notes"));
        // Only the saved line is sent, with its batch nested under "batches".
        assertEquals(1, sent.getJSONArray("lines").length());
        JSONObject l = sent.getJSONArray("lines").getJSONObject(0);
        assertEquals(10001, l.getInt("stockcode"));
        assertEquals(80.0, l.getDouble("total_cases"), 0);
        JSONObject b = l.getJSONArray("batches").getJSONObject(0);
        assertEquals(80.0, b.getDouble("cases"), 0);
        assertEquals("2026-06-01", b.getString("bbf"));
        // Store and bay were never typed in this test, so these values come from data already held
        // for the batch.
        assertEquals("F1", b.getString("store"));
        assertEquals("A01", b.getString("bay"));

        // A successful upload removes the local order and all lines, sets RESULT_OK and finishes.
        assertNull(OrderInfo.get(5001));
        assertTrue(LineInfo.getAll().isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        assertTrue(done.isFinishing());
    }

    @Test
    public void completionBackAsksAndFailedUploadOffersTryAgain() throws Exception {
        openOrder();
        Intent intent = new Intent(app, ActivityCompletion.class).putExtra(ActivityCompletion.ARG_ORDERNO, 5001);
        ActivityCompletion done = start(ActivityCompletion.class, intent);
        // Back offers Upload, Cancel (neutral) and Back (negative). Back finishes the screen but
        // keeps the local OrderInfo.
        done.onBackPressed();
        assertEquals("This order has not been uploaded", dialogMessage());
        assertEquals("Upload", button(BUTTON_POSITIVE).getText().toString());
        button(BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(done.isFinishing());
        done.onBackPressed();
        assertEquals("Back", button(BUTTON_NEGATIVE).getText().toString());
        button(BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(done.isFinishing());
        assertNotNull(OrderInfo.get(5001));

        done = start(ActivityCompletion.class, intent);
        ((RadioButton) done.findViewById(R.id.radShort)).setChecked(true);
        // Removing the active network makes the upload fail before any request reaches the server.
        // Meanwhile the SHORT marker is already stored locally.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        upload(done);
        assertEquals("Upload failed", dialogTitle());
        assertEquals("Try again", button(BUTTON_POSITIVE).getText().toString());
        assertFalse(done.isFinishing());
        assertEquals("SHORT", OrderInfo.get(5001).missing_line_marker);
        assertEquals(0, server.recorded("goodsinwards").length());

        // With the network restored, Try again sends the order with SHORT and finishes the screen.
        shadowOf(cm).setActiveNetworkInfo(network);
        button(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("SHORT", server.recorded("goodsinwards").getJSONObject(0).getJSONObject("order").getString("missing_line_marker"));
        assertTrue(done.isFinishing());
    }

    private ActivityOrder openOrder() {
        // Downloads the order list, then the detail for 5001, idling after each, before opening
        // the order screen.
        activateAndLogin();
        OrdersService.get().getOrders(app, null);
        idle();
        OrdersService.get().getOrderDetail(app, 5001, null);
        idle();
        return start(ActivityOrder.class, orderIntent());
    }

    private Intent orderIntent() {
        // Uses the literal "orderNo" extra, the same key the deliveries list puts in its intent in
        // GoodsInwardsTest.
        return new Intent(app, ActivityOrder.class).putExtra("orderNo", 5001);
    }

    private ActivityLine line(int stockcode) {
        // Opens the line screen for a stock code through ARG_PRODUCTID.
        return start(ActivityLine.class, new Intent(app, ActivityLine.class).putExtra(ActivityLine.ARG_PRODUCTID, stockcode));
    }

    private static BatchViewAdapter.BatchHolder holder(ActivityLine line, int position) {
        // Uses the same fixed-size layout as the deliveries test so holders are bound. The result
        // is cast to BatchHolder so tests can call setBBF directly.
        RecyclerView rv = line.findViewById(R.id.listBatches);
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 1200);
        return (BatchViewAdapter.BatchHolder) rv.findViewHolderForAdapterPosition(position);
    }

    /** The line screen's bottom buttons: 0 product info, 1 add batch. */
    private static View bar(ActivityLine line, int index) {
        // Relies on the button bar being the last child of the batch list's parent. If the layout
        // moves it, every caller breaks.
        ViewGroup root = (ViewGroup) line.findViewById(R.id.listBatches).getParent();
        return ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(index);
    }

    private static void save(ActivityLine line) {
        // The RoboMenuItem carries only the id the handler checks. idle() lets any dialog or
        // finish settle.
        line.onOptionsItemSelected(new RoboMenuItem(ActivityLine.MENU_ITEM_SAVE));
        idle();
    }

    private static void upload(ActivityCompletion done) {
        // Same pattern as save(), for the completion screen's upload item.
        done.onOptionsItemSelected(new RoboMenuItem(ActivityCompletion.MENU_ITEM_UPLOAD));
        idle();
    }

    private static String bbf() {
        return BatchInfo.getAll(10001).get(0).bbf;
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Button button(int which) {
        // Casts to the appcompat AlertDialog, so it works only for dialogs of that type. which is
        // one of the DialogInterface BUTTON_ constants.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    private static String dialogTitle() {
        // Finds the title through appcompat's alertTitle view id inside the latest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
