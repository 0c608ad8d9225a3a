/*
 * Tests how WappieMessagingService handles push data and how the messages screen behaves. The
 * tests cover storing and pruning messages, acknowledgement and reply rules, receipt uploads,
 * directive flags, lock imports and token registration. push() builds a fresh service for each
 * message, hands it a RemoteMessage made from alternating key and value strings, then idles, so
 * effects are checked once the handling has run. Pending directives are static state on the
 * service, read through getPendingDirectives and isPending. Later tests check which screens finish
 * on a directive and which screens clear it.
 */
package com.pridavio.tractwms;

import static com.pridavio.tractwms.WappieMessagingService.Directive.DIE_DIE_DIE;
import static com.pridavio.tractwms.WappieMessagingService.Directive.LOGOUT;
import static com.pridavio.tractwms.WappieMessagingService.Directive.UNLOCK;
import static com.pridavio.tractwms.WappieMessagingService.isPending;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MessagesPushTest extends AppTestBase {

    /**
     * 86,400,000 milliseconds, used to age the send times of messages.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * keyValues holds key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key. The LinkedHashMap keeps the pairs in the order given.
     */
    private void push(String id, long sent, String... keyValues) {
        Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        WappieMessagingService service = Robolectric.buildService(WappieMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(id, sent, data));
        idle();
    }

    /**
     * The RemoteMessage id is the id passed in, while msg_id in the data is "M-" plus that id.
     * Tests look messages up by the plain id, for example Message.get("a1").
     */
    private void pushMessage(String id, long sent, String type, String title) {
        push(id, sent, "message", "Body of " + title, "title", title, "msg_id", "M-" + id, "response_type", type);
    }

    private static void reply(MessageActivity activity, String text) throws InterruptedException {
        Thread.sleep(2); // receipts are marked uploaded only when made before the request's start millisecond
        ((EditText) activity.findViewById(R.id.message_reply_text)).setText(text);
        activity.findViewById(R.id.message_reply_button).performClick();
        idle();
    }

    private static String rowTitle(ListView list, int position) {
        // Builds the row view straight from the adapter, with no layout, just to read its title.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.messageitem_title)).getText().toString();
    }

    @Test
    public void messagesListShowRequireRepliesAndUploadReceipts() throws Exception {
        activateAndLogin();
        long now = System.currentTimeMillis();
        // The three messages are sent 3, 2 and 1 seconds ago. The list shows the newest first, so
        // "Just news" is at 0 and "Ack me" at 2. The detail pane opens on the acknowledgement
        // message, and okToLeave stays false until it is answered.
        pushMessage("a1", now - 3000, "ack", "Ack me");
        pushMessage("r2", now - 2000, "reply", "Reply me");
        pushMessage("n3", now - 1000, "none", "Just news");

        MessageActivity activity = start(MessageActivity.class, null);
        ListView list = activity.findViewById(R.id.message_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Just news", rowTitle(list, 0));
        assertEquals("Ack me", rowTitle(list, 2));
        assertEquals("Ack me", ((TextView) activity.findViewById(R.id.message_title)).getText().toString());
        assertFalse(activity.okToLeave());

        String hint = ((EditText) activity.findViewById(R.id.message_reply_text)).getHint().toString();
        // The hint carries the code to type. Appending "9" makes a wrong code, which leaves
        // replied at 0.
        Matcher m = Pattern.compile("Enter '(\\d+)' here to acknowledge").matcher(hint);
        assertTrue(hint, m.matches());
        reply(activity, m.group(1) + "9");
        assertEquals(0, Message.get("a1").replied);
        assertFalse(activity.okToLeave());
        // The exact code sets replied, hides the message container and uploads a receipt with read
        // and replied set. Afterwards nothing needs uploading.
        reply(activity, m.group(1));
        assertTrue(Message.get("a1").replied > 0);
        assertTrue(activity.okToLeave());
        assertEquals(View.GONE, activity.findViewById(R.id.message_container).getVisibility());

        JSONObject receipt = server.recorded("messages").getJSONObject(0);
        assertEquals("a1", receipt.getString("id"));
        assertTrue(receipt.getInt("read") > 0 && receipt.getInt("replied") > 0);
        assertEquals(0, Message.needingUpload().length());

        // Reopening the screen shows the reply message next. "k" is refused and replied stays 0.
        // "ok" is accepted and becomes the last recorded receipt with reply "ok".
        activity = start(MessageActivity.class, null);
        assertEquals("Reply me", ((TextView) activity.findViewById(R.id.message_title)).getText().toString());
        reply(activity, "k");
        assertEquals(0, Message.get("r2").replied);
        assertFalse(activity.okToLeave());
        reply(activity, "ok");
        assertTrue(activity.okToLeave());
        JSONArray sent = server.recorded("messages");
        JSONObject last = sent.getJSONObject(sent.length() - 1);
        assertEquals("r2", last.getString("id"));
        assertEquals("ok", last.getString("reply"));
        assertEquals(0, Message.needingUpload().length());

        list = activity.findViewById(R.id.message_list);
        // Clicking the news row uploads a receipt with read set, even though this message needs no
        // response.
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        sent = server.recorded("messages");
        last = sent.getJSONObject(sent.length() - 1);
        assertEquals("n3", last.getString("id"));
        assertTrue(last.getInt("read") > 0);
    }

    @Test
    public void pushSetsDirectivesAndIgnoresUnknownNames() {
        // Each push adds to the pending set rather than replacing it, and an unknown name under
        // "directive" is ignored.
        push("d1", 1, "logout", "1");
        assertEquals(EnumSet.of(LOGOUT), WappieMessagingService.getPendingDirectives());
        push("d2", 2, "unlock", "1");
        push("d3", 3, "directive", "NOT_A_DIRECTIVE");
        assertEquals(EnumSet.of(LOGOUT, UNLOCK), WappieMessagingService.getPendingDirectives());
        // After clearing the set, a "directive" key carrying a directive name sets that flag
        // alone.
        WappieMessagingService.setPendingDirectives(EnumSet.noneOf(WappieMessagingService.Directive.class));
        push("d4", 4, "directive", "LOGOUT");
        assertEquals(EnumSet.of(LOGOUT), WappieMessagingService.getPendingDirectives());
    }

    @Test
    public void dieDieDieStopsTheRestOfThePush() {
        // The payload lists diediedie before logout and a message. Only DIE_DIE_DIE is pending, no
        // message is stored and nothing is started.
        push("x1", System.currentTimeMillis(), "diediedie", "1", "logout", "1", "message", "Hi", "title", "T");
        assertTrue(isPending(DIE_DIE_DIE));
        assertFalse(isPending(LOGOUT));
        assertNull(Message.get("x1"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void locksPushIsImportedAndNotified() {
        // The observer writes its argument into an array slot. A locks payload that is not JSON
        // sends no notification. A valid one notifies with "locks" and stores the lock for ORDER
        // 5003.
        String[] seen = new String[1];
        NotificationCenter.get().addObserver("locks", (o, arg) -> seen[0] = (String) arg);
        push("l0", 1, "locks", "not json");
        assertNull(seen[0]);
        push("l1", 2, "locks", "[{\"lock_thing\":\"ORDER\",\"lock_thing_id\":\"5003\",\"lock_user_id\":\"jane\","
                + "\"lock_time\":\"2025-01-08 08:00:00\"}]");
        assertEquals("locks", seen[0]);
        assertNotNull(Lock.get("ORDER", 5003));
    }

    @Test
    public void messagePushIsStoredPrunedAndShown() {
        long now = System.currentTimeMillis();
        // The 8-day-old message is stored. The 6-day-old push then removes it, so storing a
        // message also prunes messages older than a cutoff between 6 and 8 days old.
        pushMessage("old", now - 8 * DAY, "read", "Old");
        assertNotNull(Message.get("old"));
        // Throws away the intent started by the old message, so the next read returns the one for
        // "new".
        shadowOf(app).getNextStartedActivity();
        pushMessage("new", now - 6 * DAY, "read", "New");
        assertNull(Message.get("old"));
        assertEquals("New", Message.get("new").title);

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("new", shown.getStringExtra(WappieMessagingService.EXTRA_MESSAGE_ID));
        MessageActivity activity = start(MessageActivity.class, shown);
        assertEquals("Body of New", ((TextView) activity.findViewById(R.id.message_body)).getText().toString());

        // A second message with the same send time is kept alongside "new". That makes two
        // messages for the list count checked below.
        pushMessage("same", now - 6 * DAY, "read", "Sent with New");
        assertEquals("Sent with New", Message.get("same").title);
        ActivityController<MessageActivity> screen = Robolectric.buildActivity(MessageActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.message_list);
        Cursor first = ((CursorAdapter) list.getAdapter()).getCursor();
        // Stopping and restarting the screen closes the adapter's first cursor. The list still
        // shows both messages, so a fresh query replaces the closed cursor.
        screen.pause().stop().restart().start().resume();
        assertTrue(first.isClosed());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void newTokenIsSentToTheConnectionUrl() throws Exception {
        // Points the connection URL at the test server. onNewToken then posts the token with the
        // user key and saves it under DownloadJSON.FCM_TOKEN.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_putforms_url", "http://127.0.0.1:" + server.port() + "/fcm")
                .putString("pref_key_user_key", "KEY-JANE-02").commit();
        Robolectric.buildService(WappieMessagingService.class).create().get().onNewToken("tok-77");
        JSONObject registration = server.recorded("FCMtoken").getJSONObject(0);
        assertEquals("tok-77", registration.getString("FCMtoken"));
        assertEquals("KEY-JANE-02", registration.getString("key"));
        assertEquals("tok-77", PreferenceManager.getDefaultSharedPreferences(app).getString(DownloadJSON.FCM_TOKEN, null));
    }

    @Test
    public void dieDieDieFinishesScreensOnResumeAndWhileShowing() {
        activateAndLogin();
        ActivityGoodsInwards list = start(ActivityGoodsInwards.class, null);
        assertFalse(list.isFinishing());
        // diediedie finishes a screen that is already showing, and any messages screen started
        // afterwards finishes at once.
        push("k1", 1, "diediedie", "1");
        assertTrue(list.isFinishing());
        assertTrue(start(MessageActivity.class, null).isFinishing());
    }

    @Test
    public void unlockFinishesOrderAndLineButIsClearedByTheList() {
        activateAndLogin();
        // Built through a controller so the test can drive pause and resume later. The detail for
        // 5001 is fetched so the order screen has data.
        ActivityController<ActivityGoodsInwards> list = Robolectric.buildActivity(ActivityGoodsInwards.class).setup();
        idle();
        OrdersService.get().getOrderDetail(app, 5001, null);
        idle();
        ActivityOrder order = start(ActivityOrder.class, new Intent(app, ActivityOrder.class).putExtra(ActivityOrder.ARG_ORDERNO, 5001));
        // unlock finishes the order screen and any line screen opened later. It leaves the list
        // screen open.
        push("u1", 1, "unlock", "1");
        assertTrue(order.isFinishing());
        assertFalse(list.get().isFinishing());
        assertTrue(start(ActivityLine.class, new Intent(app, ActivityLine.class).putExtra(ActivityLine.ARG_PRODUCTID, 10001)).isFinishing());

        // Pausing and resuming the list clears the pending UNLOCK while the list stays open.
        list.pause().resume();
        idle();
        assertFalse(list.get().isFinishing());
        assertFalse(isPending(UNLOCK));
    }

    @Test
    public void pendingLogoutLogsOutAtTheStart() {
        activateAndLogin();
        // A pending logout is acted on when ActivityLogin starts. The flag is cleared and the user
        // logged out, nothing further starts, and the login form is shown.
        push("o1", 1, "logout", "1");
        ActivityLogin login = start(ActivityLogin.class, null);
        assertFalse(isPending(LOGOUT));
        assertFalse(LoginService.get().isLoggedIn());
        assertNull(next(login));
        assertNotNull(login.findViewById(R.id.userId));
    }
}
