/*
 * A process-wide singleton holding the client settings and the logged-in user, and driving three
 * server exchanges. activate fetches the client settings; login fetches the user plus reference
 * tables; logout clears local state once the server confirms. Each exchange posts JSON through
 * DownloadJSON and changes state only inside its response callback, after which the caller's
 * completion is passed along. The getters read from the current Client and User and return null
 * when there is no user.
 */
package com.pridavio.tractwms;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import org.json.JSONObject;

class LoginService {
    static final String DBREQUEST = "DBRequest";
    static final String KEY = "key";
    private static final String PASSWORD = "password";
    static final String STORENAME = "STORE_NAME";
    static final String APPLOGO = "APP_LOGO";
    private static LoginService mLoginService;
    private Client mClient = new Client();
    /**
     * Loaded once, when the singleton is first created. A null user means logged out.
     */
    private User mUser = User.get();

    String getDbRequest() {
        return getClientValue(DBREQUEST);
    }

    String getClient() {
        return getClientValue("client");
    }

    @SuppressWarnings("WeakerAccess")
    String getStoreName() {
        return getClientValue(LoginService.STORENAME);
    }

    @SuppressWarnings("WeakerAccess")
    String getAppLogo() {
        return getClientValue(LoginService.APPLOGO);
    }

    /**
     * A key the client lacks is treated as unset. isClientConnected depends on the "client" key
     * being present.
     */
    @SuppressWarnings("WeakerAccess")
    String getClientValue(String key) {
        return mClient.get(key);
    }

    @SuppressWarnings("WeakerAccess")
    String getUserId() {
        return mUser != null ? mUser.id : null;
    }

    @SuppressWarnings("WeakerAccess")
    String getUserToken() {
        return mUser != null ? mUser.token : null;
    }

    @SuppressWarnings("WeakerAccess")
    boolean isClientConnected() {
        return getClient() != null;
    }

    /**
     * Logged in means a current user with a non-null id.
     */
    boolean isLoggedIn() {
        return getUserId() != null;
    }

    @SuppressWarnings("unused")
    String getFullname() {
        return mUser != null ? mUser.name : null;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    Depot getDepot() {
        return mUser != null ? Depot.get(mUser.depot) : null;
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    LoginService setDepot(int depot_id) {
        // Changes only the in-memory user. It is persisted when store() is called.
        if (mUser != null) mUser.depot = depot_id;
        return this;
    }

    private LoginService() {
    }

    @SuppressWarnings("SameParameterValue")
    LoginService set(String key, String val) {
        mClient.set(key, val);
        return this;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    void store() {
        if (mClient != null) mClient.store();
        if (mUser != null) mUser.store();
    }

    @SuppressWarnings("SameParameterValue")
    void activate(final Context ctx, String searchkey, DownloadTask.OnCompletion completion) {
        JSONObject jsonPost = new JSONObject();
        try {
            jsonPost.put(KEY, searchkey);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }
        DownloadJSON.get().postJSON(ctx,
                "get_client",
                jsonPost,
                ctx.getString(R.string.activityAuthorise_Title),
                ctx.getString(R.string.authorising),
                new DownloadTask.OnConnection(){
                    @Override
                    public void processResponse(UploadResult result) {
                        DB.open(ctx);
                        mClient = new Client(result.getJSONContent());
                        mClient.store();
                    }
                },
                completion
        );
    }

    void login(final Context ctx, String username, String password, DownloadTask.OnCompletion completion) {
        // The image cache, the local session and the user are cleared before the request, so a
        // login that fails or is rejected leaves the app logged out.
        PicassoTools.clearCache(Picasso.get());
        DB.sharedInstance.logout();
        mUser = null;

        JSONObject jsonPost = new JSONObject();
        try {
            jsonPost.put("user_id", username);
            jsonPost.put(PASSWORD, password);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }
        DownloadJSON.get().postJSON(ctx,
                "login",
                jsonPost,
                ctx.getString(R.string.activityLogin_Title),
                ctx.getString(R.string.logging_in),
                new DownloadTask.OnConnection(){
                    @Override
                    public void processResponse(UploadResult result) {
                        JSONObject json = result.getJSONContent();
                        JSONObject logindetails = json.optJSONObject("logindetails");
                        // With no logindetails, the user stays null and no reference lists are
                        // imported.
                        if (logindetails == null) {
                            //TODO: tell user? work offline?
                            return;
                        }

                        // The user is saved first, then each reference list is imported under its
                        // table name, with the class that parses it.
                        mUser = new User(logindetails);
                        mUser.insert();

                        OrdersService.import_array("coldstores", Coldstore.class, json.optJSONArray("coldstores"));
                        OrdersService.import_array("bays", Bay.class, json.optJSONArray("bays"));
                        OrdersService.import_array("suppliers", Supplier.class, json.optJSONArray("suppliers"));
                        OrdersService.import_array("depots", Depot.class, json.optJSONArray("depots"));
                    }
                },
                completion
        );
    }

    void logout(final Context ctx, DownloadTask.OnCompletion completion) {
        JSONObject jsonPost = new JSONObject();

        final String userId = getUserId();
        // With no user, no request is sent and the completion is never invoked.
        if (userId == null) {
            return;
        }

        try {
            jsonPost.put("client", getClient());
            jsonPost.put("user_id", userId);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }

        DownloadJSON.get().postJSON(ctx,
                "logout",
                jsonPost,
                ctx.getString(R.string.activityLogout_Title),
                ctx.getString(R.string.logging_out),
                new DownloadTask.OnConnection(){
                    @Override
                    public void processResponse(UploadResult result) {
                        JSONObject json = result.getJSONContent();
                        String loggedOut = json.optString("loggedOut");
                        // Local state is cleared only when the server echoes back the same user
                        // id. Any other answer leaves the user logged in.
                        if (loggedOut != null && loggedOut.equals(userId)) {
                            PicassoTools.clearCache(Picasso.get());
                            DB.sharedInstance.logout();
                            mUser = null;
                        }
                    }
                },
                completion
        );
    }

    /**
     * Created on the first call and reused after that.
     */
    static LoginService get() {
        if (mLoginService == null) {
            mLoginService = new LoginService();
        }
        return mLoginService;
    }
}
