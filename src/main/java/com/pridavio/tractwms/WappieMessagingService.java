/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. Data keys in a push become pending
 * directives, which are persisted as a string-set preference and announced through
 * NotificationCenter. A "locks" value is imported through OrdersService, and a message body is
 * pruned into the database and then shown by launching MessageActivity. A refreshed token is
 * stored for later requests and posted to the configured server URL. The static pending-directive
 * methods let other code read, add and clear the same persisted set.
 */
package com.pridavio.tractwms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WappieMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "MessagingService";
    
    static final String MESSAGE_LOGOUT_KEY = "logout";
    static final String MESSAGE_UNLOCK_KEY = "unlock";
    static final String MESSAGE_LOCKS_KEY = "locks";
    static final String MESSAGE_DIRECTIVE_KEY = "directive";
    static final String MESSAGE_DIEDIEDIE_KEY = "diediedie";
    
    static final String MESSAGE_TITLE_KEY = "title";
    static final String MESSAGE_MSG_ID_KEY = "msg_id";
    static final String MESSAGE_BODY_KEY = "message";

    public static final String MESSAGE_RESPONSE_TYPE_KEY = "response_type";
    
    static final String EXTRA_MESSAGE_ID = "message_id";
    
    /**
     * Directives are persisted by name(), so renaming a constant makes saved values unreadable;
     * getPendingDirectives then logs and drops them.
     */
    enum Directive {
        DIE_DIE_DIE, LOGOUT, UNLOCK
    }
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        
        Log.i(LOG_TAG, "onMessageReceived");
        
        Map<String, String> data = remoteMessage.getData();
        
        // The order of the map entries is not defined, so which other keys run before a
        // "diediedie" key depends on the map.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            switch (entry.getKey()) {
                case MESSAGE_LOGOUT_KEY:
                    setPendingDirective(Directive.LOGOUT);
                    break;
                case MESSAGE_UNLOCK_KEY:
                    setPendingDirective(Directive.UNLOCK);
                    break;
                case MESSAGE_LOCKS_KEY:
                    locked(entry.getValue());
                    break;
                case MESSAGE_DIRECTIVE_KEY:
                    // The value must match a constant name exactly: "LOGOUT" is accepted, while
                    // "logout" is rejected and logged.
                    setPendingDirective(entry.getValue());
                    break;
                case MESSAGE_DIEDIEDIE_KEY:
                    setPendingDirective(Directive.DIE_DIE_DIE);
                    // Returning here skips the remaining keys and the storing of any message body.
                    return;
                default:
                    break;
            }
        }
        
        // Only a body triggers storage; the title, msg_id and response type may each be null.
        if (data.containsKey(MESSAGE_BODY_KEY)) {
            Message message = new Message(
                remoteMessage.getMessageId(), remoteMessage.getSentTime(),
                data.get(MESSAGE_MSG_ID_KEY),
                data.get(MESSAGE_RESPONSE_TYPE_KEY),
                data.get(MESSAGE_TITLE_KEY), data.get(MESSAGE_BODY_KEY)
            );

            SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
            // Old messages are pruned before the new one is inserted, so the new message is not
            // removed by that pruning.
            Message.prune(db);
            message.insert(db);

            Intent intent = new Intent(Intent.CATEGORY_LAUNCHER);
            intent.setClassName("com.pridavio.tractwms", "com.pridavio.tractwms.MessageActivity");
            // A service has no activity task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The push message's own id, by which MessageActivity looks the message up.
            intent.putExtra(EXTRA_MESSAGE_ID, message.id);
            startActivity(intent);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(LOG_TAG, "Refreshed token");
        // DownloadJSON sends the stored token with every request.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString(DownloadJSON.FCM_TOKEN, token).apply();
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        JSONObject jo = makeJSON(prefs, token);
        // An unset URL preference yields an empty URL. A failed upload is only logged and is not
        // retried.
        UploadResult result = UtilsIO.uploadJSON(prefs.getString("pref_key_putforms_url", ""), null, jo);
        
        if (!result.isOK()) {
            // A null Locale means the number is formatted without localisation.
            String errorMsg = String.format((Locale) null, "token upload bad, got '%d'", result.getResponseCode());
            Log.d(LOG_TAG, errorMsg);
        }
    }

    private JSONObject makeJSON(SharedPreferences prefs, String token) {

        JSONObject jsonObject = new JSONObject();

        try {
            // The stamp is seconds since the epoch, cast to int.
            jsonObject.put("stamp", (int)(System.currentTimeMillis() / 1000));
            jsonObject.put("key", prefs.getString("pref_key_user_key", ""));
            jsonObject.put("appversion", BuildConfig.VERSION_NAME);
            jsonObject.put("func", "FCMtoken");
            jsonObject.put("FCMtoken", token);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }
        
        return jsonObject;
    }

    private void locked(String locksValue) {
        try {
            // The value must be JSON array text. A parse or import failure is logged, and the
            // "locks" notification is then not posted.
            OrdersService.import_array("locks", Lock.class, new JSONArray(locksValue));
            NotificationCenter.get().post("locks");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(e.getMessage()); // might not be a JSONArray, just bein' careful
        }
    }

    private void setPendingDirective(String directive) {
        try {
            setPendingDirective(Directive.valueOf(directive));
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }
    }

    /**
     * The directive is persisted before the post, so observers that read the pending set on
     * notification already see it.
     */
    private void setPendingDirective(Directive directive) {
        addPendingDirective(directive);
        NotificationCenter.get().post(MESSAGE_DIRECTIVE_KEY);
    }
    
    /**
     * This reads, changes and rewrites the whole preference; adding a directive that is already
     * present leaves the set unchanged.
     */
    static void addPendingDirective(Directive directive) {
        EnumSet<Directive> directives = getPendingDirectives();
        directives.add(directive);
        setPendingDirectives(directives);
    }
    
    static void removePendingDirective(Directive directive) {
        EnumSet<Directive> directives = getPendingDirectives();
        directives.remove(directive);
        setPendingDirectives(directives);
    }

    static void setPendingDirectives(EnumSet<Directive> directives) {
        // A new set is written on each call; an empty set is stored rather than the key being
        // removed.
        Set<String> values = new HashSet<String>();
        for (Directive directive : directives) {
            values.add(directive.name());
        }
        Utils.setPreference(MESSAGE_DIRECTIVE_KEY, values);
    }

    /**
     * Returns a fresh mutable set, empty when nothing was stored, so callers can change it without
     * touching the preference.
     */
    static EnumSet<Directive> getPendingDirectives() {

        EnumSet<Directive> directives = EnumSet.noneOf(Directive.class);
        Set<String> prefsDirectives = Utils.getStringSetPreference(MESSAGE_DIRECTIVE_KEY);
        
        if (prefsDirectives != null) {
            for (String s : prefsDirectives) {
                try {
                    directives.add(Directive.valueOf(s));
                } catch (IllegalArgumentException e) {
                    FirebaseCrashlytics.getInstance().log(e.getMessage());  // should not happen; unrecognized directives not saved
                }
            }
        }
        
        return directives;
    }
    
    static boolean isPending(Directive directive) {
        return getPendingDirectives().contains(directive);
    }
}
