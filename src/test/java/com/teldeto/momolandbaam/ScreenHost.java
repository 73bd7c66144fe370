/*
 * Gives screen tests one object that plays the system's part around an Activity and its services.
 * It keeps one instance per service class in a map keyed by class name, so the AudioService bound
 * in the constructor is the same instance that run later hands start intents to. The user-step
 * helpers all work on the controller that launch stores, so launch must come first; close and
 * recreate act on that same controller. Every step ends in run(), so the looper and any started
 * services have caught up before a test asserts.
 */
package com.teldeto.momolandbaam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.MediaHost;

/**
 * The host's part for a screen under Robolectric: media that accepts any data
 * source (there is no decoder), and the system's part for the services the app starts or binds
 * (each created once with Robolectric, handed its intents, its binder delivered to the
 * connection). Worker threads are real, so {@link #runUntil} lets the main looper run until the
 * app has done what it set out to. The screen tests' common steps (the stand-in's network, the
 * user's taps and dialogs on the last launched screen) are here too.
 */
final class ScreenHost {
    /**
     * Has to match the action of the screens' bind intent; an intent with any other action is
     * handed to its service's onStartCommand as a real start.
     */
    private static final String BIND_ACTION = "com.teldeto.momolandbaam.audio.action.START";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, which is the same whether the lookup starts from a Class or from an
     * intent's ComponentName.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Shared by all services and pre-incremented, so the start ids handed out are 1, 2, 3, …
     * across the whole host.
     */
    private int startId;
    /**
     * The last launched screen's controller; null before launch and after close.
     */
    private ActivityController<? extends Activity> screen;

    ScreenHost() {
        // Every source "decodes" as 3 s of audio, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The service the screens bind (BIND_AUTO_CREATE): its binder goes to their connection.
        Intent bind = new Intent(app, AudioService.class);
        // Creating the service here means AudioService exists, and its binder is registered for
        // its component, before any screen binds to it.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service(bind.getComponent()).onBind(bind));
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Goes through a ComponentName so the lookup shares the map with services reached through
        // intents.
        return (T) service(new ComponentName(app, type));
    }

    private Service service(ComponentName name) {
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                // The first lookup builds the service and runs onCreate; later lookups return that
                // instance unchanged.
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                // A component whose class can't be loaded surfaces as an IllegalStateException
                // with the lookup failure as its cause.
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    /** Launches a screen as the launcher does (what it starts is handed over by {@link #run}). */
    <T extends Activity> T launch(Class<T> screen) {
        // A MAIN intent with the LAUNCHER category, so the screen sees the same start a launcher
        // gives it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        // Taken all the way to visible, so views are attached and findViewById and performClick
        // work on them.
        ActivityController<T> launched = Robolectric.buildActivity(screen, intent).create().start().resume().visible();
        // Replaces any earlier screen without closing it.
        this.screen = launched;
        return launched.get();
    }

    /** The user leaves the last launched screen (if still open) and it is destroyed. */
    void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
            // Runs after destroy so intents the screen started while stopping still reach their
            // services.
            run();
        }
    }

    /**
     * Runs the main looper and hands each started service the intents sent to it. Robolectric
     * also lists the screens' bind intent (START) among them: binding starts nothing.
     */
    void run() {
        ShadowLooper.idleMainLooper();
        // Idles the looper after each intent, because a service's work can start further services;
        // the loop ends only when no started intent is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            if (!BIND_ACTION.equals(intent.getAction())) {
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Android's own managed dialogs, which Robolectric's Activity shadow replaces: a dialog is
     * prepared at every showDialog, and one still shown is saved with the screen's state and
     * restored (created and prepared again) when the screen is recreated.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The Activity this shadow is attached to; the reflector calls are made on it.
         */
        @RealObject private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct reflector calls Activity's own showDialog rather than the shadow's,
            // restoring Android's managed-dialog behaviour.
            return reflector(AndroidDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(AndroidDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(AndroidDialogs.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface AndroidDialogs {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void dismissDialog(int id);
            @Direct void removeDialog(int id);
        }
    }

    /** Runs until the condition holds (worker threads finish on their own time), for up to 10 s. */
    boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms sleep, about 10 s plus the time run takes; false means the
        // condition never held, and callers assert on it.
        for (int i = 0; i < 1000; i++) {
            run();
            // Checked after run, so results that worker threads post to the main looper count in
            // the same round.
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Starts the stand-in media host; the device's network takes the playlists' address (the README port) to it. */
    static MediaHost startMedia() throws IOException {
        MediaHost media = MediaHost.start(0, new File("stubs/media"));
        // The http.proxy* properties route plain HTTP through the host's port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(media.port()));
        // Emptied because the JVM's default non-proxy list covers localhost and 127.*, which would
        // send the playlists' loopback address straight to 8089.
        System.setProperty("http.nonProxyHosts", "");
        return media;
    }

    /** Stops the stand-in and gives the device its own network back. */
    static void stopMedia(MediaHost media) {
        media.stop();
        // All three are cleared so later tests connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    // The user's steps on the last launched screen.

    View row(int position) {
        // The row must be laid out: for a position with no bound view holder,
        // findViewHolderForAdapterPosition gives null.
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles of the first three rows. */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Always reads rows 0 to 2, so the list must show at least three rows.
        for (int i = 0; i < 3; i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** The text of a TextView inside the view, null while it is hidden. */
    static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Both INVISIBLE and GONE count as hidden.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    void click(int id) {
        click(screen.get().findViewById(id));
    }

    void click(View view) {
        view.performClick();
        run();
    }

    /** The user drags the seek bar to the position (ms). */
    void seek(int position) {
        SeekBar seekBar = screen.get().findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag does; the progress value is
        // the position in ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        run();
    }

    void menu(int id) {
        shadowOf(screen.get()).clickMenuItem(id);
        run();
    }

    /** The device turns: the last launched screen is recreated from its saved state. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T recreate() {
        // The controller saves state, destroys the screen and builds a new instance; the returned
        // Activity is the new one.
        return (T) screen.recreate().get();
    }

    /** A long press on the row, then the entry of its context menu. */
    void rowMenu(int position, String entry) {
        pick(position, entry);
        run();
    }

    /** As {@link #rowMenu}, before the main looper runs what the entry started. */
    void pick(int position, String entry) {
        // The long press opens the row's context menu, shown as an AlertDialog.
        row(position).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int item = 0;
        // Scans the menu's adapter by each item's string value; the entry must be present, or the
        // scan runs past the last item.
        while (!entry.equals(String.valueOf(menu.getAdapter().getItem(item)))) {
            item++;
        }
        menu.clickOnItem(item);
    }

    /** The user presses the latest dialog's OK. */
    void ok() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // run() lets whatever the OK handler started complete.
        run();
    }

    /** The latest dialog's message. */
    static String message() {
        // Reads the standard android.R.id.message view of the latest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The text the screen sent to share. */
    String shared() {
        // Takes the next activity the screen started and fails unless it is an ACTION_SEND.
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the track-info dialog (the screen's flag {@code showing} set) and gives its view. */
    View trackInfo(BooleanSupplier showing) throws InterruptedException {
        // The flag and an AlertDialog must both hold within runUntil's 10 s, or the assertion
        // fails.
        assertTrue(runUntil(() -> showing.getAsBoolean() && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    static void assertChecked(Menu options, int shuffle, int repeat) {
        // Both the shuffle item and the repeat item passed in must be checked.
        assertTrue(options.findItem(shuffle).isChecked());
        assertTrue(options.findItem(repeat).isChecked());
    }
}
