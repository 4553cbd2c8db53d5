/*
 * Builds the page that adds equipment, staff or material rows to a report (beleg), in a mode
 * chosen from art and lieferId: a searchable resource list for Gerät or Mitarbeiter, a material
 * quantity list saved in one go with the right-hand button, or the positions of a delivery note.
 * Every add ends in MainActivity.db.detailHinzufuegen, and the follow-up calls
 * qualitaetAnLetzteZeile, kalkAnLetzteZeile and lieferscheinAnLetzteZeile act on the report's last
 * row, so they run only after a successful insert. The hinzugefuegt flag stops a second tap in the
 * resource list and a second save, and fertig clears it again on failure. Quantity dialogs accept
 * only values above zero; delivery-note adds redraw the page, the other successful adds navigate
 * back.
 */
package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Seite zum Hinzufügen von Geräten, Mitarbeitern oder Material zu einem
 * Bericht, wahlweise mit den Positionen eines Lieferscheins.
 */
class SeiteDetailNeu extends Seite {
    /**
     * The report that receives the new rows; its id and istRapport flag go into every database
     * call.
     */
    private final Daten.Beleg beleg;
    private final String art; // Gerät | Mitarbeiter | Material
    /** Nicht leer = vom Lieferschein: Positionsauswahl und Menge statt Vorkalkulation. */
    private final String lieferId, lieferNr;

    /**
     * Without a delivery note both strings are empty, which selects the resource list or the
     * material quantity list.
     */
    SeiteDetailNeu(Daten.Beleg beleg, String art) {
        this(beleg, art, "", "");
    }

    /**
     * Passing a non-empty lieferId switches material adds to the delivery-note mode, and lieferNr
     * is then used for the title and the link stored on each added row.
     */
    SeiteDetailNeu(Daten.Beleg beleg, String art, String lieferId, String lieferNr) {
        this.beleg = beleg;
        this.art = art;
        this.lieferId = lieferId;
        this.lieferNr = lieferNr;
    }

    @Override boolean darfNeuAufbauen() { return false; }

    /**
     * Example: art "Gerät" without a delivery note gives "Geräte", art "Mitarbeiter" stays as is,
     * and any delivery note gives "Lieferschein " plus its number.
     */
    @Override String titel() {
        if (lieferId.length() > 0) return "Lieferschein " + lieferNr;
        return "Gerät".equals(art) ? "Geräte" : art;
    }

