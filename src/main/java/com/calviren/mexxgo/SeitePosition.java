/*
 * Shows one report position as a scrolling page of cards and, in edit mode, lets the user change
 * times, pause, quantity, description, wage type and position. A read-only instance's right button
 * pushes a second, edit-mode instance on the same position object. That instance snapshots the
 * editable fields, writes each change straight into the position, and then either saves through
 * MainActivity.db.positionAendern or restores the snapshot in verlassen. Picker pages get a
 * callback or the lohnZiel holder to return their choice. Typed text and quantity are copied into
 * the position before any picker opens or any redraw happens, because inhalt fills its fields from
 * the position.
 */
package com.calviren.mexxgo;

import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.Locale;

/** Details einer Rapport-Position anzeigen und bearbeiten:
 * "Edit" → Abbrechen / Sichern, Werte editierbar (Menge dezimal).
 * Lohnart und Position: Wahl-Zeilen → öffnen jeweils eine Auswahl-Seite.
 * Abbrechen verwirft ungespeicherte Änderungen, die Zurück-Taste sichert (außer im Demo-Modus). */
class SeitePosition extends Seite {
    /**
     * The shown position itself; edits mutate this object, not a copy.
     */
    private final Daten.RapportPos p;
    private final boolean bearbeiten;
    /**
     * Only takes effect when bearbeiten is false; an edit-mode page always shows Sichern.
     */
    private final boolean nurLesen; // Edit-Button ausblenden

    @Override boolean darfNeuAufbauen() { return !bearbeiten; } // im Edit-Modus nicht neu aufbauen

    /**
     * Handed to SeiteLohnartWahl; inhalt reads its lohnartObj, copies it into the position and
     * clears it.
     */
    private final Daten.Beleg lohnZiel = new Daten.Beleg(); // Lohnart-Wahl (Result)
    private EditText fText, fMenge;
    private EditText fVon, fBis;
    private boolean neuAngelegt = false; // nur Entfernen, wenn wir sie selbst angelegt haben
    /**
     * Snapshot of the editable fields, taken only in edit mode; null means verlassen changes
     * nothing.
     */
    private Object[] vorher = null;
    /**
     * True only after positionAendern succeeds; it stops verlassen from restoring and stops the
     * back key from saving again.
     */
    private boolean gespeichert = false;

    SeitePosition(Daten.RapportPos p) { this(p, false); }

    SeitePosition(Daten.RapportPos p, boolean bearbeiten) { this(p, bearbeiten, false); }

    SeitePosition(Daten.RapportPos p, boolean bearbeiten, boolean nurLesen) {
        this.p = p; this.bearbeiten = bearbeiten; this.nurLesen = nurLesen;
        // The index order here must match the casts in verlassen; kalkId is not captured.
        if (bearbeiten) vorher = new Object[]{ p.von, p.bis, p.menge, p.pause, p.leistungstext, p.lohnart, p.lohnartId, p.idLvPos, p.positionText };
    }

    /** Zeile wurde frisch angelegt → beim Verlassen ohne Sichern wieder entfernen. */
    static SeitePosition neueZeile(Daten.RapportPos p) {
        SeitePosition s = new SeitePosition(p, true);
        // Set after construction because no constructor takes this flag.
        s.neuAngelegt = true;
        return s;
    }

    // Beim Verlassen ohne Sichern: Änderungen verwerfen
    // bzw. eine frisch angelegte Zeile wieder entfernen.
    @Override void verlassen(MainActivity a) {
        if (vorher == null || gespeichert) return;
        // A freshly created row is deleted from the database instead of restored; without a
        // database the snapshot is restored instead.
        if (neuAngelegt && MainActivity.db != null) { MainActivity.db.detailZeileEntfernen(p.id, p.istRapport); return; }
        p.von = (String) vorher[0]; p.bis = (String) vorher[1]; p.menge = (Double) vorher[2]; p.pause = (Double) vorher[3];
        p.leistungstext = (String) vorher[4]; p.lohnart = (String) vorher[5]; p.lohnartId = (String) vorher[6];
        // kalkId is not in the snapshot, so it is cleared rather than restored.
        p.idLvPos = (String) vorher[7]; p.positionText = (String) vorher[8]; p.kalkId = null;
    }

