/*
 * Holds the app's shared state in static fields: session flags, master-data lists, the current
 * selections, and plain record classes for projects, LV titles and positions, reports, delivery
 * notes, addresses, planning and Beleg entries. A static initializer runs once when the class is
 * loaded. It fills the lists, links the records to each other by object reference, and works out
 * the Monday-to-Friday dates of the current week for the planning entries. Chat messages pass
 * through chatEmpfangen or chatGesendet into a synchronized list and are appended to an optional
 * file as tab-separated lines with escaped text. chatLaden reads that format back, and chatLeeren
 * clears both the list and the file. Set chatDatei before loading, sending or receiving if the
 * history should be written to disk.
 */
package com.calviren.mexxgo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Datenschicht der App: gemeinsame Stammdaten, Belege und Sitzungszustand,
 * vorbelegt mit Beispiel-Daten.
 */
public final class Daten {

    /**
     * The private constructor prevents instances, so all state is reached through the static
     * members.
     */
    private Daten() {}

    //---------------------------------------------------------------------- Konstanten

    public static final int A_OFFEN = 0, A_ARBEIT = 1, A_ERLEDIGT = 2;
    public static final int S_AKTIV = 0, S_GESENDET = 1, S_WARTET = 2, S_ACHTUNG = 3;

    /**
     * The array order matches A_OFFEN=0, A_ARBEIT=1 and A_ERLEDIGT=2, so STAND_WORTE[status] gives
     * the same word as standWort for 0 to 2. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] STAND_WORTE = { "Offen", "In Arbeit", "Erledigt" };

    /**
     * Only 0 and 2 are checked explicitly, so every other value falls through to "In Arbeit". For
     * example, the project created below with status 3 reads as "In Arbeit" here, while
     * STAND_WORTE[3] would throw.
     */
    public static String standWort(int status) {
        if (status == A_OFFEN) return "Offen";
        if (status == A_ERLEDIGT) return "Erledigt";
        return "In Arbeit";
    }

    //---------------------------------------------------------------------- Sitzung

    /** Wahr, wenn der Mitarbeiter angemeldet ist. */
    public static boolean angemeldet = false;
    /** Verbindung zur Zentrale; Hintergrund-Threads lesen nur dieses Flag. */
    public static volatile boolean online = false;
    /** Kennung der Zentrale. */
    public static String kennung = "020000020";

    /**
     * Five fixed labels kept in this order. The final modifier fixes only the array reference, so
     * its elements can still be reassigned.
     */
    public static final String[] ZEIT_ARTEN = { "Arbeitszeit", "Pause", "Rüstzeit",
            "Wegezeit Hinweg", "Wegezeit Rückweg" };

    /** Zeiterfassungs-Eintraege des Tages. */
    public static final java.util.List<ZeitEintrag> zeiterfassung =
            new java.util.ArrayList<ZeitEintrag>();

    /** Eine Zeiterfassungs-Zeile: Zeitart von..bis, optionaler Projektbezug
     *  und eine Beschreibung (Freitext Arbeitsauftrag). */
    public static class ZeitEintrag {
        /**
         * Times are kept as plain strings; nothing in this class parses or checks that von lies
         * before bis.
         */
        public String art, von, bis;
        public Projekt projekt;               // null ohne Bezug
        public String beschreibung = "";      // Arbeitsauftrag, Freitext
        /**
         * The constructor does not touch beschreibung, so it stays "" rather than null until it is
         * set.
         */
        public ZeitEintrag(String a, String v, String b, Projekt p) {
            art = a; von = v; bis = b; projekt = p;
        }
    }
    /**
     * Starts at 0; nothing in this class sets it.
     */
    public static long uhrStart = 0;   // Moment der noch offenen Stoppuhr-Erfassung (ms)

    /**
     * These Beleg lists start empty and the initializer does not fill them. They are separate from
     * the rapporte, tagesberichte and lieferscheine lists below. They are not final, so other code
     * may replace them as a whole.
     */
    public static List<Beleg> belegRapporte = new ArrayList<>();
    public static List<Beleg> belegTagesberichte = new ArrayList<>();
    public static List<Beleg> belegLieferscheine = new ArrayList<>();

    //---------------------------------------------------------------------- Chat

    public static final List<ChatMsg> chatVerlauf = Collections.synchronizedList(new ArrayList<ChatMsg>());
    /** Datei, in der der Chatverlauf zeilenweise gespeichert wird (null = nicht speichern). */
    public static File chatDatei = null;
    /** Wird bei jeder empfangenen Nachricht benachrichtigt. */
    public static volatile ChatHinweis chatHinweis = null;

    /**
     * A LinkedHashSet keeps insertion order and ignores duplicate strings. It is not synchronized,
     * unlike chatVerlauf.
     */
    public static final LinkedHashSet<String> tbAuswahl = new LinkedHashSet<>();

    /** Ein Arbeitszeit-Konto-Eintrag aus der Zeiterfassung. */
    public static class AZEintrag {
        /**
         * The string fields start as "", so readers see empty text rather than null until values
         * are assigned.
         */
        public String id = "", beginn = "", ende = "";
        public int pauseMin = 0;
        public boolean gesendet = false;
        public String datum = "";
        public boolean heute = true;
        /**
         * Starts at -1, unlike pauseMin, which starts at 0.
         */
        public int bruttoMin = -1;
        public String mitarbeiterId = "";
        public String lohnartId = "";
    }

    //---------------------------------------------------------------------- Listen

    public static final List<Einplanung> einplanungen = new ArrayList<>();
    /**
     * These lists are final but plain ArrayLists, so access from several threads needs outside
     * locking. The static initializer fills them in a fixed order, which gives the indexes used
     * later in that block.
     */
    public static final List<Projekt> projekte = new ArrayList<>();
    public static final List<Rapport> rapporte = new ArrayList<>();
    public static final List<Tagesbericht> tagesberichte = new ArrayList<>();
    public static final List<Adresse> adressen = new ArrayList<>();
    /**
     * Holds preloaded ChatNachricht records. It is separate from chatVerlauf, which the chat
     * methods below fill and persist.
     */
    public static final List<ChatNachricht> chat = new ArrayList<>();
    public static final List<Lieferschein> lieferscheine = new ArrayList<>();

    // AZ-Buchungen des Arbeitszeitkontos
    public static final java.util.List<AZBuchung> azkonto = new java.util.ArrayList<AZBuchung>();

