/*
 * Shared activation screen that shows the authorisation layout with a logo loaded by Picasso and
 * submits a code through LoginService. On success it opens the login screen and finishes itself,
 * so Back does not return here. On failure it stays open and shows the returned error in a dialog,
 * so the user can edit the code and try again.
 */
package com.pridavio.tractwms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

abstract class ActivityAuthoriseBase extends CommonMenuActivity {

    private static final String LOG_TAG = "ActivityAuthoriseBase";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorise);
        String imgURL = "https://cdn.example/images/logo.png";
        Picasso.get().load(imgURL).into((ImageView) findViewById(R.id.imgLogo));
    }

    // Send the authorisation code for activation of the tablet
    void activate(final String authorisationCode) {
        // Captured so the anonymous completion callback can build the Intent and the dialog with
        // this activity as their context.
        final Context context = this;
        LoginService.get().activate(this, authorisationCode, new DownloadTask.OnCompletion() {
            @Override
            public void onTransferCompleted(DownloadTask.Result result) {
                if (result.isOK()) {
                    // Now that we are successfully authorised, start the LoginActivity
                    startActivity(new Intent(context, ActivityLogin.class));
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setTitle(R.string.activation_failed).setMessage(result.getError())
                            .setPositiveButton(R.string.ok, null);
                    builder.create().show();
                }
            }
        });
    }
}
