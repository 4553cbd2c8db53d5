/*
 * Shows a searchable list of an LV's positions, topped by an optional "Keine Position" row; a tap
 * hands the position, or null for none, to the Wahl callback and goes back. Each text change in
 * the search field rebuilds the whole list through fuelle with the trimmed query. Headings appear
 * only while the query is empty; other positions stay when "nr kurztext" contains the query,
 * case-insensitively. mitKeinePosition and gewaehlt are package-visible hooks that subclasses can
 * override.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** Wählt eine LV-Position oder "Keine Position". */
class SeitePositionWahl extends Seite {

    /**
     * Receives the chosen position, or null for "Keine Position".
     */
    interface Wahl { void gewaehlt(Daten.LVPos pos); }

    Daten.LVTitel lv;       // null → nur "Keine Position"
    private final Wahl wahl;

    SeitePositionWahl(Daten.LVTitel lv, Wahl wahl) {
        this.lv = lv;
        this.wahl = wahl;
    }

    @Override String titel() { return "Position"; }

    /** Anzeigetext einer Position ("Nr. Kurztext"). */
    static String label(Daten.LVPos p) {
        // Line breaks become spaces: nr "01.02", kurztext "Wand\nputz" gives "01.02 Wand putz"; a
        // null nr leaves only the text.
        if (p == null) return "";
        String k = p.kurztext == null ? "" : p.kurztext;
        k = k.replace("\r\n", " ").replace("\n", " ").trim();
        return ((p.nr != null ? p.nr : "") + " " + k).trim();
    }

    @Override View inhalt(MainActivity a) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Color.WHITE);

        final LinearLayout liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);

        // The search field's Runnable does nothing; filtering runs through the TextWatcher on the
        // EditText held in the view's tag.
        View sf = UI.suchfeld(a, new Runnable() { public void run() { } });
        EditText et = (EditText) sf.getTag();
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                fuelle(a, liste, s.toString().trim());
            }
        });
        col.addView(sf);

        ScrollView sv = new ScrollView(a);
        sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        sv.addView(liste);
        col.addView(sv);

        // First fill with an empty query shows every heading and position.
        fuelle(a, liste, "");
        return col;
    }

    private void fuelle(MainActivity a, LinearLayout liste, String suche) {
        liste.removeAllViews();
        liste.addView(UI.linie(a));
        // "Keine Position" als erste Zeile (gewaehlt(null))
        if (mitKeinePosition()) liste.addView(zeile(a, "Keine Position", "", null));

        if (lv == null || lv.positionen.isEmpty()) {
            TextView leer = UI.text(a, "Für dieses LV sind keine Positionen vorhanden.",
                    14, 0xFF808080, false);
            leer.setPadding(UI.dp(a, 16), UI.dp(a, 20), UI.dp(a, 16), UI.dp(a, 20));
            liste.addView(leer);
            return;
        }
        // Lowercased in the German locale, the same way as the compared "nr kurztext".
        String s = suche.toLowerCase(Locale.GERMANY);
        for (final Daten.LVPos p : lv.positionen) {
            String k = p.kurztext == null ? "" : p.kurztext;
            k = k.replace("\r\n", " ").replace("\n", " ").trim();
            if (p.istUeberschrift()) {
                if (s.length() > 0) continue;          // bei Suche Überschriften ausblenden
                TextView h = UI.text(a, ((p.nr == null ? "" : p.nr) + "  " + k).trim(),
                        15, Color.BLACK, true);
                h.setBackgroundColor(0xFFEDEDED);
                h.setPadding(UI.dp(a, 16), UI.dp(a, 6), UI.dp(a, 16), UI.dp(a, 6));
                liste.addView(h);
                liste.addView(UI.linie(a));
            } else {
                if (s.length() > 0
                        && !((p.nr == null ? "" : p.nr) + " " + k).toLowerCase(Locale.GERMANY).contains(s)) continue;
                liste.addView(zeile(a, k, p.nr, p));
            }
        }
    }

    /** Zeile "Keine Position" oben in der Liste zeigen. */
    boolean mitKeinePosition() { return true; }

    /** Tipp auf eine Zeile; text ist der Kurztext der Position. */
    void gewaehlt(MainActivity a, String text, Daten.LVPos pos) {
        // The callback runs before navigating back.
        wahl.gewaehlt(pos);
        a.zurueck();
    }

    private View zeile(final MainActivity a, final String text, String nr, final Daten.LVPos pos) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 16), UI.dp(a, 10));
        // "Keine Position" passes an empty number, so it gets no number line and shows its text in
        // blue.
        if (nr != null && nr.length() > 0)
            z.addView(UI.text(a, nr, 12, 0xFFC0C0C0, false));
        z.addView(UI.text(a, text, 14, pos == null ? 0xFF007AFF : Color.BLACK, false));
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            gewaehlt(a, text, pos);
        }});
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(z);
        wrap.addView(UI.linie(a));
        return wrap;
    }
}
