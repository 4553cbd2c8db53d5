/*
 * Wraps POST calls to a remote message service. Every operation takes the current Zugang under the
 * object lock and builds a field list. It then goes through ruf or rufRoh, which open one
 * HttpURLConnection per call, encode the request with MXRtc, read the whole body, inflate it if it
 * starts with a zlib header and hand it to MXRtc for parsing. Two session IDs are kept, one for
 * sending and one for a separate receive channel; rufRoh picks one by its empfangKanal flag and
 * stores an ID found in a Set-Cookie header. setzeZugang, HTTP 401/403/408/410 and abmelden clear
 * both IDs, so anmelden or anmeldenBenutzer must run again before later calls carry a session.
 */
package com.calviren.mexxgo;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP-Verbindung zum Vermittler (mxWebService.exe).
 *
 * <p>Alle Antworten werden vollständig roh gelesen und erst dann ausgewertet.
 */
final class MXVerbindung {

    /**
     * Single checked exception for every failure here. Its message is user-facing text, and
     * IOExceptions are converted into it with their own message.
     */
    static final class Fehler extends Exception {
        Fehler(String nachricht) { super(nachricht); }
    }

    /**
     * Connection settings, compared field by field in gleich; any difference passed to setzeZugang
     * drops both sessions. A non-empty certFp, or port 7443, selects HTTPS in rufRoh.
     */
    static final class Zugang {
        String server   = "";
        int    port     = 8080;
        String key      = "";
        int    station  = 0;
        String pwHash   = "";
        String udid     = "";
        String certFp   = "";   // SHA-256-Fingerabdruck (Hex) → HTTPS mit Zertifikatsprüfung
    }

    /** Rohe Antwort des Vermittlers. */
    static final class RohAntwort {
        /**
         * Holds the body after entpacke, so it is either the inflated bytes or the untouched raw
         * bytes.
         */
        final byte[] daten;
        RohAntwort(byte[] daten) { this.daten = daten; }
    }

    // Nachrichtenzustände.
    static final int MS_FEHLER     = 0;
    /**
     * These values are sent as State by zustandSetzen; senden itself sets MS_BESTAETIGT once the
     * server accepts a message.
     */
    static final int MS_NEU        = 1;
    static final int MS_KEINE      = 2;
    static final int MS_ABGEHOLT   = 3;
    static final int MS_ZUM_SENDEN = 4;
    static final int MS_BESTAETIGT = 5;
    static final int MS_EMPFANGEN  = 6;

    static final int ATT_STEUER_BASIS = 0xF000;

    private static final String PFAD = "/mxWebService";

    private Zugang zugang;
    /**
     * Null means no session on that channel, and rufRoh then sends ID=NEW. These two fields and
     * zugang are only read or written under the object lock.
     */
    private String  sitzungSenden  = null;   // SessionID: Versand
    private String  sitzungEmpfang = null;   // SessionID: Empfang
    /**
     * Volatile because rufRoh writes it after each HTTP 200 outside the lock and letzterKontakt
     * reads it without the lock.
     */
    private volatile long letzterKontakt = 0;

    MXVerbindung() {}

    /** Zeitpunkt (System.currentTimeMillis) des letzten erfolgreichen Vermittler-Kontakts. */
    long letzterKontakt() { return letzterKontakt; }

    /** Setzt den Zugang. Ändert sich der Zugang, wird die alte Sitzung verworfen. */
    synchronized void setzeZugang(Zugang z) {
        // Sessions are also dropped on the first assignment (zugang still null); an identical
        // Zugang keeps the running sessions.
        if (zugang == null || !gleich(zugang, z)) {
            sitzungSenden = null;
            sitzungEmpfang = null;
        }
        zugang = z;
    }

    /**
     * Only the send session counts as logged in; the receive session from Connect2 can still be
     * null when this returns true.
     */
    synchronized boolean angemeldet() { return sitzungSenden != null; }
    synchronized String  sitzungsKennung() { return sitzungSenden; }
    synchronized String  sitzungEmpfangKennung() { return sitzungEmpfang; }

    private static boolean gleich(Zugang a, Zugang b) {
        return a.server.equals(b.server) && a.port == b.port && a.key.equals(b.key)
            && a.station == b.station && a.pwHash.equals(b.pwHash)
            && a.udid.equals(b.udid) && a.certFp.equals(b.certFp);
    }

