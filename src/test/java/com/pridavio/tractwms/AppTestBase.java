package com.pridavio.tractwms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import dbserver.StubDbServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host side of the tests: the app runs from its Application class against a fresh stand-in
 * server, with requests run in line and their results delivered by idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    StubDbServer server;
    AppWappie app;

    @Before
    public void startHost() throws Exception {
        server = StubDbServer.start("stubs/dbserver/data.json", 0);
        System.setProperty(DownloadJSON.DBSERVER_PROPERTY, "http://127.0.0.1:" + server.port());
        resetSingletons();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pridavio.tractwms.com.squareup.picasso");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (AppWappie) RuntimeEnvironment.getApplication();
    }

    /** The app's singletons outlive one application, as they would a restart. */
    static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] { LoginService.class, NotificationCenter.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    @After
    public void stopHost() {
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Activates the tablet with the data file's code and logs its storeman in. */
    void activateAndLogin() {
        LoginService.get().activate(app, "ABC123", null);
        idle();
        LoginService.get().login(app, "storeman", "secret", null);
        idle();
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    boolean warned(View view) {
        Drawable warning = app.getDrawable(R.drawable.edittext_warning_border);
        return view.getBackground().getConstantState() == warning.getConstantState();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
