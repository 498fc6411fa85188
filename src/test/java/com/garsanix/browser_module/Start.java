package com.garsanix.browser_module;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the browser in its host, Robolectric: no test, the README's start command. Prints the open
 * tabs and writes what the browser's layers show to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        RunningBrowser running = RunningBrowser.firstStart();
        VRBrowserActivity activity = running.activity;
        for (BrowserController.Tab tab : running.tabs()) {
            System.out.println("Tab: " + tab.getUrl());
        }
        // The layers are drawn into the GL view's texture on a phone; here they are drawn directly
        View layers = activity.findViewById(R.id.browserLayersLayout);
        Bitmap bitmap = Bitmap.createBitmap(layers.getWidth(), layers.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff000000);
        layers.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}