    // ----- Aufruf-Kern -----

    /**
     * Führt einen Aufruf durch und liefert die rohen, bei Bedarf entpackten Antwortbytes.
     */
    private RohAntwort rufRoh(String aktion, List<MXRtc.Feld> felder, boolean neueSitzung)
            throws Fehler {
        // Defaults to the send channel.
        return rufRoh(aktion, felder, neueSitzung, false);
    }

    private RohAntwort rufRoh(String aktion, List<MXRtc.Feld> felder, boolean neueSitzung, boolean empfangKanal)
            throws Fehler {
        Zugang z;
        // The call works on this snapshot, so a concurrent setzeZugang replaces the reference
        // without changing server or key midway through the request.
        synchronized (this) { z = zugang; }
        if (z == null || z.server.isEmpty()) throw new Fehler("Kein Server eingetragen.");

        String sitzungId;
        synchronized (this) {
            String aktuelleSitzung = empfangKanal ? sitzungEmpfang : sitzungSenden;
            // NEW asks for a fresh session. Login passes neueSitzung=true and so always sends
            // ?ID=NEW, even when a send session already exists.
            sitzungId = (neueSitzung || aktuelleSitzung == null) ? "NEW" : aktuelleSitzung;
        }

        boolean https = !z.certFp.isEmpty() || z.port == 7443;
        String basis = (https ? "https" : "http") + "://" + z.server + ":" + z.port + PFAD;
        String url = basis + "?ID=" + sitzungId;

        HttpURLConnection verbindung = null;
        try {
            verbindung = (HttpURLConnection) new URL(url).openConnection();
            // Only HTTPS connections get the pinning setup, and rüsteTls keeps the default checks
            // when no fingerprint is set.
            if (verbindung instanceof HttpsURLConnection) rüsteTls((HttpsURLConnection) verbindung, z.certFp);
            verbindung.setRequestMethod("POST");
            verbindung.setDoOutput(true);
            verbindung.setConnectTimeout(8000);
            verbindung.setReadTimeout(15000);
            verbindung.setRequestProperty("Content-Type", "");   // kein Content-Type

            byte[] anfrage = MXRtc.anfrageBytes(aktion, felder);
            // Fixed-length mode sends a Content-Length equal to the encoded request and streams
            // without buffering the whole body first.
            verbindung.setFixedLengthStreamingMode(anfrage.length);
            try (OutputStream aus = verbindung.getOutputStream()) {
                aus.write(anfrage);
            }

            int antwortCode = verbindung.getResponseCode();
            // Sitzung ungültig (410/401/403/408) → Sitzung verwerfen, damit neu angemeldet wird.
            if (antwortCode == 410 || antwortCode == 401 || antwortCode == 403 || antwortCode == 408) {
                // Both channels are cleared even if only one was used, so the next call on either
                // channel sends NEW; the Fehler below still reports the status.
                synchronized (this) { sitzungSenden = null; sitzungEmpfang = null; }
                // Ping failures stay out of the protocol so periodic checks do not flood it.
                if (!"Ping".equals(aktion)) MXProtokoll.schreib(aktion, "HTTP " + antwortCode + " → Sitzung verworfen, meldet sich neu an");
            }
            // Any status other than 200, including other 2xx codes, is an error; letzterKontakt is
            // updated only after this check.
            if (antwortCode != 200) throw new Fehler("Der Vermittler antwortet mit HTTP " + antwortCode + ".");
            letzterKontakt = System.currentTimeMillis();

            // Neue Sitzungskennung übernehmen, falls mitgesendet.
            String kopf = verbindung.getHeaderField("Set-Cookie");
            if (kopf != null) {
                // Takes the hex digits right after the first ID= in the header. Example:
                // "ID=1A2b3C; path=/" yields 1A2b3C, while "ID=;" yields nothing and keeps the old
                // session.
                int pos = kopf.indexOf("ID=");
                if (pos >= 0) {
                    StringBuilder id = new StringBuilder();
                    pos += 3;
                    while (pos < kopf.length() && Character.digit(kopf.charAt(pos), 16) >= 0) {
                        id.append(kopf.charAt(pos)); pos++;
                    }
                    if (id.length() > 0) synchronized (this) {
                        // The new ID goes to the channel this call used, so Connect2 fills the
                        // receive session and other calls fill the send session.
                        if (empfangKanal) sitzungEmpfang = id.toString(); else sitzungSenden = id.toString();
                    }
                }
            }

            // The whole body is read into memory first, and only then inflated if it carries a
            // zlib header.
            byte[] roh = lies(verbindung.getInputStream());
            return new RohAntwort(entpacke(roh));
        } catch (Fehler e) {
            // Fehler is rethrown unchanged so the IOException branch does not wrap it; timeouts,
            // refused connections and TLS failures arrive as IOException.
            throw e;
        } catch (IOException e) {
            throw new Fehler(e.getMessage() != null ? e.getMessage() : "Netzwerkfehler");
        } finally {
            // Runs on success and failure alike, so every call releases its own connection.
            if (verbindung != null) verbindung.disconnect();
        }
    }

