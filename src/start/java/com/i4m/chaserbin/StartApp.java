package com.i4m.chaserbin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.i4m.chaserbin.stubs.EcuStub;
import com.i4m.chaserbin.stubs.HoldingsStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host does here, under Robolectric: brings up the ECU stand-in and the
 * holdings server replacement from stubs/, points the app's settings at them, launches the home
 * screen and writes what it shows to target/home.png. Asserts nothing; run by the README's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        EcuStub ecu = Pages.startEcu(1200, 1210, 1190, 1200);
        HoldingsStub server = new HoldingsStub();
        Pages.prefs().edit()
                .putString("holdingsUrl", server.url())
                .putString("uploadUrl", server.url())
                .commit();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The home screen is in target/home.png");

        ecu.stop();
        server.stop();
    }
}