    /**
     * Starts empty; the initializer adds nothing to it.
     */
    public static final java.util.List<Bild> dokumenteAufnahmen = new java.util.ArrayList<Bild>();

    //---------------------------------------------------------------------- Stammdaten

    public static final java.util.List<String> lohnarten = new java.util.ArrayList<String>();
    /**
     * Like lohnarten, this list and the two catalogs below are filled from fixed string arrays in
     * the initializer, keeping array order.
     */
    public static final java.util.List<String> mitarbeiter = new java.util.ArrayList<String>();
    public static final java.util.List<String> geraeteKatalog = new java.util.ArrayList<String>();
    public static final java.util.List<String> materialKatalog = new java.util.ArrayList<String>();
    /**
     * Both flags start false and nothing in this class changes them.
     */
    public static boolean ausZentrale = false;
    public static boolean zeigeSummen = false;

    //---------------------------------------------------------------------- Projekte

    public static Projekt aktProjekt;
    /**
     * The current-selection fields are all null until other code assigns them; the initializer
     * sets none of them.
     */
    public static LVTitel aktLV;
    public static LVPos aktPos;
    public static Rapport aktRapport;
    public static Tagesbericht aktTB;
    public static Lieferschein aktLS;
    public static Adresse aktAdresse;
    public static Dokument aktDokument;

    //---------------------------------------------------------------------- Demo-Daten

