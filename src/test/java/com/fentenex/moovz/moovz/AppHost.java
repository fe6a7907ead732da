package com.fentenex.moovz.moovz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.facebook.internal.FacebookInitProvider;

import air.com.interactech.moovz.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/** Test host: the replacement back end, screens started as Android starts them, and what a screen shows. */
public final class AppHost {

    private static BackendServer server;

    private AppHost() {
    }

    /** The replacement back end on the port that BuildConfig.BASE_URL names, shared by the tests of one JVM. */
    public static synchronized BackendServer server() throws IOException {
        if (server == null) {
            server = BackendServer.start(Integer.getInteger("backend.port", BackendServer.DEFAULT_PORT));
        }
        return server;
    }

    /** Creates the providers the manifest declares, as Android does at the process start (Robolectric does so lazily). */
    public static void startProcess() {
        // the system keeps the battery state as a sticky broadcast
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Robolectric.setupContentProvider(InitializationProvider.class, "air.com.interactech.moovz.androidx-startup");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "air.com.interactech.moovz.FacebookInitProvider");
    }

    /** Starts the manifest's launcher activity with the launcher intent. */
    public static ActivityController<MainActivity> launch() {
        startProcess();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return show(Robolectric.buildActivity(MainActivity.class, intent));
    }

    /** Runs an activity through its start as Android does: one that finishes in onCreate goes no further. */
    public static <T extends Activity> ActivityController<T> show(ActivityController<T> controller) {
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    /**
     * Signs in as a user does: the account is stored on the back end, the login screen gets the e-mail and password,
     * its button is pressed, and the screen it opens (MainActivity) is started. Returns that screen.
     */
    public static MainActivity signIn(String email, String password, String nickname) throws IOException {
        server().addUser(email, password, nickname);
        startProcess();
        LogInActivity login = show(Robolectric.buildActivity(LogInActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))).get();
        ((TextView) login.findViewById(R.id.login_mail)).setText(email);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_login).performClick();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            return shadowOf(login).peekNextStartedActivity() != null;
        });
        return follow(login, MainActivity.class);
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return show(Robolectric.buildActivity(expected, next)).get();
    }

    /** Idles the main looper until the condition holds (answers of the back end arrive on worker threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** The texts of the visible text views of a screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }
}
