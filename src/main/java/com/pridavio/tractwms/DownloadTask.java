/*
 * Runs one JSON upload off the main thread and reports back on it. The constructor can build a
 * progress dialog that can't be cancelled, and onPreExecute shows it. doInBackground posts through
 * UtilsIO and turns the outcome into a Result keyed by the error field. onPostExecute dismisses
 * the dialog and passes the Result to the OnCompletion callback.
 */
package com.pridavio.tractwms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class DownloadTask extends AsyncTask<DownloadTask.Params, Integer, DownloadTask.Result>
{
    private static final String LOG_TAG = "DownloadTask";

    /**
     * Called from doInBackground, so on the worker thread, and only when the server's response has
     * no error.
     */
    interface OnConnection
    {
        void processResponse(UploadResult response);
    }

    interface OnCompletion
    {
        void onTransferCompleted(Result result);
    }

    static class Params
    {
        final String mUrlStr;
        final Map<String, String> mHeaders;
        final JSONObject mJSONObject;
        final OnConnection mOnConnection;

        Params(String urlStr, Map<String, String> headers, JSONObject JSONObject, OnConnection onConnection)
        {
            mUrlStr = urlStr;
            mHeaders = headers;
            mJSONObject = JSONObject;
            mOnConnection = onConnection;
        }
    }

    /**
     * A map holding the error field. A missing or empty error counts as success, so Result(null)
     * and Result("") are both OK.
     */
    static class Result extends HashMap<String, String>
    {
        Result()
        {}

        Result(String error)
        {
            if (error != null)
                put(DownloadJSON.ERROR, error);
        }

        boolean isOK()
        {
            String error = getError();

            return error == null || error.isEmpty();
        }

        String getError()
        {
            return get(DownloadJSON.ERROR);
        }
    }

    private final OnCompletion mOnCompletion;
    private final ProgressDialog mProgressDialog;

    /**
     * Static, so it covers all tasks: while one task is uploading, another returns the
     * not-connected message at once instead of waiting.
     */
    private static boolean mDoingInBackground = false;

    static void skipping(String message, String logdata)
    {
    }

    DownloadTask(Context context, String title, String message, OnCompletion onCompletion)
    {
        mOnCompletion = onCompletion;
        DB.open(context);

        // With no title, no dialog is created and the task runs without visible progress.
        if (title != null)
        {
            ProgressDialog progressDialog = new ProgressDialog(context);
            mProgressDialog = progressDialog;

            if (context instanceof Activity)
                progressDialog.setOwnerActivity((Activity)context);

            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            // The dialog can't be cancelled, so it stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
        }
        else
            mProgressDialog = null;
    }

    @Override
    protected void onPreExecute()
    {
        if (mProgressDialog != null)
            mProgressDialog.show();
    }

    @Override
    protected synchronized Result doInBackground(Params... paramsArray)
    {
        if (mDoingInBackground || !isConnected())
            return new Result(AppWappie.getAppContext().getString(R.string.xfertask_not_connected));

        mDoingInBackground = true;
        Params params = paramsArray[0];
        UploadResult uploadResult = UtilsIO.uploadJSON(params.mUrlStr, params.mHeaders, params.mJSONObject);
        String error = null;

        // An upload failure becomes the download_failed text, and a null JSON content becomes
        // "Internal error". Otherwise the response's own error field is used; a missing field
        // gives an empty string, which counts as success.
        if (!uploadResult.isOK())
        {
            error = AppWappie.getAppContext().getString(R.string.download_failed);
        }
        else
        {
            JSONObject response = uploadResult.getJSONContent();

            if (response != null)
            {
                error = response.optString(DownloadJSON.ERROR);

                if (error == null || error.isEmpty())
                {
                    if (params.mOnConnection != null)
                        params.mOnConnection.processResponse(uploadResult);
                }
            }
            else
            {
                error = "Internal error";
            }
        }

        // Cleared before returning so that the next task is not turned away; Result(error) then
        // records the error, if there is one.
        mDoingInBackground = false;
        return new Result(error);
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
    }

    @Override
    protected void onPostExecute(Result result)
    {
        // The dialog is dismissed only if it has an owner activity that is not finishing. An owner
        // is set only when the constructor's context was an Activity.
        if (mProgressDialog != null)
        {
            Activity ownerActivity = mProgressDialog.getOwnerActivity();
            if (ownerActivity != null)
            {
                if (!ownerActivity.isFinishing())
                    mProgressDialog.dismiss();
            }
        }

        // A null result is replaced by an empty, successful Result, so the callback never receives
        // null.
        if (mOnCompletion != null)
            mOnCompletion.onTransferCompleted((result == null) ? new Result() : result);
    }

    /**
     * True while the active network is connected or connecting; false when there is no active
     * network.
     */
    private boolean isConnected()
    {
        ConnectivityManager cm = (ConnectivityManager)AppWappie.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return (networkInfo != null) && networkInfo.isConnectedOrConnecting();
    }
}
