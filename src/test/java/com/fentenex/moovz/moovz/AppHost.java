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
    /** Screens shown, so that those of an earlier test (an earlier process) stop getting the app's events. */
    private static final List<Activity> shown = new ArrayList<>();

    private AppHost() {
    }

    /** The replacement back end on the port that BuildConfig.BASE_URL names, shared by the tests of one JVM. */
    public static synchronized BackendServer server() throws IOException {
        if (server == null) {
            server = BackendServer.start(Integer.getInteger("backend.port", BackendServer.DEFAULT_PORT));
            try {
                // the AWS SDK reads its regions (S3 of us-east-1: the replacement's S3 endpoint) from this file
                System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", server.s3RegionsFile().getPath());
            } catch (IOException e) {
                System.err.println("no S3 endpoint: " + e.getMessage());
            }
        }
        return server;
    }

    /** Creates the providers the manifest declares, as Android does at the process start (Robolectric does so lazily). */
    public static void startProcess() {
        // the screens of an earlier process are gone: they no longer get the events of the app's EventBus
        for (java.util.Iterator<Activity> it = shown.iterator(); it.hasNext(); ) {
            Activity old = it.next();
            if (old.getApplication() != RuntimeEnvironment.getApplication()) {
                stopEvents(old);
                it.remove();
            }
        }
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
        shown.add(controller.get());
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

    /** A screen that is gone (finished, or of an earlier process) and its pages get no more events. */
    private static void stopEvents(Activity activity) {
        org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
        if (bus.isRegistered(activity)) {
            bus.unregister(activity);
        }
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            for (androidx.fragment.app.Fragment page
                    : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (bus.isRegistered(page)) {
                    bus.unregister(page);
                }
            }
        }
    }

    /** Starts the activity that the given one started last, as the system would (a finished one stops getting events). */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        if (from.isFinishing()) {
            stopEvents(from);
        }
        // the system hands the new screen its own copy of the intent: the extras pass through a Parcel
        android.os.Parcel parcel = android.os.Parcel.obtain();
        next.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return show(Robolectric.buildActivity(expected, Intent.CREATOR.createFromParcel(parcel))).get();
    }

    /**
     * The user allows the location permissions and the device knows where it is; a screen that waits for the next fix
     * gets this one when its wait runs out (call {@link #passTime}).
     */
    public static void locate(double latitude, double longitude) {
        // each test is a new process, but the app keeps its location manager in static fields: an earlier test's one
        // would ask that test's location service
        try {
            java.lang.reflect.Field instance = com.fentenex.moovz.managers.LocationManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            if (MoovzBaseActivity.mDataManager != null) {
                java.lang.reflect.Field kept = com.fentenex.moovz.managers.DataManager.class.getDeclaredField("mLocationManager");
                kept.setAccessible(true);
                kept.set(MoovzBaseActivity.mDataManager, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location location = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        org.robolectric.shadows.ShadowLocationManager manager = shadowOf((android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE));
        manager.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        manager.setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, location);
    }

    /** Lets the given seconds pass on the main looper (timers, waits for a location fix). */
    public static void passTime(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    /** A second user's own chat client (plain Smack, resource "Moovz" as in the app), logged in with a token of the back end. */
    public static org.jivesoftware.smack.tcp.XMPPTCPConnection chatClient(stubserver.Store.User user) throws Exception {
        org.jivesoftware.smack.tcp.XMPPTCPConnection connection = new org.jivesoftware.smack.tcp.XMPPTCPConnection(
                org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration.builder()
                        .setXmppDomain(BackendServer.CHAT_DOMAIN)
                        .setHostAddress(java.net.InetAddress.getByName("127.0.0.1"))
                        .setPort(5222)
                        .setSecurityMode(org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.required)
                        .setUsernameAndPassword(user.id, server().chatLogin(user))
                        .setResource("Moovz")
                        .build());
        connection.connect().login();
        return connection;
    }

    /** Idles the main looper until the condition holds (answers of the back end arrive on worker threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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

    /** The texts of the visible text views under a view (e.g. a dialog's window), in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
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
