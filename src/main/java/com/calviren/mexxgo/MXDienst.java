/*
 * Keeps one session with a central station over the shared MXVerbindung and runs a background loop
 * that sends queued messages, fetches incoming ones, requests and assembles a database in parts,
 * and decides whether the station counts as reachable. Send methods such as rapportSenden,
 * fotoSenden, lieferscheinSenden and sqlSenden turn SQL lines into a byte stream, pass a rate
 * limiter, split it into parts and append them to the ausgang queue. The loop started by
 * starteTakt sends one queue entry per cycle; for document and chat messages it parks the callback
 * in offeneSendungen until wachHalten sees the message picked up or timed out. All state is static
 * and shared by the UI thread, the login thread and the loop thread, and the generation counters
 * anmeldeGen and taktGen make older threads drop their work once a newer login or a logout has
 * happened. anmelden has to succeed before the send methods accept work, because they refuse while
 * aktZugang is null or Daten.online is false.
 */
package com.calviren.mexxgo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * mexXgo – der gemeinsame Dienst: hält die Verbindung zur Zentrale, schickt
 * Belege, Fotos, Löschungen und Chat ab und holt laufend anstehende
 * Nachrichten (u. a. die Teile einer angeforderten Datenbank) ab.
 */
final class MXDienst {

    /** Zeitfenster der Sendebremse. */
    private static final long FENSTER_MS = 600000L;
    /** Höchstzahl an Sendungen je Zeitfenster. */
    private static final int MAX_JE_FENSTER = 60;
    /** Höchstzahl an Nachrichten im Ausgang. */
    private static final int MAX_WARTESCHLANGE = 100;
    /** So lange wird exakt derselbe Inhalt nicht erneut gesendet. */
    private static final long SPERRE_GLEICH_MS = 600000L;
    /** Größte Teilgröße einer Sendung in Byte. */
    private static final int TEIL_MAX = 900000;

    /**
     * Thread of the most recent server logout; anmelden joins it for up to 20 s before building a
     * new session.
     */
    private static volatile Thread abmeldeThread;
    /**
     * Log sink used by the polling loop; set by anmelden and by neueDatenbank.
     */
    private static volatile Protokoll aktLog;
    /**
     * Credentials of the current session; while it is null, rapportSenden, fotoSenden,
     * lieferscheinSenden, chatSenden, azSenden and sqlSenden return false.
     */
    private static volatile MXVerbindung.Zugang aktZugang;
    /**
     * Loop cycles spent while a database is awaited; cycle 1 sends the request, and every 30th
     * cycle resends it if parts have stalled.
     */
    private static int anfordernZyklen;
    /**
     * Incremented by every anmelden and abmelden; a login thread compares it with the value it
     * captured and drops its result when the two differ.
     */
    private static volatile int anmeldeGen;
    /**
     * Set once a new database part has arrived; reset whenever a new request starts.
     */
    private static volatile boolean chunkGesehen;
    /**
     * Together with datenEmpfangen this selects the loop's request mode: parts are requested and
     * accepted only while datenAngefordert is true and datenEmpfangen is false.
     */
    private static volatile boolean datenAngefordert;
    private static volatile boolean datenEmpfangen;
    /**
     * Number of database requests sent for the current attempt; once three have gone out, the next
     * due retry gives up instead.
     */
    private static int dbAnfragen;
    /**
     * One-shot callback; it is cleared before it is called, and receives null when the database
     * arrives or the station comes online after an offline login, or "Datenbank unvollständig"
     * after three fruitless requests.
     */
    static volatile Rueckmeldung dbFertigCb;
    /**
     * When true, datenAnfordern leaves the second content field empty instead of sending the local
     * database's second identifier.
     */
    private static volatile boolean erzwingeDb;
    /**
     * Last request message whose pickup already refreshed zentraleGesehen, so the same pickup is
     * counted only once.
     */
    private static volatile String gezaehlteAnforderungMid;
    /**
     * Same as gezaehlteAnforderungMid, for the presence message.
     */
    private static volatile String gezaehltePraesenzMid;
    /**
     * True while the loop should run; starteTakt refuses to start a second loop while it is set.
     */
    private static volatile boolean laeuft;
    /**
     * Idle cycles counted by the loop; every 30th (after the first) sends a presence message.
     */
    private static int leerlaufZyklen;
    /**
     * Message id of the last database request, checked for pickup by wachHalten.
     */
    private static volatile String letzteAnforderungMid;
    /**
     * Message id of the last presence message, checked for pickup by wachHalten.
     */
    private static volatile String letztePraesenzMid;
    /**
     * Time of the last new database part; 0 after a request, so the stall test stays true until a
     * part arrives.
     */
    private static volatile long letzterChunk;
    /**
     * Set when login found the station unreachable; the loop clears it once the station is seen
     * again and then calls dbFertigCb.
     */
    private static volatile boolean loginWartetAufZentrale;
    /**
     * Created on the first starteOrtung call that passes its checks and reused afterwards.
     */
    private static MXOrtung ortung;
    /**
     * Context remembered by aenderungenSenden for the delayed run of sendeLauf.
     */
    private static volatile Context sendeKontext;
    /**
     * Current loop thread; abmelden interrupts it to cut its sleep short.
     */
    private static Thread takt;
    /**
     * Incremented by each starteTakt and each abmelden; a loop runs only while its captured value
     * still matches.
     */
    private static volatile int taktGen;
    /**
     * Counts wachHalten calls; only every third call does work, and the stall warning appears when
     * the count is a multiple of 30.
     */
    private static int wachZaehler;
    /** Zeitpunkt der letzten nachgewiesenen Reaktion der Zentrale. */
    private static volatile long zentraleGesehen;

    /**
     * The single connection used by the login thread, the loop, and the logout thread.
     */
    static final MXVerbindung verbindung = new MXVerbindung();

    /** PartID → Anzahl bisher eingegangener Teile. */
    private static final HashMap<String, Integer> chunkZaehler = new HashMap<>();
    /** Verwaiste Transfers, deren Teile nur noch quittiert, aber nicht übernommen werden. */
    private static final HashSet<String> transferAbgebrochen = new HashSet<>();
    private static final HashSet<String> totMid = new HashSet<>();
    private static volatile String dbReqId = "";

    /**
     * Outgoing queue filled by the send methods and polled one entry per loop cycle; an entry that
     * failed because the session was lost is put back at the front. Its size counts against
     * MAX_WARTESCHLANGE in the rate limiter.
     */
    private static final ConcurrentLinkedDeque<Ausgang> ausgang =
            new ConcurrentLinkedDeque<>();

    /** MessageID → abgeschickt; wird rückgemeldet, sobald die Zentrale abgeholt
     *  hat (Zustand 6) oder die Abholung zu lange ausbleibt. */
    private static final LinkedHashMap<String, Sendung> offeneSendungen =
            new LinkedHashMap<>();
    /** IDs der Belege/Fotos, die gerade übertragen werden. */
    private static final Set<String> unterwegs = Collections.synchronizedSet(new HashSet<>());
    /** Während einer laufenden Übertragung angefallene erneute Sendung je ID. */
    private static final Map<String, Runnable> nachholen = new HashMap<>();
    /**
     * Handler on the main looper, used for the debounced send and for posting rate-limiter
     * rejections to the UI thread.
     */
    private static final Handler hauptFaden = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable instance, so removeCallbacks in aenderungenSenden can cancel the run that
     * is still pending.
     */
    private static final Runnable sendeLauf = () -> aenderungenJetztSenden();
    /** ID → {nächster erlaubter Versuch, aktuelle Pause}. */
    private static final Map<String, long[]> sendePause = new HashMap<>();
    /** Dem Benutzer nur einmal melden, dass ein Beleg noch nicht gesendet werden kann. */
    private static final Set<String> hindernisGemeldet = new HashSet<>();
    /**
     * While true, the debounced send of changed documents does nothing.
     */
    static volatile boolean sendenAngehalten = false;
    /**
     * Set by verbundenDann while its own login runs, so further calls only queue their action.
     */
    private static volatile boolean anmeldungLaeuft = false;
    /**
     * Time of the last full catch-up run in nachsendenAlles.
     */
    private static volatile long letztesNachsenden = 0L;
    /** Letzter automatischer Versuch je Sendegruppe. */
    private static final Map<String, Long> autoZuletzt = new HashMap<>();
    /** Manuelle Auslöser umgehen die Sperre für automatische Wiederholungen. */
    private static volatile boolean manuellLauf = false;
    /** Vorgemerkte Aktionen, bis die Zentrale erreichbar ist. */
    private static final List<Runnable> wartend = new ArrayList<>();
    /**
     * Time the first action was added to an empty wartend list; the 15-minute expiry is measured
     * from this oldest entry.
     */
    private static long wartendSeit = 0L;
    /**
     * Time the last position was sent; it spaces position messages by the configured interval.
     */
    private static volatile long letzteOrtungGesendet = 0L;
    /** Fingerabdruck → Zeitpunkt der letzten Sendung dieses Inhalts. */
    private static final Map<String, Long> zuletztGesendet = new HashMap<>();
    /** Zeitpunkte der Sendungen im laufenden Fenster. */
    private static final ArrayDeque<Long> sendeZeiten = new ArrayDeque<>();

    /**
     * Not instantiable; all members are static.
     */
    private MXDienst() {}

    /**
     * Called once per loop cycle from the loop thread, so UI work is posted through runOnUiThread.
     * When the state turns online, actions queued by verbundenDann run first and then a debounced
     * send of changed documents is scheduled; the data source and status view are refreshed on a
     * change in either direction.
     */
    static void meldeOnline(MainActivity akt, boolean neu) {
        if (Daten.online == neu) return;            // nur bei echtem Wechsel (nicht je Takt)
        Daten.online = neu;
        if (neu && akt != null) wartendeAusfuehrenAusTakt(akt);
        if (neu && akt != null) akt.runOnUiThread(() -> aenderungenSenden(akt));
        if (akt != null) akt.runOnUiThread(() -> { akt.datenQuelleAnpassen();
                                                   akt.statusAuffrischen(); });
    }

