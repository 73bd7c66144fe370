/*
 * Renders one app screen under Robolectric with native graphics and saves it as a PNG. The screen
 * class is loaded by its simple name, launched through ScreenHost, and waited on until its
 * RecyclerView has items. Then the main looper is idled and the window's decor view is drawn into
 * a bitmap.
 */
package com.teldeto.momolandbaam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the screen named by -Dscreen (default Audio359377) as the launcher does, with
 * Robolectric as the app's host, and writes a picture of its window to target/&lt;screen&gt;.png.
 * Remote tracks come from the stand-in media host, started first as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreen {
    @Test
    public void start() throws Exception {
        // The value must be a simple class name in com.teldeto.momolandbaam. Otherwise
        // Class.forName throws ClassNotFoundException, and asSubclass throws ClassCastException if
        // the class is not an Activity.
        String screen = System.getProperty("screen", "Audio359377");
        ScreenHost host = new ScreenHost();
        Activity activity = host.launch(Class.forName("com.teldeto.momolandbaam." + screen).asSubclass(Activity.class));
        // A feed is expanded on its worker thread: give the list a moment to fill, then a frame.
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Both checks are needed: the adapter may not be set yet, and an empty adapter means the
        // feed has not arrived.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View window = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap throws on a width or
        // height of zero.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        File file = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
