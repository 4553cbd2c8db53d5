/*
 * Builds a form that creates a daily report with one hour quantity for each selected employee, and
 * can fix it at once. The page keeps its own Beleg, and the pickers it pushes (project, LV, wage
 * type) work on that same object. The employee picker fills the shared set Daten.tbAuswahl, which
 * gewaehlteMitarbeiter resolves against the database. inhalt rebuilds every view on each redraw,
 * so typed text is kept in fields, not in the views. speichern validates, creates the report, adds
 * its positions and then rebuilds the navigation stack.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** „Schnellerfassung": Tagesbericht mit Menge je gewähltem Mitarbeiter
 *  anlegen, optional sofort festsetzen. */
class SeiteSchnellerfassung extends Seite {
    /**
     * Filled step by step by this page and the pickers it pushes; speichern sets the remaining
     * fields just before creating the report.
     */
    private final Daten.Beleg beleg = new Daten.Beleg();
    /**
     * Holds the typed quantity so a redraw, such as after picking a date, refills the new field.
     */
    private String mengeText = "";
    /**
     * Always the field from the latest inhalt call; null until the first one.
     */
    private EditText fMenge;

    SeiteSchnellerfassung() {
        beleg.istRapport = false;
        beleg.datum = heute();
        // The shared selection may still hold employees from an earlier form, so it is emptied
        // here and again after saving.
        Daten.tbAuswahl.clear(); // frisches Erfassen
    }

    /** Gewählte Mitarbeiter auflösen. */
    private java.util.List<Daten.Ressource> gewaehlteMitarbeiter() {
        java.util.List<Daten.Ressource> res = new java.util.ArrayList<Daten.Ressource>();
        if (MainActivity.db == null || Daten.tbAuswahl.isEmpty()) return res;
        // Keeps the database order of resources and drops selected ids that are not in that list.
        for (Daten.Ressource r : MainActivity.db.ressourcen(true, false)) {
            if (Daten.tbAuswahl.contains(r.id)) res.add(r);
        }
        return res;
    }

