/*
 * Resolves the package's launch intent to its Activity class and runs it through Robolectric's
 * setup lifecycle on an 822×1782 px screen. That size follows from 411×891 dp at xhdpi's 2×
 * density. It draws the window's decor view into a PNG, then walks the view tree depth-first to
 * print each visible non-empty text, and finally prints the latest toast, if any.
 */
package com.belveto.safetospend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: launches the manifest's launcher activity under Robolectric, writes a picture
 * of its screen to target/launch.png and prints the texts shown. Run with
 * {@code mvn -B test -Dtest=LaunchApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher component is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, resume and visibility, so the views are laid out and sized
        // before drawing.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there or FileOutputStream throws.
        File out = new File("target/launch.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Launched " + type.getSimpleName() + ", screenshot " + out.getAbsolutePath());
        printTexts(screen);
        // Returns null when no toast was shown during launch.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("Toast: " + toast);
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view stops the recursion, so texts inside hidden containers are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
