/*
 * Lists all reports and offers "+" to open an empty SeiteRapportDetail.
 */
package com.calviren.mexxgo;

import android.view.View;

/** "Rapporte": Liste der Rapporte; „+" legt einen neuen Rapport an. */
class SeiteRapporte extends Seite {
    String titel() { return "Rapporte"; }
    String rechtsText() { return "+"; }
    void rechtsAktion(MainActivity a) { a.schiebe(new SeiteRapportDetail()); }

    View inhalt(MainActivity a) {
        // The shared list is reloaded only while the database is open; otherwise whatever it
        // already holds is shown.
        if (a.db != null && a.db.offen()) {
            a.db.belegeLaden("RAPPORT", Daten.belegRapporte);
        }
        return SeiteTagesberichte.belegListe(a, Daten.belegRapporte, true);
    }
}
