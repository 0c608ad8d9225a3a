package com.pridavio.tractwms;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

class UtilsIO {

    private static final String LOG_TAG = "UtilsIO";

    private UtilsIO() {}

    /**
     * POSTs the JSON as the request body with the given headers (null for none). A URL or
     * connection that fails gives an UploadResult with no response, which is not OK.
     */
    static UploadResult uploadJSON(String url, Map<String, String> headers, JSONObject json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            return new UploadResult(connection);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            FirebaseCrashlytics.getInstance().log(e.getMessage());
            if (connection != null) {
                connection.disconnect();
            }
            return new UploadResult();
        }
    }
}