    /** Aufruf mit ausgewerteter Antwort.
     *  Ein Server-Fehler (z.B. Zugriffsverletzung in mxWebService.exe) wird klar gemeldet
     *  statt als unlesbarer Roh-Text angezeigt. */
    private MXRtc.Wert ruf(String aktion, List<MXRtc.Feld> felder, boolean neueSitzung)
            throws Fehler {
        // Defaults to the send channel.
        return ruf(aktion, felder, neueSitzung, false);
    }

    private MXRtc.Wert ruf(String aktion, List<MXRtc.Feld> felder, boolean neueSitzung, boolean empfangKanal)
            throws Fehler {
        RohAntwort w;
        try {
            w = rufRoh(aktion, felder, neueSitzung, empfangKanal);
        } catch (Fehler fehler) {
            // Fehler im Protokoll festhalten (außer bei Ping).
            if (!"Ping".equals(aktion)) MXProtokoll.schreib(aktion, "FEHLER: " + fehler.getMessage());
            // The failure is logged once here and rethrown unchanged to the caller.
            throw fehler;
        }
        // UTF-8 text of the body, used for crash detection, logging and MXRtc.antwort.
        String roh = new String(w.daten, StandardCharsets.UTF_8);
        // Any body reaching here came with HTTP 200, so the server's crash text has to be
        // recognised by substring and turned into a Fehler before parsing.
        if (roh.contains("Zugriffsverletzung") || roh.contains("mxWebService.exe")) {
            MXProtokoll.schreib(aktion, "→ SERVER-FEHLER: " + MXProtokoll.kurz(roh));
            throw new Fehler("Server-Fehler beim Vermittler (mxWebService.exe ist abgestürzt). Bitte den Vermittler/Dienst am Server neu starten.");
        }
        // An empty ReceiveMessage answer, or one starting with X=, means no message. Such answers,
        // and those of Ping and SendMessage (senden logs its own lines), are not logged.
        boolean nachrichtenantwortLeer =
            "ReceiveMessage".equals(aktion) && (roh.trim().isEmpty() || roh.trim().startsWith("X="));
        if (!"Ping".equals(aktion) && !"SendMessage".equals(aktion) && !nachrichtenantwortLeer)
            MXProtokoll.schreib(aktion, "→ " + MXProtokoll.kurz(roh));
        return MXRtc.antwort(roh);
    }

    /** Presst Bytes im zlib-Format. */
    private static byte[] presse(byte[] daten) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(daten);
            deflater.finish();
            java.io.ByteArrayOutputStream ausgabe = new java.io.ByteArrayOutputStream();
            byte[] puffer = new byte[4096];
            while (!deflater.finished()) {
                int count = deflater.deflate(puffer);
                if (count <= 0) break;
                ausgabe.write(puffer, 0, count);
            }
            return ausgabe.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * Loops until read reports no more bytes; an empty body gives an empty array.
     */
    private static byte[] lies(InputStream ein) throws IOException {
        java.io.ByteArrayOutputStream aus = new java.io.ByteArrayOutputStream();
        byte[] puffer = new byte[8192];
        int n;
        while ((n = ein.read(puffer)) > 0) aus.write(puffer, 0, n);
        return aus.toByteArray();
    }

