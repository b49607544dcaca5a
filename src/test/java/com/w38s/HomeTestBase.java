/*
 * Gives each test a fresh temporary copy of the store and starts a StubServer on it, so store
 * writes never leak between tests. The server's base URL is saved in the "settings" prefs under
 * base_url before any activity is built, so start() must only run after startServer. The remaining
 * helpers read state back: await pumps the main looper, texts walks a view tree, dialogText reads
 * the latest dialog and lastGet reads the params the server recorded.
 */
package com.w38s;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.w38s.stub.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stub server on a copy of the store (-Dstore=FILE, else the sample) and HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeTestBase {
    protected StubServer server;
    protected File store;
    /**
     * Set only by start(); null until a test calls it. A second start() replaces both fields, and
     * the earlier activity is not destroyed here.
     */
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity activity;

    @Before
    public void startServer() throws Exception {
        store = File.createTempFile("store", ".json");
        store.deleteOnExit();
        // The system property "store" picks the source file, with a path relative to the working
        // directory. REPLACE_EXISTING is needed because createTempFile has already created the
        // target, and Files.copy would otherwise throw FileAlreadyExistsException.
        Files.copy(Paths.get(System.getProperty("store", "stubs/server/store.json")), store.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new StubServer(store);
        // Tests build expected URLs as this value plus a path, because the returned base ends in
        // "/".
        prefs().edit().putString("base_url", server.start()).apply();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE. Every helper reads and writes this same prefs file,
        // which persists across start() calls within a test.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    /** Sets a top-level section of the store. */
    protected void storeSection(String name, Object value) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
        // With org.json, put with null removes the section, so StubServer will no longer answer
        // it. JSONObject.NULL instead keeps the key with a null value.
        data.put(name, value);
        Files.write(store.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected HomeActivity start() {
        // setup() drives create, start, resume and visible. Each call builds a brand-new activity
        // from the current prefs and store.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper until the condition holds (bounded), and asserts it. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 150 rounds. Each round sleeps 20 ms of real time, so the server thread can
        // answer, and advances the looper 100 ms of fake time. That is about 3 s real and 15 s
        // fake in total.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A condition still false after the last round fails here with AssertionError.
        assertTrue(condition.getAsBoolean());
    }

    /** The texts of the latest dialog shown, or "" when none is showing. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Texts are joined with "|", giving for example a sheet title followed by its button
        // label.
        return dialog == null || !dialog.isShowing() ? "" : String.join("|", texts(dialog.getWindow().getDecorView()));
    }

    /** The request params of the last POST /get. */
    protected String lastGet() {
        // The map's toString has the form {key=value, ...}, which is why tests search it for
        // "latitude=-6.2". It gives "{}" when no /get has been made yet.
        return server.lastParams("get").toString();
    }

    /** Every text shown in the view tree, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // An INVISIBLE or GONE view prunes its whole subtree. The ancestors of the view passed in
        // are not checked.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are skipped. A parent's text comes before those of its children (depth-first
        // order).
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