    /** Läuft die DB-Anforderung gerade (bis zum Populate bzw. Abbruch)? */
    static boolean dbWirdUebertragen() { return datenAngefordert; }

    /** Erzwungene neue Datenbank anstoßen; der Takt fordert sie dann an. */
    static void echteDbAnfordern() {
        if (aktZugang == null) return;
        datenEmpfangen = false; datenAngefordert = true; erzwingeDb = true; chunkGesehen = false;
        anfordernZyklen = 0; dbAnfragen = 0;
    }

    /**
     * Returns when log is null; otherwise it posts the line to the UI thread so background threads
     * can call it, which requires akt to be non-null.
     */
    private static void log(MainActivity akt, Protokoll log, String text) {
        if (log == null) return;
        akt.runOnUiThread(() -> log.zeile(text));
    }

    // ---- Anmeldung + Abhol-Takt ----

    /** Stationsnummer aus der eingegebenen Kennung: die letzten 7 Zeichen sind
     *  der Schlüssel, der Rest die Stationsnummer. */
    static int stationAus(String s) {
        if (s == null) s = "";
        s = s.trim();
        if (s.length() <= 7) return 0;
        try {
            return Integer.parseInt(s.substring(0, s.length() - 7));
        } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Counterpart of stationAus: the last 7 characters, or the whole trimmed input when it is 7
     * characters or shorter; null gives "".
     */
    static String keyAus(String s) {
        if (s == null) s = "";
        s = s.trim();
        return s.length() > 7 ? s.substring(s.length() - 7) : s;
    }

    /** SHA-1 als Hex-Text in Großbuchstaben. */
    static String sha1Gross(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1")
                    .digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            StringBuilder r = new StringBuilder();
            // Each of the 20 digest bytes becomes two uppercase hex digits, giving 40 characters;
            // any exception yields "", so a failed hash produces an empty password hash instead of
            // an error.
            for (byte b : d) r.append(String.format("%02X", b));
            return r.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Meldet sich mit Benutzer/Passwort an und startet danach den Abhol-Takt. */
    static void anmelden(MainActivity akt, String benutzer, String passwort,
                         Protokoll log, Rueckmeldung cb) {
        // The server address is read on the calling thread before the worker thread starts.
        String ip = Konfig.serverIp(akt);
        // Captures this login's generation; every later check against anmeldeGen compares it with
        // this value.
        int meine = ++anmeldeGen;
        new Thread(() -> {
            // Eine soeben ausgelöste Abmeldung erst zu Ende laufen lassen.
            Thread vorher = abmeldeThread;
            if (vorher != null) {
                // Waits at most 20 s for the previous logout; if it hangs, the login carries on
                // anyway.
                try { vorher.join(20000); } catch (InterruptedException ignored) { }
            }
            // A newer anmelden or an abmelden during the wait has made this login obsolete.
            if (meine != anmeldeGen) return;
            String fehler;
            try {
                MXVerbindung.Zugang z = new MXVerbindung.Zugang();
                z.server = ip;
                // The port is fixed at 8080 whatever the configuration says.
                z.port = 8080;
                z.station = stationAus(benutzer);
                z.key = keyAus(benutzer);
                z.pwHash = sha1Gross(passwort);
                z.udid = Geraetekennung.hole(akt);
                MXDatenbank.mobilKey = benutzer == null ? "" : benutzer.trim();
                z.certFp = "";
                verbindung.setzeZugang(z);
                aktZugang = z;
                dbReqId = UUID.randomUUID().toString().toUpperCase();
                datenEmpfangen = false;
                datenAngefordert = false;

                // Failures throw MXVerbindung.Fehler or another exception; both are caught below
                // and reported through cb.
                verbindung.anmelden();
                log(akt, log, "Connect: " + verbindung.sitzungsKennung());
                log(akt, log, "Connect2: " + verbindung.sitzungEmpfangKennung());
                // The presence message doubles as a reachability probe: warteAufAbholung polls its
                // state for up to 15 s.
                String mid = praesenzMelden(z);
                log(akt, log, "Message-OK: " + mid);
                // Die Zentrale gilt als erreichbar, wenn sie die Präsenzmeldung abholt.
                boolean erreichbar = warteAufAbholung(mid);
                // Rechecked because the wait above can take up to 15 s, during which a new login
                // or a logout may have happened.
                if (meine != anmeldeGen) return;
                zentraleGesehen = erreichbar ? System.currentTimeMillis() : 0;
                // Marks this presence message as already counted, so wachHalten does not refresh
                // zentraleGesehen for it again.
                if (erreichbar) gezaehltePraesenzMid = mid;
                Daten.online = erreichbar;
                log(akt, log, erreichbar ? "Zentrale online — Station 0 erreichbar."
                        : "Zentrale offline — App arbeitet mit den lokalen Daten.");
                aktLog = log;   // Protokoll für den Abhol-Takt

                // Datenbank im UI-Thread öffnen und darauf warten (höchstens 15 s).
                CountDownLatch dbBereit = new CountDownLatch(1);
                // The database is opened on the UI thread; the countDown sits in finally, so even
                // a throwing dbAktivOeffnen releases the wait, and after 15 s or an interrupt the
                // login continues regardless.
                akt.runOnUiThread(() -> {
                    try {
                        akt.dbAktivOeffnen();
                    } finally {
                        dbBereit.countDown();
                    }
                });
                try {
                    dbBereit.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) { }

                int tabellen = MainActivity.db != null ? MainActivity.db.tabellenZahl() : 0;
                log(akt, log, "System-Check: Verbindung ✓ · Station " + z.station
                        + " · Datenbank " + (tabellen > 0 ? tabellen + " Tabellen ✓" : "— (noch keine)")
                        + (erreichbar ? " · Online ✓" : " · Zentrale offline (lokal)"));
                boolean dbVorhanden = akt.echteDatenVorhanden();
                // Both branches clear the request flags, so login itself never requests a
                // database; they differ in loginWartetAufZentrale, which lets the loop announce
                // the station once it appears.
                if (erreichbar) {
                    datenEmpfangen = true;
                    datenAngefordert = false;
                    erzwingeDb = false;
                    loginWartetAufZentrale = false;
                    log(akt, log, dbVorhanden
                            ? "Angemeldet ✓ — neue Datenbank nur bei Bedarf über „Neue DB“."
                            : "Angemeldet ✓ — noch keine Daten auf diesem Gerät: bitte „Neue DB“ antippen.");
                } else {
                    datenEmpfangen = true;
                    datenAngefordert = false;
                    erzwingeDb = false;
                    loginWartetAufZentrale = true;
                    log(akt, log, "Zentrale offline — keine Übertragung möglich, lokaler Stand.");
                }
                // Request counters start from zero for the next explicit database request.
                chunkGesehen = false;
                anfordernZyklen = 0;
                dbAnfragen = 0;
                letzterChunk = 0;

                // starteTakt returns at once if a loop is already running, so a repeated login
                // keeps the existing loop.
                if (meine != anmeldeGen) return;   // inzwischen schon erneut angemeldet
                starteTakt(akt);
                fehler = null;
            } catch (MXVerbindung.Fehler e) {
                Daten.online = false;
                fehler = e.getMessage();
                log(akt, log, "Fehler: " + fehler);
            } catch (Exception e) {
                Daten.online = false;
                fehler = "Verbindung fehlgeschlagen: " + e.getMessage();
                log(akt, log, "Fehler: " + fehler);
            }
            // Only the newest login reports; the callback runs on the UI thread with null on
            // success or the error text.
            if (meine != anmeldeGen) return;        // neue Anmeldung läuft schon, alte verwerfen
            final String ergebnis = fehler;
            akt.runOnUiThread(() -> cb.fertig(ergebnis));
        }).start();
    }

    /** Fordert eine neue Datenbank von der Zentrale an (Menü „Neue DB“). */
    static boolean neueDatenbank(MainActivity akt, Protokoll aktLog) {
        // Only sets flags; the loop sends the actual request on its next cycle. Returns false with
        // a log line when not logged in or offline.
        if (aktZugang == null) {
            log(akt, aktLog, "Erst anmelden.");
            return false;
        }
        if (!Daten.online) {
            log(akt, aktLog, "Zentrale offline — keine neue Datenbank möglich.");
            return false;
        }
        if (MainActivity.demoModus) {
            // In demo mode the database login view is opened on the UI thread first.
            akt.aufUiWarten(() -> akt.dbLoginOeffnen());
        }
        datenEmpfangen = false;
        datenAngefordert = true;
        erzwingeDb = true;
        chunkGesehen = false;
        anfordernZyklen = 0;
        dbAnfragen = 0;
        // With letzterChunk at 0 the stall test is true, so retries at cycles 30, 60 and so on go
        // out until a part arrives.
        letzterChunk = 0L;
        // The loop reports progress to the log passed here from now on.
        MXDienst.aktLog = aktLog;
        log(akt, aktLog, "Datenbank wird angefordert …");
        return true;
    }

    private static String[] dbKennung() {
        // Returns two empty strings when no database is open, so callers can index [0] and [1]
        // safely.
        return MainActivity.db != null ? MainActivity.db.systemKennung() : new String[]{"", ""};
    }

    private static String praesenzMelden(MXVerbindung.Zugang zugang) throws MXVerbindung.Fehler {
        String[] kennung = dbKennung();
        MXNachricht nachricht = new MXNachricht();
        nachricht.attType = MXVerbindung.ATT_STEUER_BASIS;
        // The device id comes from the login's UDID, falling back to the first identifier of the
        // local database.
        String geraet = zugang.udid != null && !zugang.udid.isEmpty() ? zugang.udid : kennung[0];
        // Content is the uppercase password hash and the device id joined by a comma.
        nachricht.content = zugang.pwHash + "," + geraet;
        nachricht.recipient = -1;
        nachricht.msgState = MXVerbindung.MS_ZUM_SENDEN;
        nachricht.priority = 0;
        verbindung.senden(nachricht);
        // The message id is read after sending and kept so wachHalten can check whether the
        // station picked it up.
        letztePraesenzMid = nachricht.messageId;
        return nachricht.messageId;
    }

    /** Wartet bis zu 15 s darauf, dass die Nachricht abgeholt wurde (Zustand 6). */
    private static boolean warteAufAbholung(String mid) {
        // 30 tries with 500 ms pauses come to about 15 s; a failed query or an interrupt returns
        // false at once, which counts as unreachable.
        if (mid == null || mid.isEmpty()) return false;
        int versuch = 0;
        while (versuch < 30) {
            int zustand;
            try {
                zustand = verbindung.zustandAbfragen(mid);
            } catch (Exception e) {
                return false;
            }
            if (zustand == MXVerbindung.MS_EMPFANGEN) return true;
            try {
                Thread.sleep(500L);
                versuch++;
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Prüft (jeden dritten Aufruf) offene Sendungen und die letzten Meldungen auf Abholung. */
    private static void wachHalten(MainActivity akt) throws MXVerbindung.Fehler {
        // Only every third loop call does work; with the loop's 2 s pause that is roughly every 6
        // s.
        if (++wachZaehler % 3 != 0) return;
        // Copies up to three of the oldest open sends (LinkedHashMap keeps insertion order) under
        // the lock, so the network queries below run without holding it.
        List<String> pruefen = new ArrayList<>();
        synchronized (offeneSendungen) {
            for (String mid : offeneSendungen.keySet()) {
                pruefen.add(mid);
                if (pruefen.size() >= 3) break;
            }
        }
        for (String mid : pruefen) {
            Sendung sendung;
            synchronized (offeneSendungen) {
                sendung = offeneSendungen.get(mid);
            }
            if (sendung == null) continue;
            // A failed query throws MXVerbindung.Fehler into the loop, which counts it as a cycle
            // error.
            int zustand = verbindung.zustandAbfragen(mid);
            long alter = System.currentTimeMillis() - sendung.seit;
            String fehlerText = null;
            boolean erledigt;
            // Picked up: refresh the station timestamp, delete the message on the server while
            // ignoring failures there, and report success.
            if (zustand == MXVerbindung.MS_EMPFANGEN) {
                zentraleGesehen = System.currentTimeMillis();
                MXProtokoll.schreib("Senden", "✓ von der Zentrale abgeholt (" + MXProtokoll.kurz(mid) + ")");
                try {
                    verbindung.loeschen(mid);
                } catch (Exception ignored) { }
                erledigt = true;
            } else if (alter > 600000L) {
                MXProtokoll.schreib("Senden",
                        "⚠ seit 10 min nicht abgeholt — Zentrale offline? (" + MXProtokoll.kurz(mid) + ")");
                fehlerText = "Die Zentrale hat die Sendung nicht abgeholt (offline oder Fehler in calviRen) — der Beleg bleibt offen.";
                erledigt = true;
            } else {
                // This branch is reached only when wachZaehler is a multiple of 3, so a multiple
                // of 30 means the warning appears at most once every tenth working call, and only
                // for sends older than a minute.
                if (alter > 60000L && wachZaehler % 30 == 0) {
                    MXProtokoll.schreib("Senden",
                            "⚠ Zentrale holt nicht ab (Zustand " + zustand
                            + ") — offline oder Fehler in X2?");
                }
                erledigt = false;
            }
            if (erledigt) {
                synchronized (offeneSendungen) {
                    offeneSendungen.remove(mid);
                }
                // The callback gets null on pickup or the timeout text, posted to the UI thread;
                // it is dropped when akt is null.
                Rueckmeldung cb = sendung.cb;
                if (cb != null && akt != null) {
                    final String ergebnis = fehlerText;
                    akt.runOnUiThread(() -> cb.fertig(ergebnis));
                }
            }
        }
        // The request id is compared with the counted one before querying, so an already counted
        // request costs no network call.
        String anforderung = letzteAnforderungMid;
        if (anforderung != null && !anforderung.equals(gezaehlteAnforderungMid)
                && verbindung.zustandAbfragen(anforderung) == MXVerbindung.MS_EMPFANGEN) {
            zentraleGesehen = System.currentTimeMillis();
            gezaehlteAnforderungMid = anforderung;
        }
        String praesenz = letztePraesenzMid;
        // Here the state is queried first and the counted id checked afterwards, so every working
        // call queries the presence message.
        if (praesenz != null && verbindung.zustandAbfragen(praesenz) == MXVerbindung.MS_EMPFANGEN
                && !praesenz.equals(gezaehltePraesenzMid)) {
            zentraleGesehen = System.currentTimeMillis();
            gezaehltePraesenzMid = praesenz;
        }
    }

    /**
     * Content is the device id, a comma, then the local database's second identifier, or nothing
     * when erzwingeDb is set. Recipient 0, priority 5; the id is kept for wachHalten.
     */
    private static void datenAnfordern() throws MXVerbindung.Fehler {
        MXVerbindung.Zugang zugang = aktZugang;
        if (zugang == null) return;
        String[] kennung = dbKennung();
        MXNachricht nachricht = new MXNachricht();
        nachricht.attType = 61443;
        nachricht.content = (zugang.udid != null && !zugang.udid.isEmpty() ? zugang.udid : kennung[0]) + ","
                + (!erzwingeDb && kennung.length > 1 && kennung[1] != null ? kennung[1] : "");
        MXProtokoll.schreib("F003", "content=[" + nachricht.content + "] erzwinge=" + erzwingeDb);
        nachricht.recipient = 0;
        nachricht.msgState = MXVerbindung.MS_ZUM_SENDEN;
        nachricht.priority = 5;
        verbindung.senden(nachricht);
        letzteAnforderungMid = nachricht.messageId;
    }

    /**
     * Variant without a callback.
     */
    static boolean rapportSenden(Daten.Beleg beleg, List<Daten.RapportPos> positionen) {
        return rapportSenden(beleg, positionen, null);
    }

    /** Gibt die ID nach der Rückmeldung wieder frei und führt eine in der
     *  Zwischenzeit vorgemerkte Sendung aus. */
    private static Rueckmeldung freigebend(String id, Rueckmeldung cb) {
        // Wraps cb: it frees the id in unterwegs and takes any resend deferred for it. On success
        // cb runs and then the resend; on failure with a resend pending, cb is skipped and only
        // the resend runs, so the caller hears the outcome of that later attempt instead.
        return fehler -> {
            unterwegs.remove(id);
            Runnable danach;
            synchronized (nachholen) {
                danach = nachholen.remove(id);
            }
            if (cb != null && (fehler == null || danach == null)) {
                cb.fertig(fehler);
            }
            if (danach != null) {
                danach.run();
            }
        };
    }

    /**
     * Returns false only when its preconditions fail; every other outcome returns true and is
     * reported through the callback. An id already in unterwegs is rejected without freeing it,
     * since that slot belongs to the running transfer.
     */
    static boolean rapportSenden(Daten.Beleg beleg, List<Daten.RapportPos> positionen,
                                 Rueckmeldung rueckmeldung) {
        if (aktZugang == null || !Daten.online || beleg == null || MainActivity.db == null) {
            return false;
        }
        if (beleg.id != null && !unterwegs.add(beleg.id)) {
            if (rueckmeldung != null) {
                rueckmeldung.fertig("Wird bereits übertragen — bitte kurz warten.");
            }
            return true;
        }
        // Every early exit below reports through ziel, which also frees the id again.
        Rueckmeldung ziel = freigebend(beleg.id, rueckmeldung);
        // The project is made sure to exist before asking whether anything still blocks sending.
        MainActivity.db.belegProjektSicherstellen(beleg.id, beleg.istRapport);
        String hindernis = MainActivity.db.belegSendeHindernis(beleg.id, beleg.istRapport);
        if (hindernis != null) {
            if (ziel != null) ziel.fertig(hindernis);
            return true;
        }
        List<byte[]> stroeme = new ArrayList<>();
        List<String> sql = new ArrayList<>();
        // For a daily report (not a Rapport) the SQL of contained app delivery notes comes first;
        // one unreadable note aborts the whole send.
        if (!beleg.istRapport) {
            // Im Tagesbericht enthaltene App-Lieferscheine gehen mit.
            for (String lieferId : MainActivity.db.appLieferungenImTagesbericht(beleg.id)) {
                List<String> lieferSql = MainActivity.db.lieferscheinAlsSql(lieferId);
                if (lieferSql.isEmpty()) {
                    if (ziel != null) {
                        ziel.fertig("Lieferschein des Berichts konnte nicht gelesen werden — bitte den Lieferschein öffnen und prüfen.");
                    }
                    return true;
                }
                sql.addAll(lieferSql);
            }
        }
        List<String> belegSql = MainActivity.db.belegAlsSql(beleg.id, beleg.istRapport);
        // Delivery-note SQL is followed by the document SQL. If the document SQL is empty, sql
        // becomes that empty list even when delivery notes were gathered, so a missing document
        // always aborts below.
        if (!belegSql.isEmpty() && !sql.isEmpty()) {
            sql.addAll(belegSql);
        } else {
            sql = belegSql;
        }
        if (sql.isEmpty()) {
            if (ziel != null) {
                ziel.fertig("Beleg konnte nicht gelesen werden — bitte öffnen und prüfen.");
            }
            return true;
        }
        // Data and the optional signature go as separate streams, each split and confirmed on its
        // own.
        stroeme.add(MXDelphiStrom.bauen(sql));
        List<String> signaturSql = MainActivity.db.belegSignaturSql(beleg.id, beleg.istRapport);
        if (!signaturSql.isEmpty()) {
            stroeme.add(MXDelphiStrom.bauen(signaturSql));
        }
        // Snapshot of the document state before sending. pruefend turns a success into an error
        // when the state is non-empty and differs afterwards; an empty snapshot disables the
        // check.
        String stand = MainActivity.db.belegStand(beleg.id, beleg.istRapport);
        String belegId = beleg.id;
        boolean istRapport = beleg.istRapport;
        Rueckmeldung pruefend;
        if (ziel == null) {
            pruefend = null;
        } else {
            // Erfolg nur melden, wenn der Beleg während der Übertragung unverändert blieb.
            pruefend = fehler -> {
                String ergebnis = fehler == null && MainActivity.db != null && stand.length() > 0
                        && !stand.equals(MainActivity.db.belegStand(belegId, istRapport))
                        ? "Der Beleg wurde während der Übertragung geändert — bitte noch einmal senden."
                        : fehler;
                ziel.fertig(ergebnis);
            };
        }
        // The group limiter records both fingerprints at once, so the streams are then sent with
        // ohneBremse true; the per-stream check would otherwise reject them as duplicates of what
        // was just recorded.
        String gesperrt = sendeSicherungGruppe(stroeme);
        if (gesperrt != null) {
            MXProtokoll.schreib("Sendebremse", gesperrt + " (Beleg " + belegId + ")");
            if (pruefend != null) {
                // Posted to the main looper so the rejection arrives asynchronously on the UI
                // thread, like every other result.
                new Handler(Looper.getMainLooper()).post(() -> pruefend.fertig(gesperrt));
            }
            return true;
        }
        // One count per stream; each stream's own Sammler reports once its parts are done, and
        // this one then passes on the first error.
        Sammler sammler = new Sammler(pruefend, stroeme.size());
        for (byte[] strom : stroeme) {
            sendeStrom(strom, sammler, true);
        }
        return true;
    }

    static boolean fotoSenden(Context kontext, String id, Rueckmeldung aussen) {
        if (aktZugang == null || !Daten.online || MainActivity.db == null || id == null || id.length() == 0) {
            return false;
        }
        if (!unterwegs.add(id)) {
            if (aussen != null) {
                aussen.fertig("Wird bereits übertragen — bitte kurz warten.");
            }
            return true;
        }
        // The callback below uses the application context rather than the calling one.
        Context ctx = kontext.getApplicationContext();
        String standVorher = MainActivity.db.bildStand(id);
        // On success the photo is marked sent; the open flag is cleared only if the picture state
        // still equals the snapshot, so a photo edited during the transfer stays open for the next
        // run. On failure both flags stay unchanged.
        Rueckmeldung fertig = freigebend(id, fehler -> {
            if (fehler == null) {
                Konfig.fotoGesendetMerken(ctx, id);
                // Nur als erledigt merken, wenn das Foto inzwischen nicht geändert wurde.
                if (MainActivity.db != null && standVorher.equals(MainActivity.db.bildStand(id))) {
                    Konfig.fotoOffenMerken(ctx, id, false);
                }
            }
            if (aussen != null) {
                aussen.fertig(fehler);
            }
        });
        List<String> sql = MainActivity.db.bildMobilAlsSql(id, "");
        if (sql.isEmpty()) {
            // Reporting through fertig also frees the id.
            if (fertig != null) fertig.fertig("Foto nicht gefunden oder leer.");
            return true;
        }
        for (String zeile : sql) {
            // Each SQL line is logged, cut to 300 characters plus an ellipsis.
            String gekuerzt = zeile.length() > 300 ? zeile.substring(0, 300) + " …" : zeile;
            Log.i("mexXgo-SQL", gekuerzt);
        }
        // Unlike rapportSenden, a photo passes the per-stream limiter, so resending identical
        // content within 10 minutes is refused.
        sendeStrom(MXDelphiStrom.bauen(sql), fertig);
        return true;
    }

    static void nachsendenAlles(Context kontext) {
        nachsendenAlles(kontext, false);
    }

    static void nachsendenAlles(Context kontext, boolean manuellLauf) {
        if (kontext == null || !Daten.online) return;
        // The manual flag holds only for the batch below, so autoErlaubt lets every group through;
        // it is reset before the debounced send.
        MXDienst.manuellLauf = manuellLauf;
        long jetzt = System.currentTimeMillis();
        // Volle Sammelläufe höchstens alle 10 Minuten, manuell jederzeit.
        if (manuellLauf || jetzt - letztesNachsenden >= 600000L) {
            letztesNachsenden = jetzt;
            loeschungenSenden(kontext);
            fotosNachtragen(kontext);
            lieferscheineNachtragen(kontext);
            unterschriftenNachtragen(kontext);
            festgesetzteNachsenden(kontext);
            stempelOrangeNachtragen(kontext);
        }
        MXDienst.manuellLauf = false;
        aenderungenSenden(kontext);
        List<Runnable> vorgemerkt;
        synchronized (wartend) {
            vorgemerkt = new ArrayList<>(wartend);
            wartend.clear();
        }
        // Queued actions run on the UI thread only when kontext is a MainActivity; the list is
        // cleared in either case, and unlike wartendeAusfuehren no age check applies.
        if (!vorgemerkt.isEmpty() && kontext instanceof MainActivity) {
            ((MainActivity) kontext).runOnUiThread(() -> {
                for (Runnable aktion : vorgemerkt) {
                    try {
                        aktion.run();
                    } catch (Exception ignored) { }
                }
            });
        }
    }

    /** Sendet geänderte Belege und offene Fotos gebündelt 2 s nach dem letzten Aufruf. */
    static void aenderungenSenden(Context sendeKontext) {
        // Each call cancels the pending run and schedules a new one; calls at 0 s, 1 s and 1.5 s
        // lead to a single run at 3.5 s.
        if (sendeKontext == null) return;
        MXDienst.sendeKontext = sendeKontext;
        hauptFaden.removeCallbacks(sendeLauf);
        hauptFaden.postDelayed(sendeLauf, 2000L);
    }

    /**
     * Runs on the main thread via sendeLauf: photos first, then every changed document. A document
     * in transit gets one deferred debounced resend in nachholen; a paused one is skipped until
     * its time has come.
     */
    private static void aenderungenJetztSenden() {
        if (sendenAngehalten) return;
        Context kontext = sendeKontext;
        if (kontext == null || MainActivity.db == null || MainActivity.demoModus || !Daten.online
                || aktZugang == null) {
            return;
        }
        long jetzt = System.currentTimeMillis();
        fotosSofort(kontext);
        for (String[] eintrag : MainActivity.db.geaenderteBelege()) {
            String id = eintrag[0];
            boolean rap = "1".equals(eintrag[1]);
            if (istUnterwegs(id)) {
                synchronized (nachholen) {
                    if (!nachholen.containsKey(id)) {
                        nachholen.put(id, () -> aenderungenSenden(kontext));
                    }
                }
                continue;
            }
            synchronized (sendePause) {
                long[] pause = sendePause.get(id);
                if (pause != null && jetzt < pause[0]) continue;
            }
            MainActivity.db.belegProjektSicherstellen(id, rap);
            String hindernis = MainActivity.db.belegSendeHindernis(id, rap);
            if (hindernis != null) {
                // A blocked document pauses for 30 minutes, and the toast appears only once per id
                // until a successful send clears the note.
                pauseSetzen(id, 1800000L);
                if (hindernisGemeldet.add(id)) {
                    Toast.makeText(kontext, (rap ? "Rapport" : "Tagesbericht")
                            + " kann noch nicht ins Büro: " + hindernis, Toast.LENGTH_LONG).show();
                }
                continue;
            }
            Daten.Beleg beleg = new Daten.Beleg();
            beleg.id = id;
            beleg.istRapport = rap;
            // Success clears the pause and the toast note, marks the document sent and done, and
            // reloads the data. Failure doubles the pause: 2, 4, 8, 16 minutes, then 30 (min of 32
            // and 30) and 30 thereafter.
            rapportSenden(beleg, MainActivity.db.rapportPositionen(id, rap), fehler -> {
                if (fehler == null) {
                    synchronized (sendePause) {
                        sendePause.remove(id);
                    }
                    hindernisGemeldet.remove(id);
                    if (MainActivity.db != null) {
                        MainActivity.db.markiereGesendet(rap ? "Rapport" : "Tagesbericht", id);
                        MainActivity.db.geaendertErledigt(id);
                    }
                    MainActivity.datenLaden();
                    if (kontext instanceof MainActivity) {
                        ((MainActivity) kontext).neuZeichnenFallsErlaubt();
                    }
                } else {
                    MXProtokoll.schreib("Senden",
                            (rap ? "Rapport " : "Tagesbericht ") + id + ": " + fehler);
                    long[] bisher;
                    synchronized (sendePause) {
                        bisher = sendePause.get(id);
                    }
                    // Pause verdoppeln, beginnend bei 2 Minuten, höchstens 30 Minuten.
                    long pause = bisher == null ? 120000L : Math.min(1800000L, bisher[1] * 2L);
                    pauseSetzen(id, pause);
                    // A change during the transfer is not a real failure: the pause is dropped and
                    // a debounced resend is scheduled at once.
                    if (fehler.startsWith("Der Beleg wurde während der Übertragung geändert")) {
                        synchronized (sendePause) {
                            sendePause.remove(id);
                        }
                        aenderungenSenden(kontext);
                    }
                }
            });
        }
    }

    private static void fotosSofort(Context kontext) {
        long jetzt = System.currentTimeMillis();
        // Iterates over a copy of the open photo ids; only photos with mobile info that are not in
        // transit are sent.
        for (String id : new ArrayList<>(Konfig.fotosOffen(kontext))) {
            if (MainActivity.db != null && MainActivity.db.bildMobilInfo(id) != null && !istUnterwegs(id)) {
                // The "F|" prefix keeps photo pauses apart from document pauses in the shared
                // sendePause map.
                String key = "F|" + id;
                synchronized (sendePause) {
                    long[] pause = sendePause.get(key);
                    if (pause != null && jetzt < pause[0]) continue;
                }
                fotoSenden(kontext, id, fehler -> {
                    if (fehler == null) {
                        synchronized (sendePause) {
                            sendePause.remove(key);
                            // The return inside the lock leaves the callback on success; only
                            // failures fall through to the doubled pause.
                            return;
                        }
                    }
                    long[] bisher;
                    synchronized (sendePause) {
                        bisher = sendePause.get(key);
                    }
                    pauseSetzen(key, bisher == null ? 120000L : Math.min(1800000L, bisher[1] * 2L));
                });
            }
        }
    }

    private static void pauseSetzen(String id, long dauer) {
        synchronized (sendePause) {
            // Stores {next allowed time, duration}; the next failure doubles the stored duration,
            // not the time left.
            sendePause.put(id, new long[]{System.currentTimeMillis() + dauer, dauer});
        }
    }

    private static void wartendeAusfuehrenAusTakt(MainActivity akt) {
        // meldeOnline is called from the loop thread, so the queued actions are posted to the UI
        // thread.
        akt.runOnUiThread(() -> wartendeAusfuehren(akt));
    }

    private static void wartendeAusfuehren(MainActivity akt) {
        List<Runnable> vorgemerkt;
        // The list is taken and cleared under the lock, and the actions run outside it, so an
        // action may queue again without blocking.
        synchronized (wartend) {
            vorgemerkt = new ArrayList<>(wartend);
            wartend.clear();
            // Vormerkungen älter als 15 Minuten verfallen.
            if (!vorgemerkt.isEmpty() && System.currentTimeMillis() - wartendSeit > 900000L) {
                MXProtokoll.schreib("Senden",
                        vorgemerkt.size() + " vorgemerkte Aufträge verfallen (älter als 15 Min.)");
                return;
            }
        }
        // Each action runs in its own try, so one failing action does not stop the rest.
        for (Runnable aktion : vorgemerkt) {
            try {
                aktion.run();
            } catch (Exception ignored) { }
        }
    }

    static void stempelOrangeNachtragen(Context kontext) {
        if (kontext == null || MainActivity.db == null || !Daten.online || aktZugang == null) return;
        // For each stamped document that is already sent and not yet flagged, an UPDATE sets
        // READONLY to 0 on the central row unless it is marked checked; the flag is set on
        // success, so this happens once per id, and autoErlaubt spaces automatic retries 30
        // minutes apart.
        for (String id : new ArrayList<>(MXDatenbank.stempelBelege)) {
            if (!Konfig.merker(kontext, "stempelOrange:" + id) && MainActivity.db.istGesendet(id, false)
                    && autoErlaubt("STEMPEL|" + id)) {
                List<String> sql = new ArrayList<>();
                // The id is inserted through MXDelphiStrom.text rather than concatenated directly.
                sql.add("UPDATE TAGESBERICHT SET READONLY = 0 WHERE ID_TAGESBERICHT = " + MXDelphiStrom.text(id)
                        + " AND (GEPRUEFT IS NULL OR GEPRUEFT = FALSE);");
                sendeStrom(MXDelphiStrom.bauen(sql), fehler -> {
                    if (fehler == null) {
                        Konfig.merkerSetzen(kontext, "stempelOrange:" + id);
                    }
                });
            }
        }
    }

    /** Automatische Wiederholung derselben Sendegruppe erst nach 30 Minuten; manuell immer. */
    private static boolean autoErlaubt(String gruppe) {
        // A manual run returns early and leaves the timestamp untouched, so it does not delay the
        // next automatic attempt.
        if (manuellLauf) return true;
        long jetzt = System.currentTimeMillis();
        synchronized (autoZuletzt) {
            Long zuletzt = autoZuletzt.get(gruppe);
            // The timestamp is recorded only when an attempt is allowed. Example: allowed at 0,
            // refused at 20 minutes, allowed again at 31 minutes.
            if (zuletzt != null && jetzt - zuletzt < 1800000L) return false;
            autoZuletzt.put(gruppe, jetzt);
            return true;
        }
    }

    private static void vormerken(Runnable aktion) {
        synchronized (wartend) {
            if (wartend.isEmpty()) {
                // Only the first entry sets the time, so the 15-minute expiry counts from the
                // oldest queued action.
                wartendSeit = System.currentTimeMillis();
            }
            wartend.add(aktion);
        }
    }

    static boolean istUnterwegs(String id) {
        return id != null && unterwegs.contains(id);
    }

    /** Führt die Aktion aus, sobald eine Verbindung zur Zentrale besteht; meldet sich bei Bedarf an. */
    static void verbundenDann(MainActivity akt, Runnable aktion) {
        // Three cases: online means run now; loop running but offline means queue and wait for
        // meldeOnline; a login already in progress means queue. Otherwise a login with the stored
        // credentials starts and its log lines are discarded.
        if (akt == null || aktion == null) return;
        if (Daten.online && aktZugang != null) {
            aktion.run();
            return;
        }
        if (laeuft && aktZugang != null) {
            vormerken(aktion);
            Toast.makeText(akt,
                    "Zentrale gerade nicht erreichbar — wird automatisch gesendet, wenn sie in den nächsten 15 Minuten wieder da ist.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (anmeldungLaeuft) {
            vormerken(aktion);
            Toast.makeText(akt, "Verbindung wird aufgebaut — danach wird gesendet.", Toast.LENGTH_SHORT).show();
            return;
        }
        anmeldungLaeuft = true;
        Toast.makeText(akt, "Verbinde mit der Zentrale …", Toast.LENGTH_SHORT).show();
        // After the login, success while online runs the queued actions and then this one; an
        // error or an offline result clears the queue and shows why.
        anmelden(akt, Konfig.benutzer(akt), Konfig.passwort(akt), text -> { }, fehler -> {
            anmeldungLaeuft = false;
            if (fehler == null && Daten.online) {
                wartendeAusfuehren(akt);
            } else {
                synchronized (wartend) {
                    wartend.clear();
                }
            }
            if (fehler != null) {
                Toast.makeText(akt, "Keine Verbindung zur Zentrale: " + fehler, Toast.LENGTH_LONG).show();
                return;
            }
            if (!Daten.online) {
                Toast.makeText(akt,
                        "Zentrale ist offline — bleibt gespeichert, bitte später erneut senden.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            aktion.run();
        });
    }

    /**
     * Clearing the pause lets the next debounced run send the document at once; beleg is
     * dereferenced, so it must not be null when akt is non-null.
     */
    static void festgesetztAbschicken(MainActivity akt, Daten.Beleg beleg) {
        if (akt != null) {
            synchronized (sendePause) {
                sendePause.remove(beleg.id);
            }
            aenderungenSenden(akt);
        }
    }

    static void festgesetzteNachsenden(Context kontext) {
        if (kontext == null || MainActivity.db == null || !Daten.online) return;
        // Sends locked open documents that are not in transit, each at most once per 30 minutes
        // automatically; success only marks them sent.
        for (Daten.OffenerBeleg offen : MainActivity.db.offeneBelege()) {
            Daten.Beleg b = offen.beleg;
            if (b != null && b.gesperrt && !istUnterwegs(b.id) && autoErlaubt("BELEG|" + b.id)) {
                rapportSenden(b, MainActivity.db.rapportPositionen(b.id, b.istRapport), fehler -> {
                    if (fehler == null && MainActivity.db != null) {
                        MainActivity.db.markiereGesendet(b.istRapport ? "Rapport" : "Tagesbericht", b.id);
                    }
                });
            }
        }
    }

    /** Sendet die Unterschriften der Belege mit PNG-Unterschrift einmalig erneut. */
    static void unterschriftenNachtragen(Context kontext) {
        // One-off catch-up guarded by the "sigJpegNachtrag" flag, which is set when no document
        // needs it or when every signature went through without error.
        if (kontext == null || MainActivity.db == null || !Daten.online
                || Konfig.merker(kontext, "sigJpegNachtrag")) {
            return;
        }
        List<String[]> belege = MainActivity.db.belegeMitPngUnterschrift();
        if (belege.isEmpty()) {
            Konfig.merkerSetzen(kontext, "sigJpegNachtrag");
            return;
        }
        // A single failure leaves the flag unset, so the whole set is tried again on a later run,
        // subject to the duplicate check of the limiter.
        Sammler sammler = new Sammler(fehler -> {
            if (fehler == null) {
                Konfig.merkerSetzen(kontext, "sigJpegNachtrag");
            }
        }, belege.size());
        for (String[] beleg : belege) {
            List<String> sql = MainActivity.db.belegSignaturSql(beleg[0], "R".equals(beleg[1]));
            if (sql.isEmpty()) {
                // A document without signature SQL counts as done, so the Sammler still reaches
                // zero.
                sammler.fertig(null);
                continue;
            }
            sendeStrom(MXDelphiStrom.bauen(sql), sammler);
        }
    }

    static void lieferscheineNachtragen(Context kontext) {
        if (kontext == null || MainActivity.db == null || !Daten.online) return;
        // Only delivery notes created on this device and not yet marked sent are sent, each at
        // most once per 30 minutes automatically.
        Set<String> eigene = Konfig.eigeneLieferscheine(kontext);
        for (String id : MainActivity.db.appLieferungenAlle()) {
            if (eigene.contains(id) && !Konfig.lieferGesendet(kontext, id) && autoErlaubt("LIEFER|" + id)) {
                lieferscheinSenden(id, fehler -> {
                    if (fehler == null) {
                        Konfig.lieferGesendetMerken(kontext, id);
                    }
                });
            }
        }
    }

    /** Merkt einmalig alle eigenen Fotos als offen vor. */
    static void fotosNachtragen(Context kontext) {
        // Only marks photos as open; fotosSofort does the sending. The flag is set even when no
        // photo matched, and no online check is made.
        if (kontext == null || MainActivity.db == null || Konfig.merker(kontext, "fotoDokNachtrag")) return;
        for (Daten.Bild bild : MainActivity.db.alleBilderMobil()) {
            if (bild.id != null && Konfig.eigeneFotos(kontext).contains(bild.id)) {
                Konfig.fotoOffenMerken(kontext, bild.id, true);
            }
        }
        Konfig.merkerSetzen(kontext, "fotoDokNachtrag");
    }

    static boolean lieferscheinSenden(String id, Rueckmeldung rueckmeldung) {
        if (aktZugang == null || !Daten.online || MainActivity.db == null || id == null || id.length() == 0) {
            return false;
        }
        List<String> sql = MainActivity.db.lieferscheinAlsSql(id);
        // Returns false when the delivery note yields no SQL.
        if (sql.isEmpty()) return false;
        sendeStrom(MXDelphiStrom.bauen(sql), rueckmeldung);
        return true;
    }

    static boolean chatSenden(String text, Rueckmeldung rueckmeldung) {
        if (aktZugang == null || !Daten.online || text == null || text.trim().length() == 0) {
            return false;
        }
        // Chat skips the stream and the limiter and is queued as one message; 65281 equals the
        // 0xFF01 the loop tests for, so its callback waits for pickup in offeneSendungen.
        MXNachricht nachricht = new MXNachricht();
        nachricht.content = text.trim();
        nachricht.recipient = 0;
        nachricht.attType = 65281;
        nachricht.partId = "";
        nachricht.partCount = 0;
        nachricht.msgState = MXVerbindung.MS_ZUM_SENDEN;
        nachricht.priority = 5;
        ausgang.add(new Ausgang(nachricht, rueckmeldung));
        return true;
    }

    static void loeschungenSenden(Context kontext) {
        if (aktZugang == null || !Daten.online || kontext == null) return;
        for (String eintrag : Konfig.offeneLoeschungen(kontext)) {
            // Entries have the form "a|b" and are split at the first pipe only; a malformed entry
            // is dropped from the open list.
            String[] teile = eintrag.split("\\|", 2);
            if (teile.length != 2) {
                Konfig.loeschungMerken(kontext, eintrag, false);
                continue;
            }
            // Each valid entry is retried automatically at most once per 30 minutes and removed
            // from the list only on success.
            if (!autoErlaubt("LOESCH|" + eintrag)) continue;
            sendeStrom(MXDelphiStrom.bauen(MXDatenbank.loeschSql(teile[0], teile[1])), fehler -> {
                if (fehler == null) {
                    Konfig.loeschungMerken(kontext, eintrag, false);
                }
            });
        }
    }

    static boolean azSenden(String id, Rueckmeldung rueckmeldung) {
        if (aktZugang == null || !Daten.online || MainActivity.db == null || id == null || id.length() == 0) {
            return false;
        }
        List<String> sql = MainActivity.db.azAlsSql(id);
        // Returns false when the id yields no SQL.
        if (sql.isEmpty()) return false;
        sendeStrom(MXDelphiStrom.bauen(sql), rueckmeldung);
        return true;
    }

    static void starteOrtung(MainActivity akt) {
        if (akt == null) return;
        int intervallMin = Konfig.ortungIntervalMin(akt);
        // Nothing starts when the interval is 0 or less or position access is not allowed.
        if (intervallMin <= 0 || !MXOrtung.erlaubt(akt)) return;
        if (ortung == null) {
            ortung = new MXOrtung(akt);
        }
        String udid = Geraetekennung.hole(akt);
        MXOrtung.Position empfang = new MXOrtung.Position() {
            @Override
            public void gefunden(double breite, double laenge) {
                if (!Daten.online || aktZugang == null || MainActivity.db == null) return;
                if (!MainActivity.db.hatSpalten("ADR_LOCATION", "ID_ADR_LOCATION", "ID_ADRESSE", "LATITUDE",
                        "LONGITUDE", "DATUM")) {
                    return;
                }
                long jetzt = System.currentTimeMillis();
                // Example: with a 5-minute interval a position is sent only if at least 300000 −
                // 5000 = 295000 ms have passed; Math.max keeps the gap at 55 s even if the setting
                // reads 0 later.
                if (jetzt - letzteOrtungGesendet
                        < Math.max(1, Konfig.ortungIntervalMin(akt)) * 60000L - 5000L) {
                    return;
                }
                letzteOrtungGesendet = jetzt;
                String adresse = MainActivity.db.meineAdresseId(udid);
                List<String> sql = MXOrtung.sql(breite, laenge, adresse);
                if (sql.isEmpty()) return;
                // Sent without a callback, so no confirmation is awaited.
                sendeStrom(MXDelphiStrom.bauen(sql), null);
                MXProtokoll.schreib("Ortung",
                        "Position " + breite + ", " + laenge + " → Zentrale (Adr " + MXProtokoll.kurz(adresse) + ")");
            }
        };
        // If tracking already runs, it only reports the last position to the new receiver instead
        // of restarting.
        if (!ortung.laeuft()) {
            ortung.starte(intervallMin, empfang);
        } else {
            ortung.meldeLetzte(empfang);
        }
    }

    static void stoppeOrtung() {
        if (ortung != null) {
            ortung.stoppe();
        }
    }

    /** MD5 des Inhalts als Hex-Text; ersatzweise dessen Hash-Code. */
    private static String fingerabdruck(byte[] daten) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            StringBuilder r = new StringBuilder();
            // The 16 MD5 bytes become 32 lowercase hex digits; the fallback is the array's hash
            // code as text. The value serves only as a key for the duplicate check.
            for (byte b : md5.digest(daten)) r.append(String.format("%02x", b));
            return r.toString();
        } catch (Exception e) {
            return String.valueOf(Arrays.hashCode(daten));
        }
    }

    private static int teileVon(byte[] daten) {
        // Ceiling division with at least 1: 1800001 B gives (1800001 + 899999) / 900000 = 3,
        // 900000 B gives 1, and an empty array gives 1.
        return Math.max(1, (daten.length + TEIL_MAX - 1) / TEIL_MAX);
    }

    /** Sendebremse für eine zusammengehörige Gruppe; null = Senden erlaubt. */
    private static String sendeSicherungGruppe(List<byte[]> stroeme) {
        // Old window entries and fingerprints older than 10 minutes are evicted first. A group
        // counts as a duplicate only if every stream's fingerprint is still recent, so one changed
        // stream lets the whole group through.
        long jetzt = System.currentTimeMillis();
        List<String> abdruecke = new ArrayList<>();
        int teile = 0;
        for (byte[] strom : stroeme) {
            abdruecke.add(fingerabdruck(strom));
            teile += teileVon(strom);
        }
        synchronized (sendeZeiten) {
            while (!sendeZeiten.isEmpty() && jetzt - sendeZeiten.peekFirst() > FENSTER_MS) {
                sendeZeiten.pollFirst();
            }
            Iterator<Long> it = zuletztGesendet.values().iterator();
            while (it.hasNext()) {
                if (jetzt - it.next() > SPERRE_GLEICH_MS) it.remove();
            }
            boolean alleSchonGesendet = !abdruecke.isEmpty();
            for (String abdruck : abdruecke) {
                if (!zuletztGesendet.containsKey(abdruck)) {
                    alleSchonGesendet = false;
                    break;
                }
            }
            if (alleSchonGesendet) {
                return "Genau dieser Inhalt wurde eben schon gesendet — erneut frühestens nach 10 Minuten.";
            }
            // Counted in parts across all streams: 55 parts in the window plus a 6-part group
            // gives 61 > 60, which is refused.
            if (sendeZeiten.size() + teile > MAX_JE_FENSTER) {
                return "Sendebremse: zu viele Sendungen in kurzer Zeit — bitte in einigen Minuten erneut.";
            }
            // The queue check counts every entry in ausgang, including chat messages.
            if (ausgang.size() + teile > MAX_WARTESCHLANGE) {
                return "Sendebremse: Warteschlange voll — bitte später erneut.";
            }
            // Fingerprints and part times are recorded only on acceptance, so a refused group
            // leaves no trace.
            for (String abdruck : abdruecke) {
                zuletztGesendet.put(abdruck, jetzt);
            }
            for (int n = 0; n < teile; n++) {
                sendeZeiten.addLast(jetzt);
            }
            return null;
        }
    }

    /** Sendebremse für einen einzelnen Strom; null = Senden erlaubt. */
    private static String sendeSicherung(byte[] strom, int teile) {
        long jetzt = System.currentTimeMillis();
        String abdruck = fingerabdruck(strom);
        synchronized (sendeZeiten) {
            while (!sendeZeiten.isEmpty() && jetzt - sendeZeiten.peekFirst() > FENSTER_MS) {
                sendeZeiten.pollFirst();
            }
            Iterator<Long> it = zuletztGesendet.values().iterator();
            while (it.hasNext()) {
                if (jetzt - it.next() > SPERRE_GLEICH_MS) it.remove();
            }
            Long zuletzt = zuletztGesendet.get(abdruck);
            if (zuletzt != null) {
                // Example: sent 150000 ms ago gives 2 minutes; 30000 ms gives 0, raised to 1 by
                // Math.max.
                return "Genau dieser Inhalt wurde vor " + Math.max(1L, (jetzt - zuletzt) / 60000L)
                        + " Min. schon gesendet — erneut frühestens nach 10 Minuten.";
            }
            if (sendeZeiten.size() + teile > MAX_JE_FENSTER) {
                return "Sendebremse: zu viele Sendungen in kurzer Zeit — bitte in einigen Minuten erneut.";
            }
            if (ausgang.size() + teile > MAX_WARTESCHLANGE) {
                return "Sendebremse: Warteschlange voll — bitte später erneut.";
            }
            zuletztGesendet.put(abdruck, jetzt);
            for (int n = 0; n < teile; n++) {
                sendeZeiten.addLast(jetzt);
            }
            return null;
        }
    }

    static boolean sqlSenden(List<String> sql, Rueckmeldung rueckmeldung) {
        // Returns false for null or empty SQL, or when not logged in or offline.
        if (aktZugang == null || !Daten.online || sql == null || sql.isEmpty()) return false;
        sendeStrom(MXDelphiStrom.bauen(sql), rueckmeldung);
        return true;
    }

    private static void sendeStrom(byte[] strom, Rueckmeldung rueckmeldung) {
        sendeStrom(strom, rueckmeldung, false);
    }

    /** Zerlegt den Strom in Teile zu höchstens {@link #TEIL_MAX} Byte und reiht sie in den Ausgang ein. */
    private static void sendeStrom(byte[] strom, Rueckmeldung cb, boolean ohneBremse) {
        // On refusal the callback is posted to the main looper and nothing is queued.
        int teile = teileVon(strom);
        String abgelehnt = ohneBremse ? null : sendeSicherung(strom, teile);
        if (abgelehnt != null) {
            MXProtokoll.schreib("Sendebremse", abgelehnt + " (" + strom.length + " B)");
            if (cb != null) {
                new Handler(Looper.getMainLooper()).post(() -> cb.fertig(abgelehnt));
            }
            return;
        }
        String partId = UUID.randomUUID().toString().toUpperCase();
        // One Sammler per stream, so the callback fires once after every part is confirmed and
        // carries the first error; without a callback, nothing is reported.
        Sammler sammler = cb == null ? null : new Sammler(cb, teile);
        for (int n = 0; n < teile; n++) {
            int von = n * TEIL_MAX;
            // Example: 2000000 B gives 3 parts covering 0–899999, 900000–1799999 and
            // 1800000–1999999, the last holding 200000 B.
            byte[] teil = Arrays.copyOfRange(strom, von, Math.min(strom.length, TEIL_MAX + von));
            MXNachricht nachricht = new MXNachricht();
            nachricht.content = "";
            nachricht.recipient = 0;
            nachricht.attType = 65535;
            nachricht.anhangB64 = Base64.encodeToString(teil, Base64.NO_WRAP);
            // A single part goes out with an empty PartID and count 0; multiple parts share one
            // PartID and carry the part count.
            if (teile > 1) {
                nachricht.partId = partId;
                nachricht.partCount = teile;
            } else {
                nachricht.partId = "";
                nachricht.partCount = 0;
            }
            nachricht.msgState = MXVerbindung.MS_ZUM_SENDEN;
            nachricht.priority = 1;
            ausgang.add(new Ausgang(nachricht, sammler));
        }
        if (teile > 1) {
            MXProtokoll.schreib("Stückelung",
                    strom.length + " B → " + teile + " Teile à ≤900000 B (PartID " + MXProtokoll.kurz(partId)
                    + ")");
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Startet den Abhol-Takt; nie zwei Takte gleichzeitig. */
    private static synchronized void starteTakt(MainActivity akt) {
        // Shares the class lock with abmelden's block, so a logout cannot interleave with starting
        // a loop.
        if (laeuft) return;
        laeuft = true;
        // Generationszähler: ein alter Takt beendet sich, sobald ein neuer läuft.
        final int meine = ++taktGen;
        takt = new Thread(() -> {
            // Set when a database arrived in a cycle that already sent something; the presence
            // message then goes out in a later idle cycle, keeping one send per cycle.
            boolean praesenzNachholen = false;
            // Consecutive failing cycles; drives the backoff and the offline decision in the
            // catch.
            int fehler = 0;
            while (laeuft && meine == taktGen) {
                long pause;
                try {
                    boolean gesendet = false;
                    // Verbindungsabbruch: mit demselben Zugang neu anmelden.
                    if (!verbindung.angemeldet()) {
                        verbindung.anmelden();
                        totMid.clear();
                        chunkZaehler.clear();
                        transferAbgebrochen.clear();
                        if ((!datenAngefordert || datenEmpfangen) && aktZugang != null) {
                            praesenzMelden(aktZugang);
                            gesendet = true;
                        }
                        log(akt, aktLog, "Verbindung neu aufgebaut.");
                        fehler = 0;
                    }
                    // At most one queue entry is sent per cycle.
                    Ausgang eintrag = ausgang.poll();
                    if (eintrag == null) {
                        // Idle mode: a deferred presence goes first, then every 30th idle cycle
                        // (about a minute with the 2 s pause) a presence message, otherwise pickup
                        // checks.
                        if (!datenAngefordert || datenEmpfangen) {
                            // Leerlauf: Präsenz melden oder offene Sendungen prüfen.
                            anfordernZyklen = 0;
                            dbAnfragen = 0;
                            boolean turnus = leerlaufZyklen > 0 && leerlaufZyklen % 30 == 0;
                            if (!gesendet && praesenzNachholen && aktZugang != null) {
                                praesenzMelden(aktZugang);
                                praesenzNachholen = false;
                                gesendet = true;
                            } else if (!gesendet && turnus && aktZugang != null) {
                                praesenzMelden(aktZugang);
                                gesendet = true;
                            } else if (!gesendet) {
                                wachHalten(akt);
                            }
                            leerlaufZyklen++;
                        } else {
                            // Datenbank angefordert: Anforderung beim ersten Zyklus und danach
                            // alle 30 Zyklen wiederholen, wenn eine Minute lang kein Teil kam.
                            anfordernZyklen++;
                            boolean stillstand = System.currentTimeMillis() - letzterChunk > 60000L;
                            // Request mode: cycle 1 sends; cycles 30, 60 and so on resend only
                            // after 60 s without a new part; all other cycles check pickups.
                            // Requests go out at cycles 1, 30 and 60, and if stalled at 90,
                            // dbAnfragen is 3 and the attempt ends.
                            if (anfordernZyklen != 1 && (anfordernZyklen % 30 != 0 || !stillstand)) {
                                wachHalten(akt);
                            } else if (dbAnfragen >= 3) {
                                datenAngefordert = false;
                                datenEmpfangen = true;
                                erzwingeDb = false;
                                log(akt, aktLog,
                                        "Datenbank kam nicht vollständig an — die App arbeitet mit dem bisherigen Stand. Bei Bedarf „Neue DB“ erneut anfordern.");
                                MXProtokoll.schreib("DB-Anforderung", "nach 3 Versuchen beendet");
                                akt.runOnUiThread(() -> {
                                    Rueckmeldung fertigCb = dbFertigCb;
                                    if (fertigCb != null) {
                                        dbFertigCb = null;
                                        fertigCb.fertig("Datenbank unvollständig");
                                    }
                                });
                            } else {
                                dbAnfragen++;
                                try {
                                    datenAnfordern();
                                } catch (Exception ignored) { }
                                gesendet = true;
                            }
                        }
                    } else {
                        Rueckmeldung cb = eintrag.cb;
                        String fehlerText = null;
                        boolean bueroSendung = false;
                        try {
                            verbindung.senden(eintrag.nachricht);
                            // Chat and data streams report only once wachHalten sees them picked
                            // up or timed out; other messages report right after sending.
                            if (eintrag.nachricht.attType == 0xFFFF
                                    || eintrag.nachricht.attType == 0xFF01) {
                                // Rückmeldung erst, wenn die Zentrale abgeholt hat (wachHalten).
                                synchronized (offeneSendungen) {
                                    offeneSendungen.put(eintrag.nachricht.messageId,
                                            new Sendung(System.currentTimeMillis(), cb));
                                }
                                bueroSendung = true;
                            }
                        } catch (Exception ex) {
                            fehlerText = ex.getMessage() != null ? ex.getMessage()
                                    : "Übertragung fehlgeschlagen";
                        }
                        // If the session dropped, the entry goes back to the front once; throwing
                        // makes the next cycle re-login before it retries. A second failure is
                        // reported normally.
                        if (fehlerText != null && !verbindung.angemeldet()
                                && ++eintrag.versuche < 2) {
                            ausgang.addFirst(eintrag);
                            MXProtokoll.schreib("Senden",
                                    "Sitzung abgelaufen → neu anmelden, Versuch "
                                            + (eintrag.versuche + 1));
                            throw new Exception("Sitzung verloren");
                        }
                        if (eintrag.nachricht.attType == 0xFFFF) {
                            MXProtokoll.schreib("Beleg-Versand", fehlerText == null
                                    ? "→ beim Vermittler, warte auf Abholung"
                                    : "✗ " + fehlerText);
                        }
                        if (cb != null && !bueroSendung) {
                            final String ergebnis = fehlerText;
                            akt.runOnUiThread(() -> cb.fertig(ergebnis));
                        }
                        gesendet = true;
                    }

                    // Incoming messages are fetched every cycle after the send step.
                    boolean dbErhalten = eingangAbholen();
                    // Stops at once if a logout or a newer loop appeared while fetching.
                    if (!laeuft || meine != taktGen) return;
                    if (dbErhalten) {
                        datenEmpfangen = true;
                        datenAngefordert = false;
                        erzwingeDb = false;
                        // The database is reopened on the UI thread; presence goes out now if
                        // nothing was sent this cycle, otherwise in a later idle cycle.
                        akt.aufUiWarten(() -> akt.dbNeuOeffnen());
                        if (gesendet) {
                            praesenzNachholen = true;
                        } else {
                            try {
                                if (aktZugang != null) praesenzMelden(aktZugang);
                            } catch (Exception ignored) { }
                        }
                        int tabellen = MainActivity.db != null ? MainActivity.db.tabellenZahl() : 0;
                        int projekte = MainActivity.db != null ? MainActivity.db.projekte().size() : 0;
                        log(akt, aktLog, "✓ Datenbank erhalten — " + tabellen + " Tabellen");
                        log(akt, aktLog, "System-Check: Datenbank ✓ · " + projekte
                                + " Projekte · Station geht auf grün");
                        // The view refreshes and the one-shot dbFertigCb gets null.
                        akt.runOnUiThread(() -> {
                            akt.aktualisieren();
                            Rueckmeldung fertigCb = dbFertigCb;
                            if (fertigCb != null) {
                                dbFertigCb = null;
                                fertigCb.fertig(null);
                            }
                        });
                    }

                    fehler = 0;
                    // Contact counts as recent within 8 s, a station sign within 2 minutes.
                    boolean kontakt = System.currentTimeMillis() - verbindung.letzterKontakt() < 8000L;
                    boolean zentrale = zentraleGesehen > 0L
                            && System.currentTimeMillis() - zentraleGesehen < 120000L;
                    // After an offline login, the first cycle that sees the station again
                    // announces it and fires dbFertigCb once.
                    if (zentrale && kontakt && loginWartetAufZentrale && verbindung.angemeldet()) {
                        loginWartetAufZentrale = false;
                        log(akt, aktLog,
                                "Zentrale jetzt online ✓ — neue Datenbank nur bei Bedarf über „Neue DB“.");
                        Rueckmeldung fertigCb = dbFertigCb;
                        dbFertigCb = null;
                        if (fertigCb != null) {
                            akt.runOnUiThread(() -> fertigCb.fertig(null));
                        }
                    } else if (zentrale && kontakt && loginWartetAufZentrale && verbindung.angemeldet()) {
                        loginWartetAufZentrale = false;
                        akt.aufUiWarten(() -> akt.dbLoginOeffnen());
                        datenEmpfangen = false;
                        datenAngefordert = true;
                        erzwingeDb = true;
                        chunkGesehen = false;
                        anfordernZyklen = 0;
                        dbAnfragen = 0;
                        letzterChunk = 0L;
                        log(akt, aktLog, "Zentrale jetzt online — Datenbank wird übertragen …");
                    }
                    // Online requires a live session, recent contact and a recent station sign;
                    // meldeOnline acts only on a change.
                    meldeOnline(akt, verbindung.angemeldet() && kontakt && zentrale);
                    pause = 2000L;
                } catch (Exception e) {
                    fehler++;
                    // The app counts as offline after two consecutive failures or 8 s without
                    // contact.
                    boolean kontaktWeg = System.currentTimeMillis() - verbindung.letzterKontakt() >= 8000L;
                    if (fehler >= 2 || kontaktWeg) meldeOnline(akt, false);
                    // Backoff by consecutive failures: 2, 5, 10, 20 s, then 30 s for every further
                    // one.
                    pause = fehler <= 1 ? 2000L : fehler == 2 ? 5000L : fehler == 3 ? 10000L
                            : fehler == 4 ? 20000L : 30000L;
                }
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException e) {
                    // An interrupt from abmelden ends the sleep and the loop.
                    break;
                }
            }
        });
        // Marked daemon so the loop thread does not keep the JVM alive.
        takt.setDaemon(true);
        takt.start();
    }

    /** Holt bis zu 30 eingegangene Nachrichten ab; true, wenn damit eine Datenbank vollständig übernommen wurde. */
    private static boolean eingangAbholen() {
        HashSet<String> gesehen = new HashSet<>();
        int doppelt = 0;
        boolean dbFertig = false;
        // At most 30 messages per call; it stops on an empty fetch, a fetch error, or the third
        // repeat of an already seen id within this call.
        for (int runde = 0; runde < 30; runde++) {
            MXRtc.Satz satz;
            try {
                satz = verbindung.abholenSatz();
                if (satz == null) break;
            } catch (MXVerbindung.Fehler f) {
                break;
            }
            String mid = satz.text("MessageID");
            if (mid != null && !mid.isEmpty() && !gesehen.add(mid)) {
                if (++doppelt >= 3) break;
                continue;
            }
            Integer typWert = satz.zahl("AttachmentType");
            int typ = typWert == null ? 0 : typWert;
            // Parts are counted per PartID; more than max(12, 3 × PartCount) marks the transfer
            // abandoned, and its parts are then only acknowledged. PartCount 10 gives a limit of
            // 30, PartCount 2 gives 12.
            if (MXDatenbank.istDbTyp(typ)) {
                String partId = satz.text("PartID");
                Integer teileWert = satz.zahl("PartCount");
                int teile = teileWert == null ? 1 : teileWert;
                boolean verworfen = partId != null && transferAbgebrochen.contains(partId);
                if (!verworfen && partId != null) {
                    Integer bisher = chunkZaehler.get(partId);
                    int anzahl = (bisher == null ? 0 : bisher) + 1;
                    chunkZaehler.put(partId, anzahl);
                    // Viel mehr Teile als erwartet: verwaister Transfer, nur noch leeren.
                    if (anzahl > Math.max(12, teile * 3)) {
                        transferAbgebrochen.add(partId);
                        MXProtokoll.schreib("DB-Teil",
                                "verwaister Transfer abgebrochen — wird nur noch geleert (unvollständige Warteschlange)");
                        verworfen = true;
                    }
                }
                // Parts are taken over only while a request is open; other parts are logged as
                // unrequested.
                boolean erwartet = datenAngefordert && !datenEmpfangen;
                if (!erwartet && !verworfen) {
                    MXProtokoll.schreib("DB-Teil", "unverlangt — nur quittiert, nicht übernommen");
                }
                MXDatenbank db = MainActivity.db;
                if (erwartet && !verworfen && satz.anhang != null && db != null) {
                    // nimmTeil returns whether the database is complete; only parts flagged by
                    // letzterTeilNeu as new refresh the part and station timestamps.
                    boolean komplett = db.nimmTeil(partId, satz.anhang, teile, null);
                    if (db.letzterTeilNeu) {
                        chunkGesehen = true;
                        letzterChunk = System.currentTimeMillis();
                        zentraleGesehen = letzterChunk;
                        MXProtokoll.schreib("DB-Teil",
                                "0x" + Integer.toHexString(typ).toUpperCase() + " " + satz.anhang.length + "B von "
                                + teile);
                    }
                    if (komplett) {
                        if (partId != null) chunkZaehler.remove(partId);
                        dbFertig = true;
                    }
                }
            }
            if (typ == 65281) {
                String text = satz.text("Content");
                if (text != null && text.length() > 0) {
                    Daten.chatEmpfangen(text);
                    MXProtokoll.schreib("Chat", "empfangen: " + MXProtokoll.kurz(text));
                }
            }
            // Each message with an id is marked received, whether its content was used, discarded
            // or never requested.
            if (mid != null && !mid.isEmpty()) {
                try {
                    verbindung.zustandSetzen(mid, MXVerbindung.MS_EMPFANGEN, true);
                } catch (Exception ignored) { }
            }
        }
        // A complete database resets all part tracking for the next transfer.
        if (dbFertig) {
            chunkZaehler.clear();
            transferAbgebrochen.clear();
            totMid.clear();
        }
        return dbFertig;
    }

    static void abmelden() {
        // Bumping both generations stops a pending login from starting a loop and ends a running
        // one; the interrupt cuts its sleep short.
        synchronized (MXDienst.class) {
            anmeldeGen++;          // eine laufende Anmeldung darf danach keinen Takt mehr starten
            laeuft = false;
            taktGen++;             // bereits laufenden Takt verwerfen
            if (takt != null) takt.interrupt();
        }
        Daten.online = false;
        zentraleGesehen = 0L;
        // Queued and awaiting sends are dropped without calling their callbacks.
        ausgang.clear();           // nichts aus der abgemeldeten Sitzung nachsenden
        synchronized (offeneSendungen) { offeneSendungen.clear(); }
        unterwegs.clear();
        synchronized (nachholen) { nachholen.clear(); }
        synchronized (wartend) { wartend.clear(); }
        dbFertigCb = null;
        loginWartetAufZentrale = false;
        datenAngefordert = false;
        erzwingeDb = false;
        letztePraesenzMid = null;
        letzteAnforderungMid = null;
        gezaehltePraesenzMid = null;
        gezaehlteAnforderungMid = null;
        // Abmeldung beim Server im Hintergrund; eine folgende Anmeldung wartet darauf.
        (abmeldeThread = new Thread(() -> {
            try {
                verbindung.abmelden();
            } catch (Exception ignored) { }
        })).start();
    }

    /** Rückmeldung an die wartende Stelle (null = Erfolg, sonst Fehlertext). */
    interface Rueckmeldung {
        void fertig(String fehler);
    }

    /** Protokollzeile für die Systemansicht. */
    interface Protokoll {
        void zeile(String text);
    }

    /**
     * Send time and callback of a message awaiting pickup; wachHalten uses the time for its
     * 10-minute timeout.
     */
    private static final class Sendung {
        final long seit;
        final Rueckmeldung cb;
        Sendung(long seit, Rueckmeldung cb) { this.seit = seit; this.cb = cb; }
    }

    /** Fasst mehrere Rückmeldungen zusammen und meldet nach der letzten den ersten Fehler. */
    static final class Sammler implements Rueckmeldung {
        private String fehler;
        private final Rueckmeldung ziel;
        private int offen;

        Sammler(Rueckmeldung ziel, int anzahl) {
            this.ziel = ziel;
            // A count below 1 is treated as 1, so the target is still notified after one call.
            offen = Math.max(1, anzahl);
        }

        @Override
        public synchronized void fertig(String fehler) {
            if (fehler != null && this.fehler == null) {
                this.fehler = fehler;
            }
            if (--offen == 0 && ziel != null) {
                ziel.fertig(this.fehler);
            }
        }
    }

    private static final class Ausgang {
        /**
         * Session-loss retries of this entry; the loop puts it back only while the count stays
         * below 2.
         */
        int versuche;
        final MXNachricht nachricht;
        final Rueckmeldung cb;
        Ausgang(MXNachricht n, Rueckmeldung cb) { nachricht = n; this.cb = cb; }
    }
}