    // Material-Position? → keine Zeit-/Pausen-Anzeige, Menge mit Einheit
    private boolean material() { return "M".equalsIgnoreCase(p.ke) || "TM".equalsIgnoreCase(p.ke); }
    private String einheitText() {
        if (!material()) return "Std.";
        return (p.einheit == null || p.einheit.trim().isEmpty()) ? "" : p.einheit.trim();
    }

    @Override String titel() { return "Details"; }
    @Override String linksText() { return bearbeiten ? "Abbrechen" : null; }
    @Override boolean zurueckTaste(MainActivity a) {
        // In edit mode the back key saves, and rechtsAktion pops the page itself, so true is
        // returned; in demo mode false lets the default back handling run without saving.
        if (bearbeiten && !gespeichert && !MainActivity.demoModus) { rechtsAktion(a); return true; }
        return false;
    }
    /**
     * Cancel only pops the page; discarding the changes is left to verlassen.
     */
    @Override void linksAktion(MainActivity a) { if (bearbeiten) a.zurueck(); }
    @Override String rechtsText() {
        if (nurLesen && !bearbeiten) return null; // nur lesen: Details ohne Bearbeiten
        return bearbeiten ? "Sichern" : "Edit";
    }
    @Override void rechtsAktion(final MainActivity a) {
        // Read mode: push a new edit-mode page for the same position, which takes its own
        // snapshot.
        if (!bearbeiten) { a.schiebe(new SeitePosition(p, true)); return; }
        // When demoGesperrt reports a block, nothing is saved and the page stays open.
        if (MainActivity.demoGesperrt(a)) return;
        boolean ok;
        try {
            // On a parse error p.menge keeps its current value, which may already have been
            // recalculated by the time or pause pickers.
            if (fMenge != null) p.menge = zahlAus(fMenge.getText().toString());
        } catch (Exception e) { /* ungültige Menge → auf alten Wert */ }
        if (fText != null) p.leistungstext = fText.getText().toString();
        // Without a database ok is false and nothing is written.
        ok = MainActivity.db != null && MainActivity.db.positionAendern(p);
        gespeichert = ok;
        Toast.makeText(a, ok ? "Gespeichert" : "Nicht gespeichert", Toast.LENGTH_SHORT).show();
        // The page is popped even after a failed save; gespeichert is then false, so verlassen
        // restores the snapshot.
        a.zurueck();
    }

