/*
 * Builds a scrollable list of the addresses flagged as suppliers and writes the tapped one back
 * into the Beleg handed to the constructor. Tapping a row sets that object's lieferant and
 * lieferantId and then calls ctx.zurueck(), so the page that opened this list can pick the choice
 * up when it builds itself again. The row whose name equals the Beleg's current lieferant gets a
 * check mark.
 */
package com.calviren.mexxgo;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Auswahl eines Lieferanten aus den Adressen. */
class SeiteLieferantWahl extends Seite {

    /**
     * Owned by the calling page; it both receives the choice and, through its lieferant field,
     * decides which row shows the check mark.
     */
    private final Daten.Beleg ziel;

    SeiteLieferantWahl(Daten.Beleg z) { ziel = z; }

    String titel() { return "Lieferant"; }

    View inhalt(final MainActivity ctx) {
        ScrollView sc = new ScrollView(ctx);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFFFFFFFF);
        col.addView(UI.linie(ctx));

        List<Daten.Adresse> liste = new ArrayList<>();
        // Without a database the list stays empty, so only the empty-state message below is shown.
        if (MainActivity.db != null)
            for (Daten.Adresse ad : MainActivity.db.adressen())
                if (ad.lieferant) liste.add(ad);

        if (liste.isEmpty()) {
            TextView e = UI.text(ctx, "Keine Lieferanten vorhanden.", 14, 0xFF808080, false);
            e.setGravity(Gravity.CENTER);
            e.setPadding(UI.dp(ctx, 20), UI.dp(ctx, 60), UI.dp(ctx, 20), UI.dp(ctx, 60));
            col.addView(e);
        }
        for (final Daten.Adresse ad : liste) {
            LinearLayout zeile = new LinearLayout(ctx);
            zeile.setOrientation(LinearLayout.HORIZONTAL);
            zeile.setGravity(Gravity.CENTER_VERTICAL);
            zeile.setBackgroundColor(0xFFFFFFFF);
            zeile.setPadding(UI.dp(ctx, 16), UI.dp(ctx, 12), UI.dp(ctx, 16), UI.dp(ctx, 12));

            LinearLayout txt = new LinearLayout(ctx);
            txt.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 makes the text column take all remaining width, which pushes
            // the check mark to the right edge of the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            txt.setLayoutParams(lp);
            txt.addView(UI.text(ctx, ad.name, 17, 0xFF000000, false));
            if (ad.plzort != null && ad.plzort.length() > 0)
                txt.addView(UI.text(ctx, ad.plzort, 13, 0xFF808080, false));
            zeile.addView(txt);
            // Matching is by name, so the mark appears on every row whose name equals
            // ziel.lieferant.
            if (ad.name.equals(ziel.lieferant))
                zeile.addView(UI.text(ctx, "✓", 17, 0xFF007AFF, false));

            zeile.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The id is written as well as the name; SeiteLieferscheinAnsicht reacts to a
                    // non-empty lieferantId on its next build and stores it.
                    ziel.lieferant = ad.name;
                    ziel.lieferantId = ad.id;
                    ctx.zurueck();   // zurück zur vorherigen Seite
                }
            });
            col.addView(zeile);
            col.addView(UI.linie(ctx));
        }
        sc.addView(col);
        return sc;
    }
}
