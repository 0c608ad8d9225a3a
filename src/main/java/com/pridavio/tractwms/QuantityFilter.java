package com.pridavio.tractwms;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

// allow a maximum of 3 decimal places
class QuantityFilter implements InputFilter {
    private Pattern mPattern;
    public QuantityFilter() {
        // Digits, then an optional point with up to three digits, e.g. "12.345" and "." match but
        // "1.2345" does not; an empty field also matches.
        mPattern = Pattern.compile("\\d*(\\.\\d{0,3})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // source: the current string being inserted
        // dest:  data already present

        StringBuilder builder = new StringBuilder(dest);
        // Checks the text as it would look after the edit, not just the inserted part.
        builder.replace(dstart, dend, source.subSequence(start, end).toString());
        if (mPattern.matcher(builder).matches())
            return null; // accept the data being offered
        else
            return ""; // reject it
    }
}
