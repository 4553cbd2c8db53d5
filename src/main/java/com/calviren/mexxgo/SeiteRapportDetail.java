/*
 * Shows the header page of one Beleg, either a Rapport or a daily report depending on istRapport.
 * In view mode it shows the stored values; in edit mode it offers text fields, a date picker and
 * rows that open the project and LV selection. Every save goes straight to the database through
 * inDbSichern, which first copies the typed text into beleg, then updates or inserts the record
 * and keeps the saved header in vorher. Cancel either rolls the record back to the snapshot taken
 * when editing began, or deletes a new Beleg that has no content. Festsetzen saves, checks
 * festsetzbar, asks for confirmation, then saves the Beleg locked and passes it to MXDienst for
 * sending. Locked Rapporte can be shared as a PDF.
 */
package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Kopfseite eines Rapports oder Tagesberichts: anlegen, ansehen, bearbeiten und festsetzen.
 * Vier Karten: Kopfdaten, Projekt/LV, Details, Unterschrift.
 */
class SeiteRapportDetail extends Seite {

    /**
     * True only for the constructors that create a fresh Beleg; together with bearbeiten and
     * beleg.gesperrt it decides edit(), and in abbrechen it chooses between rollback and deletion.
     */
    private final boolean neu;
    private final boolean bearbeiten;
    /**
     * The same reference is passed to every page pushed from here, such as project, LV, details
     * and signature, so their changes reach this page through beleg.
     */
    private final Daten.Beleg beleg;

    // Neu aufbauen nur, solange nicht bearbeitet wird.
    @Override
    boolean darfNeuAufbauen() { return !edit(); }

    // Neuer Rapport
    SeiteRapportDetail() {
        // Delegates with true, so the constructor without arguments always starts a Rapport.
        this(true);
    }

    // Neuer Rapport oder Tagesbericht; unterschieden nur über das `istRapport`-Flag.
    SeiteRapportDetail(boolean istRapport) {
        // A new Beleg has no id until the first inDbSichern. Its date defaults to today in
        // dd.MM.yyyy, the same pattern datumWaehlen parses.
        beleg = new Daten.Beleg();
        beleg.datum = heute();
        beleg.istRapport = istRapport;
        neu = true;
        bearbeiten = false;
    }

    // Ansehen eines gespeicherten Belegs
    SeiteRapportDetail(Daten.Beleg beleg) {
        // View only: vorher and oeffnenStand stay null and edit() is false, so no Cancel or Save
        // handling applies.
        this.beleg = beleg;
        this.neu = false;
        this.bearbeiten = false;
    }

    // Ansehen oder Bearbeiten; beim Bearbeiten wird der Stand beim Öffnen gemerkt,
    // damit Cancel ihn wiederherstellen kann.
    SeiteRapportDetail(Daten.Beleg beleg, boolean bearbeiten) {
        this.beleg = beleg;
        this.neu = false;
        this.bearbeiten = bearbeiten;
        if (bearbeiten) {
            // Index order is datum, nummer, name, beschreibung, projekt, lv, projektObj, lvObj.
            // abbrechen casts by these indices, so all three snapshot literals must keep this
            // order. The null field initializers run before this body, so this assignment is kept.
            vorher = new Object[]{beleg.datum, beleg.nummer, beleg.name, beleg.beschreibung, beleg.projekt, beleg.lv, beleg.projektObj, beleg.lvObj};
        }
        // Shares the array with vorher. inDbSichern later assigns a new array to vorher instead of
        // changing this one, so oeffnenStand keeps the state from when the page opened.
        oeffnenStand = vorher;
        if (bearbeiten && beleg.id != null && beleg.id.length() > 0 && MainActivity.db != null) {
            // The LV and project ids stored in the database at opening. They are read only when
            // editing an existing Beleg with an open database, so abbrechen can write them back.
            oeffnenIds = MainActivity.db.belegLvUndProjekt(beleg.id, beleg.istRapport);
        }
    }

    /**
     * Prüft, ob der Beleg festgesetzt werden darf. Wenn nicht, zeigt ein Dialog den Grund.
     */
    static boolean festsetzbar(MainActivity a, Daten.Beleg b) {
        // Without a database or an id there is nothing to check, so an unsaved Beleg counts as
        // festsetzbar.
        if (MainActivity.db == null || b == null || b.id == null || b.id.length() == 0) return true;
        // Makes sure the project link exists before the obstacle query runs; inhalt uses the same
        // order for its warning.
        MainActivity.db.belegProjektSicherstellen(b.id, b.istRapport);
        String grund = MainActivity.db.belegSendeHindernis(b.id, b.istRapport);
        // A null reason means nothing blocks locking.
        if (grund == null) return true;
        new AlertDialog.Builder(a)
                .setTitle("Noch nicht festsetzbar")
                .setMessage(grund
                        + "\n\nEin festgesetzter Beleg l\u00e4sst sich nicht mehr \u00e4ndern \u2014 darum erst Projekt und LV w\u00e4hlen.")
                .setPositiveButton("OK", null)
                .show();
        // Returns false after the dialog is shown, so callers stop there and do not lock or open
        // the signature page.
        return false;
    }