    private static String heute() {
        // Falls back to "" if formatting fails, leaving the date empty.
        try { return new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.GERMANY).format(new java.util.Date()); }
        catch (Exception e) { return ""; }
    }

    String titel() { return "Schnellerfassung"; }
    String linksText() { return "Cancel"; }
    void linksAktion(MainActivity a) { a.zurueck(); }
    String rechtsText() { return "Save"; }
    void rechtsAktion(MainActivity a) { speichern(a); }

    private double mengeWert() {
        // Returns 0 before the form has been built.
        if (fMenge == null) return 0;
        return UI.zahlLesen(fMenge.getText().toString());
    }

    private void speichern(MainActivity a) { speichern(a, false); }

    /** Speichern; {@code festsetzen} = den neuen Tagesbericht gleich beim
     *  Erfassen festsetzen. */
    private void speichern(MainActivity a, boolean festsetzen) {
        if (MainActivity.demoGesperrt(a)) return;
        // Stops with a message when there is no database or it is closed, before anything is
        // written.
        if (MainActivity.db == null || !MainActivity.db.offen()) { Toast.makeText(a, "Konnte nicht gespeichert werden.", Toast.LENGTH_SHORT).show(); return; }
        // A wage type is required, because it names the single position when no employee is
        // chosen.
        if (beleg.lohnart.length() == 0) { Toast.makeText(a, "Bitte eine Lohnart wählen.", Toast.LENGTH_SHORT).show(); return; }
        double menge = mengeWert();
        beleg.name = "";
        beleg.ressource = null;
        // The same save path serves both buttons; only this flag differs.
        beleg.gesperrt = festsetzen; // gesperrt = fertig/festgesetzt
        // The id is cleared so that the id filled in after neuerRapport can be checked. An empty
        // or null id counts as failure, just like a false return.
        beleg.id = "";
        if (!MainActivity.db.neuerRapport(beleg) || beleg.id == null || beleg.id.length() == 0) { Toast.makeText(a, "Konnte nicht gespeichert werden.", Toast.LENGTH_SHORT).show(); return; }
        // Eine Position je gewähltem Mitarbeiter; ohne Auswahl eine Position
        // mit dem Namen der Lohnart.
        java.util.List<Daten.Ressource> maList = gewaehlteMitarbeiter();
        String lohnartId = (beleg.lohnartObj != null ? beleg.lohnartObj.id : null);
        if (maList.isEmpty()) {
            // With no selection this adds one position named after the wage type, with no resource
            // id.
            MainActivity.db.detailHinzufuegen(beleg.id, false, "L", beleg.lohnart, menge, "", "", "", lohnartId);
        } else {
            // Each selected employee gets a position with their name, their id and the same
            // quantity: three selected and 8 hours gives three 8-hour positions.
            for (Daten.Ressource r : maList) {
                MainActivity.db.detailHinzufuegen(beleg.id, false, "L", r.name, menge, "", "", r.id, lohnartId);
            }
        }
        Daten.tbAuswahl.clear();
        Toast.makeText(a, "Tagesbericht erstellt", Toast.LENGTH_SHORT).show();
        // Nach dem Erstellen direkt in den neuen Tagesbericht; zurück führt
        // zur Tagesbericht-Übersicht und von dort ins Menü.
        a.starte(new SeiteHauptmenue());
        a.schiebe(new SeiteTagesberichte());
        a.schiebe(new SeiteRapportDetail(beleg));
    }

    View inhalt(final MainActivity a) {
        // The default wage type applies only while none is set, so a choice from the picker
        // survives later redraws.
        if (beleg.lohnart.length() == 0) {
            // Vorgabe-Lohnart aus den Einstellungen.
            Daten.Lohnart v = Konfig.lohnartVorgabe(a);
            if (v != null) { beleg.lohnart = v.name; beleg.lohnartObj = v; }
        }
        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        LinearLayout hauptLayout = new LinearLayout(a);
        hauptLayout.setOrientation(LinearLayout.VERTICAL);
        hauptLayout.setBackgroundColor(0xFFEFEFF4);

        LinearLayout karte = karte(a);
        datumZeile(a, karte);
        navWert(a, karte, "Projekt", beleg.projekt, new Runnable() { public void run() { a.schiebe(new SeiteProjekte(beleg)); } });
        navWert(a, karte, "LV", beleg.lv, new Runnable() { public void run() {
            // The LV picker is blocked until a project object is set, since the LV is chosen
            // within that project.
            if (beleg.projektObj == null) { Toast.makeText(a, "Bitte zuerst ein Projekt wählen.", Toast.LENGTH_SHORT).show(); return; }
            a.schiebe(new SeiteLVWahl(beleg)); } });
        java.util.List<Daten.Ressource> maAus = gewaehlteMitarbeiter();
        // Shows "" for no selection, the name for one, or a count such as "3 ausgewählt".
        String maText = maAus.isEmpty() ? ""
                : (maAus.size() == 1 ? maAus.get(0).name : (maAus.size() + " ausgewählt"));
        // The employee picker is expected to fill Daten.tbAuswahl, which is read again on the next
        // redraw.
        navWert(a, karte, "Mitarbeiter", maText, new Runnable() { public void run() { a.schiebe(new SeiteTagesberichtNeu(2, null, Boolean.FALSE)); } });
        navWert(a, karte, "Lohnart", beleg.lohnart, new Runnable() { public void run() { a.schiebe(new SeiteLohnartWahl(beleg)); } });
        mengeZeile(a, karte);
        hauptLayout.addView(abstand(a, 10));
        hauptLayout.addView(UI.linie(a));
        hauptLayout.addView(karte);
        hauptLayout.addView(UI.linie(a));
        TextView btnSpeichern = UI.text(a, "Tagesbericht erstellen", 17, 0xFF007AFF, true);
        btnSpeichern.setGravity(Gravity.CENTER);
        btnSpeichern.setPadding(0, UI.dp(a, 14), 0, UI.dp(a, 14));
        btnSpeichern.setBackgroundColor(Color.WHITE);
        btnSpeichern.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btnSpeichern.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { speichern(a); } });
        // Abstand (Hintergrund bleibt) → + Trennlinie über dem Button.
        hauptLayout.addView(abstand(a, 22));
        hauptLayout.addView(UI.linie(a));
        hauptLayout.addView(btnSpeichern);
        hauptLayout.addView(UI.linie(a));
        TextView btnFest = UI.text(a, "Tagesbericht erstellen inkl. festsetzen", 17, 0xFF007AFF, true);
        btnFest.setGravity(Gravity.CENTER);
        btnFest.setPadding(0, UI.dp(a, 14), 0, UI.dp(a, 14));
        btnFest.setBackgroundColor(Color.WHITE);
        btnFest.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btnFest.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { speichern(a, true); } });
        hauptLayout.addView(abstand(a, 10));
        hauptLayout.addView(UI.linie(a));
        hauptLayout.addView(btnFest);
        hauptLayout.addView(UI.linie(a));
        // The bottom padding adds UI.untenInset so the last button can scroll clear of the
        // screen's bottom edge; setClipToPadding(false) lets content draw into that padding.
        hauptLayout.setPadding(0, 0, 0, UI.untenInset + UI.dp(a, 8));
        scroll.setClipToPadding(false);
        scroll.addView(hauptLayout);
        return scroll;
    }

    private LinearLayout karte(MainActivity a) {
        LinearLayout karte = new LinearLayout(a);
        karte.setOrientation(LinearLayout.VERTICAL);
        karte.setBackgroundColor(Color.WHITE);
        karte.setPadding(UI.dp(a, 16), UI.dp(a, 6), UI.dp(a, 16), UI.dp(a, 6));
        return karte;
    }

    /** Abstand zwischen den Karten; der Hintergrund bleibt sichtbar. */
    private View abstand(MainActivity a, int dp) {
        View v = new View(a);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(a, dp)));
        return v;
    }

    private void datumZeile(final MainActivity a, LinearLayout karte) {
        LinearLayout z = zeileRahmen(a);
        z.addView(UI.text(a, "Datum", 14, Color.BLACK, true));
        TextView wert = UI.text(a, beleg.datum, 14, 0xFF007AFF, false);
        wert.setGravity(Gravity.END);
        wert.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        z.addView(wert);
        z.addView(UI.text(a, "  ›", 17, 0xFFC0C0C0, false));
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { datumWaehlen(a); } });
        karte.addView(z);
        karte.addView(UI.linie(a));
    }

    private void datumWaehlen(final MainActivity a) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        try {
            // An unparsable or empty date leaves the calendar on the current day, so the dialog
            // still opens.
            java.util.Date p = new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.GERMANY).parse(beleg.datum);
            if (p != null) cal.setTime(p);
        } catch (Exception ignore) { }
        new android.app.DatePickerDialog(a, new android.app.DatePickerDialog.OnDateSetListener() {
            public void onDateSet(android.widget.DatePicker picker, int y, int m, int d) {
                // The picker's month is zero-based, so index 2 is written as "03"; day and month
                // are padded to two digits.
                beleg.datum = String.format(java.util.Locale.GERMANY, "%02d.%02d.%04d", d, m + 1, y);
                // A redraw is needed because the date text view was built with the old value.
                a.neuZeichnen();
            }
        }, cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH)).show();
    }

    private void mengeZeile(MainActivity a, LinearLayout karte) {
        LinearLayout z = zeileRahmen(a);
        z.addView(UI.text(a, "Menge (Std.)", 14, Color.BLACK, true));
        EditText ziel = new EditText(a);
        ziel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ziel.setTextColor(Color.BLACK);
        ziel.setHint("0");
        // Set before the watcher is added, so refilling the field does not fire it.
        ziel.setText(mengeText);
        ziel.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) { }
            public void onTextChanged(CharSequence s, int st, int b, int c) { }
            // Only mengeText is updated here; the number is parsed from fMenge at save time.
            public void afterTextChanged(android.text.Editable s) { mengeText = s.toString(); }
        });
        ziel.setGravity(Gravity.END);
        ziel.setBackground(null);
        ziel.setPadding(0, 0, 0, 0);
        ziel.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        UI.dezimalFeld(ziel);
        ziel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        fMenge = ziel;
        z.addView(ziel);
        karte.addView(z);
    }

    private LinearLayout zeileRahmen(MainActivity a) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setPadding(0, UI.dp(a, 10), 0, UI.dp(a, 10));
        return z;
    }

    /**
     * Every navigable row is built here: title, grey value cut to one line, and an arrow; the
     * whole row runs klick on tap.
     */
    private void navWert(MainActivity a, LinearLayout karte, String titel, String wert, final Runnable klick) {
        LinearLayout z = zeileRahmen(a);
        z.addView(UI.text(a, titel, 14, Color.BLACK, true));
        TextView wertView = UI.text(a, wert != null ? wert : "", 14, 0xFF808080, false);
        wertView.setGravity(Gravity.END);
        wertView.setMaxLines(1);
        wertView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        wertView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        z.addView(wertView);
        z.addView(UI.text(a, "  ›", 17, 0xFFC0C0C0, false));
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { klick.run(); } });
        karte.addView(z);
        karte.addView(UI.linie(a));
    }

}
