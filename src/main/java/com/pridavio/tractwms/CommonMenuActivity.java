/*
 * Serves as the base for the app's screens: it closes the screen when a matching directive is
 * pending and supplies a shared options menu and list setup. Directives are checked on resume and
 * again whenever NotificationCenter reports a "directive" notification. The activity hears those
 * notifications only between onResume and onPause. mFinishOn selects which directives close the
 * screen, and subclasses can replace it after super.onCreate.
 */
package com.pridavio.tractwms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;

abstract class CommonMenuActivity extends AppCompatActivity implements Observer {
    /**
     * These values serve both as item ids and as menu order, so the large numbers place the shared
     * items after entries with smaller order values.
     */
    static final int MENU_ITEM_ABOUT = 99999;
    static final int MENU_ITEM_CONNECTION = 99992;
    static final int MENU_ITEM_LOGOUT = 99995;
    static final int MENU_ITEM_MESSAGES = 99997;
    static final int MENU_ITEM_PRIVACY_POLICY = 99996;
    static final int MENU_ITEM_SCANNER = 99993;
    static final int MENU_ITEM_SETTINGS = 99991;
    static final int MENU_ITEM_VERSION = 99998;
    static final int MENU_ITEM_VOICE_PROMPTS = 99994;
    private final static String PRIVACY_POLICY_URL =
            "http://www.warehouse-app.example/html/privacy_policy.html";
    /**
     * Starts empty and is set to DIE_DIE_DIE in onCreate, so before then no directive finishes the
     * activity.
     */
    protected EnumSet<WappieMessagingService.Directive> mFinishOn =
            EnumSet.noneOf(WappieMessagingService.Directive.class);
    protected boolean mActivityVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFinishOn = EnumSet.of(WappieMessagingService.Directive.DIE_DIE_DIE);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivityVisible = true;
        // Checking before registering catches directives that arrived while the screen was paused,
        // and a screen about to finish never registers.
        if (anyPendingFinishableDirectives()) {
            finish();
        }
        else {
            NotificationCenter.get().addObserver("directive", this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivityVisible = false;
        // Unregistering here means update() only runs while the screen is visible.
        NotificationCenter.get().deleteObserver(this);
    }
    /**
     * Intersects the pending directives with mFinishOn; e.g. a pending DIE_DIE_DIE with the
     * default mFinishOn leaves a nonempty set and returns true.
     */
    boolean anyPendingFinishableDirectives() {
        EnumSet<WappieMessagingService.Directive> pending = WappieMessagingService.getPendingDirectives();
        pending.retainAll(mFinishOn);
        return !pending.isEmpty();
    }
    @Override
    public void update(Observable observable, Object data) {
        // Only the "directive" notification is acted on; any other name is ignored.
        switch ((String) data) {
            case "directive":
                if (anyPendingFinishableDirectives()) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // The settings, voice prompts and about entries use id 0, so onOptionsItemSelected has no
        // case of its own for them.
        SubMenu subMenuSettings = menu.addSubMenu(0, 0, MENU_ITEM_SETTINGS, R.string.title_activity_settings);
        menu.add(0, CommonMenuActivity.MENU_ITEM_MESSAGES, MENU_ITEM_MESSAGES, R.string.messages);
        subMenuSettings.add(0, CommonMenuActivity.MENU_ITEM_SCANNER, MENU_ITEM_SCANNER, R.string.scanner);
        subMenuSettings.add(0, 0, MENU_ITEM_VOICE_PROMPTS, R.string.voice_prompts);
        subMenuSettings.add(0, CommonMenuActivity.MENU_ITEM_CONNECTION, MENU_ITEM_CONNECTION, R.string.connection);
        menu.add(0, CommonMenuActivity.MENU_ITEM_LOGOUT, MENU_ITEM_LOGOUT, R.string.logout);
        menu.add(0, CommonMenuActivity.MENU_ITEM_PRIVACY_POLICY, MENU_ITEM_PRIVACY_POLICY, R.string.privacy_policy);

        SubMenu subMenu = menu.addSubMenu(0, 0, MENU_ITEM_ABOUT, R.string.menu_item_about);
        MenuItem mi = subMenu.add(0, 0, MENU_ITEM_VERSION, "TRACT Storeman Version: " + BuildConfig.VERSION_NAME);
        // Disabled so that the version line is shown but cannot be chosen.
        mi.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_CONNECTION: {
                Intent intent = new Intent(this, ActivitySettings.class);
                startActivity(intent);
                return true;
            }
            case MENU_ITEM_PRIVACY_POLICY: {
                WebView web = new WebView(this);
                web.loadUrl(PRIVACY_POLICY_URL);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.privacyPolicy_Title)
                        .setView(web)
                        .setNeutralButton(R.string.ok, null)
                        .show();
                return true;
            }
            case MENU_ITEM_LOGOUT: {
                logout();
                return true;
            }
            case MENU_ITEM_MESSAGES: {
                showMessages();
                return true;
            }
            case MENU_ITEM_SCANNER: {
                Intent intent = new Intent(this, ActivityBluetoothScanner.class);
                startActivity(intent);
                return true;
            }
            // The action bar's home arrow behaves like the back button.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Once the server confirms, the login screen shows with the screens behind it closed.
     */
    void logout() {
        final Context context = this;
        LoginService.get().logout(this, new DownloadTask.OnCompletion() {
            @Override
            public void onTransferCompleted(DownloadTask.Result result) {
                if (result.isOK()) {
                    startActivity(new Intent(context, ActivityLogin.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.error)
                            .setMessage(result.getError())
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        });
    }

    void showMessages() {
        try {
            Intent intent = new Intent(this, MessageActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a RecyclerView with this id in the current layout, so call it after setContentView.
     * It builds a vertical, non-reversed list with dividers and returns the view for further
     * setup.
     */
    RecyclerView createRecyclerView(int recyclerViewId,
                                    RecyclerView.Adapter adapter) {
        RecyclerView recyclerView = findViewById(recyclerViewId);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(
                this, layoutManager.getOrientation()));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }
}
