/*
 * Lists the quantity groups of one LV and stores the tapped group for that LV in `Konfig` before
 * going back. The check mark follows the group saved in `Konfig`, or, when none is saved, the
 * value in field 4 of the LV options from the database.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class SeiteMassenGruppen extends Seite {
    private final String lvId;
    /**
     * A null id becomes "", so the `Konfig` and database calls always get a string.
     */
    SeiteMassenGruppen(String lvId) { this.lvId = lvId == null ? "" : lvId; }

    String titel() { return "Massengruppen"; }

    View inhalt(final MainActivity a) {
        ScrollView sv = new ScrollView(a);
        LinearLayout wurzel = new LinearLayout(a);
        wurzel.setOrientation(LinearLayout.VERTICAL);
        wurzel.setBackgroundColor(0xffEFEFF4);
        wurzel.addView(UI.linie(a));

        LinearLayout liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);
        liste.setBackgroundColor(Color.WHITE);

        String[] wahl = Konfig.lvMassengruppe(a, lvId);
        String aktuell = wahl != null ? wahl[0] : "";
        // With no saved choice and no database, `aktuell` stays "", so no row is marked.
        if (wahl == null && MainActivity.db != null) {
            String[] lv = MainActivity.db.lvOptionen(lvId);
            aktuell = lv[4];
        }
        // Each entry is used as id at index 0 and name at index 1. The selection is compared by
        // id.
        List<String[]> gruppen = MainActivity.db != null ? MainActivity.db.massenGruppenLv(lvId)
                : new ArrayList<String[]>();
        if (gruppen.isEmpty()) {
            TextView leer = UI.text(a, "Keine Massengruppen vorhanden.", 14, 0xff808080, false);
            leer.setPadding(UI.dp(a, 16), UI.dp(a, 16), UI.dp(a, 16), UI.dp(a, 16));
            liste.addView(leer);
        }
        for (final String[] g : gruppen) {
            zeile(a, liste, g[1], g[0], g[0].equals(aktuell));
        }
        wurzel.addView(liste);
        wurzel.addView(UI.linie(a));
        sv.addView(wurzel);
        return sv;
    }

    private void zeile(final MainActivity a, LinearLayout liste, final String name, final String id, boolean gewaehlt) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a, 16), UI.dp(a, 12), UI.dp(a, 16), UI.dp(a, 12));
        TextView nn = UI.text(a, name, 14, Color.BLACK, false);
        nn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        z.addView(nn);
        if (gewaehlt) {
            z.addView(UI.text(a, "✓", 17, 0xff007AFF, true));
        }
        z.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves both id and name under this LV, then returns to the previous page.
                Konfig.setLvMassengruppe(a, lvId, id, name);
                a.zurueck();
            }
        });
        liste.addView(z);
        liste.addView(UI.linie(a));
    }
}
