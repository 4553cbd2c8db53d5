/*
 * Shows the lines of one report as a white scrolling list of rows with position, description and
 * quantity with unit. inhalt fetches the rows from the database and builds each one through the
 * static zeile, which SeiteTagesberichte.wischZeile wraps for swiping. A tap on a row opens
 * SeitePosition, and a swipe asks to delete it through SeiteTagesberichtDetail. The "+" in the
 * header pushes SeiteRapportLV to add a new position.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Detail eines Rapports: seine Zeilen als Raster
 *  Pos. | Bezeichnung | Menge Einheit. Tippen → SeitePosition. */
class SeiteRapportZeilen extends Seite {
    /**
     * The report whose rows are listed; its abgeschlossen() state decides the header button, the
     * swipe label and whether SeitePosition opens read-only.
     */
    private final Daten.Beleg beleg;
    SeiteRapportZeilen(Daten.Beleg beleg) { this.beleg = beleg; }

    String titel() { return "Details"; }
    /**
     * Returns null instead of "+" once the report is closed.
     */
    String rechtsText() { return beleg.abgeschlossen() ? null : "+"; }
    void rechtsAktion(MainActivity a) {
        if (MainActivity.demoGesperrt(a)) return;
        a.schiebe(new SeiteRapportLV(beleg)); // neue Position für den Rapport
    }

    View inhalt(final MainActivity a) {
        // With no database the list stays empty, so the page shows only the hint text below.
        java.util.List<Daten.RapportPos> zeilen = (a.db != null) ? a.db.rapportPositionen(beleg.id, true) : new java.util.ArrayList<Daten.RapportPos>();
        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        scroll.setBackgroundColor(Color.WHITE);
        LinearLayout liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);
        liste.setBackgroundColor(Color.WHITE);
        if (zeilen.isEmpty()) {
            TextView leer = UI.text(a, "Noch keine Positionen — mit „+“ oben rechts erfassen.", 14, 0xFF808080, false);
            leer.setPadding(UI.dp(a, 16), UI.dp(a, 20), UI.dp(a, 16), UI.dp(a, 20));
            liste.addView(leer);
        }
        for (final Daten.RapportPos rp : zeilen) {
            // A null unit becomes "" so the quantity column shows just the number.
            liste.addView(zeile(a, beleg, rp, rp.einheit != null ? rp.einheit.trim() : ""));
            liste.addView(UI.linie(a));
        }
        scroll.addView(liste);
        return scroll;
    }

    /** Zeile Pos. | Bezeichnung | Menge Einheit eines Rapports oder Tagesberichts; Tippen → SeitePosition,
     *  Wischen löscht. */
    static View zeile(final MainActivity a, final Daten.Beleg beleg, final Daten.RapportPos rp, String einheit) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 14), UI.dp(a, 10));
        // positionText wins when non-empty, then position, then "". Only the part before the first
        // space is kept, so "01.02 Erdarbeiten" shows as "01.02"; a leading space (index 0) keeps
        // the whole text.
        String pos = (rp.positionText != null && rp.positionText.length() > 0) ? rp.positionText : (rp.position != null ? rp.position : "");
        int leerzeichen = pos.indexOf(' ');
        if (leerzeichen > 0) pos = pos.substring(0, leerzeichen);
        TextView tPos = UI.text(a, pos, 13, Color.BLACK, true);
        tPos.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(a, 52), ViewGroup.LayoutParams.WRAP_CONTENT));
        z.addView(tPos);
        TextView tBez = UI.text(a, rp.bezeichnung, 13, Color.BLACK, false);
        tBez.setMaxLines(2);
        tBez.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the description take all space left between the fixed 52dp
        // position column and the quantity.
        tBez.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        z.addView(tBez);
        // German grouping and two decimals: 1234.5 with unit "m" gives "1.234,50 m". The trim
        // drops the trailing space when the unit is empty.
        TextView tMenge = UI.text(a, (String.format(java.util.Locale.GERMANY, "%,.2f", rp.menge) + " " + einheit).trim(), 13, Color.BLACK, true);
        tMenge.setPadding(UI.dp(a, 8), 0, 0, 0);
        z.addView(tMenge);
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            a.schiebe(new SeitePosition(rp, false, beleg.abgeschlossen())); } });
        // A closed report gets the label "Festgesetzt" and true as the flag instead of "Löschen";
        // the Runnable only asks for confirmation before deleting.
        return SeiteTagesberichte.wischZeile(a, z,
                beleg.abgeschlossen() ? "Festgesetzt" : "Löschen", beleg.abgeschlossen(),
                new Runnable() { public void run() { SeiteTagesberichtDetail.zeileLoeschenFragen(a, beleg, rp); } });
    }
}
