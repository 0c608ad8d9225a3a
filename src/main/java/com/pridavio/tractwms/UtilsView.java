package com.pridavio.tractwms;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

class UtilsView {

    private UtilsView() {}
    
    // An empty field counts as the lower limit
    static boolean checkLimits(EditText editText, String s, boolean isLower, int lo, int hi) {
        // Integer.valueOf keeps both branches boxed so an unparsable string stays null.
        return checkLimits(editText, s.isEmpty() ? Integer.valueOf(lo) : Utils.string2int(s), lo, hi);
    }
    
    /**
     * Both bounds are inclusive; null fails and marks the field with the warning border.
     */
    static boolean checkLimits(EditText editText, Integer i, int lo, int hi) {
        setViewBorder(editText, i != null && i >= lo && i <= hi);
        return i != null && i >= lo && i <= hi;
    }

    // An empty field counts as the lower limit, or as just below it when it's not the lower field
    static boolean checkLimits(EditText editText, String s, boolean isLower, double lo, double hi) {
        // An empty upper field becomes lo - 1, which is below range and so fails; an empty lower
        // field passes as lo.
        Double d = s.isEmpty() ? Double.valueOf(isLower ? lo : lo - 1) : Utils.string2double(s);

        return checkLimits(editText, d, lo, hi);
    }
    
    static boolean checkLimits(EditText editText, Double d, double lo, double hi) {
        boolean okay = d != null && d >= lo && d <= hi;
        setViewBorder(editText, okay);
        return okay;
    }

    /**
     * Swaps the whole background, so any other background on the view is replaced.
     */
    static void setViewBorder(View v, boolean good) {
        Drawable background = AppWappie.getAppContext().getResources().getDrawable(good ? R.drawable.edittext_border : R.drawable.edittext_warning_border);
        v.setBackground(background);
    }
}