    @Override View inhalt(final MainActivity a) {
        ScrollView sv = new ScrollView(a);
        LinearLayout s = new LinearLayout(a); s.setOrientation(LinearLayout.VERTICAL);
        s.setBackgroundColor(0xFFEFEFF4);

        // Menge — Material: Belegmenge mit Einheit; Arbeiten: von/bis (± Pause)
        LinearLayout kMenge = karte(a);
        LinearLayout zeit = new LinearLayout(a); zeit.setOrientation(LinearLayout.HORIZONTAL);
        zeit.setPadding(0, UI.dp(a, 4), 0, UI.dp(a, 4));
        // Example: 1234.5 is shown as "1.234,50".
        String mengeAnzeige = String.format(Locale.GERMANY, "%,.2f", p.menge); // mit Tausendertrennzeichen
        if (bearbeiten) {
            // No grouping here, so 1234.5 becomes "1234,50", which zahlAus parses back.
            fMenge = feld(a, String.format(Locale.GERMANY, "%.2f", p.menge), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            UI.dezimalFeld(fMenge);
            if (!material()) {
                zeit.addView(zeitSpalte(a, "Von", p.von, true));
                zeit.addView(zeitSpalte(a, "Bis", p.bis, false));
            }
            zeit.addView(spalteFeld(a, material() && einheitText().length() > 0 ? "Menge (" + einheitText() + ")" : "Menge", fMenge));
            // Pause is shown only for non-report work rows; report rows also ignore pause when
            // computing the quantity.
            if (!p.istRapport && !material()) zeit.addView(pauseSpalte(a));
        } else {
            if (!material()) {
                zeit.addView(spalte(a, "Von", p.von));
                zeit.addView(spalte(a, "Bis", p.bis));
            }
            zeit.addView(spalte(a, "Menge", (mengeAnzeige + " " + einheitText()).trim()));
            if (!p.istRapport && !material()) zeit.addView(spalte(a, "Pause", hhmm(p.pause)));
        }
        kMenge.addView(zeit);
        s.addView(abstand(a, 10)); s.addView(UI.linie(a));
        s.addView(kMenge);
        s.addView(UI.linie(a));

        // Ergebnis der Lohnart-Wahl übernehmen
        if (lohnZiel.lohnartObj != null) { p.lohnartId = lohnZiel.lohnartObj.id; p.lohnart = lohnZiel.lohnartObj.name; lohnZiel.lohnartObj = null; }

        // Lohnart / Position — Wahl-Zeilen
        LinearLayout kPos = karte(a);
        boolean hatBez = p.bezeichnung != null && !p.bezeichnung.isEmpty();
        kPos.addView(UI.text(a, hatBez ? p.bezeichnung : "—", 14, hatBez ? 0xFF000000 : 0xFFC0C0C0, true));
        // The wage-type row is shown only for non-report work rows.
        if (!p.istRapport && !material()) {
            // Material hat keine Lohnart → nur Arbeiten
            wahlZeile(a, kPos, "Lohnart", p.lohnart, bearbeiten ? new Runnable() {
                // Text and quantity are copied into the position first, so they survive the page
                // being rebuilt after the picker.
                public void run() { if (fText!=null) p.leistungstext = fText.getText().toString(); merkeMenge(); a.schiebe(new SeiteLohnartWahl(lohnZiel)); } } : null);
        }
        wahlZeile(a, kPos, "Position", p.positionText, bearbeiten ? new Runnable() {
            public void run() {
                if (fText!=null) p.leistungstext = fText.getText().toString();
                merkeMenge();
                Daten.LVTitel lv = null;
                if (MainActivity.db != null) {
                    // The position list (LV) is looked up from the detail row; if none is found, a
                    // toast is shown and no picker opens.
                    String idLV = MainActivity.db.lvVonDetail(p.id, p.istRapport);
                    lv = MainActivity.db.lvTitel(idLV);
                }
                if (lv == null) { Toast.makeText(a, "Dem Bericht ist kein LV zugeordnet.", Toast.LENGTH_SHORT).show(); return; }
                // Kennung L/G → Kalk-Wahl, sonst LV-Positions-Wahl
                String ke = p.ke == null ? "" : p.ke.trim().toUpperCase(Locale.ROOT);
                // Only non-report rows with code L or G use the calculation picker, which also
                // sets kalkId; all other rows use the LV position picker.
                if (!p.istRapport && ("L".equals(ke) || "G".equals(ke))) {
                    a.schiebe(new SeiteKalkWahl(lv.id, ke, new SeiteKalkWahl.Wahl() {
                        public void gewaehlt(String idLvPos, String bezeichnung, String idKalk) {
                            p.idLvPos = idLvPos; p.kalkId = idKalk; p.positionText = bezeichnung; } }));
                } else {
                    a.schiebe(new SeitePositionWahl(lv, new SeitePositionWahl.Wahl() {
                        // A null hit stores an empty id; the label comes from
                        // SeitePositionWahl.label.
                        public void gewaehlt(Daten.LVPos hit) { p.idLvPos = hit==null ? "" : hit.id; p.positionText = SeitePositionWahl.label(hit); } }));
                }
            } } : null);
        s.addView(abstand(a, 22));
        s.addView(UI.linie(a));
        s.addView(kPos);
        s.addView(UI.linie(a));

        // Beschreibung
        LinearLayout k2 = karte(a);
        k2.setMinimumHeight(UI.dp(a, 90));
        // Null and empty text both count as missing; in read mode they show a grey placeholder.
        boolean hatText = p.leistungstext != null && !p.leistungstext.isEmpty();
        if (bearbeiten) {
            fText = new EditText(a);
            fText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            fText.setTextColor(0xFF000000);
            fText.setHint("Leistungstext");
            fText.setText(hatText ? p.leistungstext : "");
            fText.setBackground(null);
            fText.setGravity(Gravity.TOP);
            fText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            fText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            k2.addView(fText);
        } else {
            k2.addView(UI.text(a, hatText ? p.leistungstext : "Leistungstext", 14, hatText ? 0xFF000000 : 0xFFC0C0C0, false));
        }
        s.addView(abstand(a, 22));
        s.addView(UI.linie(a));
        s.addView(k2);
        s.addView(UI.linie(a));

        // feste Positionsnummer (read-only)
        LinearLayout kH = new LinearLayout(a); kH.setBackgroundColor(0xFFEFEFF4);
        kH.setPadding(UI.dp(a, 16), UI.dp(a, 16), UI.dp(a, 16), UI.dp(a, 6));
        kH.addView(UI.text(a, "POSITION", 12, 0xFFAAAAAA, false));
        s.addView(kH);
        LinearLayout kP = karte(a);
        kP.setMinimumHeight(UI.dp(a, 50));
        // positionText takes priority over position; if neither is set, the card stays empty at
        // its minimum height.
        if (p.positionText != null && p.positionText.length() > 0) kP.addView(UI.text(a, p.positionText, 14, 0xFF000000, false));
        else if (p.position != null && p.position.length() > 0) kP.addView(UI.text(a, p.position, 14, 0xFF000000, false));
        s.addView(UI.linie(a));
        s.addView(kP);
        s.addView(UI.linie(a));

        sv.addView(s);
        return sv;
    }

    // ---------- Helfer ----------
    private LinearLayout karte(MainActivity a) {
        LinearLayout k = new LinearLayout(a); k.setOrientation(LinearLayout.VERTICAL);
        k.setBackgroundColor(0xFFFFFFFF); k.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 16), UI.dp(a, 10));
        return k;
    }
    private View abstand(MainActivity a, int h) {
        // The height is in dp.
        View v = new View(a); v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(a, h))); return v;
    }
    // reines Eingabefeld (ohne Unterstrich), wie im editierbaren Textfeld
    private EditText feld(MainActivity a, String werte, int inputType) {
        EditText f = new EditText(a);
        f.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        f.setTextColor(0xFF000000);
        // A null value is shown as an empty field.
        f.setText(werte == null ? "" : werte);
        f.setBackground(null);
        f.setSingleLine(true);
        f.setPadding(0, 0, 0, UI.dp(a, 2));
        f.setInputType(inputType);
        return f;
    }
    private View spalte(MainActivity a, String labelT, String wert) {
        LinearLayout v = new LinearLayout(a); v.setOrientation(LinearLayout.VERTICAL);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        v.addView(UI.text(a, labelT, 10, 0xFFAAAAAA, false));
        // A null value is shown as an empty line.
        v.addView(UI.text(a, wert != null ? wert : "", 14, 0xFF000000, false));
        return v;
    }
    // Beschriftete Spalte mit editierbarem Eingabefeld (Edit-Modus): Label über dem Feld
    private View spalteFeld(MainActivity a, String labelT, EditText eingabe) {
        LinearLayout v = new LinearLayout(a); v.setOrientation(LinearLayout.VERTICAL);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        v.addView(UI.text(a, labelT, 10, 0xFFAAAAAA, false));
        v.addView(eingabe);
        return v;
    }
    // Zeitspalte im Edit-Modus — Uhrrad-Wahl; istVon: von, sonst bis
    private View zeitSpalte(final MainActivity a, final String labelT, final String zeit, final boolean istVon) {
        LinearLayout v = new LinearLayout(a); v.setOrientation(LinearLayout.VERTICAL);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        v.addView(UI.text(a, labelT, 10, 0xFFAAAAAA, false));
        // Shows the value from when the page was built; the click handler reads the current p.von
        // or p.bis.
        v.addView(UI.text(a, zeit != null ? zeit : "", 14, 0xFF007AFF, false)); // blau = antippbar
        v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            UI.zeitRad(a, labelT, istVon ? p.von : p.bis, new UI.ZeitGewaehlt() { public void gewaehlt(String neueZeit) {
                if (istVon) p.von = neueZeit; else p.bis = neueZeit;
                // von/bis → Menge neu, ggf. über Mitternacht; Pause subtrahieren
                int dm = minuten(p.bis) - minuten(p.von);
                if (dm < 0) dm += 1440;
                double h = dm / 60.0 - (p.istRapport ? 0.0 : p.pause);
                // Negative results, such as a pause longer than the span, are clamped to 0.
                p.menge = Math.max(0.0, h);
                // The typed text is copied into the position because a rebuilt inhalt fills fText
                // from p.leistungstext.
                if (fText != null) p.leistungstext = fText.getText().toString();
                a.neuZeichnen(); } }); } });
        return v;
    }
    private void merkeMenge() {
        // Parse errors are ignored, so an unparseable entry leaves the previous quantity in place.
        try { if (fMenge != null) p.menge = zahlAus(fMenge.getText().toString()); } catch (Exception e) {}
    }
    // Auswahl-Zeile (Lohnart/Position) — ohne Aktion ohne Pfeil und ohne Klick-Ziel
    private void wahlZeile(MainActivity a, LinearLayout karte, String labelT, String wert, final Runnable aktion) {
        LinearLayout z = new LinearLayout(a); z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setPadding(0, UI.dp(a, 8), 0, UI.dp(a, 4));
        LinearLayout info = new LinearLayout(a); info.setOrientation(LinearLayout.VERTICAL);
        info.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        info.addView(UI.text(a, labelT, 10, 0xFFAAAAAA, false));
        boolean leer = wert == null || wert.length() == 0;
        // An empty value reads "wählen" when tappable and "—" otherwise; blue text marks a
        // tappable row.
        info.addView(UI.text(a, leer ? (aktion != null ? "wählen" : "—") : wert, 14,
                aktion != null ? 0xFF007AFF : 0xFF000000, false));
        z.addView(info);
        if (aktion != null) {
            z.addView(UI.text(a, "›", 17, 0xFFC0C0C0, false));
            // The whole row is the tap target, not just the arrow.
            z.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { aktion.run(); } });
        }
        karte.addView(z);
    }

    // Dezimalstunden (z.B. 0.25) → "HH:MM" fürs Pause-Editier-Feld
    private static String hhmm(double stunden) {
        // Example: 0.25 gives 15 minutes, shown as "00:15"; 1.5 gives 90, shown as "01:30".
        int m = (int) Math.round(stunden * 60.0);
        return String.format(Locale.GERMANY, "%02d:%02d", m / 60, m % 60);
    }
    // Pausen-Spalte im Edit-Modus — Uhrrad-Wahl; Änderung wirkt sofort auf die Menge
    private View pauseSpalte(final MainActivity a) {
        LinearLayout v = new LinearLayout(a); v.setOrientation(LinearLayout.VERTICAL);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        v.addView(UI.text(a, "Pause", 10, 0xFFAAAAAA, false));
        // Pause is stored as decimal hours and shown as HH:MM.
        v.addView(UI.text(a, hhmm(p.pause), 14, 0xFF007AFF, false));
        v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            UI.zeitRad(a, "Pause", hhmm(p.pause), new UI.ZeitGewaehlt() { public void gewaehlt(String neueZeit) {
                double alt = p.pause;
                // The picker returns HH:MM; "00:45" becomes 0.75 h.
                p.pause = minuten(neueZeit) / 60.0;
                double menge = p.menge;
                // The quantity typed in the field is preferred over p.menge, so an unsaved manual
                // edit is adjusted rather than lost.
                try { if (fMenge != null) menge = zahlAus(fMenge.getText().toString()); } catch (Exception e) {}
                // Example: quantity 8.0 with pause going from 0.5 to 0.75 gives 8.0 + 0.5 − 0.75 =
                // 7.75, clamped at 0.
                p.menge = Math.max(0.0, menge + alt - p.pause); // Pausenänderung auf die Menge umrechnen
                if (fText != null) p.leistungstext = fText.getText().toString();
                a.neuZeichnen(); } }); } });
        return v;
    }
    private static int minuten(String hhmm) {
        // "7:30" gives 450; null, a missing colon or non-numeric parts are caught and give 0.
        try { String[] t = hhmm.split(":"); return Integer.parseInt(t[0].trim()) * 60 + Integer.parseInt(t[1].trim()); }
        catch (Exception e) { return 0; }
    }
    // deutsches Zahlenformat: Punkt=Tausender, Komma=Dezimal → Double
    private static double zahlAus(String s) {
        String t = s == null ? "" : s.trim();
        // Dots are removed only when a comma is present: "1.234,50" becomes "1234.50", while "1.5"
        // stays 1.5; blank input makes parseDouble throw, and callers catch that.
        if (t.indexOf(',') >= 0) { t = t.replace(".", "").replace(',', '.'); }
        return Double.parseDouble(t);
    }
}