    // Bearbeitbar: neu oder im Bearbeiten-Modus, solange der Beleg nicht gesperrt ist.
    private boolean edit() { return (neu || bearbeiten) && !beleg.gesperrt; }

    /**
     * Gives an empty string if formatting throws; datumWaehlen then falls back to the current
     * date.
     */
    private static String heute() {
        try { return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date()); }
        catch (Exception e) { return ""; }
    }

    /**
     * Builds a date row that the whole width can tap; it shows beleg.datum and opens the picker.
     */
    private void datumWaehlbar(MainActivity a, LinearLayout k) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setPadding(0, UI.dp(a, 4), 0, UI.dp(a, 4));
        z.addView(UI.text(a, "Datum", 14, 0xFF000000, true));
        TextView w = UI.text(a, beleg.datum, 14, 0xFF007AFF, false);
        w.setGravity(Gravity.END);
        w.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        z.addView(w);
        z.addView(UI.text(a, "  \u203a", 17, 0xFFC0C0C0, false));
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            datumWaehlen(a);
        }});
        k.addView(z);
    }

    /**
     * The calendar starts at now. If beleg.datum parses, the picker opens on that date; a parse
     * failure, for example on an empty date, is ignored and today is used.
     */
    private void datumWaehlen(MainActivity a) {
        Calendar kalender = Calendar.getInstance();
        try {
            Date datum = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).parse(beleg.datum);
            if (datum != null) kalender.setTime(datum);
        } catch (Exception e) {}
        new DatePickerDialog(a, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker picker, int jahr, int monat, int tag) {
                // Copies the typed header text into beleg before the redraw, because inhalt fills
                // new fields from beleg and unsaved typing would otherwise be lost.
                ernteKopf();
                // DatePicker months are zero-based, so tag 5 and monat 0 become day 05 and month
                // 01 in dd.MM.yyyy.
                beleg.datum = String.format(Locale.GERMANY, "%02d.%02d.%04d", tag, monat + 1, jahr);
                a.neuZeichnen();
            }
        }, kalender.get(Calendar.YEAR), kalender.get(Calendar.MONTH), kalender.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * These are set by zeile and block only in edit mode and replaced on every rebuild. In view
     * mode they stay null, which is why ernteKopf checks each one.
     */
    private EditText fNummer, fName, fBeschreibung;
    // LV-Id [0] und Projekt-Id [1] beim Öffnen; Cancel schreibt sie in die Datenbank zurück.
    private String[] oeffnenIds = null;
    // Kopfdaten beim Öffnen. Gespeichert wird sofort in die Datenbank, darum muss Cancel
    // den Datensatz auf diesen Stand zurückdrehen und nicht nur das Objekt.
    private Object[] oeffnenStand = null;
    // Zuletzt gespeicherter Stand der Kopfdaten.
    private Object[] vorher = null;
    // Verhindert, dass der Festsetzen-Dialog mehrfach geöffnet wird.
    private boolean festsetzenFrage = false;
    /**
     * Set by the first database write from this page. abbrechen rolls the record back in the
     * database only when it is set.
     */
    private boolean geschrieben = false;

    @Override
    String titel() { return "Details"; }

    // Links: nur im Bearbeiten-Zustand ein Abbruch (Cancel).
    @Override
    String linksText() { return edit() ? "Cancel" : null; }

    /**
     * The left button exists only while edit() is true, so this always means cancel.
     */
    @Override
    void linksAktion(MainActivity a) { abbrechen(a); }

@Override
boolean zurueckTaste(MainActivity a) {
    // Outside edit mode it returns false, so the back key is handled elsewhere. In edit mode it
    // behaves like Cancel.
    if (!edit()) return false;
    abbrechen(a); return true; }

