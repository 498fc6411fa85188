package com.garsanix.browser_module;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Starts the browser in its host, Robolectric: no test, the README's start command. Prints the open
 * tabs and writes what the browser's layers show to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ShadowChoreographer.setPaused(true);
        VRBrowserActivity activity = Robolectric.buildActivity(VRBrowserActivity.class).setup().get();
        TestHost.run(Duration.ofSeconds(4));
        Field controllerField = VRBrowserActivity.class.getDeclaredField("browserController");
        controllerField.setAccessible(true);
        Field tabsField = BrowserController.class.getDeclaredField("tabs");
        tabsField.setAccessible(true);
        for (BrowserController.Tab tab : (List<BrowserController.Tab>) tabsField.get(controllerField.get(activity))) {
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
