package com.calviren.mexxgo;

import android.view.View;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

/** Positionen des LV eines Rapports. Tippen legt dafür eine Rapportzeile an
 *  und öffnet sie zur Eingabe der Menge. */
class SeiteRapportLV extends SeitePositionWahl {
    private final Daten.Beleg beleg;

    SeiteRapportLV(Daten.Beleg beleg) { super(null, null); this.beleg = beleg; }

    @Override View inhalt(MainActivity a) {
        // The LV of the stored Rapport with its positions; without a database only the hint shows.
        lv = MainActivity.db != null
                ? MainActivity.db.lvTitel(MainActivity.db.belegLvUndProjekt(beleg.id, true)[0]) : null;
        return super.inhalt(a);
    }

    @Override boolean mitKeinePosition() { return false; }

    /** Rapportzeile zur Position anlegen, dann diese Seite schließen und die neue Zeile
     *  zur Mengeneingabe öffnen (ohne Sichern wird sie wieder entfernt). */
    @Override void gewaehlt(MainActivity a, String text, Daten.LVPos pos) {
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
