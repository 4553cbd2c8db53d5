/*
 * Shows one settings row, Raster, with the current work-time grid in minutes read from
 * Konfig.azIntervalMin. Tapping it pushes SeiteMinutenInterval with a Ziel that reads and writes
 * that same Konfig value, so the choice is stored there directly.
 */
package com.calviren.mexxgo;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Unterseite Arbeitszeiten: Minuten-Raster der Arbeitszeit. */
class SeiteArbeitszeiten extends Seite {
    @Override String titel() { return "Arbeitszeiten"; }

    @Override View inhalt(final MainActivity a) {
        ScrollView scroll = new ScrollView(a);
        scroll.setBackgroundColor(0xFFEFEFF4);
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(UI.linie(a));

        // Raster: Zeile öffnet die Minutenauswahl
        {
            LinearLayout azZeile = new LinearLayout(a);
            azZeile.setOrientation(LinearLayout.HORIZONTAL);
            azZeile.setGravity(Gravity.CENTER_VERTICAL);
            azZeile.setBackgroundColor(0xFFFFFFFF);
            azZeile.setPadding(UI.dp(a, 16), UI.dp(a, 13), UI.dp(a, 14), UI.dp(a, 13));
            TextView al = UI.text(a, "Raster", 17, 0xFF000000, false);
            al.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            azZeile.addView(al);
            // The value is read once, while the content is built, so a new choice shows only after
            // this page is rebuilt.
            azZeile.addView(UI.text(a, String.valueOf(Konfig.azIntervalMin(a)), 17, 0xFF808080, false));
            azZeile.addView(UI.text(a, "  \u203A", 17, 0xFFC0C0C0, false));
            azZeile.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Both methods of the Ziel go through Konfig on every call, so the picker sees the
                // stored value rather than a copy taken here.
                a.schiebe(new SeiteMinutenInterval(new SeiteMinutenInterval.Ziel() {
                    @Override public int wert() { return Konfig.azIntervalMin(a); }
                    @Override public void setzen(int wert) { Konfig.setAzIntervalMin(a, wert); }
                }));
            }});
            panel.addView(azZeile);
        }
        panel.addView(UI.linie(a));
        scroll.addView(panel); return scroll;
    }

}
