package com.calviren.mexxgo;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Positionen des LV eines Rapports. Tippen legt dafür eine Rapportzeile an
 *  und öffnet sie zur Eingabe der Menge. */
class SeiteRapportLV extends Seite {
    private final Daten.Beleg beleg;

    SeiteRapportLV(Daten.Beleg beleg) { this.beleg = beleg; }

    @Override String titel() { return "Position"; }

    @Override View inhalt(final MainActivity a) {
        // The LV of the stored Rapport with its positions; without a database only the hint shows.
        final Daten.LVTitel lv = MainActivity.db != null
                ? MainActivity.db.lvTitel(MainActivity.db.belegLvUndProjekt(beleg.id, true)[0]) : null;

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Color.WHITE);

        final LinearLayout liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);

        View sf = UI.suchfeld(a, new Runnable() { public void run() { } });
        EditText et = (EditText) sf.getTag();
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { fuelle(a, liste, lv, s.toString().trim()); }
        });
        col.addView(sf);

        ScrollView sv = new ScrollView(a);
        sv.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        sv.addView(liste);
        col.addView(sv);

        fuelle(a, liste, lv, "");
        return col;
    }

    private void fuelle(MainActivity a, LinearLayout liste, Daten.LVTitel lv, String suche) {
        liste.removeAllViews();
        liste.addView(UI.linie(a));
        if (lv == null || lv.positionen.isEmpty()) {
            TextView leer = UI.text(a, "Für dieses LV sind keine Positionen vorhanden.",
                    14, 0xFF808080, false);
            leer.setPadding(UI.dp(a, 16), UI.dp(a, 20), UI.dp(a, 16), UI.dp(a, 20));
            liste.addView(leer);
            return;
        }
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
                        && !(p.nr + " " + k).toLowerCase(Locale.GERMANY).contains(s)) continue;
                liste.addView(zeile(a, k, p));
            }
        }
    }

    private View zeile(final MainActivity a, final String text, final Daten.LVPos pos) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 16), UI.dp(a, 10));
        if (pos.nr != null && pos.nr.length() > 0)
            z.addView(UI.text(a, pos.nr, 12, 0xFFC0C0C0, false));
        z.addView(UI.text(a, text, 14, Color.BLACK, false));
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            hinzufuegen(a, text, pos);
        }});
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(z);
        wrap.addView(UI.linie(a));
        return wrap;
    }

    /** Rapportzeile zur Position anlegen, dann diese Seite schließen und die neue Zeile
     *  zur Mengeneingabe öffnen (ohne Sichern wird sie wieder entfernt). */
    private void hinzufuegen(MainActivity a, String text, Daten.LVPos pos) {
        if (MainActivity.demoGesperrt(a)) return;
        // Vorhandene Zeilen merken, um danach die neu angelegte zu finden.
        Set<String> vorher = new HashSet<>();
        for (Daten.RapportPos p : MainActivity.db.rapportPositionen(beleg.id, true)) vorher.add(p.id);
        if (!MainActivity.db.detailHinzufuegen(beleg.id, true, pos.ke, text, 0, "", "", "", null,
                pos.einheit != null ? pos.einheit : "", 0, "", pos.id, "", "")) {
            Toast.makeText(a, "Konnte nicht hinzugefügt werden.", Toast.LENGTH_SHORT).show();
            return;
        }
        Daten.RapportPos neu = null;
        for (Daten.RapportPos p : MainActivity.db.rapportPositionen(beleg.id, true))
            if (!vorher.contains(p.id)) neu = p;
        a.zurueck();
        if (neu != null) a.schiebe(SeitePosition.neueZeile(neu));
    }
}
