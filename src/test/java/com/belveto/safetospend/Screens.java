/*
 * Test helpers that reach code-built screens by their visible text or view type instead of
 * resource ids. Lookups search the view tree depth-first in child order and return the first
 * match. tap clicks the match and then drains the main looper, so dialogs, toasts and saves
 * triggered by the click exist before the next assertion.
 */
package com.belveto.safetospend;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

/** Finds and taps the views that the screens build in code, as a user would. */
final class Screens {
    private Screens() { }

    /**
     * Reads a string resource in the test's current locale, so assertions follow the same
     * translation as the screens.
     */
    static String s(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    static void idle() {
        // Runs every task already queued on the main looper. Delayed tasks not yet due stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View root, String text) {
        View v = find(root, text, true);
        // Fails with the text that could not be found instead of throwing a null pointer
        // exception.
        assertNotNull("no tappable " + text, v);
        v.performClick();
        idle();
    }

    /** The first TextView showing `text` (or `text · …`); when clickable, its nearest ancestor with a click listener. */
    static View find(View v, String text, boolean clickable) {
        if (v instanceof TextView) {
            String shown = ((TextView) v).getText().toString();
            // "Label · detail" also matches "Label", so a row showing a value can be tapped by its
            // label alone.
            if (shown.equals(text) || shown.startsWith(text + " · ")) {
                if (!clickable) return v;
                // Climbs from the TextView up through its View parents to the first one with a
                // click listener. If none has one, the search goes on with the rest of the tree.
                for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) if (p.hasOnClickListeners()) return p;
            }
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text, clickable);
            if (f != null) return f;
        }
        return null;
    }

    static View find(View v, Class<?> type) {
        // The root itself is checked first, then each child subtree in order.
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }
}
