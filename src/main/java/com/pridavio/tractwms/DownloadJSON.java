/*
 * Sends one JSON request to the database server for each postJSON call. It builds the URL and puts
 * the function name into both a header and the body. It then adds credentials that depend on the
 * function: only a key for get_client, the client and device details for login, and the client,
 * user id, token and any pending messages for every other call. A DownloadTask runs the request,
 * and its completion is wrapped so that a successful transfer marks messages as uploaded before
 * the caller's callback runs.
 */
package com.pridavio.tractwms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class DownloadJSON
{
    static final String LOG_TAG = "DownloadJSON";
    private static DownloadJSON mDownloadJSON = null;

    /**
     * Field names used in request and response bodies; ERROR is also the key that
     * DownloadTask.Result reads.
     */
    static final String USER_TOKEN = "user_token";
    static final String USER_ID = "user_id";
    static final String DEPOT_ID = "depot_id";
    static final String FCM_TOKEN = "FCMtoken";
    static final String CLIENT = "client";
    static final String FUNCTION = "func";
    static final String APPVERSION = "appversion";
    static final String ERROR = "error";
    static final String MESSAGES = "messages";

    private static final String DEVICE = "device";
    private static final String DEV_MANUFACTURER = "_manufacturer";
    private static final String DEV_MODEL = "_model";
    private static final String DEV_SDK = "_sdkVersion";

    private static final String HEADER_FUNCTION = "x-lls-func";
    private static final String HEADER_CLIENT = "x-lls-client";
    private static final String HEADER_USER_ID = "x-lls-user_id";
    private static final String HEADER_USERTOKEN = "x-lls-user_token";
    private static final String HEADER_KEY = "x-lls-key";

    static final String NETPROTO = "https://";
    private static final String HOST_DBSERVER = "dbserver.example";
    /**
     * A run on this machine sets this system property to the stand-in server's base address, for
     * example http://127.0.0.1:8080; unset, the address above is used.
     */
    static final String DBSERVER_PROPERTY = "tractwms.dbserver";

    /**
     * Function names, sent in both the func header and the func body field; get_client and login
     * pick the special credential branches in postJSON.
     */
    static final String FUNC_GETCLIENT = "get_client";
    static final String FUNC_GOODSINWARDS = "goodsinwards";
    static final String FUNC_ORDERS = "orders";
    static final String FUNC_ORDERDETAIL = "order_detail";
    static final String FUNC_SUPPLIERS = "suppliers";
    static final String FUNC_COLDSTORES = "coldstores";
    static final String FUNC_LOCKS = "locks";
    static final String FUNC_LOGIN = "login";
    static final String FUNC_LOGOUT = "logout";
    static final String FUNC_UPLOAD = "upload";
    static final String FUNC_UNLOCK = "unlock";

    /**
     * Holds the time taken before the request was built. Message.markUploaded receives it only
     * when the result has no error. The caller's callback, which may be null, is invoked
     * afterwards for failures as well.
     */
    private class CompletionWrapper implements DownloadTask.OnCompletion
    {
        private final long  mStartTime;
        private final DownloadTask.OnCompletion mOnCompletion;

        CompletionWrapper(long startTime, DownloadTask.OnCompletion onCompletion)
        {
            mStartTime = startTime;
            mOnCompletion = onCompletion;
        }

        @Override
        public void onTransferCompleted(DownloadTask.Result result)
        {
            if (result.isOK())
                Message.markUploaded(mStartTime);

            if (mOnCompletion != null)
                mOnCompletion.onTransferCompleted(result);
        }
    }

    void postJSON(Context context, String function, JSONObject JSON,
                  String title, String message,
                  DownloadTask.OnConnection onConnection, DownloadTask.OnCompletion onCompletion)
    {
        LoginService loginService = LoginService.get();
        String dbRequest = (loginService != null) ? loginService.getDbRequest() : null;
        String urlStr = String.format("%s/%s",
                                      System.getProperty(DBSERVER_PROPERTY, NETPROTO + HOST_DBSERVER),
                                      (dbRequest == null) ? BuildConfig.DB_Request : dbRequest);

        // A null body is replaced with an empty object. A non-null body is modified in place, so
        // the caller's object gains every field added below.
        if (JSON == null)
            JSON = new JSONObject();

        Map<String, String> headers = new HashMap<>();
        // Taken before Message.needingUpload is read further down, so the stamp given to the
        // wrapper comes before the messages are gathered.
        long startTime = System.currentTimeMillis();

        try
        {
            headers.put(HEADER_FUNCTION, function);
            JSON.put(FUNCTION, function);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // An empty string is sent when no token has been stored.
            String FCMtoken = sharedPref.getString(FCM_TOKEN, "");
            JSON.put(FCM_TOKEN, FCMtoken);

            if (function.equals(FUNC_GETCLIENT))
            {
                // get_client sends no client or user headers, only the key taken from the body's
                // own key field.
                headers.put(HEADER_KEY, JSON.optString("key"));
            }
            else
            {
                String client = LoginService.get().getClient();
                headers.put(HEADER_CLIENT, client);
                JSON.put(CLIENT, client);

                // At login, the user id header is copied from the request body instead of the
                // login service, and device details are attached.
                if (function.equals(FUNC_LOGIN))
                {
                    headers.put(HEADER_USER_ID, JSON.optString(USER_ID));
                    JSON.put(DEVICE, getDeviceInfo());
                }
                else
                {
                    headers.put(HEADER_USER_ID, loginService.getUserId());
                    headers.put(HEADER_USERTOKEN, loginService.getUserToken());

                    // The messages field is added only when at least one message is waiting.
                    JSONArray messages = Message.needingUpload();

                    if (messages.length() > 0)
                        JSON.put(MESSAGES, messages);
                }
            }
        }
        catch (Exception e)
        {
            // A failure while filling headers or body is logged, and the request is still sent
            // with whatever was added before the failure.
            Log.e(LOG_TAG, e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }

        onCompletion = new CompletionWrapper(startTime, onCompletion);

        new DownloadTask(context, title, message, onCompletion)
            .execute(new DownloadTask.Params(urlStr, headers, JSON, onConnection));
    }

    /**
     * Puts brand, model and the string form of the SDK level under underscore-prefixed keys.
     */
    private JSONObject getDeviceInfo()
    {
        JSONObject dev = new JSONObject();

        try
        {
            dev.put(DEV_MANUFACTURER, Build.BRAND);
            dev.put(DEV_MODEL, Build.MODEL);
            dev.put(DEV_SDK, Build.VERSION.SDK);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }

        return dev;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    static DownloadJSON get()
    {
        if (mDownloadJSON == null)
            mDownloadJSON = new DownloadJSON();

        return mDownloadJSON;
    }

    private DownloadJSON()
    {}
}
