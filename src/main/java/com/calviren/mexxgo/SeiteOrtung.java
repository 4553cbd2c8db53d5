/*
 * Builds the Ortung page with a single row that shows the current location send interval in
 * minutes. Tapping the row opens SeiteMinutenInterval with a Ziel adapter whose wert and setzen
 * read and write the value through Konfig.
 */
package com.calviren.mexxgo;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Unterseite Ortung: Senden-Interval in Minuten. */
class SeiteOrtung extends Seite {
    @Override String titel() { return "Ortung"; }

    @Override View inhalt(final MainActivity a) {
        ScrollView scroll = new ScrollView(a);
        scroll.setBackgroundColor(0xFFEFEFF4);
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(UI.linie(a));

        // Senden-Interval: Zeile öffnet die Minutenauswahl
        {
            LinearLayout ortZeile = new LinearLayout(a);
            ortZeile.setOrientation(LinearLayout.HORIZONTAL);
            ortZeile.setGravity(Gravity.CENTER_VERTICAL);
            ortZeile.setBackgroundColor(0xFFFFFFFF);
            ortZeile.setPadding(UI.dp(a, 16), UI.dp(a, 13), UI.dp(a, 14), UI.dp(a, 13));
            TextView ol = UI.text(a, "Interval", 17, 0xFF000000, false);
            ol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ortZeile.addView(ol);
            // The number is read once while inhalt builds the page, so the row shows the value
            // that was current at that moment.
            ortZeile.addView(UI.text(a, String.valueOf(Konfig.ortungIntervalMin(a)), 17, 0xFF808080, false));
            ortZeile.addView(UI.text(a, "  \u203A", 17, 0xFFC0C0C0, false));
            ortZeile.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                a.schiebe(new SeiteMinutenInterval(new SeiteMinutenInterval.Ziel() {
                    // wert reads Konfig again on each call instead of reusing the number shown in
                    // the row.
                    @Override public int wert() { return Konfig.ortungIntervalMin(a); }
                    @Override public void setzen(int wert) {
                        // The value is stored before the permission check. Only a positive value
                        // counts as switched on: setting 0 just stores it, while setting 5 without
                        // MXOrtung.erlaubt also triggers a.ortungFreigabeAnfragen.
                        Konfig.setOrtungIntervalMin(a, wert);
                        // Eingeschaltet ohne Freigabe: Freigabe anfragen
                        if (wert > 0 && !MXOrtung.erlaubt(a)) a.ortungFreigabeAnfragen();
                    }
                }));
            }});
            panel.addView(ortZeile);
        }
        panel.addView(UI.linie(a));
        scroll.addView(panel); return scroll;
    }

}
