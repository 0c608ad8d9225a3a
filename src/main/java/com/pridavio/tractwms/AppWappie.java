/*
 * The Application class named in the manifest. It keeps the application context for code that
 * has none of its own, holds the row colours shared by the list adapters, and opens the database
 * before any screen starts.
 */
package com.pridavio.tractwms;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;

public class AppWappie extends Application {

    private static Context mAppContext;

    /**
     * Indexed [state][position % 2]: state 0 is a plain row, 1 a completed line and 2 an adjusted
     * line; each pair is the colour and a slightly darker copy for odd rows.
     */
    static final int[][] backgroundColors = {
            Utils.colorPair(Color.WHITE, 92),
            Utils.colorPair(Color.rgb(200, 240, 200), 92),
            Utils.colorPair(Color.rgb(255, 225, 170), 92),
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
        DB.open(this);
    }

    static Context getAppContext() {
        return mAppContext;
    }
}
