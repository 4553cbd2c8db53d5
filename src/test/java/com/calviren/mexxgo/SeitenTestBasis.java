/*
 * Shared helpers for screen tests on the real MainActivity. They find views by their exact visible
 * text, depth-first, skipping hidden subtrees and input fields; tap them and run the main looper
 * until idle; and swipe a row left with raw touch events. Subclasses set a and db before using
 * them.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/** Gemeinsame Hilfen der Seiten-Tests (ohne Stand-in): Ansichten nach ihrem sichtbaren Text finden,
 *  antippen und nach links wischen. */
abstract class SeitenTestBasis {
    /**
     * Set by the subclass before any helper runs; wurzel reads its content view.
     */
    MainActivity a;
    MXDatenbank db;

    View wurzel() { return a.findViewById(android.R.id.content); }

    /**
     * Runs the tasks waiting on the main looper, so that a tap's effects are visible before the
     * next assertion.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void klick(String text) {
        View v = klickbar(wurzel(), text);
        // On failure the message lists every text on screen, which shows what was shown instead.
        assertNotNull("nicht gefunden: " + text + " in " + texte(wurzel()), v);
        v.performClick();
        idle();
    }

    /** Wischt die Zeile nach links. */
    static void wische(View z) {
        long t = SystemClock.uptimeMillis();
        // Down at x 600, moves to 400 and 200, up at 200, all at y 50 and one timestamp: a
        // 400-pixel swipe to the left.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 600}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
            MotionEvent m = MotionEvent.obtain(t, t, e[0], e[1], 50, 0);
            z.dispatchTouchEvent(m);
            m.recycle();
        }
        idle();
    }

    /** Der nächste antippbare Vorfahr (oder sie selbst) der ersten Textansicht mit genau diesem Text, die einen hat. */
    static View klickbar(View v, String text) {
        // A view that is not visible hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) return null;
        // On a match, the search climbs to the nearest ancestor with a click listener. If none has
        // one, the search goes on with later siblings.
        if (v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString()))
            for (View w = v; w != null; w = w.getParent() instanceof View ? (View) w.getParent() : null)
                if (w.hasOnClickListeners()) return w;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View k = klickbar(((ViewGroup) v).getChildAt(i), text);
                if (k != null) return k;
            }
        return null;
    }

    static String texte(View v) {
        // Lists texts in tree order, each followed by "|". It includes input fields and hidden
        // views, since it serves only for failure messages.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texte(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static TextView textView(View v, String text) {
        // Same search as klickbar, but it returns the matching TextView itself, and a null view
        // gives null.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = textView(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }
}
