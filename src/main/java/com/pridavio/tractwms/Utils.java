/*
 * Static helpers shared by the app: null-defaulting, number parsing that returns null instead of
 * throwing, number and date formatting, a colour-shading helper, and read/write access to the
 * default shared preferences through the application context from AppWappie.
 */
package com.pridavio.tractwms;

import android.graphics.Color;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

class Utils {

    private Utils() {}

    /**
     * Returns {color, shaded color}, where the second has its HSV value multiplied by scale
     * percent; for example, scale 50 halves the brightness and keeps the hue and saturation. The
     * float division keeps scales below 100 from rounding to zero.
     */
    static int[] colorPair(int color, int scale) {

        float components[] = new float[3];

        int[] colors = new int[2];
        colors[0] = color;
        Color.colorToHSV(color, components);
        components[2] *= scale / 100f;
        colors[1] = Color.HSVToColor(components);
        return colors;
    }
    
    /**
     * Falls back to the first extra argument, or to the text "null" when none is given; that
     * fallback is returned as is, even if it is null too.
     */
    static String ifnull(String s, String... vargs) {
        
        if (s == null) {
            if (vargs.length > 0) {
                s = vargs[0];
            } else {
                s = "null";
            }
        }
        
        return s;
    }

    /**
     * Needs at least one argument: the first is the value and the second is the fallback. With no
     * fallback, a null value becomes 0.
     */
    static Integer ifnull(Integer... vargs) {
        
        Integer i = vargs[0];
        
        if (i != null) {
            return i;
        } else if (vargs.length > 1) {
            return vargs[1].intValue();
        } else {
            return 0;
        }
    }

    /**
     * Needs at least one argument, as for the Integer version; with no fallback, a null value
     * becomes 0.0.
     */
    static Double ifnull(Double... vargs) {
        
        Double d = vargs[0];
        
        if (d != null) {
            return d;
        } else if (vargs.length > 1) {
            return vargs[1].doubleValue();
        } else {
            return 0.0;
        }
    }

    private static String twoDP(double d) {
        return String.format("%.2f", d);
    }

    /**
     * Whole values print without decimals and others with two, e.g. 3.0 gives "3" and 2.5 gives
     * "2.50". The two-decimal form follows the default locale's decimal separator.
     */
    static String fmtNum(Double d) {
        
        return  d == null ? null : d == d.longValue() ? Long.toString(d.longValue()) : twoDP(d);
    }

    static Calendar string2calendar(String s) {
        
        Calendar calendar = null;
        
        // Any text starting with "0", such as "0000-00-00", yields null without parsing.
        if (s != null && !s.startsWith("0")) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                df.parse(s);
                // The value returned by parse is discarded; the formatter's own calendar holds the
                // parsed fields afterwards. Any parse failure is swallowed and leaves null.
                calendar = df.getCalendar();
            } catch (Exception e) {}
        }
        
        return calendar;
    }
    
    static String date2string(Date date, String fmt) {
        
        String result = null;
        
        if (date != null) {
            try {
                // An invalid pattern throws, which is caught and yields null.
                result = new SimpleDateFormat(fmt).format(date);
            } catch (Exception e) {}
        }
        
        return result;
    }

    static String date2string(Date date) {
        return date2string(date, "EEEE d MMMM");   // Monday 1 January
    }
        
    /**
     * Unparsable text, including null, gives null rather than an exception.
     */
    static Integer string2int(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Double string2double(String s) {
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * apply() writes asynchronously, so the call returns before the value reaches disk.
     */
    static void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(AppWappie.getAppContext()).edit().putBoolean(key, value).apply();
    }

    static void setPreference(String key, Set<String> values) {
        PreferenceManager.getDefaultSharedPreferences(AppWappie.getAppContext()).edit().putStringSet(key, values).apply();
    }

    static Set<String> getStringSetPreference(String key) {
        // Returns null when the key has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(AppWappie.getAppContext()).getStringSet(key, null);
    }
}
