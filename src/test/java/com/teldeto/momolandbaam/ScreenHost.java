package com.teldeto.momolandbaam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for a screen under Robolectric, and no more: media that accepts any data
 * source (there is no decoder), and the system's part for the services the app starts or binds
 * (each created once with Robolectric, handed its intents, its binder delivered to the
 * connection). Worker threads are real, so {@link #runUntil} lets the main looper run until the
 * app has done what it set out to.
 */
final class ScreenHost {
    private static final String BIND_ACTION = "com.teldeto.momolandbaam.audio.action.START";
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    private ActivityController<? extends Activity> screen;

    ScreenHost() {
        // Every source "decodes" as 3 s of audio, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The service the screens bind (BIND_AUTO_CREATE): its binder goes to their connection.
        Intent bind = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service(bind.getComponent()).onBind(bind));
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(new ComponentName(app, type));
    }

    private Service service(ComponentName name) {
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    /** Launches a screen as the launcher does (what it starts is handed over by {@link #run}). */
    <T extends Activity> T launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> launched = Robolectric.buildActivity(screen, intent).create().start().resume().visible();
        this.screen = launched;
        return launched.get();
    }

    /** The user leaves the last launched screen (if still open) and it is destroyed. */
    void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
            run();
        }
    }

    /**
     * Runs the main looper and hands each started service the intents sent to it. Robolectric
     * also lists the screens' bind intent (START) among them: binding starts nothing.
     */
    void run() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            if (!BIND_ACTION.equals(intent.getAction())) {
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Android prepares a managed dialog at every showDialog; Robolectric's Activity shadow only
     * when it creates it. The host behaves as Android does.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                        ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }

    /** Runs until the condition holds (worker threads finish on their own time), for up to 10 s. */
    boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
