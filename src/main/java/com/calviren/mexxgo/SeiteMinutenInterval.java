/*
 * Offers five fixed minute steps, marks the one the `Ziel` currently reports, and passes the
 * tapped value back to it before returning.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Auswahl des Minuten-Rasters (1/5/10/15/30). */
class SeiteMinutenInterval extends Seite {
    /**
     * `wert` supplies the current value to mark, and `setzen` receives the chosen minutes.
     */
    interface Ziel {
        int wert();
        void setzen(int minuten);
    }

    /**
     * `WERTE` and `MINUTEN` are parallel by index. The loop runs over `WERTE.length` and indexes
     * `MINUTEN`, so both arrays must keep the same length.
     */
    private static final String[] WERTE = {
            "1 Minute", "5 Minuten", "10 Minuten", "15 Minuten", "30 Minuten" };
    private static final int[] MINUTEN = { 1, 5, 10, 15, 30 };
    private final Ziel ziel;

    SeiteMinutenInterval(Ziel ziel) { this.ziel = ziel; }

    String titel() { return "Minuten-Interval"; }

    View inhalt(final MainActivity a) {
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(0xffEFEFF4);
        LinearLayout wurzel = new LinearLayout(a);
        wurzel.setOrientation(LinearLayout.VERTICAL);
        wurzel.addView(UI.linie(a));
        for (int i = 0; i < WERTE.length; i++) {
            zeile(a, wurzel, i);
        }
        sv.addView(wurzel);
        return sv;
    }

    private void zeile(final MainActivity a, LinearLayout wurzel, final int nr) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a, 16), UI.dp(a, 13), UI.dp(a, 16), UI.dp(a, 13));
        TextView nn = UI.text(a, WERTE[nr], 17, Color.BLACK, false);
        nn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        z.addView(nn);
        // Only an exact match is marked, so a current value of 20 marks no row. The empty text
        // keeps the check column in place.
        final boolean gewaehlt = ziel != null && ziel.wert() == MINUTEN[nr];
        z.addView(UI.text(a, gewaehlt ? "✓" : "", 17, 0xff007AFF, false));
        z.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a `Ziel`, a tap only goes back.
                if (ziel != null) ziel.setzen(MINUTEN[nr]);
                a.zurueck();
            }
        });
        wurzel.addView(z);
        wurzel.addView(UI.linie(a));
    }
}