    /**
     * Entpackt den Antwortkörper, wenn er mit einem zlib-Kopf (0x78) beginnt. Ist der
     * Puffer nicht komprimiert, nicht lesbar oder das Ergebnis leer, bleibt er unverändert.
     */
    private static byte[] entpacke(byte[] daten) {
        // Fewer than two bytes cannot hold a zlib header.
        if (daten == null || daten.length < 2) return daten;
        if ((daten[0] & 255) != 120) return daten;   // kein zlib-Kopf (0x78)

        // Inflater without the nowrap flag expects the zlib header and checksum around the deflate
        // data.
        Inflater inflater = new Inflater();   // zlib-Format
        try {
            inflater.setInput(daten);
            // Four times the input is only an initial size; the stream grows as needed.
            java.io.ByteArrayOutputStream ausgabe = new java.io.ByteArrayOutputStream(daten.length * 4);
            byte[] puffer = new byte[16384];
            while (!inflater.finished()) {
                int count = inflater.inflate(puffer);
                // No progress means stop when finished, when a preset dictionary is required or
                // when input is used up (truncated data); otherwise try again.
                if (count == 0) {
                    if (inflater.finished() || inflater.needsDictionary() || inflater.needsInput()) break;
                    continue;
                }
                ausgabe.write(puffer, 0, count);
            }
            byte[] ergebnis = ausgabe.toByteArray();
            // An inflation that produced nothing falls back to the raw bytes, as corrupt data does
            // in the catch below.
            return ergebnis.length > 0 ? ergebnis : daten;
        } catch (java.util.zip.DataFormatException ex) {
            return daten;
        } finally {
            inflater.end();
        }
    }

    // ----- TLS (Fingerabdruck-Pinning) -----