    static {
        // Constructor arguments are nr, name, ort, status, beginn and bauleitung. Status is the
        // fourth argument, given here as 0, 2, 1 and 3 for the four projects.
        Projekt sonnenhof = new Projekt("P-2026-014", "Wohnpark Sonnenhof — Außenanlagen",
                "Lindenweg 12, 89073 Ulm", 0, "04.05.2026", "Fr. Berg (Bauleitung)");
        Projekt stadtpark = new Projekt("P-2026-021", "Stadtpark Neu-Ulm — Wegebau",
                "Gerberstraße 3, 89231 Neu-Ulm", 2, "15.06.2026", "Hr. Roth (Bauleitung)");
        Projekt gewerbe = new Projekt("P-2026-009", "Erschließung Gewerbegebiet Ost",
                "Industriestraße 8, 89075 Ulm", 1, "02.03.2026", "Hr. Diehl (Bauleitung)");
        // Status 3 matches no A_ constant, so standWort reports this project as "In Arbeit".
        Projekt spielplatz = new Projekt("P-2026-018", "Spielplatz Kita Regenbogen", "Amselgasse 5, 89081 Ulm", 3,
                "01.07.2026", "Fr. Sommer (Träger)");

        LVTitel erdarbeiten = new LVTitel("01", "Erdarbeiten");
        // LVPos arguments are nr, kurztext, langtext, menge, einheit and ep (unit price).
        LVPos oberboden = new LVPos("01.01.0010", "Oberboden abtragen und seitlich lagern",
                "Oberboden bis 20 cm Stärke lösen, abtragen und auf der Baustelle zur Wiederverwendung in Mieten lagern.",
                420.0, "m³", 8.6);
        // The two masses add up to 180 + 240 = 420. massenSumme() therefore returns 420, which
        // equals both menge and the erfasst value set next.
        oberboden.massen.add(new Masse("Vorgarten", "180 · 1", 180.0));
        oberboden.massen.add(new Masse("Hoffläche", "240 · 1", 240.0));
        oberboden.erfasst = 420.0;
        erdarbeiten.positionen.add(oberboden);
        LVPos aushub = new LVPos("01.01.0020", "Aushub Pflanz- und Leitungsgräben",
                "Bodenaushub Klasse 3–5 für Gräben, Aushub laden und seitlich lagern, Grabensohle nach Plan herstellen.",
                86.0, "m³", 21.4);
        // Here the masses add up to 24.8 + 29.2 = 54.0, which equals erfasst, while the planned
        // menge stays at 86.
        aushub.massen.add(new Masse("Graben Nord", "12,40 · 2", 24.8));
        aushub.massen.add(new Masse("Graben Ost", "14,60 · 2", 29.2));
        aushub.erfasst = 54.0;
        erdarbeiten.positionen.add(aushub);
        LVPos planum = new LVPos("01.02.0010", "Planum herstellen und verdichten",
                "Planum für Wege und Beläge herstellen, profilgerecht abziehen und mit Rüttelplatte verdichten, Verdichtungsgrad nach ZTVE.",
                148.0, "m²", 6.9);
        // "LP" is not "R", does not start with "H" and is not "TL", so istUeberschrift() stays
        // false. The same holds for "LA" below and for the default "LS".
        planum.art = "LP";
        erdarbeiten.positionen.add(planum);

        LVTitel pflaster = new LVTitel("02", "Pflaster- und Wegebau");
        LVPos betonpflaster = new LVPos("02.01.0010", "Betonpflaster grau 20×10×8 verlegen",
                "Betonsteinpflaster grau im Reihenverband auf Splittbett 3–5 cm verlegen, abrütteln und mit Fugensand einschlämmen.",
                265.0, "m²", 42.5);
        pflaster.positionen.add(betonpflaster);
        LVPos tiefbord = new LVPos("02.01.0020", "Tiefbord 8×25 in Beton setzen",
                "Betontiefbord liefern und in Betonrückenstütze C 12/15 höhen- und fluchtgerecht setzen.",
                140.0, "m", 28.6);
        tiefbord.art = "LA";
        pflaster.positionen.add(tiefbord);

        // This title uses a dotted number while the others use two digits. Titles keep the order
        // in which they are added, not any order sorted by nr.
        LVTitel zufahrt = new LVTitel("3.2", "Zufahrt");
        // Each position is built with menge 0.0 and tagged through ke(), which sets the ke code
        // and returns the same object. That lets construction and tagging fit in one add call.
        // Index 0 here is the first position and index 8 the last.
        zufahrt.positionen.add(ke(new LVPos("3.2.0010", "Schotter 0/32", "", 0.0, "t", 24.5), "M"));
        zufahrt.positionen.add(ke(new LVPos("3.2.0020", "Beton C 20/25 0-8 XC2", "", 0.0, "m³", 118.0), "M"));
        zufahrt.positionen.add(ke(new LVPos("3.2.0030", "Landschaftsgärtner", "", 0.0, "Std", 54.0), "L"));
        zufahrt.positionen.add(ke(new LVPos("3.2.0040", "Gartenhelfer", "", 0.0, "Std", 42.0), "L"));
        zufahrt.positionen.add(ke(new LVPos("3.2.0050", "Auszubildender", "", 0.0, "Std", 28.0), "L"));
        zufahrt.positionen.add(ke(new LVPos("3.2.0060", "Rüttelplatte", "", 0.0, "Std", 12.0), "G"));
        zufahrt.positionen.add(ke(new LVPos("3.2.0070", "Radlader", "", 0.0, "Std", 65.0), "G"));
        zufahrt.positionen.add(ke(new LVPos("3.2.0080", "Presslufthammer", "", 0.0, "Std", 9.5), "G"));
        zufahrt.positionen.add(ke(new LVPos("3.2.0090", "Beton-/Terrassenplatten geschnitten", "", 0.0, "MTR", 6.8), "M"));

        // Added before erdarbeiten and pflaster, so this title comes first in sonnenhof.lv.
        sonnenhof.lv.add(zufahrt);
        sonnenhof.lv.add(erdarbeiten);
        sonnenhof.lv.add(pflaster);
        // Abrechnung stages are stored in the order added. Their sums are given directly and are
        // not derived from the LV positions.
        sonnenhof.abrechnung.add(new LVStufe("Angebot", "16-976", 1650.0));
        sonnenhof.abrechnung.add(new LVStufe("Auftragsbestätigung", "16-055", 3980.0));
        sonnenhof.abrechnung.add(new LVStufe("Abschlagsrechnung 1", "16-976/A1", 1200.0));
        sonnenhof.abrechnung.add(new LVStufe("Abschlagsrechnung 2", "16-976/A2", 1500.0));
        sonnenhof.abrechnung.add(new LVStufe("Schlussrechnung", "16-977", 4021.0));
        gewerbe.abrechnung.add(new LVStufe("Angebot", "18-204", 28300.0));
        gewerbe.abrechnung.add(new LVStufe("Auftragsbestätigung", "18-231", 28300.0));

        // This title reuses nr "01" inside another project, so title numbers are only unique
        // within one project's lv list.
        LVTitel kanal = new LVTitel("01", "Kanal- und Entwässerung");
        LVPos kanalrohr = new LVPos("01.01.0010", "Kanalrohr PP DN 250 verlegen",
                "Kanalrohr PP DN 250 in Sandbett verlegen, ausrichten, Muffen dichten, Verfüllung lagenweise verdichtet.",
                120.0, "m", 58.3);
        kanal.positionen.add(kanalrohr);
        gewerbe.lv.add(kanal);

        sonnenhof.dokumente.add(new Dokument("Lageplan Außenanlagen", "Plan · PDF", "22.07.2026", "1,8 MB"));
        sonnenhof.dokumente.add(new Dokument("Bepflanzungsplan", "Plan · PDF", "28.07.2026", "240 KB"));
        sonnenhof.dokumente.add(new Dokument("Baustellenfoto Zufahrt", "Foto · JPG", "31.07.2026", "2,4 MB"));
        stadtpark.dokumente.add(new Dokument("Bestandsplan Wege", "Plan · PDF", "18.06.2026", "3,1 MB"));
        // Only this project allows prices; the others keep the default false.
        sonnenhof.preiseErlaubt = true;
        // The add order fixes the projekte indexes: 0 sonnenhof, 1 stadtpark, 2 gewerbe, 3
        // spielplatz.
        projekte.add(sonnenhof);
        projekte.add(stadtpark);
        projekte.add(gewerbe);
        projekte.add(spielplatz);

        // Rapport arguments are nr, datum, name and status.
        Rapport rapport = new Rapport("R-0231", "31.07.2026", "Zufahrt Erdarbeiten", 1);
        rapport.projekt = sonnenhof;
        rapport.lv = zufahrt;
        rapport.beschreibung = "Zufahrt planiert und verdichtet, Schotter eingebaut.";
        // LVBezug keeps a reference to the same LVPos object that sits in zufahrt.positionen, so
        // later changes to that position show through this report. The menge stored here is
        // separate from pos.menge.
        rapport.lvpos.add(new LVBezug(zufahrt.positionen.get(0), 5.0));
        rapport.mitarbeiter.add("M. Berg");
        rapport.mitarbeiter.add("T. Roth");
        // Hour keys are the same strings added to mitarbeiter just above. LinkedHashMap keeps them
        // in insertion order.
        rapport.mitarbeiterStd.put("M. Berg", 8.5);
        rapport.mitarbeiterStd.put("T. Roth", 8.5);
        rapport.geraete.add("Radlader");
        rapport.geraete.add("Rüttelplatte");
        rapport.geraeteStd.put("Radlader", 3.0);
        rapport.geraeteStd.put("Rüttelplatte", 2.0);
        rapport.uKunde = true;
        rapporte.add(rapport);
        Rapport rapport1 = new Rapport("R-0232", "01.08.2026", "Betonplatten setzen", 2);
        rapport1.projekt = sonnenhof;
        rapport1.lv = zufahrt;
        rapport1.beschreibung = "Terrassenplatten zugeschnitten und verlegt.";
        rapport1.lvpos.add(new LVBezug(zufahrt.positionen.get(1), 2.5));
        // Index 8 is the ninth position added to zufahrt, so this index must follow the add order
        // above.
        rapport1.lvpos.add(new LVBezug(zufahrt.positionen.get(8), 46.0));
        rapport1.mitarbeiter.add("M. Berg");
        rapport1.mitarbeiter.add("S. Vogel");
        rapport1.mitarbeiterStd.put("M. Berg", 8.25);
        rapport1.mitarbeiterStd.put("S. Vogel", 8.25);
        rapport1.geraete.add("Minibagger");
        rapport1.geraeteStd.put("Minibagger", 4.0);
        rapporte.add(rapport1);
        // Status 0 (A_OFFEN), with no description, no LV lines and no hours, so beschreibung keeps
        // its default "".
        Rapport rapport2 = new Rapport("R-0233", "03.08.2026", "Restarbeiten Zufahrt", 0);
        rapport2.projekt = sonnenhof;
        rapport2.lv = zufahrt;
        rapport2.mitarbeiter.add("M. Berg");
        rapporte.add(rapport2);

        // Tagesbericht arguments are datum and status. stand stays at its default 1.
        Tagesbericht tb = new Tagesbericht("31.07.2026", 1);
        tb.projekt = sonnenhof;
        tb.zeiten.add(new Zeit("M. Berg", "07:00", "15:30", "0:30"));
        tb.lohn.add(new Lohn("M. Berg", "Landschaftsgärtner", 8.0));
        tb.material.add(new MaterialZeile("Schotter 0/32", 12.0, "t"));
        tb.material.add(new MaterialZeile("Splitt 2/5", 3.0, "t"));
        tb.geraete.add(new GeraetZeile("Rüttelplatte", 2.5));
        // Index 1 of erdarbeiten is the aushub position. The quantity 24.8 matches its first mass
        // entry.
        tb.lvpos.add(new LVBezug(erdarbeiten.positionen.get(1), 24.8));
        tb.bemerkung = "Gräben ausgehoben, Planum hergestellt und verdichtet.";
        tagesberichte.add(tb);
        Tagesbericht tb1 = new Tagesbericht("01.08.2026", 2);
        tb1.projekt = sonnenhof;
        tb1.zeiten.add(new Zeit("M. Berg", "07:00", "16:00", "0:45"));
        tb1.lohn.add(new Lohn("M. Berg", "Landschaftsgärtner", 8.25));
        tb1.bemerkung = "Betonpflaster Hoffläche verlegt.";
        tagesberichte.add(tb1);

        // Lieferschein arguments are nr, datum, lieferant and status. The lieferant is stored as
        // text, not as a link to an Adresse.
        Lieferschein ls = new Lieferschein("LS-2026-0448", "31.07.2026", "Weber Baustoffe GmbH", 1);
        ls.projekt = sonnenhof;
        ls.zeilen.add(new LSZeile("Betonpflaster grau 20×10×8", 265.0, "m²"));
        ls.zeilen.add(new LSZeile("Tiefbord 8×25", 140.0, "m"));
        lieferscheine.add(ls);
        Lieferschein ls1 = new Lieferschein("LS-2026-0455", "03.08.2026", "Baustoffe Maier KG", 0);
        ls1.projekt = sonnenhof;
        ls1.zeilen.add(new LSZeile("Splitt 2/5", 18.0, "t"));
        lieferscheine.add(ls1);

        // alle bisher angelegten Belege sind Demo-Daten
        for (Rapport r : rapporte) r.demo = true;
        // Only records that exist at this point get the flag; any record added later keeps the
        // default demo = false.
        for (Tagesbericht t : tagesberichte) t.demo = true;
        for (Lieferschein l : lieferscheine) l.demo = true;

        // AZBuchung arguments are bezeichnung, beginn, ende, tage and quittiert. The day count is
        // passed in and is not computed from the two dates.
        azkonto.add(new AZBuchung("Urlaub", "06.07.2026", "17.07.2026", 10.0, true));
        azkonto.add(new AZBuchung("Urlaub", "17.08.2026", "21.08.2026", 5.0, false));
        azkonto.add(new AZBuchung("Freizeitausgleich", "24.07.2026", "24.07.2026", 1.0, true));

        for (String s : new String[] { "Landschaftsgärtner", "Vorarbeiter", "Gartenhelfer", "Auszubildender",
                "Maschinist", "Überstunden 25 %" }) {
            lohnarten.add(s);
        }
        for (String s : new String[] { "M. Berg", "T. Roth", "S. Vogel" }) {
            mitarbeiter.add(s);
        }
        for (String s : new String[] { "Minibagger", "Radlader", "Rüttelplatte", "Kettenbagger", "Kipper" }) {
            geraeteKatalog.add(s);
        }
        for (String s : new String[] { "Schotter 0/32", "Splitt 2/5", "Betonpflaster grau", "Mutterboden", "Rollrasen" }) {
            materialKatalog.add(s);
        }

        // The Bild constructor sets only name and datum. The file, bytes and ids keep their
        // defaults.
        sonnenhof.bilder.add(new Bild("Zufahrt planiert", "31.07.2026"));
        sonnenhof.bilder.add(new Bild("Pflasterbett Splitt", "30.07.2026"));
        sonnenhof.bilder.add(new Bild("Anlieferung Betonpflaster", "29.07.2026"));
        stadtpark.bilder.add(new Bild("Bestand Wegefläche", "18.06.2026"));

        // Adresse arguments are name, rolle, telefon, mail and anschrift. Contact persons are
        // nested Adresse objects in unteradressen, with an empty anschrift.
        Adresse bautraeger = new Adresse("Bauträger Sonnenhof GmbH", "Auftraggeber", "0731 4021-0",
                "info@sonnenhof-bau.example", "Lindenweg 12, 89073 Ulm");
        bautraeger.unteradressen.add(new Adresse("Fr. Berg", "Bauleitung", "0731 4021-14", "berg@sonnenhof-bau.example", ""));
        bautraeger.unteradressen.add(new Adresse("Hr. Kern", "Einkauf", "0731 4021-22", "kern@sonnenhof-bau.example", ""));
        Adresse tiefbauamt = new Adresse("Stadt Neu-Ulm, Tiefbauamt", "Auftraggeber", "0731 7050-0",
                "tiefbau@neu-ulm.example", "Rathausplatz 1, 89231 Neu-Ulm");
        tiefbauamt.unteradressen.add(new Adresse("Hr. Roth", "Bauleitung", "0731 7050-31", "roth@neu-ulm.example", ""));
        Adresse lieferant = new Adresse("Weber Baustoffe GmbH", "Lieferant", "0821 55910-0",
                "kontakt@weber-baustoffe.example", "Werkstraße 4, 86154 Augsburg");
        adressen.add(bautraeger);
        adressen.add(tiefbauamt);
        adressen.add(lieferant);

        // ChatNachricht arguments are text, zeit, eigene (sent by me) and status.
        chat.add(new ChatNachricht("Guten Morgen! Bitte heute zuerst zum Sonnenhof, die Bauleitung wartet auf die fertige Zufahrt.",
                "07:12", false, 1));
        chat.add(new ChatNachricht("Verstanden, sind um 8 vor Ort.", "07:15", true, 1));
        chat.add(new ChatNachricht("Der Splitt für das Pflasterbett kommt morgen mit der Frühlieferung.",
                "09:40", false, 1));

        // Montag bis Freitag der laufenden Woche
        Calendar cal = Calendar.getInstance(Locale.GERMANY);
        // setFirstDayOfWeek does not change the DAY_OF_WEEK numbers, which run from SUNDAY=1 to
        // SATURDAY=7. So the next line has to treat Sunday itself.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        int wochentag = cal.get(Calendar.DAY_OF_WEEK);
        // For weekdays, adding MONDAY(2) minus today goes back to Monday: Wednesday(4) gives -2
        // and Saturday(7) gives -5. Sunday(1) would give +1, the following Monday, so it is
        // replaced by -6 to reach the Monday before.
        cal.add(Calendar.DAY_OF_MONTH, wochentag == Calendar.SUNDAY ? -6 : Calendar.MONDAY - wochentag);
        // The pattern "dd.MM.yyyy" matches the date strings used throughout this data.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        String[] tage = new String[5];
        // Five steps give Monday to Friday. Calendar.add rolls over month and year ends by itself.
        for (int i = 0; i < 5; i++) {
            tage[i] = format.format(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Einplanung arguments are datum, tour and farbe. farbe is a signed int holding an ARGB
        // value.
        Einplanung e0 = new Einplanung(tage[0], "Tour Ulm-Süd", -13318311);
        e0.projekt = sonnenhof;
        e0.start = "07:00";
        e0.treff = "Bauhof, 06:45";
        e0.fahrzeug = "Kipper NU-XG 214";
        e0.kollegen = "M. Berg, T. Roth";
        e0.taetigkeit = "Betonpflaster Hoffläche fertig verlegen";
        einplanungen.add(e0);
        Einplanung e1 = new Einplanung(tage[1], "Tour Ulm-Süd", -13318311);
        e1.projekt = sonnenhof;
        e1.start = "07:00";
        e1.treff = "Bauhof, 06:45";
        e1.fahrzeug = "Kipper NU-XG 214";
        e1.kollegen = "M. Berg, T. Roth";
        e1.taetigkeit = "Tiefbord setzen, Randbereiche verfugen";
        einplanungen.add(e1);
        Einplanung e2 = new Einplanung(tage[2], "Tour Neu-Ulm", -16745729);
        e2.projekt = stadtpark;
        e2.start = "07:00";
        e2.treff = "direkt Baustelle";
        e2.fahrzeug = "Radlader + Anhänger";
        e2.kollegen = "M. Berg, S. Vogel";
        e2.taetigkeit = "Wegedecke einbauen und abrütteln";
        e2.notiz = "Bauleitung Hr. Roth ist ab 9 Uhr vor Ort.";
        einplanungen.add(e2);
        Einplanung e3 = new Einplanung(tage[3], "Tour Gewerbegebiet Ost", -27392);
        e3.projekt = gewerbe;
        e3.start = "06:30";
        e3.treff = "Bauhof, 06:15";
        e3.fahrzeug = "Kettenbagger (Tieflader)";
        e3.kollegen = "M. Berg, T. Roth, S. Vogel";
        e3.taetigkeit = "Kanalgraben DN 250 ausheben, Rohre verlegen";
        einplanungen.add(e3);
        // This entry gets no projekt and no fahrzeug, so readers of einplanungen must handle a
        // null projekt and an empty fahrzeug.
        Einplanung e4 = new Einplanung(tage[4], "Werkstatt & Lager", -13312);
        e4.start = "07:00";
        e4.treff = "Bauhof";
        e4.kollegen = "ganze Kolonne";
        e4.taetigkeit = "Geräte warten, Material für nächste Woche laden";
        einplanungen.add(e4);
    }

    /**
     * Sets the cost kind code on the position and returns the same instance so it can be used
     * inside an add call.
     */
    private static LVPos ke(LVPos pos, String ke) {
        pos.ke = ke;
        return pos;
    }

    //---------------------------------------------------------------------- Chat-Verlauf

    public static void chatEmpfangen(String text) {
        // Null or blank text is dropped. Otherwise the trimmed text is stored with eigen=false,
        // and the ChatMsg constructor stamps the current time.
        if (text == null || text.trim().length() == 0) return;
        ChatMsg msg = new ChatMsg(text.trim(), false);
        chatVerlauf.add(msg);
        // Written to the file before the listener is told, so the message is stored even if the
        // listener fails.
        chatSpeichern(msg);
        // chatHinweis is volatile and may be changed by another thread. Reading it once into a
        // local keeps the null check and the call on the same object.
        ChatHinweis hinweis = chatHinweis;
        if (hinweis != null) {
            try {
                // Any exception from the listener is swallowed. The message is already in
                // chatVerlauf and in the file by then.
                hinweis.neu(msg.text);
            } catch (Exception e) {
                // Fehler des Empfaengers duerfen den Empfang nicht stoeren
            }
        }
    }

    /**
     * Same path as chatEmpfangen but with eigen=true and without notifying chatHinweis.
     */
    public static void chatGesendet(String text) {
        if (text == null || text.trim().length() == 0) return;
        ChatMsg msg = new ChatMsg(text.trim(), true);
        chatVerlauf.add(msg);
        chatSpeichern(msg);
    }

    /** Haengt eine Nachricht an die Chat-Datei an: "E"/"Z" TAB Zeit TAB Text (\, Zeilenumbruch und Wagenrücklauf maskiert). */
    private static synchronized void chatSpeichern(ChatMsg msg) {
        // Being static synchronized, this locks on Daten.class, the same lock as chatLaden and
        // chatLeeren, so appends from several threads do not interleave. With chatDatei null,
        // nothing is written but the message stays in chatVerlauf.
        if (chatDatei == null) return;
        Writer writer = null;
        try {
            // Append mode is on, and a new UTF-8 writer is opened for each message. Example: a
            // text with the characters a, backslash, b, a line break and c is written as a, two
            // backslashes, b, backslash-n and c. Tabs in the text are not escaped; chatLaden
            // splits with limit 3 and so keeps them.
            writer = new OutputStreamWriter(new FileOutputStream(chatDatei, true), "UTF-8");
            // Backslashes must be doubled before newlines are replaced. Otherwise the backslash
            // written for "\n" would be doubled too and read back as a literal backslash followed
            // by "n". A line break becomes the two characters backslash and n, a carriage return
            // backslash and r. An existing backslash becomes two backslashes.
            writer.write((msg.eigen ? "E" : "Z") + "\t" + msg.zeit + "\t"
                    + msg.text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r") + "\n");
        } catch (Exception e) {
            // Speichern ist optional
        } finally {
            // Closing flushes the line. If writing or closing fails, the error is ignored, so that
            // message is missing from the file while still shown in chatVerlauf.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    // ignorieren
                }
            }
        }
    }

    /**
     * The list is cleared first, so a missing file or an unset chatDatei leaves the history empty
     * rather than stale.
     */
    public static synchronized void chatLaden() {
        chatVerlauf.clear();
        if (chatDatei == null || !chatDatei.exists()) return;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(chatDatei), "UTF-8"));
            String zeile;
            while ((zeile = reader.readLine()) != null) {
                // The limit of 3 splits only at the first two tabs, so tabs inside the message
                // text stay in the third part.
                String[] teile = zeile.split("\t", 3);
                // Lines with fewer than two tabs are skipped silently.
                if (teile.length < 3) continue;
                // Maskierung aus chatSpeichern in einem Durchgang aufheben
                String roh = teile[2];
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < roh.length(); i++) {
                    char c = roh.charAt(i);
                    // One pass reverses the escapes. Backslash plus "n" becomes a line break, plus
                    // "r" a carriage return, and backslash plus any other character becomes that
                    // character. A lone backslash at the very end is kept as it is.
                    if (c == '\\' && i + 1 < roh.length()) {
                        // The pre-increment consumes the character after the backslash so it is
                        // not read again. Example: the raw characters backslash, backslash, n give
                        // one backslash followed by a plain "n".
                        char n = roh.charAt(++i);
                        text.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
                    } else {
                        text.append(c);
                    }
                }
                // Only the exact marker "E" counts as an own message; any other first field counts
                // as received. The time field is taken as stored, without parsing.
                chatVerlauf.add(new ChatMsg(text.toString(), "E".equals(teile[0]), teile[1]));
            }
        } catch (Exception e) {
            // unlesbare Datei: bisher Geladenes bleibt
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignorieren
                }
            }
        }
    }

    /**
     * Clears the history and deletes the file, ignoring whether deletion worked. The next
     * chatSpeichern call creates the file again, because the stream opens in append mode.
     */
    public static synchronized void chatLeeren() {
        chatVerlauf.clear();
        if (chatDatei != null) {
            chatDatei.delete();
        }
    }

    /** Gleich per id, wenn beide eine haben, sonst per Projektnummer. */
    public static boolean gleichesProjekt(Projekt a, Projekt b) {
        // Also true when both are null, since a == b then holds.
        if (a == b) return true;
        if (a == null || b == null) return false;
        // The ids are compared only when both are non-empty. If, for example, a.id is "7" and b.id
        // is "", the check falls through to nr.
        if (a.id != null && a.id.length() > 0 && b.id != null && b.id.length() > 0) {
            return a.id.equals(b.id);
        }
        // A null nr on a gives false, even when b.nr is also null.
        return a.nr != null && a.nr.equals(b.nr);
    }

    /** Eine Nachricht im gespeicherten Chatverlauf. */
    public static final class ChatMsg {
        public final String text;
        public final boolean eigen;               // von mir gesendet
        public final String zeit;                 // "dd.MM.yyyy HH:mm"
        /**
         * This constructor stamps the current time; the three-argument one keeps a time read from
         * the chat file.
         */
        public ChatMsg(String text, boolean eigen) { this(text, eigen, jetzt()); }
        public ChatMsg(String text, boolean eigen, String zeit) {
            this.text = text; this.eigen = eigen; this.zeit = zeit;
        }
        /**
         * A fresh SimpleDateFormat is made on each call, so no instance of that non-thread-safe
         * class is shared between threads creating messages.
         */
        private static String jetzt() {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(new Date());
        }
    }

    /**
     * Called by chatEmpfangen on the thread that received the message. Any exception it throws is
     * caught and ignored there.
     */
    public interface ChatHinweis {
        void neu(String text);
    }

    //---------------------------------------------------------------------- LV und Projekt

    /** Eine LV-Zeile mit Mengenbezug: verweist auf eine LV-Position des Projekts. */
    public static class LVBezug {
        /**
         * pos is a shared reference to a project's LVPos, while menge is this line's own quantity.
         */
        public LVPos pos; public double menge;
        public LVBezug(LVPos p, double m) { pos = p; menge = m; }
    }

    public static class Dokument {
        public String name, art, datum, groesse;
        public Dokument(String n, String a, String d, String g) {
            name = n; art = a; datum = d; groesse = g;
        }
    }

    /**
     * bytes starts null and the string fields start as "". Only name and datum are set by the
     * constructor.
     */
    public static class Bild {
        public String name, datum;
        public String datei = "", kommentar = "", id = "";
        public byte[] bytes = null;
        public boolean vomBuero = false;
        public String projektId = "", lvId = "";
        public boolean neu = false;
        public Bild(String n, String d) { name = n; datum = d; }
    }

    /** Projekt-Adresszuordnung: die Anschrift je Rolle. */
    public static class ProjAdresse {
        /**
         * Plain holder whose text fields start as "" and flags as false. adresse stays null unless
         * it is linked.
         */
        public String rolle = "", name = "", strasse = "", plzort = "";
        public boolean person = false, firma = false, kunde = false, lieferant = false,
                       mitarbeiter = false;
        public Adresse adresse = null;
    }

    public static class Projekt {
        /**
         * faellig and prioritaet are not set by the constructor, so they keep "" and "Normal".
         */
        public String nr, name, ort, beginn, bauleitung, faellig = "", prioritaet = "Normal";
        public String statusText = "";
        public int abgeschlossen = 0;
        public String id = "";
        public boolean istMuster = false;
        public boolean preiseErlaubt = false;
        public boolean lvGeladen = false;
        /**
         * Holds the values passed to the constructor. The initializer also passes 3, which lies
         * outside the A_ range.
         */
        public int status;                       // A_OFFEN / A_ARBEIT / A_ERLEDIGT

        public java.util.List<LVTitel> lv = new java.util.ArrayList<LVTitel>();
        public java.util.List<LVStufe> abrechnung = new java.util.ArrayList<LVStufe>();
        public java.util.List<Dokument> dokumente = new java.util.ArrayList<Dokument>();
        public java.util.List<Bild> bilder = new java.util.ArrayList<Bild>();
        public boolean projAdrGeladen = false;
        public java.util.List<ProjAdresse> projAdressen =
                new java.util.ArrayList<ProjAdresse>();

        /**
         * The argument order is nr, name, ort, status, beginn, bauleitung, which differs from the
         * field order.
         */
        public Projekt(String n, String na, String o, int s, String b, String bl) {
            nr = n; name = na; ort = o; status = s; beginn = b; bauleitung = bl;
        }
    }

    /** LV-Ebene: Titel (z.B. "01") oder Untertitel (z.B. "3.2"). */
    public static class LVTitel {
        /**
         * positions keeps insertion order. summe starts at 0 and is not updated from the positions
         * here.
         */
        public String nr, name;
        public java.util.List<LVPos> positionen = new java.util.ArrayList<LVPos>();
        public String langname = "", art = "";
        public double summe = 0;
        public String privat = "", id = "";
        public Projekt projektRef = null;
        public LVTitel(String n, String name) { nr = n; this.name = name; }
    }

    /** Eine Erfassungsmasse einer LV-Position. */
    public static class Masse {
        /**
         * formel is only text and is not evaluated here; wert holds the number that massenSumme
         * adds up.
         */
        public String text, formel;
        public double wert;
        public double faktor = 1;
        public int symbol = 0;
        public String kennzeichen = "", blatt = "", gruppe = "";
        public boolean kopf = false;
        public Masse() {}
        public Masse(String t, String f, double w) { text = t; formel = f; wert = w; }
        /**
         * A null group is stored as "" so the field never becomes null through this constructor.
         */
        public Masse(String t, String f, double w, String g) { text = t; formel = f; wert = w; gruppe = g == null ? "" : g; }
    }

    /** LV-Position. ke: "M" Material, "L" Lohn, "G" Geraet, "S" Sonstiges. */
    public static class LVPos {
        public String nr, kurztext, langtext;
        public String einheit;
        public String id = "";
        /**
         * Positions default to "S" unless ke() or other code sets another code.
         */
        public String ke = "S";
        public double mengeMassen;
        public java.util.List<Masse> massen = new java.util.ArrayList<Masse>();
        public boolean massenGeladen = false;
        public String massenGruppeId = "", massenGruppeName = "";
        public java.util.List<Kalk> vk = new java.util.ArrayList<Kalk>();
        /**
         * menge and ep come from the constructor. gpreis is a separate field and is not computed
         * from them in this class.
         */
        public double menge, ep;         // ep = Einheitspreis
        public double erfasst;
        public double gpreis;
        public double faktor = 1;
        public boolean vkGeladen = false;
        public String langVoll = null;
        public String lvListe = "";
        public String art = "LS";

        /**
         * art is trimmed and upper-cased first. For example, " h2" becomes "H2" and counts as a
         * heading, and a null art counts as no heading. Locale.ROOT keeps the upper-casing
         * independent of the device language.
         */
        public boolean istUeberschrift() {
            // R, H..., TL kennzeichnen Ueberschriftszeilen
            String a = art == null ? "" : art.trim().toUpperCase(java.util.Locale.ROOT);
            return a.equals("R") || a.startsWith("H") || a.equals("TL");
        }

        /** Summe der Mengenmassen */
        public double massenSumme() {
            // Adds only wert, ignoring faktor and kopf, and returns 0.0 for an empty list. For
            // oberboden it returns 180 + 240 = 420.
            double s = 0;
            for (Masse x : massen) s += x.wert;
            return s;
        }

        /**
         * art stays "LS" and ke stays "S" unless they are changed after construction.
         */
        public LVPos(String n, String k, String l, double m, String e, double p) {
            nr = n; kurztext = k; langtext = l; menge = m; einheit = e; ep = p;
        }
    }

    /** Abrechnungsstufe (Angebot -> Schlussrechnung) */
    public static class LVStufe {
        /**
         * Constructor arguments are art, nummer and summe.
         */
        public String art, nummer;
        public double summe;
        public LVStufe(String a, String n, double s) { art = a; nummer = n; summe = s; }
    }

    public static class Kalk {
        public double gpreis, menge, preis;
        public String ke = "", bezeichnung = "", einheit = "";
    }

    //---------------------------------------------------------------------- Rapport + Tagesbericht

    public static class Rapport {
        public String nr, datum, name, beschreibung = "";
        /**
         * The initializer passes 0, 1 and 2 here.
         */
        public int status;                       // A_OFFEN / A_ARBEIT / A_ERLEDIGT
        public boolean uKunde;
        public Projekt projekt;
        public Adresse kunde;
        public LVTitel lv;
        public boolean demo = false;             // nur Demo-Daten
        public java.util.List<LVBezug> lvpos = new java.util.ArrayList<LVBezug>();
        public java.util.List<String> mitarbeiter = new java.util.ArrayList<String>();
        public java.util.List<String> geraete = new java.util.ArrayList<String>();
        // Stunden je Mitarbeiter bzw. Geraet
        public java.util.Map<String, Double> mitarbeiterStd = new java.util.LinkedHashMap<String, Double>();
        /**
         * Keyed by the names in geraete. LinkedHashMap keeps the order in which hours were
         * entered.
         */
        public java.util.Map<String, Double> geraeteStd = new java.util.LinkedHashMap<String, Double>();
        public Rapport(String n, String d, String na, int s) {
            nr = n; datum = d; name = na; status = s;
        }
    }

    public static class Tagesbericht {
        public String datum, bemerkung = "";
        /**
         * stand defaults to 1, independent of the status passed to the constructor.
         */
        public int stand = 1;
        public int status;
        public Projekt projekt;
        public boolean demo = false;             // nur Demo-Daten
        public java.util.List<Zeit> zeiten = new java.util.ArrayList<Zeit>();
        public java.util.List<Lohn> lohn = new java.util.ArrayList<Lohn>();
        public java.util.List<MaterialZeile> material = new java.util.ArrayList<MaterialZeile>();
        public java.util.List<GeraetZeile> geraete = new java.util.ArrayList<GeraetZeile>();
        public java.util.List<LVBezug> lvpos = new java.util.ArrayList<LVBezug>();
        public Tagesbericht(String d, int s) { datum = d; status = s; }
    }

    public static class Zeit {
        public String wer, von, bis, pause;
        public Zeit(String w, String v, String b, String p) {
            wer = w; von = v; bis = b; pause = p;
        }
    }
    public static class MaterialZeile {
        public String bezeichnung, einheit;
        public double menge;
        public MaterialZeile(String b, double m, String e) { bezeichnung = b; menge = m; einheit = e; }
    }
    public static class GeraetZeile {
        public String geraet;
        public double stunden;
        public GeraetZeile(String g, double s) { geraet = g; stunden = s; }
    }
    public static class Lohn {
        public String wer, lohnart;
        public double stunden;
        public Lohn(String w, String l, double s) { wer = w; lohnart = l; stunden = s; }
    }
    /** Eine Zeile eines Lieferscheins. */
    public static class LSZeile {
        public String bezeichnung, einheit;
        public double menge;
        public LSZeile(String b, double m, String e) { bezeichnung = b; menge = m; einheit = e; }
    }

    public static class Lieferschein {
        public String nr, datum, lieferant;
        public int status;
        public Projekt projekt;
        public boolean demo = false;             // nur Demo-Daten
        /**
         * Lines keep insertion order, and quantities are stored as they are given.
         */
        public java.util.List<LSZeile> zeilen = new java.util.ArrayList<LSZeile>();
        public Lieferschein(String n, String d, String l, int s) {
            nr = n; datum = d; lieferant = l; status = s;
        }
    }

    //---------------------------------------------------------------------- Arbeitszeitkonto

    /** Eine Arbeitszeit-Buchung des Mitarbeiters (Konto) */
    public static class AZBuchung {
        /**
         * Dates stay strings and are not parsed here.
         */
        public String bezeichnung, beginn, ende;   // beginn/ende "dd.MM.yyyy"
        public double tage;
        public boolean quittiert;
        public AZBuchung(String b, String von, String bis, double t, boolean q) {
            bezeichnung = b; beginn = von; ende = bis; tage = t; quittiert = q;
        }
    }

    //---------------------------------------------------------------------- Adressen

    public static class Adresse {
        /**
         * The constructor fills only the combined anschrift; strasse and plzort stay "" until set.
         */
        public String name, rolle, telefon, mail, anschrift;
        public String strasse = "", plzort = "";
        public String suchtext = "";
        public boolean person = false;
        public boolean firma = false;
        public boolean kunde = false, lieferant = false, mitarbeiter = false;
        public String telGeschaeftlich = "", telFax = "", telMobil = "", telWeitere = "";
        public String email1 = "", internet = "";
        public String id = "";
        // Ansprechpartner bzw. Abteilungen
        public java.util.List<Adresse> unteradressen =
                new java.util.ArrayList<Adresse>();
        public Adresse(String n, String r, String t, String m, String a) {
            name = n; rolle = r; telefon = t; mail = m; anschrift = a;
        }
    }

    public static class ChatNachricht {
        public String text, zeit;
        /**
         * Uses the field eigene, while ChatMsg uses eigen for the same meaning.
         */
        public boolean eigene;                    // von mir gesendet
        public int status;
        public ChatNachricht(String t, String z, boolean e, int s) {
            text = t; zeit = z; eigene = e; status = s;
        }
    }

    //---------------------------------------------------------------------- Einplanung

    /** Ein Tag der Wochenplanung. farbe als ARGB-Wert. */
    public static class Einplanung {
        public String datum, tour;
        public Projekt projekt;
        public int farbe = -16745729;
        /**
         * Text fields start as "", so entries like the workshop day above read as empty text
         * rather than null.
         */
        public String start = "", treff = "", fahrzeug = "", kollegen = "", taetigkeit = "", notiz = "";
        public Einplanung(String d, String t, int f) { datum = d; tour = t; farbe = f; }
    }

    //---------------------------------------------------------------------- Belege

    public static class OffenerBeleg {
        public String typ = "";
        public String id = "";
        public String datum = "";
        public String titel = "";
        public boolean istAZ = false;
        public boolean istFoto = false;
        /**
         * Starts null and is set only by code outside this class.
         */
        public Beleg beleg = null;
    }

    public static class Lohnart {
        public String name = "", nummer = "", id = "";
    }

    /** Eine Ressource: Geraet oder Lohn. */
    public static class Ressource { public String name = "", id = "";
        /**
         * false by default, meaning a wage resource rather than a device.
         */
        public boolean geraet = false;
        public String info = "";
    }

    public static class Beleg {
        public String id = "", datum = "", titel = "", projektZeile = "";
        public String nummer = "";
        public String name = "";
        public String beschreibung = "";
        public String projekt = "";
        public String lv = "";
        public String lieferant = "";
        public String lieferantId = "";
        /**
         * liefermengen and lieferBez are final LinkedHashMaps, so the maps keep their identity and
         * their insertion order while their contents change.
         */
        public final java.util.LinkedHashMap<String, Double> liefermengen =
                new java.util.LinkedHashMap<String, Double>();
        public final java.util.LinkedHashMap<String, String> lieferBez =
                new java.util.LinkedHashMap<String, String>();
        public boolean gesperrt = false;
        public boolean musterZugeordnet = false;
        public boolean ohneMuster = false;
        public boolean lvZeilenWeg = false;
        public boolean gesendet = false;
        public boolean vonApp = false;
        public boolean istRapport = true;       // Rapport (true) / Tagesbericht (false)
        /**
         * True when gesperrt, or when vonApp and istRapport are both false. With the defaults (not
         * gesperrt, vonApp false, istRapport true) it returns false; setting istRapport to false
         * then makes it true.
         */
        public boolean abgeschlossen() { return gesperrt || (!vonApp && !istRapport); }
        public Projekt projektObj = null;
        public LVTitel lvObj = null;
        public Ressource ressource = null;
        public String zeitVon = "", zeitBis = "";
        public double menge = 0.0;
        public String lohnart = "";
        public Lohnart lohnartObj = null;
    }

    public static class RapportPos {
        public String ke = "";
        public String bezeichnung = "";
        public String position = "";
        public String einheit = "";
        public String von = "", bis = "";
        public double menge = 0.;
        public String id = "";
        public boolean istRapport = true;
        public String leistungstext = "";
        public double pause = 0.;
        public String lohnartId = "";
        public String lohnart = "";
        public String idLvPos = "";
        public String positionText = "";
        public String lieferschein = "";
        /**
         * Unlike the other string fields, kalkId starts as null rather than "".
         */
        public String kalkId = null;
    }
}
