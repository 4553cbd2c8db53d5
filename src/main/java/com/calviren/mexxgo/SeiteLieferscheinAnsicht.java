/*
 * Shows one saved delivery note as cards for header data, a list of positions and, when allowed, a
 * send action. Each call of inhalt reloads everything from MainActivity.db, so an edit is saved
 * first and then followed by ctx.neuZeichnen() to show it. Changing the supplier takes a round
 * trip: the tap copies the current supplier into wahl and pushes SeiteLieferantWahl, which fills
 * wahl.lieferantId; the next inhalt call saves that id and clears it. Header values come from a
 * String array by index: 0 date, 1 number, 2 name, 3 supplier, 4 project, 5 LV, while 6 and 7 feed
 * the edit and price checks.
 */
package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Ansicht eines gespeicherten Lieferscheins. */
class SeiteLieferscheinAnsicht extends Seite {

    /**
     * Key of the note for every database call and for Konfig.lieferGesendet; wahl is a field
     * rather than a local so its lieferantId survives from one inhalt call on this object to the
     * next.
     */
    private final String id;
    /** Ziel der Lieferanten-Auswahl. */
    private final Daten.Beleg wahl = new Daten.Beleg();

    SeiteLieferscheinAnsicht(String id) { this.id = id; }

    String titel() { return "Lieferschein"; }

    /** Nur mexXgo-Belege; im Demo-Modus und nach dem Senden gesperrt. */
    private boolean aenderbar(MainActivity ctx, String[] k) {
        // Needs k to have at least seven entries; with no database the fallback header holds "" at
        // index 6, so nothing is editable.
        return "mexXgo".equals(k[6])
                && !Konfig.lieferGesendet(ctx, id)
                && !MainActivity.demoModus;
    }

    View inhalt(final MainActivity ctx) {
        // Aus der Lieferanten-Liste zurück: gewählten Lieferanten speichern
        if (MainActivity.db != null && wahl.lieferantId.length() > 0) {
            MainActivity.db.lieferscheinLieferantSetzen(id, wahl.lieferantId);
            wahl.lieferantId = "";  // einmalig, nicht bei jedem Neuzeichnen
        }
        // The nine-entry fallback keeps the index accesses up to kopf[7] from failing when there
        // is no database.
        final String[] kopf = (MainActivity.db != null)
                ? MainActivity.db.lieferscheinKopf(id)
                : new String[]{"", "", "", "", "", "", "", "", ""};
        final boolean aenderbar = aenderbar(ctx, kopf);
        // Together with aenderbar this picks one of two footers: a notice when the note is already
        // used, or the send button when it is not.
        final boolean benutzt = (MainActivity.db != null) && MainActivity.db.lieferscheinBenutzt(id);
        ScrollView sc = new ScrollView(ctx);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFFEFEFF4);

        LinearLayout ki = karte(ctx);
        zeile(ctx, ki, "Datum", kopf[0], null);
        // Passing null instead of a Runnable leaves the row grey and without a click handler.
        zeile(ctx, ki, "Nummer", kopf[1], aenderbar ? new Runnable() {
            @Override public void run() { aendern(ctx, kopf, true); } } : null);
        zeile(ctx, ki, "Name", kopf[2], aenderbar ? new Runnable() {
            @Override public void run() { aendern(ctx, kopf, false); } } : null);
        col.addView(abstand(ctx));
        col.addView(UI.linie(ctx));
        col.addView(ki);
        col.addView(UI.linie(ctx));

        LinearLayout lk = karte(ctx);
        zeile(ctx, lk, "Lieferant", kopf[3], aenderbar ? new Runnable() {
            @Override public void run() {
                // Pre-filling the current supplier lets the selection page put its check mark on
                // it.
                wahl.lieferant = kopf[3];
                ctx.schiebe(new SeiteLieferantWahl(wahl));
            } } : null);
        zeile(ctx, lk, "Projekt", kopf[4], null);
        zeile(ctx, lk, "LV", kopf[5], null);
        col.addView(abstand(ctx));
        col.addView(UI.linie(ctx));
        col.addView(lk);
        col.addView(UI.linie(ctx));

        TextView ph = UI.text(ctx, "POSITIONEN", 13, 0xFFAAAAAA, false);
        ph.setPadding(UI.dp(ctx, 16), UI.dp(ctx, 18), UI.dp(ctx, 16), UI.dp(ctx, 6));
        col.addView(ph);
        col.addView(UI.linie(ctx));

        List<String[]> pos = (MainActivity.db != null)
                ? MainActivity.db.lieferscheinPositionen(id)
                : new ArrayList<String[]>();
        if (pos.isEmpty()) {
            TextView e = UI.text(ctx, "Keine Positionen.", 14, 0xFF808080, false);
            e.setPadding(UI.dp(ctx, 16), UI.dp(ctx, 14), UI.dp(ctx, 16), UI.dp(ctx, 14));
            e.setBackgroundColor(0xFFFFFFFF);
            col.addView(e);
        }
        for (String[] p : pos) {
            LinearLayout pc = new LinearLayout(ctx);
            pc.setOrientation(LinearLayout.VERTICAL);
            pc.setBackgroundColor(0xFFFFFFFF);
            pc.setPadding(UI.dp(ctx, 16), UI.dp(ctx, 8), UI.dp(ctx, 14), UI.dp(ctx, 8));

            LinearLayout pz = new LinearLayout(ctx);
            pz.setOrientation(LinearLayout.HORIZONTAL);
            TextView name = UI.text(ctx,
                    (UI.zahl(zahl(p[4])) + " " + p[2]).trim(), 14, 0xFF000000, true);
            name.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            pz.addView(name);
            // Preis nur anzeigen, wenn Preise freigegeben sind
            double pr = zahl(p[6]);
            // A zero price is never shown; otherwise it is shown only if preiseFrei allows it for
            // kopf[7].
            if (pr != 0 && MainActivity.db != null && MainActivity.db.preiseFrei(kopf[7]))
                pz.addView(UI.text(ctx,
                        String.format(Locale.GERMANY, "%,.2f €", pr),
                        14, 0xFF000000, false));
            pc.addView(pz);
            pc.addView(UI.text(ctx, p[1], 13, 0xFF808080, false));
            col.addView(pc);
            col.addView(UI.linie(ctx));
        }

