/*
 * Exercises app rules against the app's database and helpers: downloads through DownloadJSON,
 * importing JSON arrays into tables, quantity input filtering and limit checks, formatting of
 * quantities, numbers, dates and addresses, message action and upload tracking, and the stored
 * client fields. Each test calls the app's static or singleton entry points directly. It checks
 * the returned values, or reads back through DB.sharedInstance what was stored.
 */
package com.pridavio.tractwms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.InputFilter;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTestBase {

    /**
     * A one-element array so the success lambda in post can set it; it stays false unless some
     * download in the test succeeds.
     */
    private final boolean[] connected = new boolean[1];

    /**
     * Posts func with the JSON body and waits with idle() for a callback. It returns the failure
     * callback's error, or "none" when that callback did not run.
     */
    private String post(String func, String json) throws Exception {
        String[] error = { "none" };
        DownloadJSON.get().postJSON(app, func, new JSONObject(json), null, null,
                r -> connected[0] = true, r -> error[0] = r.getError());
        idle();
        return error[0];
    }

    @Test
    public void downloadFailuresGiveTheirErrorAndSkipTheResponse() throws Exception {
        // The server's refusal text comes back unchanged as the error.
        assertEquals("Unknown activation code", post("get_client", "{\"key\":\"BAD\"}"));

        Object[] reply = new Object[2];
        // Port 0 lets the system pick a free port. The handler answers every path with the status
        // in reply[0] and the body in reply[1], so each case only sets these two before posting.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        System.setProperty(DownloadJSON.DBSERVER_PROPERTY, "http://127.0.0.1:" + http.getAddress().getPort());
        try {
            reply[0] = 500;
            reply[1] = "{}";
            // A non-200 status gives the download_failed text, even with a JSON body.
            assertEquals(app.getString(R.string.download_failed), post("get_client", "{\"key\":\"ABC123\"}"));
            reply[0] = 200;
            reply[1] = "<html>not json</html>";
            // A 200 reply whose body is not JSON gives "Internal error" instead.
            assertEquals("Internal error", post("get_client", "{\"key\":\"ABC123\"}"));
        } finally {
            http.stop(0);
        }
        // The property still names the stopped server's port, so the connection fails and gives
        // download_failed too.
        assertEquals(app.getString(R.string.download_failed), post("get_client", "{\"key\":\"ABC123\"}"));
        // None of the four posts reached the success callback.
        assertFalse(connected[0]);
    }

    private static long count(String table) {
        return DatabaseUtils.queryNumEntries(DB.sharedInstance.getReadableDatabase(), table);
    }

    @Test
    public void importArrayReplacesKeepsOrClearsRows() throws Exception {
        // The two objects are stored and the non-object entries 5, "x" and null are skipped,
        // giving 2 rows.
        OrdersService.import_array("locks", Lock.class, new JSONArray("[{\"lock_thing\":\"ORDER\","
                + "\"lock_thing_id\":\"1\"}, 5, \"x\", null, {\"lock_thing\":\"ORDER\",\"lock_thing_id\":\"2\"}]"));
        assertEquals(2, count("locks"));
        // A null array leaves the table as it is, while an empty array clears it.
        OrdersService.import_array("locks", Lock.class, null);
        assertEquals(2, count("locks"));
        OrdersService.import_array("locks", Lock.class, new JSONArray());
        assertEquals(0, count("locks"));

        // The number 7 given for bc_stockcode reads back as "7" in the joined text.
        OrdersService.import_array("barcodes", Barcode.class,
                new JSONArray("[{\"bc_stockcode\":7,\"bc_type\":\"EAN\",\"bc_barcode\":\"501\"}]"));
        assertEquals("7 EAN 501", DatabaseUtils.stringForQuery(DB.sharedInstance.getReadableDatabase(),
                "SELECT bc_stockcode||' '||bc_type||' '||bc_barcode FROM barcodes", null));
    }

    @Test
    public void quantityFilterAndLimitsCheckInput() {
        EditText et = new EditText(app);
        et.setFilters(new InputFilter[] { new QuantityFilter() });
        // "12.345" is accepted, but the filter refuses both a fourth decimal digit and the letter,
        // leaving the text unchanged.
        et.setText("12.34");
        et.append("5");
        et.append("6");
        et.append("a");
        assertEquals("12.345", et.getText().toString());

        // With integer limits 1 to 9999, an empty value with the flag false passes with no
        // warning. 10000 fails and warns, and a non-number fails. 9999, the upper bound itself,
        // passes and clears the warning.
        assertTrue(UtilsView.checkLimits(et, "", false, 1, 9999));
        assertFalse(warned(et));
        assertFalse(UtilsView.checkLimits(et, "10000", true, 1, 9999));
        assertTrue(warned(et));
        assertFalse(UtilsView.checkLimits(et, "x", true, 1, 9999));
        assertTrue(UtilsView.checkLimits(et, "9999", true, 1, 9999));
        assertFalse(warned(et));

        // With the double limits, an empty value passes with the flag true; with false it fails
        // and warns.
        assertTrue(UtilsView.checkLimits(et, "", true, 0.0, 10000.0));
        assertFalse(UtilsView.checkLimits(et, "", false, 0.0, 10000.0));
        assertTrue(warned(et));
        // 10000.001 is just above the upper bound, so it fails; 0.5 lies inside 0.0 to 10000.0 and
        // clears the warning.
        assertFalse(UtilsView.checkLimits(et, "10000.001", true, 0.0, 10000.0));
        assertTrue(UtilsView.checkLimits(et, "0.5", false, 0.0, 10000.0));
        assertFalse(warned(et));
    }

    @Test
    public void quantitiesAndNumbersAreFormatted() throws Exception {
        Locale locale = Locale.getDefault();
        // The US locale fixes the decimal point in the expected texts, and the finally block puts
        // the old default back.
        Locale.setDefault(Locale.US);
        try {
            // 130 cases at 60 per pallet is 2 pallets with 10 cases left. That is fewer than the
            // 12 of a layer, so 0 layers and 10 cases.
            Line cases = new Line(new JSONObject("{\"od_quantity\":130,\"od_cases_per_pallet\":60,\"od_cases_per_layer\":12}"));
            assertEquals("130 cases (2 P, 0 L, 10 C)", cases.fmtQuantity());
            assertEquals("5 cases", new Line(new JSONObject()).fmtCases(5));
            // For this cases line fmtPLC gives null, while the block line below gives text for the
            // same argument.
            assertNull(cases.fmtPLC(9));

            // 75 kg at 10 kg a block is 7.5, shown as 7 blocks, and 7 blocks at 3 a case is 2
            // cases.
            Line blocks = new Line(new JSONObject("{\"od_quantity\":75,\"od_byweight\":1,\"od_byblock\":1,"
                    + "\"od_blockweight\":10,\"od_blockspercase\":3,\"od_cases_per_layer\":2}"));
            assertEquals("2 Cases, 7 Blocks, 75 kg", blocks.fmtQuantity());
            // The expected text matches 9 / 3 = 3 cases, split into one layer of 2 and 1 case;
            // with no pallet size there is no P part.
            assertEquals("1 L, 1 C", blocks.fmtPLC(9));
            // The weight shows two decimals, 12.50 kg, even with 3 as the second argument.
            assertEquals("12.50 kg", new Line(new JSONObject("{\"od_byweight\":1}")).fmtQuantity(12.5, 3));

            assertEquals("Cases: 12 Pallets: 1.50",
                    new Order(new JSONObject("{\"order_totcases\":12,\"order_pallets\":1.5}")).buildQuantity());
            // With neither total given, buildQuantity gives an empty string.
            assertEquals("", new Order(new JSONObject()).buildQuantity());
            // The null second address line is left out and the other two are joined with a
            // newline.
            assertEquals("Unit 4\nLS1 6AB", new Supplier(new JSONObject("{\"supplier_add1\":\"Unit 4\","
                    + "\"supplier_add2\":null,\"supplier_postcode\":\"LS1 6AB\"}")).buildAddress());

            // A whole value loses its decimals, and others round to two places: 3.456 gives 3.46.
            assertEquals("3", Utils.fmtNum(3.0));
            assertEquals("3.46", Utils.fmtNum(3.456));
            assertNull(Utils.fmtNum(null));
            assertNull(Utils.string2calendar(null));
            // The all-zero date and a non-date text both give null rather than a calendar.
            assertNull(Utils.string2calendar("0000-00-00"));
            assertNull(Utils.string2calendar("soon"));
            Calendar day = Utils.string2calendar("2024-03-05");
            // Packing year, month and day into one number checks all three in one assertion.
            // Calendar months count from 0, so March is compared as Calendar.MARCH.
            assertEquals(2024 * 10000 + Calendar.MARCH * 100 + 5,
                    day.get(Calendar.YEAR) * 10000 + day.get(Calendar.MONTH) * 100 + day.get(Calendar.DAY_OF_MONTH));
            assertEquals("x", Utils.ifnull(null, "x"));
            // The one-argument String form gives the text "null", while the Integer and Double
            // forms give zero.
            assertEquals("null", Utils.ifnull((String) null));
            assertEquals(5, (int) Utils.ifnull(null, 5));
            assertEquals(0, (int) Utils.ifnull((Integer) null));
            assertEquals(0.0, Utils.ifnull((Double) null), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Inserts a message row with the given id, sent time and type; the other fields are fixed.
     */
    private static void message(String id, long sent, String type) {
        new Message(id, sent, "m" + id, type, "t", "b").insert(DB.sharedInstance.getWritableDatabase());
    }

    /**
     * Sets one time column of the message with this id, as if it had been read or replied at that
     * time.
     */
    private static void set(String id, String column, long time) {
        ContentValues values = new ContentValues();
        values.put(column, time);
        DB.sharedInstance.getWritableDatabase().update("messages", values, "id=?", new String[] { id });
    }

    @Test
    public void messagesNeedingActionAndUpload() throws Exception {
        // With these types a new message already counts as handled.
        for (String type : new String[] { null, "none", "read" }) {
            assertTrue(new Message("1", 1, "m", type, "t", "b").repliedIfNeeded());
        }
        // With these types a message counts as handled only once replied is set.
        for (String type : new String[] { "ack", "code", "reply" }) {
            Message msg = new Message("1", 1, "m", type, "t", "b");
            assertFalse(msg.repliedIfNeeded());
            msg.replied = 1;
            assertTrue(msg.repliedIfNeeded());
        }

        message("1", 100, "none");
        message("2", 200, "code");
        message("3", 300, "read");
        message("4", 400, "reply");
        message("5", 500, "ack");
        // Message 1, of type none, is passed over, so the earliest by sent time is 2, the code
        // message.
        assertEquals("2", Message.earliestRequiringAction().id);
        set("2", "replied", 1000);
        // Replying to 2 moves the answer to 3, a read message, and marking 3 read moves it on to
        // 4.
        assertEquals("3", Message.earliestRequiringAction().id);
        set("3", "read", 5000);
        assertEquals("4", Message.earliestRequiringAction().id);
        set("4", "replied", 6000);
        set("5", "read", 5200);
        set("5", "replied", 6500);
        // With 4 replied and 5 both read and replied, no message needs action.
        assertNull(Message.earliestRequiringAction());
        set("1", "read", 7000);

        // All five rows are due for upload before any mark.
        assertEquals(5, Message.needingUpload().length());
        // After the mark at 5500, three rows are left: 1 read at 7000, 4 replied at 6000 and 5
        // replied at 6500, all later than 5500. Row 2, replied at 1000, and row 3, read at 5000,
        // are not left.
        Message.markUploaded(5500);
        JSONArray left = Message.needingUpload();
        assertEquals(3, left.length());
        assertEquals("1", left.getJSONObject(0).getString("id"));
        assertEquals("4", left.getJSONObject(1).getString("id"));
        assertEquals("5", left.getJSONObject(2).getString("id"));
    }

    @Test
    public void clientStoresStringsAndIntegersOnlyWhenChanged() throws Exception {
        // The boolean true is kept as the integer 1, both in the object and after reloading with
        // new Client().
        Client client = new Client(new JSONObject("{\"client\":\"ACME\",\"depot\":3,\"voice\":true}"));
        client.store();
        Client reloaded = new Client();
        assertEquals("ACME", reloaded.get("client"));
        assertEquals(3, (int) reloaded.getInt("depot"));
        assertEquals(1, (int) client.getInt("voice"));
        assertEquals(1, (int) reloaded.getInt("voice"));

        // Changes the stored client value directly, without going through the object.
        DB.sharedInstance.getWritableDatabase().execSQL("UPDATE fields SET strVal='ELSEWHERE' WHERE key='client'");
        reloaded.set("depot", 4);
        // Storing after changing only depot leaves the client row as the direct SQL left it, so
        // only the changed field is written.
        reloaded.store();
        reloaded = new Client();
        assertEquals("ELSEWHERE", reloaded.get("client"));
        assertEquals(4, (int) reloaded.getInt("depot"));
    }
}
