/*
 * Launches the splash screen, follows the intent it starts to the login screen, and writes that
 * screen into two files under target. The text file begins with the activity's simple name,
 * followed by every visible text that texts finds in a depth-first walk of the decor view, so
 * texts appear in layout order. The picture is the same decor view drawn into a bitmap and saved
 * as PNG. Native graphics mode is what lets draw rasterise real pixels into that bitmap.
 */
package com.bratavik.hyr.manager.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratavik.hyr.manager.main.ui.LoginActivity;
import com.bratavik.hyr.manager.main.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The README's start command: the app from its launcher, against the server stand-in on loopback;
 * what the first screen shows goes to target/start-screen.txt and its picture to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {

    /**
     * A view that is not VISIBLE returns before the children loop, so its whole subtree is
     * skipped. A TextView with empty text prints its hint in brackets instead, so an empty input
     * field still shows what it asks for.
     */
    private static void texts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void showsTheFirstScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Builds the login screen from the very intent the splash started, so any extras the
        // splash put in it reach the screen.
        Activity first = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        View screen = first.getWindow().getDecorView();
        PrintWriter out = new PrintWriter("target/start-screen.txt", "UTF-8");
        out.println(first.getClass().getSimpleName());
        texts(screen, out);
        out.close();
        // The size is taken from the decor view after setup has laid it out; a zero width or
        // height would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        FileOutputStream png = new FileOutputStream("target/start-screen.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
    }
}