        // The two footer blocks exclude each other, and when the note is not editable neither
        // appears.
        if (benutzt && aenderbar) {
            TextView m = UI.text(ctx,
                    "Wird mit dem Tagesbericht an die Zentrale gesendet.", 13, 0xFF808080, false);
            m.setPadding(UI.dp(ctx, 16), UI.dp(ctx, 12), UI.dp(ctx, 16), UI.dp(ctx, 12));
            col.addView(m);
        }
        if (aenderbar && !benutzt) {
            TextView send = UI.text(ctx, "An die Zentrale senden", 17, 0xFF007AFF, true);
            send.setGravity(Gravity.CENTER);
            send.setBackgroundColor(0xFFFFFFFF);
            send.setPadding(0, UI.dp(ctx, 14), 0, UI.dp(ctx, 14));
            send.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { LieferscheinBeleg.senden(ctx, id); }
            });
            col.addView(abstand(ctx));
            col.addView(UI.linie(ctx));
            col.addView(send);
            col.addView(UI.linie(ctx));
        }

        sc.addView(col);
        return sc;
    }

    /** Kopffeld ändern per Dialog, Änderung wird direkt gespeichert. */
    private void aendern(final MainActivity ctx, final String[] k, final boolean nummer) {
        final EditText eingabe = new EditText(ctx);
        // The number field gets plain text input, while the name field also capitalises the first
        // letter of sentences.
        eingabe.setInputType((nummer ? 0
                : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) | InputType.TYPE_CLASS_TEXT);
        eingabe.setText(nummer ? k[1] : k[2]);
        LinearLayout rahmen = new LinearLayout(ctx);
        rahmen.setPadding(UI.dp(ctx, 24), UI.dp(ctx, 8), UI.dp(ctx, 24), 0);
        rahmen.addView(eingabe,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(ctx)
                .setTitle(nummer ? "Nummer" : "Name")
                .setView(rahmen)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Sichern", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Only surrounding blanks are removed; an empty entry is saved as empty.
                        String wert = eingabe.getText().toString().trim();
                        if (MainActivity.db != null)
                            MainActivity.db.lieferscheinKopfAendern(id,
                                    nummer ? wert : k[1], nummer ? k[2] : wert);
                        // The rebuild reads the header again, so the edited value appears on the
                        // page.
                        ctx.neuZeichnen();
                    }
                })
                .show();
    }

    /** Zuerst mit Punkt als Dezimaltrenner lesen, sonst im deutschen Format. */
    private static double zahl(String t) {
        // Example: "12.5" parses directly to 12.5, while "12,5" makes Double.parseDouble throw and
        // falls through to UI.zahlLesen.
        try { return Double.parseDouble(t.trim()); } catch (Exception e) {}
        return UI.zahlLesen(t);
    }

    /**
     * White card with inner padding that holds several label/value rows.
     */
    private LinearLayout karte(MainActivity ctx) {
        LinearLayout k = new LinearLayout(ctx);
        k.setOrientation(LinearLayout.VERTICAL);
        k.setBackgroundColor(0xFFFFFFFF);
        k.setPadding(UI.dp(ctx, 16), UI.dp(ctx, 6), UI.dp(ctx, 16), UI.dp(ctx, 6));
        return k;
    }

    /**
     * Empty 18 dp spacer that separates the cards on the grey background.
     */
    private View abstand(MainActivity ctx) {
        View v = new View(ctx);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(ctx, 18)));
        return v;
    }

    /**
     * One label/value row; tap decides whether the row is interactive.
     */
    private void zeile(MainActivity ctx, LinearLayout karte, String label, String wert, final Runnable tap) {
        LinearLayout zeile = new LinearLayout(ctx);
        zeile.setOrientation(LinearLayout.HORIZONTAL);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        zeile.setPadding(0, UI.dp(ctx, 6), 0, UI.dp(ctx, 6));
        zeile.addView(UI.text(ctx, label, 14, 0xFF000000, true));
        // A null value is shown as an empty string; blue marks a tappable value, grey a fixed one.
        TextView v = UI.text(ctx, wert != null ? wert : "", 14,
                tap != null ? 0xFF007AFF : 0xFF808080, false);
        v.setGravity(Gravity.END);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        zeile.addView(v);
        // Only tappable rows get the arrow hint and a click listener that runs tap.
        if (tap != null) {
            zeile.addView(UI.text(ctx, "  ›", 17, 0xFFC0C0C0, false));
            zeile.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) { tap.run(); }
            });
        }
        karte.addView(zeile);
    }
}
