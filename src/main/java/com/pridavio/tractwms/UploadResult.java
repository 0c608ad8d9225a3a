/*
 * Captures the outcome of one HTTP request: the status code and, for a 200 reply, the body parsed
 * as a JSON object. The connection constructor reads everything at once and always disconnects, so
 * the getters only return stored values afterwards. A code of -1 means no code was read, either
 * through the default constructor or because reading it threw. mJSONContent stays null unless the
 * body was read and parsed.
 */
package com.pridavio.tractwms;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

class UploadResult {

    private static final String LOG_TAG = "UploadResult";
    private HttpURLConnection mUrlConnection = null;
    private int mResponseCode = -1;
    private JSONObject mJSONContent = null;

    UploadResult () {
        mUrlConnection = null;
        mResponseCode = -1;
        mJSONContent = null;
    }

    UploadResult (HttpURLConnection urlConnection) {
        mUrlConnection = urlConnection;
        mResponseCode = -1;
        mJSONContent = null;
        try {
            mResponseCode = urlConnection.getResponseCode();
            // The body is read only for HTTP 200, so any other code leaves the content null.
            if (isOK()) {
                mJSONContent = new JSONObject(getContent());
            }
        }
        catch (final Exception e) {
            Log.e(LOG_TAG, String.format(null, "eek %s", new Object[] { e.getMessage() }));
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }
        finally {
            // Runs on every path, including after an exception. Once it has run, getContent
            // returns null.
            disconnect();
        }
    }

    private void disconnect() {
        if (null != mUrlConnection) {
            mUrlConnection.disconnect();
            mUrlConnection = null;
        }
    }

    boolean isOK() {
        return HttpURLConnection.HTTP_OK == mResponseCode;
    }

    int getResponseCode() {
        return mResponseCode;
    }

    private String getContent() {
        return (null != mUrlConnection) ? readResponse() : null;
    }

    JSONObject getJSONContent() {
        return mJSONContent;
    }

    /**
     * Joins the body's lines into one string. A read error is logged and the text read so far is
     * returned, and that text may then fail to parse in the constructor.
     */
    private String readResponse() {
        StringBuilder content = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(mUrlConnection.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
                // keep the line breaks of the response
                content.append('\n');
            }
            in.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage() );
            FirebaseCrashlytics.getInstance().log(e.getMessage());
        }
        return content.toString();
    }
}