    /** Ist ein SHA-256-Fingerabdruck gepinnt, wird er statt der CA-Prüfung erzwungen; sonst gilt die Standardprüfung. */
    private void rüsteTls(HttpsURLConnection verbindung, final String fingerabdruckHex) throws Fehler {
        try {
            // Keeps only hex digits and upper-cases them, so "aa:bb" and "AABB" compare equal to
            // the output of abdruck.
            final String soll = fingerabdruckHex == null ? "" : fingerabdruckHex.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
            TrustManager[] vertrauen = new TrustManager[] {
                new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] ketten, String art) {}
                    public void checkServerTrusted(X509Certificate[] ketten, String art) throws CertificateException {
                        if (soll.isEmpty()) return;   // ohne Soll-Abdruck keine Prüfung
                        if (ketten == null || ketten.length == 0) throw new CertificateException("kein Zertifikat");
                        // Only the leaf certificate ketten[0] is compared, by the SHA-256 hash of
                        // its full encoding.
                        if (!abdruck(ketten[0]).equals(soll)) throw new CertificateException("Zertifikat des Vermittlers passt nicht");
                    }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }
            };
            if (!soll.isEmpty()) {   // eigenen SocketFactory nur setzen, wenn gepinnt (sonst Standard für echte CA)
                SSLContext kontext = SSLContext.getInstance("TLS");
                // The custom trust manager applies to this connection only, through its own socket
                // factory.
                kontext.init(null, vertrauen, new SecureRandom());   // eigenes Pinning
                verbindung.setSSLSocketFactory(kontext.getSocketFactory());
                // With a pinned fingerprint the host name is not matched; the fingerprint alone
                // identifies the server.
                verbindung.setHostnameVerifier(new HostnameVerifier() { public boolean verify(String h, SSLSession s) { return true; } });
            }
        } catch (Exception e) {
            // Any setup failure, such as a missing TLS provider, surfaces as Fehler before
            // connecting.
            throw new Fehler("TLS-Aufbau fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Hex SHA-256 of the DER-encoded certificate, two uppercase digits per byte, 64 characters in
     * all; on failure it returns an empty string, which never equals a non-empty soll.
     */
    private static String abdruck(Certificate zertifikat) {
        try {
            byte[] kodiert = zertifikat.getEncoded();
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(kodiert);
            StringBuilder hex = new StringBuilder();
            for (byte eins : hash) hex.append(String.format("%02X", eins));
            return hex.toString();
        } catch (Exception e) { return ""; }
    }

    // ----- Komfort-Operationen -----

    private List<MXRtc.Feld> zugangsFelder(Zugang z) {
        // Key as text and StationID as number, shared by Login, Connect, Connect2 and verbinde.
        return MXRtc.felder(MXRtc.Feld.text("Key", z.key), MXRtc.Feld.zahl("StationID", z.station));
    }

    /** Meldet in zwei Schritten an (Login → Sitzungskennung → Connect). */
    String anmelden() throws Fehler {
        Zugang z;
        synchronized (this) { z = zugang; }
        if (z == null) throw new Fehler("Kein Server eingetragen.");

        List<MXRtc.Feld> felder = zugangsFelder(z);
        MXProtokoll.schreib("Anmelden", "Firma " + z.key + " · Station " + z.station + " @ " + z.server + ":" + z.port);
        // The session ID can come from a Set-Cookie header stored by rufRoh or from the answer
        // text, and a non-empty text takes precedence.
        MXRtc.Wert w = ruf("Login", felder, true);

        if (w.text != null && !w.text.isEmpty()) synchronized (this) { sitzungSenden = w.text; }
        String sitz;
        synchronized (this) { sitz = sitzungSenden; }
        // Neither the header nor the answer text supplied an ID.
        if (sitz == null || sitz.isEmpty())
            throw new Fehler("Der Vermittler hat die Anmeldung nicht bestätigt. Firmennummer und Stationsnummer prüfen.");

        // Connect runs on the send session just obtained.
        ruf("Connect", felder, false);   // Anmeldung auf der Sitzung bestätigen
        // Zweiter, eigener Empfangskanal.
        try {
            // Opens a separate session on the receive channel; rufRoh stores its Set-Cookie ID and
            // the answer text overrides it. Since rufRoh is called directly, this answer is
            // neither logged nor checked for crash text.
            RohAntwort empfang = rufRoh("Connect2", felder, true, true);
            MXRtc.Wert wert = MXRtc.antwort(new String(empfang.daten, StandardCharsets.UTF_8));
            if (wert.text != null && !wert.text.isEmpty())
                synchronized (this) { sitzungEmpfang = wert.text; }
        } catch (Fehler ignoriert) {
            // Fehler bei Connect2 werden übergangen.
        }
        // Returns the send session; the receive session may still be null if Connect2 failed, and
        // abholenSatz then sends an empty SessionID.
        return sitz;
    }

    /**
     * Meldet per Benutzername/Kennwort an. Liefert {SessionID, Key, StationID}.
     */
    String[] anmeldenBenutzer(String licenceId, String passwortKlar, String udid) throws Fehler {
        Zugang z;
        synchronized (this) { z = zugang; }
        if (z == null) throw new Fehler("Kein Server eingetragen.");

        List<MXRtc.Feld> felder = MXRtc.felder();
        felder.add(MXRtc.Feld.text("Benutzer", licenceId));
        felder.add(MXRtc.Feld.text("PW", passwortKlar));
        if (udid != null && !udid.isEmpty()) felder.add(MXRtc.Feld.text("UDID", udid));

        // Not a new-session request, so the URL carries the current send session, or NEW if there
        // is none.
        MXRtc.Wert antwort = ruf("LoginBenutzer", felder, false);
        String json = antwort.text == null ? "" : antwort.text.trim();
        if (json.isEmpty()) throw new Fehler("Benutzername oder Kennwort stimmt nicht.");

        // Missing keys yield empty strings. Only SessionID and Key are required, so the returned
        // StationID can be empty.
        String session = ausJson(json, "SessionID");
        String key = ausJson(json, "Key");
        String station = ausJson(json, "StationID");
        // The first 120 characters of the answer are put into the message.
        if (session.isEmpty() || key.isEmpty())
            throw new Fehler("Der Vermittler hat die Anmeldung nicht bestätigt: " + json.substring(0, Math.min(120, json.length())));

        // Only the send session is set. No Connect2 runs here, and Key and StationID are returned
        // to the caller, not written into zugang.
        synchronized (this) { sitzungSenden = session; }
        return new String[] { session, key, station };
    }

    /** Liest einen String- oder Zahlwert aus einem JSON-Objekt (für LoginBenutzer). */
    private static String ausJson(String json, String schlüssel) {
        // Finds the first occurrence of the quoted key anywhere in the text, including nested
        // objects, then the next colon after it.
        String gesucht = "\"" + schlüssel + "\"";
        int pos = json.indexOf(gesucht);
        if (pos < 0) return "";
        pos = json.indexOf(':', pos + gesucht.length());
        if (pos < 0) return "";
        pos++;
        while (pos < json.length() && Character.isWhitespace(json.charAt(pos))) pos++;
        if (pos >= json.length()) return "";
        // A string value runs to the next double quote character. Example: {"SessionID": "A1"}
        // returns A1.
        if (json.charAt(pos) == '"') {           // String-Wert
            int ende = json.indexOf('"', pos + 1);
            return ende < 0 ? "" : json.substring(pos + 1, ende);
        }
        int ende = pos;                           // Zahl-Wert
        while (ende < json.length() && "-0123456789".indexOf(json.charAt(ende)) >= 0) ende++;
        return json.substring(pos, ende);
    }

    void abmelden() {
        String sitz;
        String empfang;
        Zugang z;
        synchronized (this) { sitz = sitzungSenden; empfang = sitzungEmpfang; z = zugang; }
        // Nothing is sent when neither channel has a session.
        if (sitz == null && empfang == null) return;
        // Each channel logs out over its own URL session, and failures are ignored. Both IDs are
        // cleared afterwards regardless of the outcome.
        if (sitz != null) try { ruf("Logout", logoutFelder(sitz, z), false); } catch (Fehler ignoriert) {}
        if (empfang != null) try { ruf("Logout", logoutFelder(empfang, z), false, true); } catch (Fehler ignoriert) {}
        synchronized (this) { sitzungSenden = null; sitzungEmpfang = null; }
    }

    /**
     * SessionID first, then Key and StationID when a Zugang exists.
     */
    private static List<MXRtc.Feld> logoutFelder(String sitz, Zugang z) {
        List<MXRtc.Feld> felder = new ArrayList<>();
        felder.add(MXRtc.Feld.text("SessionID", sitz));
        // Zusätzlich Mandant und Stationsnummer mitsenden.
        if (z != null) {
            felder.add(MXRtc.Feld.text("Key", z.key));
            felder.add(MXRtc.Feld.zahl("StationID", z.station));
        }
        return felder;
    }

    void verbinde() throws Fehler {
        Zugang z;
        synchronized (this) { z = zugang; }
        if (z == null) throw new Fehler("Kein Server eingetragen.");
        // Uses the current send session, or NEW if there is none; a fresh ID from Set-Cookie is
        // stored by rufRoh.
        ruf("Connect", zugangsFelder(z), false);   // (neu)verbinden, auch nach Aussetzer
    }

    /** Prüft die Anmeldung; {@code true}, wenn der Vermittler sie noch anerkennt. */
    boolean ping() throws Fehler {
        Zugang z;
        String sitz;
        synchronized (this) { z = zugang; sitz = sitzungSenden; }
        if (z == null) throw new Fehler("Kein Server eingetragen.");
        // Key + StationID + SessionID mitsenden.
        MXRtc.Wert w = ruf("Ping", MXRtc.felder(MXRtc.Feld.text("Key", z.key),
            MXRtc.Feld.zahl("StationID", z.station),
            MXRtc.Feld.text("SessionID", sitz == null ? "" : sitz)), false);
        // Uses w.jaNein when it is set; otherwise returns true unless w.nichts. Transport errors
        // and non-200 statuses throw instead of returning false, and 401/403/408/410 also clear
        // the sessions first.
        if (w.jaNein != null) return w.jaNein;
        return !w.nichts;
    }

    /** Sendet einen fertig aufgebauten Nachrichtensatz. Liefert die Nachrichtenkennung. */
    String senden(MXNachricht nachricht) throws Fehler {
        Zugang z;
        String sitz;
        synchronized (this) { z = zugang; sitz = sitzungSenden; }
        if (z == null) throw new Fehler("Kein Server eingetragen.");

        // Alle Felder werden immer mitgesendet; fehlende Werte als ohneWert mit
        // Typkennung: Integer → "I", String → "S", Bytes → "BS".
        List<MXRtc.Feld> felder = MXRtc.felder();
        // An empty SessionID is sent when there is no send session, rather than leaving the field
        // out.
        felder.add(MXRtc.Feld.text("SessionID", sitz == null ? "" : sitz));
        felder.add(MXRtc.Feld.text("Content", nachricht.content));
        felder.add(MXRtc.Feld.text("Key", z.key));
        felder.add(MXRtc.Feld.text("MessageID", nachricht.messageId));
        felder.add(MXRtc.Feld.zahl("MsgState", nachricht.msgState));
        // A negative recipient is treated as unset and sent as an empty field of type I.
        if (nachricht.recipient >= 0) felder.add(MXRtc.Feld.zahl("Recipient", nachricht.recipient));
        else felder.add(MXRtc.Feld.ohneWert("Recipient", "I"));
        felder.add(MXRtc.Feld.zahl("StationID", z.station));

        if (nachricht.anhangB64 != null && !nachricht.anhangB64.isEmpty()) {
            byte[] bytes;
            // Invalid Base64 is sent as an empty attachment instead of failing the send.
            try { bytes = Base64.decode(nachricht.anhangB64, Base64.NO_WRAP); }
            catch (IllegalArgumentException e) { bytes = new byte[0]; }
            felder.add(MXRtc.Feld.binaer("Attachment", bytes));
        } else felder.add(MXRtc.Feld.ohneWert("Attachment", "BS"));
        felder.add(MXRtc.Feld.zahl("AttachmentType", nachricht.attType));
        if (nachricht.partId != null && !nachricht.partId.isEmpty()) felder.add(MXRtc.Feld.text("PartID", nachricht.partId));
        else felder.add(MXRtc.Feld.ohneWert("PartID", "S"));
        // Zero counts as unset for PartCount and Priority alike.
        if (nachricht.partCount != 0) felder.add(MXRtc.Feld.zahl("PartCount", nachricht.partCount));
        else felder.add(MXRtc.Feld.ohneWert("PartCount", "I"));
        if (nachricht.priority != 0) felder.add(MXRtc.Feld.zahl("Priority", nachricht.priority));
        else felder.add(MXRtc.Feld.ohneWert("Priority", "I"));

        // Gesendete Nachricht protokollieren.
        int anhangBytes = (nachricht.anhangB64 == null || nachricht.anhangB64.isEmpty()) ? 0
                : (nachricht.anhangB64.length() * 3 / 4);
        // The logged attachment size is estimated as Base64 length times 3/4, e.g. 8 characters
        // give 6 bytes; padding is not subtracted.
        MXProtokoll.schreib("SendMessage", String.format(java.util.Locale.US,
            "→ Typ=0x%04X  Empf=%d  Station=%d  Anhang=%dB  Teil=%d/%d  MsgID=%s",
            nachricht.attType, nachricht.recipient, z.station, anhangBytes,
            nachricht.partCount, nachricht.partCount, kurzId(nachricht.messageId)));

        // ruf does not log SendMessage answers, so the outcome is logged below.
        MXRtc.Wert w = ruf("SendMessage", felder, false);

        if (w.jaNein != null) {
            // B=F ⇒ abgelehnt → im Protokoll sichtbar.
            if (!w.jaNein) {
                MXProtokoll.schreib("SendMessage", "✗ abgelehnt (B=F) — Typ 0x" + String.format("%04X", nachricht.attType) + ", MsgID " + kurzId(nachricht.messageId) + " (Sitzung/Postfach/Vermittler prüfen)");
                // An explicit no becomes a Fehler whose message starts with "abgelehnt:".
                throw new Fehler("abgelehnt: Der Vermittler hat die Nachricht abgelehnt.");
            }
            // After a yes, ChangeState to MS_BESTAETIGT runs on the send channel. A failure there
            // is swallowed, and the local messageId is still returned.
            MXProtokoll.schreib("SendMessage", "✓ angenommen (B=T)");
            // Nach Annahme den Transportstatus auf „Bestätigt“ setzen.
            try { zustandSetzen(nachricht.messageId, MS_BESTAETIGT); }
            catch (Fehler zustandsfehler) {}
            return nachricht.messageId;
        }
        // Antwort ohne klares Signal: Meldungstext gekürzt protokollieren.
        if (w.text == null || w.text.isEmpty()) {
            // Without a yes/no value, an empty text counts as refusal. A non-empty text is
            // returned in place of the local messageId.
            MXProtokoll.schreib("SendMessage", "✗ nicht angenommen (keine klare Antwort)");
            throw new Fehler("Der Vermittler hat die Nachricht nicht angenommen.");
        }
        MXProtokoll.schreib("SendMessage", "✓ Antwort: " + MXProtokoll.kurz(w.text));
        return w.text;   // Vermittler liefert die Kennung zurück
    }

    /** Verkürzte Nachrichtenkennung für die Protokollzeile. */
    private static String kurzId(String id) {
        // Example: "abcdefghij" becomes "abcdefgh…", while IDs of up to eight characters stay
        // whole.
        if (id == null || id.isEmpty()) return "—";
        return id.length() > 8 ? id.substring(0, 8) + "…" : id;
    }

    /** Holt die nächste Nachricht über den Empfangskanal. {@code null}, wenn keine bereit ist. */
    MXRtc.Satz abholenSatz() throws Fehler {
        Zugang z;
        synchronized (this) { z = zugang; }
        if (z == null) throw new Fehler("Kein Server eingetragen.");
        String empfangSitzung;
        synchronized (this) { empfangSitzung = sitzungEmpfang; }
        List<MXRtc.Feld> felder = MXRtc.felder();
        felder.add(MXRtc.Feld.text("SessionID", empfangSitzung == null ? "" : empfangSitzung));
        felder.add(MXRtc.Feld.text("Key", z.key));
        felder.add(MXRtc.Feld.zahl("StationID", z.station));
        // Called through rufRoh on the receive channel, so the answer is neither logged nor
        // checked for crash text, and antwortSatz parses the raw bytes.
        RohAntwort rohantwort = rufRoh("ReceiveMessage", felder, false, true);
        byte[] rohdaten = rohantwort.daten;
        // Leerer Kanal („X=…“) → keine Nachricht.
        if (rohdaten.length <= 4 && new String(rohdaten, StandardCharsets.UTF_8).startsWith("X=")) return null;
        MXRtc.Satz satz = MXRtc.antwortSatz(rohdaten);
        // Also returns null when the bytes cannot be parsed into a record.
        if (satz == null) return null;
        String msgId = satz.text("MessageID");
        if (msgId == null || msgId.isEmpty()) return null;   // ohne MessageID keine verwertbare Nachricht
        return satz;
    }

    /** Setzt den Zustand einer Nachricht. */
    void zustandSetzen(String messageId, int state) throws Fehler {
        zustandSetzen(messageId, state, false);
    }

    void zustandSetzen(String messageId, int state, boolean empfangKanal) throws Fehler {
        Zugang z; String sitz;
        synchronized (this) { z = zugang; sitz = empfangKanal ? sitzungEmpfang : sitzungSenden; }
        // Returns silently without a Zugang. Through rufRoh the answer body is ignored, so only
        // transport errors and non-200 statuses throw.
        if (z == null) return;
        rufRoh("ChangeState", MXRtc.felder(MXRtc.Feld.text("Key", z.key),
            MXRtc.Feld.zahl("StationID", z.station),
            MXRtc.Feld.text("SessionID", sitz == null ? "" : sitz),
            MXRtc.Feld.text("MessageID", messageId),
            MXRtc.Feld.zahl("State", state)), false, empfangKanal);
    }

    /** Liest den aktuellen Transportzustand einer bekannten Nachrichtenkennung aus. */
    int zustandAbfragen(String messageId) throws Fehler {
        Zugang z; String sitz;
        synchronized (this) { z = zugang; sitz = sitzungSenden; }
        // -1 stands for no Zugang here, or no numeric value in the answer; other results are
        // compared against the MS_ constants.
        if (z == null) return -1;
        MXRtc.Wert wert = ruf("GetMessageState", MXRtc.felder(MXRtc.Feld.text("Key", z.key),
            MXRtc.Feld.zahl("StationID", z.station),
            MXRtc.Feld.text("SessionID", sitz == null ? "" : sitz),
            MXRtc.Feld.text("MessageID", messageId)), false);
        return wert.zahl != null ? wert.zahl.intValue() : -1;
    }

    /** Löscht eine Nachricht am Vermittler (nach dem Abholen). */
    boolean loeschen(String messageId) throws Fehler {
        // Defaults to the send channel.
        return loeschen(messageId, false);
    }

    /**
     * Löscht eine Nachricht.
     *  false = Versand-/Login-Kanal, true = Empfangs-/Connect2-Kanal.
     */
    boolean loeschen(String messageId, boolean empfangKanal) throws Fehler {
        Zugang z; String sitz;
        synchronized (this) { z = zugang; sitz = empfangKanal ? sitzungEmpfang : sitzungSenden; }
        // Returns false without any request when no Zugang is set.
        if (z == null) return false;
        MXRtc.Wert w = ruf("DeleteMessageID", MXRtc.felder(MXRtc.Feld.text("Key", z.key),
            MXRtc.Feld.zahl("StationID", z.station),
            MXRtc.Feld.text("SessionID", sitz == null ? "" : sitz),
            MXRtc.Feld.text("MessageID", messageId)), false, empfangKanal);
        // Anything but an explicit no counts as deleted, including an answer that carries no
        // yes/no value.
        return w.jaNein == null || w.jaNein;
    }
}