private void abbrechen(MainActivity a) {
    // Drops a pending LV-row removal so a later save does not apply it.
    beleg.lvZeilenWeg = false;

    // Schon in die Datenbank geschriebene Kopfdaten auf den Stand beim Öffnen zurücksetzen.
    if (!neu && geschrieben && oeffnenStand != null && MainActivity.db != null && !beleg.gesperrt) {
        // Restores the opening state to both the object and vorher before writing it back.
        vorher = oeffnenStand;
        beleg.datum = (String) vorher[0];
        beleg.nummer = (String) vorher[1];
        beleg.name = (String) vorher[2];
        beleg.beschreibung = (String) vorher[3];
        beleg.projekt = (String) vorher[4];
        beleg.lv = (String) vorher[5];
        beleg.projektObj = (Daten.Projekt) vorher[6];
        beleg.lvObj = (Daten.LVTitel) vorher[7];

        if (beleg.id != null && beleg.id.length() > 0) {
            // rapportAendern needs the ids from opening, so placeholder objects carrying only
            // those ids are set for the write. The restored objects are then put back so the Beleg
            // keeps its full project and LV objects.
            Daten.Projekt projektBeimAnsehen = beleg.projektObj;
            Daten.LVTitel lvBeimAnsehen = beleg.lvObj;
            // Zum Zurückschreiben die beim Öffnen gelesenen IDs verwenden.
            if (oeffnenIds != null) {
                Daten.Projekt p = new Daten.Projekt("", "", "", Daten.A_OFFEN, "", "");
                p.id = oeffnenIds[1];
                Daten.LVTitel lv = new Daten.LVTitel("", "");
                lv.id = oeffnenIds[0];
                beleg.projektObj = p;
                beleg.lvObj = lv;
            }
            MainActivity.db.rapportAendern(beleg);
            beleg.projektObj = projektBeimAnsehen;
            beleg.lvObj = lvBeimAnsehen;
        }
        // Returns so that neither the in-memory restore nor the new-Beleg handling below runs
        // after a rollback.
        a.zurueck();
        return;
    }

    // Nothing was written to the database, or no database is open: only the object is reset to the
    // last saved snapshot.
    if (!neu && vorher != null) {
        beleg.datum = (String) vorher[0];
        beleg.nummer = (String) vorher[1];
        beleg.name = (String) vorher[2];
        beleg.beschreibung = (String) vorher[3];
        beleg.projekt = (String) vorher[4];
        beleg.lv = (String) vorher[5];
        beleg.projektObj = (Daten.Projekt) vorher[6];
        beleg.lvObj = (Daten.LVTitel) vorher[7];
        beleg.lvZeilenWeg = false;
    }

    // Neuer Beleg: ohne Positionen und Unterschrift wird er gelöscht, sonst wird nachgefragt.
    if (neu && beleg.id != null && beleg.id.length() != 0 && !beleg.gesperrt
            && MainActivity.db != null) {
        // A new Beleg gets an id when Details or the signature page saves it first. If it has
        // neither positions nor a signature, it is deleted without asking.
        if (MainActivity.db.rapportPositionen(beleg.id, beleg.istRapport).isEmpty()
                && MainActivity.db.signaturLaden(beleg.id, beleg.istRapport) == null) {
            MainActivity.db.belegLoeschen(beleg.id, beleg.istRapport);
            a.zurueck();
            return;
        }
        new AlertDialog.Builder(a).setTitle(beleg.istRapport ? "Rapport verwerfen?" : "Tagesbericht verwerfen?")
                .setMessage("Er hat schon Positionen. Verwerfen l\u00f6scht ihn mit allen Positionen.")
                .setNegativeButton("Behalten", new DialogInterface.OnClickListener() {
                    // Behalten saves the header and leaves, because speichern itself calls
                    // zurueck.
                    public void onClick(DialogInterface d, int w) { speichern(a, false); }
                })
                .setPositiveButton("Verwerfen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        MainActivity.db.belegLoeschen(beleg.id, beleg.istRapport);
                        a.zurueck();
                    }
                })
                .show();
        return;
    }

    // A new Beleg that was never saved, a locked one, or no database: the page only closes.
    a.zurueck();
}

    // Rechts: Save (bearbeiten) bzw. Edit; abgeschlossene Belege bekommen keinen Knopf.
    @Override
    String rechtsText() {
        // In view mode a completed Beleg gets no right button at all.
        if (!edit() && beleg.abgeschlossen()) return null;
        return edit() ? "Save" : "Edit"; }
    @Override
    void rechtsAktion(MainActivity a) {
        // Edit pushes a second instance of this page in edit mode on the same beleg, which sets up
        // the opening snapshot.
        if (edit()) speichern(a, false);
        else a.schiebe(new SeiteRapportDetail(beleg, true));
    }

    // Teilen: nur für festgesetzte Rapporte, als PDF über die Systemauswahl.
    @Override
    boolean zeigeTeilen() { return !edit() && beleg.istRapport && beleg.gesperrt; }

    @Override
    void teilenAktion(MainActivity a) {
        // Kopf aus der Datenbank, sonst aus den Feldern des Belegs.
        LinkedHashMap<String, String> kopf = MainActivity.db != null
                ? MainActivity.db.rapportKopf(beleg.id, beleg.istRapport, Geraetekennung.hole(a))
                : new LinkedHashMap<String, String>();
        // An empty database header falls back to the Beleg fields. LinkedHashMap keeps insertion
        // order, so the PDF lists them in this order, and blank values are left out.
        if (kopf.isEmpty()) {
            setzeWenn(kopf, "Projektbezeichnung", beleg.projekt);
            setzeWenn(kopf, "Datum", beleg.datum);
            setzeWenn(kopf, "Leistungsbezeichnung", beleg.lv);
            setzeWenn(kopf, beleg.istRapport ? "Rapport-Nr." : "Nummer", beleg.nummer);
            setzeWenn(kopf, "Bezeichnung", beleg.name);
            setzeWenn(kopf, "Beschreibung", beleg.beschreibung);
        }
        List<Daten.RapportPos> positionen = MainActivity.db != null
                ? MainActivity.db.rapportPositionen(beleg.id, beleg.istRapport)
                : new ArrayList<Daten.RapportPos>();
        byte[] signatur = MainActivity.db != null
                ? MainActivity.db.signaturLaden(beleg.id, beleg.istRapport) : null;
        // A null result means no file; the user gets a toast and nothing is sent.
        File pdf = RapportPdf.erzeugen(a, beleg, kopf, positionen, signatur);
        if (pdf == null) {
            Toast.makeText(a, "PDF konnte nicht erstellt werden", Toast.LENGTH_LONG).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/pdf");
        // The PDF is shared as a content URI built from the file name rather than as a file path.
        send.putExtra(Intent.EXTRA_STREAM, FotoProvider.uriFuer(pdf.getName()));
        send.putExtra(Intent.EXTRA_SUBJECT, (beleg.istRapport ? "Rapport " : "Tagesbericht ")
                + (beleg.nummer == null ? "" : beleg.nummer));
        // Leserecht auf die Datei für die Ziel-App.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        a.startActivity(Intent.createChooser(send, "Rapport teilen"));
    }

    /**
     * Stores only trimmed, non-blank values: "  12 " becomes "12", and "   " or null is skipped.
     */
    private static void setzeWenn(LinkedHashMap<String, String> map, String key, String wert) {
        if (wert != null && wert.trim().length() > 0) map.put(key, wert.trim());
    }

    private void ernteKopf() {
        if (fNummer != null) beleg.nummer = fNummer.getText().toString();
        if (fName != null) beleg.name = fName.getText().toString();
        if (fBeschreibung != null) beleg.beschreibung = fBeschreibung.getText().toString();
    }

    /**
     * Returns whether beleg has an id after the save, which is what Details, the signature page
     * and sending need.
     */
    private boolean inDbSichern(boolean festsetzen) {
        ernteKopf();

        // Im Demo-Modus wird kein neuer Beleg angelegt.
        if ((beleg.id == null || beleg.id.length() == 0) && MainActivity.demoModus) return false;

        // Can only set the lock, never clear it; unlocking goes through belegEntsperren.
        beleg.gesperrt = festsetzen || beleg.gesperrt;

        // Without an open database nothing is written, geschrieben and vorher stay unchanged, and
        // the result depends only on an existing id.
        if (MainActivity.db != null && MainActivity.db.offen()) {
            if (beleg.id != null && beleg.id.length() != 0) {
                // A successful change marks the Beleg as unsent, since its content now differs
                // from what was sent. For a new Beleg the id check at the end relies on
                // neuerRapport filling beleg.id.
                if (MainActivity.db.rapportAendern(beleg)) beleg.gesendet = false;
            } else MainActivity.db.neuerRapport(beleg);
            // A pending LV-row removal is applied only after the Beleg has an id, and the flag is
            // then cleared so it runs once.
            if (beleg.lvZeilenWeg && beleg.id != null && beleg.id.length() > 0) {
                MainActivity.db.lvZeilenLoesen(beleg.id, beleg.istRapport);
                beleg.lvZeilenWeg = false;
            }
            geschrieben = true;
            // Assigns a new array instead of changing the old one, so oeffnenStand keeps the
            // opening state for Cancel.
            vorher = new Object[]{beleg.datum, beleg.nummer, beleg.name, beleg.beschreibung, beleg.projekt, beleg.lv, beleg.projektObj, beleg.lvObj};
        }
        return beleg.id != null && beleg.id.length() > 0;
    }

    // Speichern: anlegen bzw. \u00e4ndern. festsetzen = true zus\u00e4tzlich sperren und abschicken.
    private void speichern(MainActivity a, boolean festsetzen) {
        // A Beleg without an id is not created when demoGesperrt reports a block.
        if ((beleg.id == null || beleg.id.length() == 0) && MainActivity.demoGesperrt(a)) return;
        boolean gesichert = inDbSichern(festsetzen);
        // The page closes before sending. Sending starts only when locking was requested and the
        // Beleg has an id.
        a.zurueck();
        if (festsetzen && gesichert)
            MXDienst.festgesetztAbschicken(a, beleg);
    }

    @Override
    View inhalt(MainActivity a) {
        // A one-time hint: the flag is cleared first so the toast does not repeat on the next
        // rebuild.
        if (beleg.musterZugeordnet) {
            beleg.musterZugeordnet = false;
            Toast.makeText(a, "Kein Projekt gew\u00e4hlt \u2013 Positionen aus dem Muster; das B\u00fcro ordnet den Rapport zu.", Toast.LENGTH_LONG).show();
        }
        ScrollView sc = new ScrollView(a);
        sc.setBackgroundColor(0xFFEFEFF4);
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(0xFFEFEFF4);

        // === Karte 1: Kopfdaten ===
        LinearLayout k1 = karte(a);
        if (edit()) datumWaehlbar(a, k1);
        else zeile(a, k1, "Datum", beleg.datum, false);
        zeile(a, k1, "Nummer", beleg.nummer, edit());
        zeile(a, k1, "Name", beleg.name, edit());
        // block checks edit() itself and registers fBeschreibung in edit mode.
        block(a, k1, beleg.beschreibung);
        l.addView(abstand(a, 10));
        l.addView(UI.linie(a));
        l.addView(k1);
        l.addView(UI.linie(a));

        // === Karte 2: Projekt und LV, im Edit mit Chevron ===
        LinearLayout k2 = karte(a);
        // In edit mode Projekt and LV become tappable rows that open their selection pages; in
        // view mode they are plain values.
        if (edit()) {
            navWert(a, k2, "Projekt", beleg.projekt);
            navWert(a, k2, "LV", beleg.lv);
        } else {
            wertRechts(a, k2, "Projekt", beleg.projekt);
            wertRechts(a, k2, "LV", beleg.lv);
        }
        l.addView(abstand(a, 22));
        l.addView(UI.linie(a));
        l.addView(k2);
        l.addView(UI.linie(a));

        // === Karte 3: "Details" mit Anzahl der Einträge je Art ===
        LinearLayout k3 = karte(a);
        // The Details chevron shows only outside edit mode, but the row reacts to taps in both
        // modes.
        navZeile(a, k3, "Details", !edit());
        if (MainActivity.db != null && beleg.id != null && beleg.id.length() > 0) {
            int lo = 0, ma = 0, ge = 0, lv = 0;
            List<Daten.RapportPos> ps = MainActivity.db.rapportPositionen(beleg.id, beleg.istRapport);
            for (Daten.RapportPos p : ps) {
                // The kind is trimmed and upper-cased, so " m " counts as Material. For a Rapport
                // every position goes into lv whatever its kind.
                String ke = p.ke == null ? "" : p.ke.trim().toUpperCase(Locale.ROOT);
                if (beleg.istRapport) lv++; // Rapporte zählen nur Positionen
                else if (ke.equals("L")) lo++;
                else if (ke.equals("M")) ma++;
                else if (ke.equals("G")) ge++;
                else lv++; // LV oder noch ohne Art
            }
            ArrayList<String> teile = new ArrayList<>();
            if (lo > 0) teile.add(lo + " Lohn");
            if (ma > 0) teile.add(ma + " Material");
            // For example lo=2 and ge=1 give "2 Lohn · 1 Gerät"; no positions give "noch keine
            // Einträge".
            if (ge > 0) teile.add(ge + (ge == 1 ? " Ger\u00e4t" : " Ger\u00e4te"));
            if (lv > 0) teile.add(lv + (beleg.istRapport ? " Position(en)" : " LV"));
            TextView u = UI.text(a, teile.isEmpty() ? "noch keine Eintr\u00e4ge"
                    : TextUtils.join(" \u00b7 ", teile), 13, 0xFF808080, false);
            u.setPadding(0, 0, 0, UI.dp(a, 4));
            k3.addView(u);
        }
        l.addView(abstand(a, 22));
        l.addView(UI.linie(a));
        l.addView(k3);
        l.addView(UI.linie(a));

        // === Karte 4: Unterschrift Kunde ===
        LinearLayout k4 = karte(a);
        // The minimum height keeps the card the same size with or without a signature.
        k4.setMinimumHeight(UI.dp(a, 120));
        navZeile(a, k4, "Unterschrift Kunde", true);
        if (MainActivity.db != null && beleg.id != null && beleg.id.length() > 0) {
            byte[] sig = MainActivity.db.signaturLaden(beleg.id, beleg.istRapport);
            // decodeByteArray returns null for bytes it cannot decode, and then no image is added.
            Bitmap bm = sig != null ? BitmapFactory.decodeByteArray(sig, 0, sig.length) : null;
            if (bm != null) {
                ImageView sv = new ImageView(a);
                sv.setImageBitmap(bm);
                sv.setAdjustViewBounds(true);
                sv.setScaleType(ImageView.ScaleType.FIT_START);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(UI.dp(a, 220), UI.dp(a, 96));
                sp.topMargin = UI.dp(a, 6);
                sv.setLayoutParams(sp);
                k4.addView(sv);
            }
        }
        l.addView(abstand(a, 22));
        l.addView(UI.linie(a));
        l.addView(k4);
        l.addView(UI.linie(a));

        // Festsetzen-Knopf im Edit, sonst Hinweis "Festgesetzt" bei gesperrten Belegen.
        if (edit() || beleg.gesperrt) {
            TextView btn = UI.text(a, edit() ? "Festsetzen" : "Festgesetzt", 17,
                    edit() ? 0xFF007AFF : 0xFFAAAAAA, edit());
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(0, UI.dp(a, 14), 0, UI.dp(a, 14));
            btn.setBackgroundColor(0xFFFFFFFF);
            btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Erst speichern und prüfen, dann nachfragen.
            if (edit()) btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Blocks a second dialog while one is open; the dismiss listener clears the flag
                // whether the user confirms or declines.
                if (festsetzenFrage) return;
                // Saves unlocked first so the Beleg has an id and the check reads the stored
                // state. Short-circuit: if the save yields no id, festsetzbar is not called.
                if (inDbSichern(false) && festsetzbar(a, beleg)) {
                    festsetzenFrage = true;
                    new AlertDialog.Builder(a).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface d) { festsetzenFrage = false; }
                        })
                    .setTitle("Festsetzen")
                    .setMessage("Soll der Bericht festgesetzt werden? Danach kann er in der App nur noch angesehen werden; die Pr\u00fcfung erfolgt im B\u00fcro.")
                    .setNegativeButton("Nein", null)
                    .setPositiveButton("Festsetzen", new DialogInterface.OnClickListener() {
                        // speichern with true locks the Beleg, leaves the page and then sends it.
                        public void onClick(DialogInterface d, int w) { speichern(a, true); }
                    })
                    .show();
                }
            }});
            l.addView(abstand(a, 22));
            l.addView(UI.linie(a));
            l.addView(btn);
            l.addView(UI.linie(a));
        }

        // Festgesetzt, aber nicht gesendet: Grund anzeigen und das Festsetzen aufheben lassen.
        String hindernis = null;
        // The warning applies only to locked Belege created in the app that were never sent; the
        // check order matches festsetzbar.
        if (beleg.gesperrt && beleg.vonApp && !beleg.gesendet
                && MainActivity.db != null && beleg.id != null && beleg.id.length() > 0) {
            MainActivity.db.belegProjektSicherstellen(beleg.id, beleg.istRapport);
            hindernis = MainActivity.db.belegSendeHindernis(beleg.id, beleg.istRapport);
        }
        if (hindernis != null) {
            TextView hinweis = UI.text(a, "Festgesetzt, aber nie im B\u00fcro angekommen: " + hindernis, 12, 0xFFC0392B, false);
            hinweis.setGravity(Gravity.CENTER);
            hinweis.setPadding(UI.dp(a, 16), UI.dp(a, 16), UI.dp(a, 16), 0);
            l.addView(hinweis);
            TextView btn = UI.text(a, "Festsetzen aufheben", 17, 0xFF007AFF, true);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(0, UI.dp(a, 14), 0, UI.dp(a, 14));
            btn.setBackgroundColor(0xFFFFFFFF);
            btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Only after a successful unlock are the flags reset and this page replaced by an
                // edit page for the same Beleg.
                if (MainActivity.db.belegEntsperren(beleg.id, beleg.istRapport)) {
                    beleg.gesperrt = false; beleg.gesendet = false;
                    Toast.makeText(a, "Wieder \u00e4nderbar \u2014 bitte Projekt und LV w\u00e4hlen.", Toast.LENGTH_LONG).show();
                    a.zurueck();
                    a.schiebe(new SeiteRapportDetail(beleg, true));
                }
            }});
            l.addView(abstand(a, 12));
            l.addView(UI.linie(a));
            l.addView(btn);
            l.addView(UI.linie(a));
        }

        // Freiraum über der Navigationsleiste, damit nichts unter die Bedienflächen rutscht.
        l.setPadding(0, 0, 0, UI.untenInset + UI.dp(a, 8));
        // With clipToPadding off, content scrolls through the bottom padding instead of being cut
        // off there.
        sc.setClipToPadding(false);
        sc.addView(l);
        return sc;
    }

    // === Bausteine ===
    private LinearLayout karte(MainActivity a) {
        LinearLayout k = new LinearLayout(a);
        k.setOrientation(LinearLayout.VERTICAL);
        k.setBackgroundColor(0xFFFFFFFF);
        k.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 16), UI.dp(a, 10));
        return k;
    }
    private View abstand(MainActivity a, int dp) {
        View v = new View(a);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(a, dp)));
        return v;
    }

    /**
     * A Beleg that MXDienst reports as already sending gets only a notice and is not sent again.
     */
    private void sendeBeleg(MainActivity a) {
        if (MXDienst.istUnterwegs(beleg.id)) {
            Toast.makeText(a, "Wird gerade \u00fcbertragen \u2026", Toast.LENGTH_SHORT).show();
            return;
        }
        List<Daten.RapportPos> positionen = MainActivity.db != null
                ? MainActivity.db.rapportPositionen(beleg.id, beleg.istRapport)
                : new ArrayList<Daten.RapportPos>();
        // A one-element array, because the anonymous callback can only write to effectively final
        // locals. If the callback runs before rapportSenden returns, its toast replaces the status
        // toast below.
        final boolean[] bereitsGemeldet = {false};
        boolean unterwegs = MXDienst.rapportSenden(beleg, positionen, new MXDienst.Rueckmeldung() {
            public void fertig(String fehler) {
                bereitsGemeldet[0] = true;
                // Only a successful send with a database marks the Beleg as sent, redraws this
                // page if it is on top, and reloads the data.
                if (fehler == null && MainActivity.db != null) {
                    MainActivity.db.markiereGesendet(beleg.istRapport ? "Rapport" : "Tagesbericht", beleg.id);
                    beleg.gesendet = true;
                    a.neuZeichnenWennOben(SeiteRapportDetail.this);
                    MainActivity.datenLaden();
                }
                Toast.makeText(a, fehler == null
                        ? "An die Zentrale \u00fcbertragen \u2713"
                        : "\u00dcbertragung fehlgeschlagen: " + fehler, Toast.LENGTH_LONG).show();
            }
        });
        if (!bereitsGemeldet[0])
            Toast.makeText(a, unterwegs ? "Wird \u00fcbertragen \u2026" : "Senden nicht m\u00f6glich (keine Verbindung)",
                    Toast.LENGTH_SHORT).show();
    }

    // Feldname links, Wert rechts; bearbeitbar als rechtsbündiges EditText.
    private void zeile(MainActivity a, LinearLayout k, String feld, String wert, boolean bearbeitbar) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setPadding(0, UI.dp(a, 4), 0, UI.dp(a, 4));
        z.addView(UI.text(a, feld, 14, 0xFF000000, true));
        if (bearbeitbar) {
            EditText wertFeld = new EditText(a);
            wertFeld.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            wertFeld.setTextColor(0xFF000000);
            wertFeld.setText(wert == null ? "" : wert);
            wertFeld.setGravity(Gravity.END);
            wertFeld.setBackground(null);
            wertFeld.setPadding(0, 0, 0, 0);
            wertFeld.setInputType(InputType.TYPE_CLASS_TEXT);
            wertFeld.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Only the Nummer and Name labels register their field for ernteKopf; an editable row
            // with any other label would not be read back.
            if ("Nummer".equals(feld)) fNummer = wertFeld; else if ("Name".equals(feld)) fName = wertFeld;
            z.addView(wertFeld);
        } else {
            TextView wertText = UI.text(a, wert == null ? "" : wert, 14, 0xFF000000, false);
            wertText.setGravity(Gravity.END);
            wertText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            z.addView(wertText);
        }
        k.addView(z);
    }

    // Mehrzeilige Felder (Beschreibung) bekommen die volle Breite.
    private void block(MainActivity a, LinearLayout k, String wert) {
        if (edit()) {
            EditText f = new EditText(a);
            f.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            f.setTextColor(0xFF000000);
            f.setHint("Beschreibung");
            f.setText(wert == null ? "" : wert);
            f.setBackground(null);
            f.setPadding(0, UI.dp(a, 6), 0, UI.dp(a, 6));
            f.setMinLines(1);
            f.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            f.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Registered for ernteKopf; it is replaced on each rebuild in edit mode.
            fBeschreibung = f;
            k.addView(f);
        } else {
            k.addView(UI.text(a, "Beschreibung", 10, 0xFFAAAAAA, true));
            TextView t = UI.text(a, wert == null ? "" : wert, 14, 0xFF000000, false);
            t.setPadding(0, UI.dp(a, 2), 0, UI.dp(a, 4));
            k.addView(t);
        }
    }

    // Wert rechts, ohne Chevron — für Projekt und LV im Ansehen.
    private void wertRechts(MainActivity a, LinearLayout k, String feld, String wert) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setPadding(0, UI.dp(a, 4), 0, UI.dp(a, 4));
        z.addView(UI.text(a, feld, 14, 0xFF000000, true));
        TextView w = UI.text(a, wert == null ? "" : wert, 14, 0xFF000000, false);
        w.setGravity(Gravity.END);
        w.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        z.addView(w);
        k.addView(z);
    }

    // Beziehungswert + Chevron, ganze Zeile antippbar (Projekt, LV) — nur im Edit.
    private void navWert(MainActivity a, LinearLayout k, String feld, String wert) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setPadding(0, UI.dp(a, 4), 0, UI.dp(a, 4));
        z.addView(UI.text(a, feld, 14, 0xFF000000, true));
        TextView w = UI.text(a, wert == null ? "" : wert, 14, 0xFF000000, false);
        w.setGravity(Gravity.END);
        w.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        z.addView(w);
        z.addView(UI.text(a, "  \u203a", 17, 0xFFC0C0C0, false));
        // Copies the typed text into beleg first, because the selection pages get beleg and this
        // page is rebuilt from it afterward.
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            ernteKopf();
            if ("Projekt".equals(feld)) a.schiebe(new SeiteProjekte(beleg));
            else a.schiebe(new SeiteLVWahl(beleg));
        }});
        k.addView(z);
    }

    // Ganze Zeile als Wort (ohne Wert); ein Chevron zeigt, dass sie sich öffnet.
    private void navZeile(MainActivity a, LinearLayout k, String wort, boolean zeige) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setPadding(0, UI.dp(a, 4), 0, UI.dp(a, 4));
        TextView t = UI.text(a, wort, 17, 0xFF000000, false);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        z.addView(t);
        if (zeige) z.addView(UI.text(a, "\u203a", 17, 0xFFC0C0C0, false));
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The row type is known only from its label text, so changing the labels passed from
            // inhalt changes which action runs.
            boolean details = "Details".equals(wort);
            boolean sig = "Unterschrift Kunde".equals(wort);
            // Im Edit vor dem Öffnen speichern, damit der Beleg eine Id hat.
            if (edit() && (details || sig)) {
                // In edit mode, Details and the signature page need an id, so the Beleg is saved
                // first. A blocked new Beleg or a save without an id stops here.
                if ((beleg.id == null || beleg.id.length() == 0) && MainActivity.demoGesperrt(a)) return;
                if (!inDbSichern(false)) {
                    Toast.makeText(a, "Bitte zuerst speichern", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (beleg.musterZugeordnet) {
                    beleg.musterZugeordnet = false;
                    Toast.makeText(a, "Kein Projekt gew\u00e4hlt \u2013 Positionen aus dem Muster; das B\u00fcro ordnet den Rapport zu.", Toast.LENGTH_LONG).show();
                }
            } else if (edit()) ernteKopf();
            // Rapport ohne LV: mit Projekt zuerst das LV wählen, ohne Projekt ein Muster-LV zuordnen.
            if (details && edit() && beleg.istRapport && MainActivity.db != null
                    && MainActivity.db.belegLvListe(beleg.id, true).length() == 0) {
                // && binds tighter than ||, so a project counts if either the project object has a
                // non-empty id or the project name is not blank.
                boolean hatProjekt = beleg.projektObj != null && beleg.projektObj.id != null
                        && beleg.projektObj.id.length() > 0
                        || beleg.projekt != null && beleg.projekt.trim().length() > 0;
                if (hatProjekt) {
                    Toast.makeText(a, "Bitte zuerst das LV w\u00e4hlen.", Toast.LENGTH_SHORT).show();
                    a.schiebe(new SeiteLVWahl(beleg));
                    return;
                }
                // Without a project the Beleg gets a pattern LV; if none can be assigned, the
                // dialog explains this and Details does not open.
                if (!MainActivity.db.aufMusterSetzen(beleg)) {
                    new AlertDialog.Builder(a).setTitle("Kein Projekt gew\u00e4hlt")
                            .setMessage("Bitte ein Projekt und LV w\u00e4hlen. Ohne Projekt geht es nur \u00fcber ein Muster-LV, das das B\u00fcro in Kontorix anlegt (LV mit Status \u201eMuster\u201c in einem Projekt \u201eIn Bearbeitung\u201c) \u2014 das gibt es noch nicht.")
                            .setPositiveButton("OK", null).show();
                    return;
                }
                // Saves again so the assigned pattern LV is stored before the details page opens.
                inDbSichern(false);
                Toast.makeText(a, "Muster-LV " + beleg.lv + " zugeordnet", Toast.LENGTH_SHORT).show();
            }
            // A completed Beleg allows no new signature; the message depends on whether it was
            // created in the app.
            if (sig && beleg.abgeschlossen()) {
                Toast.makeText(a, beleg.vonApp
                        ? "Festgesetzt \u2013 nur noch ansehen." : "Im B\u00fcro angelegt \u2013 nur ansehen.",
                        Toast.LENGTH_SHORT).show();
            } else if (sig) {
                // The signature page opens only when the Beleg could be locked, because signing
                // comes just before Festsetzen.
                if (!festsetzbar(a, beleg)) return;
                a.schiebe(new SeiteUnterschrift(beleg));
            }
            else if (details)
                a.schiebe(beleg.istRapport
                        ? (MainActivity.db == null || MainActivity.db.rapportPositionen(beleg.id, true).isEmpty()
                            ? new SeiteRapportLV(beleg) : new SeiteRapportZeilen(beleg))
                        : new SeiteTagesberichtDetail(beleg));
        }});
        k.addView(z);
    }
}
