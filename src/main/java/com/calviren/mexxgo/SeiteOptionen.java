/*
 * Builds the Optionen tab as a scrolling list of three rows: Netzwerk, Ortung and System, each
 * leading to its own subpage. The rows use the same layout as in SeiteNetzwerk: a weighted label,
 * a grey chevron, and a divider after each row.
 */
package com.calviren.mexxgo;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Tab "Optionen": Einstellungsliste mit Unterseiten. */
class SeiteOptionen extends Seite {
    @Override String titel() { return "Optionen"; }

    @Override View inhalt(MainActivity a) {
        ScrollView scroll = new ScrollView(a);
        scroll.setBackgroundColor(0xFFEFEFF4);
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(UI.linie(a));
        // Hauptkategorien: Netzwerk / Ortung / System, jede führt in eine Unterseite.
        zeile(a, panel, "Netzwerk", new SeiteNetzwerk());
        zeile(a, panel, "Ortung", new SeiteOrtung());
        zeile(a, panel, "System", new SeiteSystem());
        scroll.addView(panel);
        return scroll;
    }

    /** Eine "Unterpunkt"-Zeile: Label links, ein leichtes › rechts. */
    private void zeile(final MainActivity a, LinearLayout panel, String text, final Seite ziel) {
        // The target page object is created once per inhalt call, so every tap on this row hands
        // the same instance to a.schiebe.
        LinearLayout reihe = new LinearLayout(a);
        reihe.setOrientation(LinearLayout.HORIZONTAL);
        reihe.setGravity(Gravity.CENTER_VERTICAL);
        reihe.setBackgroundColor(0xFFFFFFFF);
        reihe.setPadding(UI.dp(a, 16), UI.dp(a, 13), UI.dp(a, 14), UI.dp(a, 13));
        TextView t = UI.text(a, text, 15, 0xFF000000, false);
        // Zero width with weight 1 makes the label fill the free width, so the chevron sits at the
        // right edge.
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        reihe.addView(t);
        reihe.addView(UI.text(a, "\u203A", 17, 0xFFC0C0C0, false));
        reihe.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            a.schiebe(ziel);
        }});
        panel.addView(reihe);
        panel.addView(UI.linie(a));
    }
}
