/*
 * Collects a tablet authorisation code and hands it to the base class for activation. onCreate
 * limits the field to six upper-case characters and attaches a watcher that keeps the Activate
 * button enabled only while the field holds text. The layout's button handler then reads the field
 * and calls activate.
 */
package com.pridavio.tractwms;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ActivityAuthorise extends ActivityAuthoriseBase {

    private TextView mActivate;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivate = findViewById(R.id.activate);
        // Disable the button when there is no text in the authorisation code field
        mActivate.setEnabled(false);
        EditText authCode = findViewById(R.id.authenticationCode);
        // Convert to upper case and accept 6 characters max
        final InputFilter filterAZ = new InputFilter.AllCaps();
        final InputFilter lengthFilter = new InputFilter.LengthFilter(6);
        // Filters run in array order, so text is upper-cased before the six-character cap is
        // applied, and longer pasted text is cut to fit.
        authCode.setFilters(new InputFilter[] { filterAZ, lengthFilter });
        authCode.addTextChangedListener(mAuthCodeWatcher);
    }
    
    // If the authorisation code is not empty, then enable the Activate button
    private TextWatcher mAuthCodeWatcher = new AfterTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            mActivate.setEnabled(s.length() > 0);
        }
    };
    
    // Send the authorisation code for activation of the tablet
    public void btnActivate(View view) {
        EditText edit_box = findViewById(R.id.authenticationCode);
        activate(edit_box.getText().toString());
    }
}