    /** Zeigt eine Mengenliste und braucht deshalb Abbrechen/Sichern. */
    private boolean mengenListe() { return "Material".equals(art) && lieferId.length() == 0; }
    /**
     * Both buttons exist only in quantity-list mode; otherwise null is returned, because a row is
     * stored right away on tap or dialog confirm.
     */
    @Override String linksText() { return mengenListe() ? "Abbrechen" : null; }
    @Override void linksAktion(MainActivity a) { a.zurueck(); }
    @Override String rechtsText() { return mengenListe() ? "Sichern" : null; }
    /**
     * Returns at once outside quantity-list mode, during a save already running, or without a
     * database; the flag is set before the loop so a second tap cannot store the rows twice.
     */
    @Override void rechtsAktion(MainActivity a) {
        if (!mengenListe() || hinzugefuegt || MainActivity.db == null) return;
        hinzugefuegt = true;

        // Alle Zeilen mit einer Menge > 0 anlegen.
        int ok = 0;
        // Stays true until one insert fails, so together with ok it tells "nothing entered" apart
        // from "something failed".
        boolean alleGespeichert = true;
        for (Object[] e : mengen) {
            String[] m = (String[]) e[0];
            // Reads every entry of mengen, including rows the search has hidden, so quantities
            // typed before filtering are still saved.
            double menge = zahl(((EditText) e[1]).getText().toString());
            // Empty or unreadable fields count as zero and are skipped, as are negative values.
            if (menge <= 0) continue;
            double preis = 0;
            // The price column may be empty or not a number; it then stays 0 instead of aborting
            // the save.
            try { preis = Double.parseDouble(m[5]); } catch (Exception ignored) {}
            boolean gespeichert = MainActivity.db.detailHinzufuegen(beleg.id, beleg.istRapport,
                    "M", m[0], menge, "", "", "", null, "", 0, "", m[4], m[3], m[2], preis);
            // Like the quality in mengeFragen, this only runs after a successful insert, because
            // it targets whatever row is last.
            if (gespeichert && m[6].length() > 0)
                MainActivity.db.qualitaetAnLetzteZeile(beleg.id, beleg.istRapport, m[6]);
            // Only rows with more than eight columns carry the calculation value in m[8].
            if (gespeichert && m.length > 8)
                MainActivity.db.kalkAnLetzteZeile(beleg.id, beleg.istRapport, m[8]);
            if (gespeichert) ok++; else alleGespeichert = false;
        }
        // Every row with a quantity above zero either raises ok or clears alleGespeichert, so this
        // case means no quantity was entered at all; the flag is cleared so the user can fill in
        // and save again.
        if (ok == 0 && alleGespeichert) {
            hinzugefuegt = false;
            Toast.makeText(a, "Bitte bei mindestens einem Material eine Menge eintragen.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A partial failure still leaves the page after the warning; rows already stored stay in
        // the report.
        if (!alleGespeichert)
            Toast.makeText(a, "Nicht alle Mengen konnten gespeichert werden.", Toast.LENGTH_LONG).show();
        a.zurueck();
    }

    // ── Material mit Mengen ────────────────────────────────────────────────

    /** Je Material der Mengenliste ein Eintrag mit Eingabefeld, Zeile, Trenner und Suchtext. */
    private final List<Object[]> mengen = new ArrayList<>(); // [Materialzeile, EditText, Zeilen-View, Trenner, Suchtext]
    /**
     * Set when an add starts; reset only on failure (fertig, or an empty quantity list), because
     * on success the page is left.
     */
    private boolean hinzugefuegt = false;

    /**
     * Any art other than "Material" gets the resource list, and geraete is true only for exactly
     * "Gerät".
     */
    @Override View inhalt(MainActivity a) {
        if ("Material".equals(art)) return material(a);
        return ressourcen(a, "Gerät".equals(art));
    }

    // ── Geräte / Mitarbeiter: filterbare Liste ──────────────────────────────

    private View ressourcen(final MainActivity a, final boolean geraete) {
        // Search field on top, scrollable list below, stacked vertically.
        LinearLayout seite = new LinearLayout(a);
        seite.setOrientation(LinearLayout.VERTICAL);
        seite.setBackgroundColor(Color.WHITE);

        // Loaded once per build; the search only filters this in-memory list. Without a database
        // the list is empty.
        final List<Daten.Ressource> alle = MainActivity.db != null ? MainActivity.db.ressourcen(!geraete, geraete) : new java.util.ArrayList<Daten.Ressource>();

        final LinearLayout liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);

        // One-element array so the Runnable can read the search field returned by the same call
        // that receives it.
        final View[] such = new View[1];
        such[0] = UI.suchfeld(a, new Runnable() {
            public void run() {
                fuelle(a, liste, alle, geraete, UI.suchtext(such[0]));
            }
        });
        seite.addView(such[0]);

        ScrollView scroll = new ScrollView(a);
        scroll.setBackgroundColor(Color.WHITE);
        // Height 0 with weight 1 lets the list fill the space left below the search field.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // First fill with an empty search shows every resource.
        fuelle(a, liste, alle, geraete, "");
        scroll.addView(liste);
        seite.addView(scroll);
        return seite;
    }

    /**
     * Rebuilds the list from scratch on each search change, starting with a separator line.
     */
    private void fuelle(MainActivity a, LinearLayout liste, List<Daten.Ressource> alle, boolean geraete, String suche) {
        liste.removeAllViews();
        liste.addView(UI.linie(a));
        // Example: "  Bagger 3 " becomes ["bagger", "3"]; an empty search yields [""], whose empty
        // word is skipped, so everything matches.
        String[] woerter = suche == null ? new String[]{} : suche.trim().toLowerCase(Locale.GERMANY).split("\\s+");
        for (Daten.Ressource r : alle) {
            String name = r.name == null ? "" : r.name.toLowerCase(Locale.GERMANY);
            boolean passt = true;
            // Every word must appear somewhere in the lowercased name, in any order: "3 bag"
            // matches "Bagger 3".
            for (String w : woerter) if (w.length() > 0 && !name.contains(w)) { passt = false; break; }
            if (passt) liste.addView(zeile(a, r, geraete));
        }
    }

    /**
     * One tappable row per resource, wrapped with a separator line below; tapping stores a row and
     * opens it for editing.
     */
    private View zeile(final MainActivity a, final Daten.Ressource res, final boolean geraet) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a, 14), UI.dp(a, 11), UI.dp(a, 14), UI.dp(a, 11));

        ImageView sym = new ImageView(a);
        sym.setImageResource(geraet ? R.drawable.sym_res_geraet : R.drawable.sym_res_mitarbeiter);
        sym.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(UI.dp(a, 26), UI.dp(a, 26));
        sp.rightMargin = UI.dp(a, 12);
        sym.setLayoutParams(sp);
        if (!geraet) z.addView(sym); // beim Gerät kein Symbol, der Name steht dann ganz links

        TextView name = UI.text(a, res.name, 17, Color.BLACK, false);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        z.addView(name);

        // Extra info is shown in grey before the arrow only when present.
        if (res.info != null && res.info.length() > 0) z.addView(UI.text(a, res.info, 14, 0xFFC0C0C0, false));
        z.addView(UI.text(a, "  ›", 17, 0xFFC0C0C0, false));

        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Blocks a second tap while the first add is in progress.
            if (hinzugefuegt) return;
            hinzugefuegt = true;
            boolean ok = false;
            // Vorhandene Zeilen merken, um danach die neu angelegte zu finden.
            Set<String> vorher = new HashSet<>();
            // Ids of the rows already present before the insert, used to spot the one the insert
            // creates.
            if (MainActivity.db != null) for (Daten.RapportPos p : MainActivity.db.rapportPositionen(beleg.id, beleg.istRapport)) vorher.add(p.id);
            // Start and end time of the current grid slot, e.g. 14:30 and 14:45, stored as the new
            // row's time range.
            String[] spanne = rasterSpanne();
            // Equipment rows get type "G", staff rows "L", with a fixed quantity of 0.25 and the
            // resource id.
            if (MainActivity.db != null && MainActivity.db.detailHinzufuegen(beleg.id, beleg.istRapport,
                    geraet ? "G" : "L", res.name, 0.25, spanne[0], spanne[1], res.id, null)) ok = true;
            // A missing database or failed insert shows the error and clears the flag for another
            // try.
            if (!ok) { fertig(a, false); return; }

            Daten.RapportPos neu = null;
            // Takes the last row whose id was not present before; if none is found, the page only
            // closes.
            for (Daten.RapportPos p : MainActivity.db.rapportPositionen(beleg.id, beleg.istRapport))
                if (!vorher.contains(p.id)) neu = p;
            // Closes this page first, then pushes the editor for the new row.
            a.zurueck();
            if (neu != null) a.schiebe(SeitePosition.neueZeile(neu));
        } });

        LinearLayout outer = new LinearLayout(a);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.addView(z);
        outer.addView(UI.linie(a));
        return outer;
    }

    // ── Material ────────────────────────────────────────────────────────────

    private View material(final MainActivity a) {
        ScrollView scroll = new ScrollView(a);
        LinearLayout seite = new LinearLayout(a);
        seite.setOrientation(LinearLayout.VERTICAL);
        seite.setBackgroundColor(Color.WHITE);
        // Delivery-note mode shows only that note's positions and returns early.
        if (lieferId.length() > 0) { lieferPositionen(a, seite); scroll.addView(seite); return scroll; }


        // The first element of belegLvUndProjekt is the report's LV; an empty LV yields the hint
        // below.
        String lv = MainActivity.db != null ? MainActivity.db.belegLvUndProjekt(beleg.id, beleg.istRapport)[0] : "";
        List<String[]> mats = MainActivity.db != null ? MainActivity.db.materialVorkalkulation(lv) : new java.util.ArrayList<String[]>();

        // The hint text tells whether no LV is assigned or the LV has no material.
        if (mats.isEmpty()) {
            TextView hinweis = UI.text(a, lv.length() == 0
                    ? "Dem Tagesbericht ist kein LV zugeordnet — Material aus der Vorkalkulation gibt es erst mit LV."
                    : "In der Vorkalkulation dieses LV ist kein Material hinterlegt.", 14, 0xFF808080, false);
            hinweis.setGravity(Gravity.CENTER);
            hinweis.setPadding(UI.dp(a, 20), UI.dp(a, 24), UI.dp(a, 20), UI.dp(a, 24));
            seite.addView(hinweis);
        }


        // Zeile für frei eingegebenes Material.
        LinearLayout frei = new LinearLayout(a);
        frei.setOrientation(LinearLayout.HORIZONTAL);
        frei.setGravity(Gravity.CENTER_VERTICAL);
        frei.setBackgroundColor(Color.WHITE);
        frei.setMinimumHeight(UI.dp(a, 48));
        frei.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 14), UI.dp(a, 10));
        TextView anLabel = UI.text(a, "Material frei eingeben …", 17, 0xFF007AFF, true);
        anLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        frei.addView(anLabel);
        frei.addView(UI.text(a, "›", 17, 0xFFC0C0C0, false));
        // Opens a dialog for a name, quantity and unit not taken from any list.
        frei.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { materialFrei(a); } });
        if (lieferId.length() > 0) lieferPositionen(a, seite);
        if (mengenListe()) {
            // Mengenliste: je Material ein eigenes Eingabefeld.
            mengen.clear();
            // One array per material of the LV; columns used here are 0 name, 1 unit label, 2 to 5
            // ids and price for the insert, 6 quality, 7 position text, 8 optional calculation
            // value.
            List<String[]> materialien = MainActivity.db != null ? MainActivity.db.materialJePosition(lv) : new ArrayList<String[]>();

            seite.addView(frei);
            seite.addView(UI.linie(a));
            for (final String[] m : materialien) {
                LinearLayout z = new LinearLayout(a);
                z.setOrientation(LinearLayout.HORIZONTAL);
                z.setGravity(Gravity.CENTER_VERTICAL);
                z.setBackgroundColor(Color.WHITE);
                z.setPadding(UI.dp(a, 16), UI.dp(a, 8), UI.dp(a, 12), UI.dp(a, 8));
                LinearLayout links = new LinearLayout(a);
                links.setOrientation(LinearLayout.VERTICAL);
                links.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                // The position text is shown above the name only when present.
                if (m[7].length() > 0) links.addView(UI.text(a, m[7], 13, 0xFF000000, false));
                links.addView(UI.text(a, m[0], 13, 0xFF808080, false));
                z.addView(links);

                TextView einheit = UI.text(a, m[1], 14, Color.BLACK, false);
                einheit.setPadding(UI.dp(a, 8), 0, UI.dp(a, 10), 0);
                z.addView(einheit);

                // feld gives the field full width, which the 90 dp layout below replaces to keep
                // it narrow at the right.
                EditText menge = feld(a, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                UI.dezimalFeld(menge);
                menge.setHint("0,00");
                menge.setGravity(Gravity.END);
                menge.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(a, 90), LinearLayout.LayoutParams.WRAP_CONTENT));
                z.addView(menge);
                View trenner = UI.linie(a);
                // Stores everything the save and the search need later; the search text joins
                // position text and name, e.g. "pflaster 10 x 20 cm".
                mengen.add(new Object[]{m, menge, z, trenner, (m[7] + " " + m[0]).toLowerCase(Locale.GERMANY)});
                seite.addView(z);
                seite.addView(trenner);
            }
            scroll.addView(seite);

            LinearLayout rahmen = new LinearLayout(a);
            rahmen.setOrientation(LinearLayout.VERTICAL);
            rahmen.setBackgroundColor(Color.WHITE);
            // Same one-element-array trick as in the resource list.
            final View[] such = new View[1];
            such[0] = UI.suchfeld(a, new Runnable() { public void run() {
                String st = UI.suchtext(such[0]).toLowerCase(Locale.GERMANY);
                for (Object[] e : mengen) {
                    // Unlike the resource list, the whole search text must appear as one piece;
                    // hiding row and separator together with GONE closes the gap.
                    boolean passt = st.length() == 0 || ((String) e[4]).contains(st);
                    ((View) e[2]).setVisibility(passt ? View.VISIBLE : View.GONE);
                    ((View) e[3]).setVisibility(passt ? View.VISIBLE : View.GONE);
                }
            } });
            rahmen.addView(such[0]);
            // Fills the space below the search field, as in the resource list.
            scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            rahmen.addView(scroll);
            return rahmen;
        }


        // Each material gets a tappable row that opens the quantity dialog.
        seite.addView(UI.linie(a));

        if (lieferId.length() > 0 && !mats.isEmpty()) seite.addView(ueberschrift(a, "AUS DER VORKALKULATION"));
        for (final String[] m : mats) {
            LinearLayout z = new LinearLayout(a);
            z.setOrientation(LinearLayout.HORIZONTAL);
            z.setGravity(Gravity.CENTER_VERTICAL);
            z.setBackgroundColor(Color.WHITE);
            z.setMinimumHeight(UI.dp(a, 48));
            z.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 14), UI.dp(a, 10));
            TextView name = UI.text(a, m[0], 17, Color.BLACK, false);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            z.addView(name);
            z.addView(UI.text(a, m[1] + "  ›", 14, 0xFFC0C0C0, false));
            // Each row captures its own array m for the dialog.
            z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                mengeFragen(a, m);
            } });
            seite.addView(z);
            seite.addView(UI.linie(a));
        }
        scroll.addView(seite);
        return scroll;
    }

    /**
     * Material, das nicht aus der Vorkalkulation kommt: nur Bezeichnung,
     * Menge und Einheit.
     */
    private void materialFrei(final MainActivity a) {
        // Three stacked fields; the name must not be empty and the quantity must be above zero.
        final EditText name = feld(a, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        name.setHint("Bezeichnung (z. B. Schotter 0/32)");
        final EditText menge = feld(a, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        UI.dezimalFeld(menge);
        menge.setHint("Menge");
        final EditText einheit = feld(a, InputType.TYPE_CLASS_TEXT);
        einheit.setHint("Einheit (z. B. t, St., m³)");
        LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(UI.dp(a, 24), UI.dp(a, 8), UI.dp(a, 24), 0);
        form.addView(name);
        form.addView(menge);
        form.addView(einheit);
        new AlertDialog.Builder(a).setTitle("Material").setView(form)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Hinzufügen", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // A blank name shows a hint and leaves the data untouched.
                    String bez = name.getText().toString().trim();
                    if (bez.length() == 0) {
                        Toast.makeText(a, "Bitte eine Bezeichnung eingeben.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // zahl reads the typed format through UI.zahlLesen, unlike dbZahl for stored
                    // values.
                    double m = zahl(menge.getText().toString());
                    if (!mengeOk(a, m)) return;
                    // With a delivery note, a new note position is created first and the row is
                    // then linked to it.
                    if (lieferId.length() > 0) {
                        // Die Einheit wird als ID übergeben, nicht als Kürzel.
                        String einId = MainActivity.db != null ? MainActivity.db.einheitId(einheit.getText().toString().trim()) : "";
                        // An empty id, also returned without a database, makes vomLieferschein
                        // fail.
                        String pid = MainActivity.db != null ? MainActivity.db.lieferscheinPositionNeu(lieferId, bez, einId, m, 0, "", "") : "";
                        if (!vomLieferschein(pid, bez, einId, m, 0, "")) { fertig(a, false); return; }
                        Toast.makeText(a, bez + " übernommen", Toast.LENGTH_SHORT).show();
                        a.neuZeichnen();
                        return;
                    }
                    // The typed unit is passed as text here, unlike the unit id used in the
                    // delivery-note branch.
                    boolean g = MainActivity.db != null && MainActivity.db.detailHinzufuegen(beleg.id, beleg.istRapport,
                            "M", bez, m, "", "", "", null, einheit.getText().toString().trim());
                    // In quantity-list mode the page stays open for more entries, so only a toast
                    // reports the result; otherwise fertig closes or reports failure.
                    if (mengenListe())
                        Toast.makeText(a, g ? bez + " hinzugefügt" : "Konnte nicht hinzugefügt werden.",
                                Toast.LENGTH_SHORT).show();
                    else fertig(a, g);
                } }).show();
    }

    /**
     * Asks for the quantity of one material row m, with columns as in the quantity list.
     */
    private void mengeFragen(final MainActivity a, final String[] m) {
        final EditText eingabe = feld(a, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        UI.dezimalFeld(eingabe);
        // Example: unit "t" gives the hint "Menge in t"; an empty unit gives just "Menge".
        eingabe.setHint("Menge" + (m[1].length() > 0 ? " in " + m[1] : ""));
        LinearLayout form = new LinearLayout(a);
        form.setPadding(UI.dp(a, 24), UI.dp(a, 8), UI.dp(a, 24), 0);
        form.addView(eingabe, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(a).setTitle(m[0]).setView(form)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Hinzufügen", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // Non-numeric input reads as 0 and mengeOk rejects it with a hint.
                    double menge = zahl(eingabe.getText().toString());
                    if (!mengeOk(a, menge)) return;
                    double preis = 0;
                    // An empty or invalid price stays 0.
                    try { preis = Double.parseDouble(m[5]); } catch (Exception ignored) {}
                    boolean g;
                    // The same columns fill the same slots in both paths: m[2] as unit, m[3] as
                    // the id slot, m[4] as the LV position, m[5] as price.
                    if (lieferId.length() > 0) {
                        String pid = MainActivity.db != null ? MainActivity.db.lieferscheinPositionNeu(lieferId, m[0], m[2], menge, preis, m[4], m[3]) : "";
                        g = vomLieferschein(pid, m[0], m[2], menge, preis, m[4]);
                    } else
                        g = MainActivity.db != null && MainActivity.db.detailHinzufuegen(beleg.id, beleg.istRapport,
                            "M", m[0], menge, "", "", "", null, "", 0, "", m[4], m[3], m[2], preis);
                    // Nur bei Erfolg setzen, sonst träfe es die vorige letzte Zeile.
                    if (g && m.length > 6) MainActivity.db.qualitaetAnLetzteZeile(beleg.id, beleg.istRapport, m[6]);
                    // After a delivery-note add the page stays open and redraws, so more positions
                    // can be taken over.
                    if (g && lieferId.length() > 0) {
                        Toast.makeText(a, m[0] + " (" + UI.zahl(menge) + " " + m[1]
                                + ") zum Lieferschein " + lieferNr + " übernommen", Toast.LENGTH_SHORT).show();
                        a.neuZeichnen();
                    } else fertig(a, g);
                } }).show();
    }


    /**
     * Empty 18 dp high view used as vertical spacing.
     */
    private View abstandsZeile(MainActivity a) {
        View r = new View(a);
        r.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(a, 18)));
        return r;
    }

    /**
     * On failure the flag is reset so the user can try again and the page stays; on success the
     * page is left.
     */
    private void fertig(MainActivity a, boolean ok) {
        if (!ok) { hinzugefuegt = false; Toast.makeText(a, "Konnte nicht hinzugefügt werden.", Toast.LENGTH_SHORT).show(); return; }
        a.zurueck();
    }

    // ── Positionen vom Lieferschein ────────────────────────────────────────
    /** Listet die Positionen des Lieferscheins mit ihrer offenen Menge. */
    private void lieferPositionen(final MainActivity a, LinearLayout seite) {
        // Position columns used: 0 id, 1 text, 2 unit label, 3 unit id, 5 open quantity, 6 price,
        // 7 LV position.
        List<String[]> poses = MainActivity.db != null ? MainActivity.db.lieferscheinPositionen(lieferId) : new ArrayList<String[]>();
        seite.addView(ueberschrift(a, "AUF DEM LIEFERSCHEIN"));
        seite.addView(UI.linie(a));
        // With no positions only the explanatory text appears.
        if (poses.isEmpty()) {
            TextView leer = UI.text(a, "Dieser Lieferschein hat keine Positionen. Positionen werden beim Anlegen des Lieferscheins mit der gelieferten Menge erfasst.", 14, 0xFF808080, false);
            leer.setPadding(UI.dp(a, 16), UI.dp(a, 12), UI.dp(a, 16), UI.dp(a, 12));
            seite.addView(leer);
        }
        for (final String[] pos : poses) {
            LinearLayout z = new LinearLayout(a);
            z.setOrientation(LinearLayout.HORIZONTAL);
            z.setGravity(Gravity.CENTER_VERTICAL);
            z.setBackgroundColor(Color.WHITE);
            z.setMinimumHeight(UI.dp(a, 48));
            z.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 14), UI.dp(a, 10));
            // A position with an open quantity of zero or less is fully taken over and shown in
            // grey.
            final boolean erledigt = dbZahl(pos[5]) <= 0;
            TextView name = UI.text(a, pos[1].length() > 0 ? pos[1] : "Position", 17, erledigt ? 0xFFC0C0C0 : 0xFF000000, false);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            z.addView(name);
            z.addView(UI.text(a, "offen " + UI.zahl(dbZahl(pos[5])) + " " + pos[2] + "  ›", 14, 0xFFC0C0C0, false));
            z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Checked before the open quantity: a position already in the report cannot be
                // added a second time, even if quantity is still open.
                if (MainActivity.db != null && MainActivity.db.zeileMitKatalog(beleg.id, beleg.istRapport, pos[0])) {
                    Toast.makeText(a, "Diese Position steht schon im Bericht — die Menge dort ändern.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Fully taken positions only show a hint.
                if (erledigt) {
                    Toast.makeText(a, "Diese Position ist bereits vollständig übernommen.", Toast.LENGTH_SHORT).show();
                    return;
                }
                positionMenge(a, pos);
            } });
            seite.addView(z);
            seite.addView(UI.linie(a));
        }
    }

    /**
     * Dialog for the quantity to take over from one position, prefilled with the open quantity
     * when it is above zero.
     */
    private void positionMenge(final MainActivity a, final String[] pos) {
        final EditText m = feld(a, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        UI.dezimalFeld(m);
        // Stored quantities use a dot, hence dbZahl; UI.zahlEingabe turns the value into the input
        // format.
        double offen = dbZahl(pos[5]);
        if (offen > 0) m.setText(UI.zahlEingabe(offen));
        m.setHint("Menge" + (pos[2].length() > 0 ? " in " + pos[2] : ""));
        LinearLayout form = new LinearLayout(a);
        form.setPadding(UI.dp(a, 24), UI.dp(a, 8), UI.dp(a, 24), 0);
        form.addView(m, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(a).setTitle(pos[1]).setView(form)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Übernehmen", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    double menge = zahl(m.getText().toString());
                    if (!mengeOk(a, menge)) return;
                    double offen = dbZahl(pos[5]);
                    // The small tolerance keeps floating-point noise from asking again, e.g. open
                    // 2.5 and entry 2.5 go straight through.
                    if (menge > offen + 1e-9) {
                        // Mehr als offen: erst nachfragen.
                        new AlertDialog.Builder(a).setTitle("Mehr als offen")
                                .setMessage("Offen sind nur " + UI.zahl(offen) + " " + pos[2] + ". Trotzdem "
                                        + UI.zahl(menge) + " " + pos[2] + " übernehmen?")
                                .setNegativeButton("Abbrechen", null)
                                .setPositiveButton("Übernehmen", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d2, int w2) {
                                    // Only the confirm button of the second dialog stores the
                                    // larger quantity.
                                    positionUebernehmen(a, pos, menge);
                                } }).show();
                        return;
                    }
                    // Quantities up to the open amount are stored without asking.
                    positionUebernehmen(a, pos, menge);
                } }).show();
    }

    /**
     * Stores the row with the position id pos[0]; on success the page redraws, so the open
     * quantities and grey markings are reloaded.
     */
    private void positionUebernehmen(MainActivity a, String[] pos, double menge) {
        // The price pos[6] is read with zahl, not dbZahl.
        if (!vomLieferschein(pos[0], pos[1], pos[3], menge, zahl(pos[6]), pos[7])) { fertig(a, false); return; }
        Toast.makeText(a, pos[1] + " (" + UI.zahl(menge) + " " + pos[2] + ") übernommen", Toast.LENGTH_SHORT).show();
        a.neuZeichnen();
    }

    /**
     * Schreibt eine Materialzeile zu einer Lieferscheinposition und verknüpft
     * sie danach über {@code lieferscheinAnLetzteZeile} mit dem Lieferschein.
     */
    private boolean vomLieferschein(String pid, String text, String einh, double menge, double ep, String idLvPos) {
        // Fails without a database or without a position id, so callers that got "" from a missing
        // database report failure.
        if (MainActivity.db == null || pid == null || pid.length() == 0) return false;
        boolean g = MainActivity.db.detailHinzufuegen(beleg.id, beleg.istRapport, "M", text, menge, "", "", "", null, "", 0, "", idLvPos, pid, einh, ep);
        // The link is only set after a successful insert, because it goes to the report's last
        // row.
        if (g) MainActivity.db.lieferscheinAnLetzteZeile(beleg.id, lieferId, lieferNr);
        return g;
    }

    /**
     * Zero, negative and unreadable quantities (read as 0) are refused with a hint.
     */
    private static boolean mengeOk(MainActivity a, double menge) {
        if (menge > 0) return true;
        Toast.makeText(a, "Bitte eine Menge größer 0 eingeben.", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Small grey header above a section, e.g. "AUF DEM LIEFERSCHEIN".
     */
    private TextView ueberschrift(MainActivity a, String text) {
        TextView t = UI.text(a, text, 13, 0xFFAAAAAA, false);
        t.setPadding(UI.dp(a, 16), UI.dp(a, 18), UI.dp(a, 16), UI.dp(a, 6));
        return t;
    }

    // ── Kleinkram ───────────────────────────────────────────────────────────

    private EditText feld(MainActivity a, int inputType) {
        // Borderless single-line input with 14 dip text and full width; callers set hint and may
        // replace the layout.
        EditText f = new EditText(a);
        f.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        f.setTextColor(Color.BLACK);
        f.setBackground(null);
        f.setPadding(0, UI.dp(a, 2), 0, UI.dp(a, 6));
        f.setSingleLine(true);
        f.setInputType(inputType);
        f.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return f;
    }

    /**
     * Column of weight 1 with a small grey caption; the caller can add further views below it.
     */
    private LinearLayout spalte(MainActivity a, String text) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        l.addView(UI.text(a, text, 10, 0xFFAAAAAA, false));
        return l;
    }

    /**
     * Empty spacer whose height is given in dp.
     */
    private View abstand(MainActivity a, int dp) {
        View v = new View(a);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(a, dp)));
        return v;
    }

    /** Menge aus einem Eingabefeld lesen. */
    private static double zahl(String s) {
        // Delegates to UI.zahlLesen, which reads the input format of the quantity fields.
        return UI.zahlLesen(s);
    }

    /** Für die aus der Datenbank gelesenen Mengen — die sind dort mit Punkt gespeichert. */
    private static double dbZahl(String s) {
        // Tries the stored dot format first, e.g. "2.5" gives 2.5; anything Double.parseDouble
        // refuses, such as "2,5", falls back to UI.zahlLesen.
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return UI.zahlLesen(s); }
    }

    /**
     * Von- und Bis-Zeit der laufenden Spanne im eingestellten Raster
     * ({@code Konfig.raster()}), jeweils als HH:mm.
     */
    private static String[] rasterSpanne() {
        // Auf den Teiler des eingestellten Rasters geschnappt.
        Calendar c = Calendar.getInstance();
        // Current hour and minute in the device's time zone.
        int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        int r = Konfig.raster();
        // Rounds the minute down to a multiple of the grid: at 14:37 with a 15-minute grid m
        // becomes 30, so von is 14:30.
        m = (m / r) * r;
        String von = String.format(Locale.GERMANY, "%02d:%02d", h, m);
        // Über die Stunde hinaus zählen, wenn das Raster dort aufhört.
        int bm = m + r;
        // The end is one grid step later: 14:30 gives 14:45; at 23:50 with grid 15, m is 45, bm
        // reaches 60 and wraps, so bis is 00:00.
        int bh = h;
        if (bm >= 60) { bm -= 60; bh = (bh + 1) % 24; }
        String bis = String.format(Locale.GERMANY, "%02d:%02d", bh, bm);
        return new String[]{von, bis};
    }
}
