/*
 * The launcher. A tablet with no client yet goes to activation; a pending LOGOUT directive logs
 * the stored user out; a stored user goes straight to the deliveries list. Otherwise it shows the
 * login form, titled with the store name that activation stored, and a successful login opens the
 * deliveries list while a failure shows the error in a dialog.
 */
package com.pridavio.tractwms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class ActivityLogin extends CommonMenuActivity {

    private static final String LOG_TAG = "ActivityLogin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginService ls = LoginService.get();

        if (!ls.isClientConnected()) {
            startActivity(new Intent(this, ActivityAuthorise.class));
            finish();
            return;
        }

        // A "logout" push leaves this pending; the user must log in again.
        if (WappieMessagingService.isPending(WappieMessagingService.Directive.LOGOUT)) {
            WappieMessagingService.removePendingDirective(WappieMessagingService.Directive.LOGOUT);
            ls.logout(this, null);
        } else if (ls.isLoggedIn()) {
            showDeliveries();
            return;
        }

        setContentView(R.layout.activity_login);
        setTitle(ls.getStoreName());
    }

    public void btnLogin(View view) {
        String userId = ((EditText) findViewById(R.id.userId)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        final Context context = this;
        LoginService.get().login(this, userId, password, new DownloadTask.OnCompletion() {
            @Override
            public void onTransferCompleted(DownloadTask.Result result) {
                if (result.isOK() && LoginService.get().isLoggedIn()) {
                    showDeliveries();
                } else {
                    // An OK reply without login details leaves nobody logged in.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.login_failed)
                            .setMessage(result.isOK() ? getString(R.string.login_failed) : result.getError())
                            .setPositiveButton(R.string.ok, null)
                            .create().show();
                }
            }
        });
    }

    private void showDeliveries() {
        startActivity(new Intent(this, ActivityGoodsInwards.class));
        finish();
    }
}
