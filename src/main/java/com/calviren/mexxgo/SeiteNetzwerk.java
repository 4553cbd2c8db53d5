/*
 * Builds the Netzwerk options page as a scrolling list of two tappable rows, Server and
 * Arbeitszeiten, with UI.linie dividers between them. inhalt creates both target pages up front,
 * and zeile turns each one into a row whose tap hands that page to a.schiebe.
 */
package com.calviren.mexxgo;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Netzwerk-Optionen: die Unterseiten Server und Arbeitszeiten als
 *  Baum-Einträge. */
class SeiteNetzwerk extends Seite {
    @Override String titel() { return "Netzwerk"; }

    @Override View inhalt(MainActivity a) {
        ScrollView scroll = new ScrollView(a);
        scroll.setBackgroundColor(0xFFEFEFF4);
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(UI.linie(a));
        zeile(a, panel, "Server", new SeiteServer());
        zeile(a, panel, "Arbeitszeiten", new SeiteArbeitszeiten());
        scroll.addView(panel);
        return scroll;
    }

    /**
     * Adds one row and then a divider below it. Because the panel already starts with a divider,
     * every row is framed above and below. The target Seite is created once per inhalt call, so
     * repeated taps pass the same instance.
     */
    private void zeile(final MainActivity a, LinearLayout panel, String text, final Seite ziel) {
        LinearLayout reihe = new LinearLayout(a);
        reihe.setOrientation(LinearLayout.HORIZONTAL);
        reihe.setGravity(Gravity.CENTER_VERTICAL);
        reihe.setBackgroundColor(0xFFFFFFFF);
        reihe.setPadding(UI.dp(a, 16), UI.dp(a, 13), UI.dp(a, 14), UI.dp(a, 13));
        TextView t = UI.text(a, text, 15, 0xFF000000, false);
        // Zero width with weight 1 lets the label take all the leftover space, which pushes the
        // chevron to the right edge.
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
