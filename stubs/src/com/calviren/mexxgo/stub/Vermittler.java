/*
 * Stand-in für den Vermittler (mxWebService) und die Zentrale — eigener Code, geschrieben aus den
 * Aufrufern der App (MXRtc, MXVerbindung, MXDienst, MXDelphiStrom). Nur für Tests und Vorführung.
 */
package com.calviren.mexxgo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;

/**
 * Vermittler: POST /mxWebService?ID=… auf 127.0.0.1 mit dem Text-Protokoll von MXRtc, dazu
 * Sitzungen und der Nachrichtenspeicher. Die Zentrale (Station 0) läuft im selben Prozess.
 * Start: {@code main(zentrale.properties)}; Chat an die App: POST /stub/chat?station=N oder
 * eine Zeile "N Text" auf der Konsole.
 */
public final class Vermittler {

    static final int MS_FEHLER = 0, MS_ABGEHOLT = 3, MS_ZUM_SENDEN = 4, MS_EMPFANGEN = 6;

    /** Eine Nachricht im Speicher; Felder nur unter der Sperre des Vermittlers ändern. */
    static final class Nachricht {
        String id;
        int von, an;
        int zustand = MS_ZUM_SENDEN;
        String inhalt = "";
        byte[] anhang;
        int typ;
        String partId;
        Integer partCount;
        boolean genommen;
    }

    private static final class Sitzung {
        final String key; final int station;
        Sitzung(String key, int station) { this.key = key; this.station = station; }
    }

    final String key;
    /** Station → SHA-1 des Passworts (Hex, groß). */
    final Map<Integer, String> passwoerter = new TreeMap<>();
    private final boolean zlib;
    private final Map<String, Sitzung> sitzungen = new HashMap<>();
    private final LinkedHashMap<String, Nachricht> nachrichten = new LinkedHashMap<>();
    private final SecureRandom zufall = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Zentrale zentrale;

    private Vermittler(Properties p, Path basis) throws Exception {
        key = p.getProperty("key", "").trim();
        zlib = Boolean.parseBoolean(p.getProperty("zlib", "true").trim());
        for (String name : p.stringPropertyNames()) {
            String[] t = name.split("\\.");
            if (t.length == 3 && t[0].equals("station") && t[2].equals("passwort")) {
                passwoerter.put(Integer.parseInt(t[1]), sha1(p.getProperty(name)));
            }
        }
        zentrale = new Zentrale(this, p, basis);
        int port = Integer.parseInt(p.getProperty("port", "8080").trim());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/mxWebService", this::anfrage);
        server.createContext("/stub/chat", this::chatHaken);
        server.setExecutor(pool);
        server.start();
        zentrale.start();
        log("Vermittler", "lauscht auf 127.0.0.1:" + port + " · Firma " + key + " · Stationen " + passwoerter.keySet());
    }

    /** Startet Vermittler und Zentrale nach der Einstellungsdatei. */
    public static Vermittler starte(Path einstellungen) throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(einstellungen, StandardCharsets.UTF_8)) { p.load(r); }
        return starte(p, einstellungen.toAbsolutePath().getParent());
    }

    /** Startet mit fertigen Einstellungen; relative Pfade gelten ab {@code basis}. */
    public static Vermittler starte(Properties p, Path basis) throws Exception {
        return new Vermittler(p, basis);
    }

    public void stoppe() {
        server.stop(0);
        pool.shutdownNow();
        zentrale.stoppe();
    }

    public static void main(String[] args) throws Exception {
        Vermittler v = starte(Paths.get(args.length > 0 ? args[0] : "stubs/zentrale.properties"));
        Runtime.getRuntime().addShutdownHook(new Thread(v::stoppe));
        log("Konsole", "Chat an die App: eine Zeile \"<Station> <Text>\" (oder nur Text an Station "
                + v.passwoerter.keySet().iterator().next() + ")");
        BufferedReader ein = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String zeile;
        while ((zeile = ein.readLine()) != null) {
            zeile = zeile.trim();
            if (zeile.isEmpty()) continue;
            int station = v.passwoerter.keySet().iterator().next();
            String[] t = zeile.split("\\s+", 2);
            if (t.length == 2 && t[0].matches("\\d+")) { station = Integer.parseInt(t[0]); zeile = t[1]; }
            v.chatAnApp(station, zeile);
        }
        // Ohne Konsole (z. B. stdin geschlossen) weiterlaufen, bis der Prozess beendet wird.
        Thread.currentThread().join();
    }

    static void log(String wer, String text) {
        System.out.println(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date())
                + " [" + wer + "] " + text);
    }

    static String sha1(String s) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder r = new StringBuilder();
        for (byte b : d) r.append(String.format("%02X", b));
        return r.toString();
    }

    static String neueId(SecureRandom z, int bytes) {
        byte[] b = new byte[bytes];
        z.nextBytes(b);
        StringBuilder r = new StringBuilder();
        for (byte x : b) r.append(String.format("%02X", x));
        return r.toString();
    }

    // ----- HTTP -----

    private void anfrage(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) { antworte(ex, 400, "", null); return; }
            String query = ex.getRequestURI().getRawQuery();
            String id = (query != null && query.startsWith("ID=")) ? query.substring(3) : "";
            try {
                Map<String, Object> f = zerlege(ex.getRequestBody().readAllBytes());
                bearbeite(ex, (String) f.get("FC"), id, f);
            } catch (RuntimeException e) {
                log("Vermittler", "unlesbare Anfrage: " + e);
                antworte(ex, 400, "", null);
            }
        } finally {
            ex.close();
        }
    }

    private void bearbeite(HttpExchange ex, String fc, String id, Map<String, Object> f) throws IOException {
        Object keyFeld = f.get("Key"), stationFeld = f.get("StationID");
        int station = stationFeld instanceof Integer ? (Integer) stationFeld : -1;
        switch (fc) {
            case "Login":
            case "Connect2": {
                if (!key.equals(keyFeld) || station <= 0 || !passwoerter.containsKey(station)) {
                    log("Vermittler", fc + " abgelehnt: Firma " + keyFeld + " Station " + stationFeld);
                    antworte(ex, 200, "X=;", null);
                    return;
                }
                String neu = neueId(zufall, 8);
                synchronized (this) { sitzungen.put(neu, new Sitzung(key, station)); }
                log("Vermittler", fc + ": Station " + station + " → Sitzung " + neu);
                antworte(ex, 200, "S=" + neu.length() + "\"" + neu + "\";", neu);
                return;
            }
            case "Connect": case "Logout": case "SendMessage": case "ReceiveMessage": case "ChangeState":
            case "GetMessageState": case "DeleteMessageID":
                break;
            default:
                antworte(ex, 400, "", null);
                return;
        }
        Sitzung s;
        synchronized (this) { s = sitzungen.get(id); }
        if (s == null || !s.key.equals(keyFeld) || s.station != station) {
            antworte(ex, 410, "", null);
            return;
        }
        switch (fc) {
            case "Connect":
                antworte(ex, 200, "B=T;", null);
                break;
            case "Logout":
                synchronized (this) { sitzungen.remove(id); }
                log("Vermittler", "Logout: Station " + station + " · Sitzung " + id);
                antworte(ex, 200, "B=T;", null);
                break;
            case "SendMessage":
                antworte(ex, 200, annehmen(station, f) ? "B=T;" : "B=F;", null);
                break;
            case "ReceiveMessage":
                antworteRoh(ex, 200, abholen(station), null);
                break;
            case "ChangeState": {
                Object z = f.get("State");
                if (z instanceof Integer) zustandVonStation(station, (String) f.get("MessageID"), (Integer) z);
                antworte(ex, 200, "B=T;", null);
                break;
            }
            case "GetMessageState":
                antworte(ex, 200, "I=" + zustandFuer(station, (String) f.get("MessageID")) + ";", null);
                break;
            case "DeleteMessageID":
                antworte(ex, 200, loesche(station, (String) f.get("MessageID")) ? "B=T;" : "B=F;", null);
        }
    }

    private void chatHaken(HttpExchange ex) throws IOException {
        try {
            String query = ex.getRequestURI().getRawQuery();
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            int station = -1;
            if (query != null && query.matches("station=\\d+")) station = Integer.parseInt(query.substring(8));
            if (!"POST".equals(ex.getRequestMethod()) || text.isEmpty() || !passwoerter.containsKey(station)) {
                antworte(ex, 400, "POST /stub/chat?station=N mit Text\n", null);
                return;
            }
            chatAnApp(station, text);
            antworte(ex, 200, "ok\n", null);
        } finally {
            ex.close();
        }
    }

    private void antworte(HttpExchange ex, int status, String text, String sitzung) throws IOException {
        antworteRoh(ex, status, text.getBytes(StandardCharsets.UTF_8), sitzung);
    }

    private void antworteRoh(HttpExchange ex, int status, byte[] daten, String sitzung) throws IOException {
        if (sitzung != null) ex.getResponseHeaders().add("Set-Cookie", "ID=" + sitzung + "; path=/");
        if (zlib && daten.length > 512) daten = presse(daten);
        if (daten.length == 0) { ex.sendResponseHeaders(status, -1); return; }
        ex.sendResponseHeaders(status, daten.length);
        try (OutputStream aus = ex.getResponseBody()) { aus.write(daten); }
    }

    private static byte[] presse(byte[] daten) {
        Deflater d = new Deflater();
        d.setInput(daten);
        d.finish();
        ByteArrayOutputStream aus = new ByteArrayOutputStream(daten.length / 2 + 64);
        byte[] puffer = new byte[65536];
        while (!d.finished()) aus.write(puffer, 0, d.deflate(puffer));
        d.end();
        return aus.toByteArray();
    }

    // ----- Anfrage zerlegen: FC=…;RE=n;name:T=wert;… -----

    /**
     * Liefert Feldname → String, Integer, Boolean, byte[] oder null (Feld ohne Wert); "FC" ist der
     * Funktionscode. S- und BS-Längen zählen Bytes.
     */
    static Map<String, Object> zerlege(byte[] d) {
        Map<String, Object> f = new HashMap<>();
        int[] p = {0};
        if (!bis(d, p, '=').equals("FC")) throw new IllegalArgumentException("FC fehlt");
        f.put("FC", bis(d, p, ';'));
        if (!bis(d, p, '=').equals("RE")) throw new IllegalArgumentException("RE fehlt");
        int anzahl = Integer.parseInt(bis(d, p, ';'));
        for (int i = 0; i < anzahl; i++) {
            String name = bis(d, p, ':');
            String typ = bis(d, p, '=');
            if (d[p[0]] == ';') { f.put(name, null); p[0]++; continue; }
            switch (typ) {
                case "S": {
                    int laenge = Integer.parseInt(bis(d, p, '"'));
                    f.put(name, new String(d, p[0], laenge, StandardCharsets.UTF_8));
                    p[0] += laenge;
                    schluss(d, p);
                    break;
                }
                case "BS":
                case "BA": {
                    int laenge = Integer.parseInt(bis(d, p, '"'));
                    byte[] roh = new byte[laenge];
                    System.arraycopy(d, p[0], roh, 0, laenge);
                    p[0] += laenge;
                    f.put(name, roh);
                    schluss(d, p);
                    break;
                }
                case "I":
                    f.put(name, Integer.parseInt(bis(d, p, ';')));
                    break;
                case "B":
                    f.put(name, bis(d, p, ';').equals("T"));
                    break;
                case "X":
                    f.put(name, null);
                    bis(d, p, ';');
                    break;
                default:
                    throw new IllegalArgumentException("Typ " + typ);
            }
        }
        return f;
    }

    /** Text bis zum Zeichen {@code c} (ausschließlich); p steht danach hinter c. */
    private static String bis(byte[] d, int[] p, char c) {
        int s = p[0];
        while (d[p[0]] != c) p[0]++;
        return new String(d, s, p[0]++ - s, StandardCharsets.UTF_8);
    }

    private static void schluss(byte[] d, int[] p) {
        if (d[p[0]] != '"' || d[p[0] + 1] != ';') throw new IllegalArgumentException("Feldende");
        p[0] += 2;
    }

    // ----- Nachrichtenspeicher -----

    /** Rang der Zustände: ChangeState darf nur steigen; 6 und 0 sind endgültig. */
    private static int rang(int zustand) {
        switch (zustand) {
            case 1: case 4: return 0;
            case 5: return 1;
            case 3: return 2;
            case 6: case 0: return 3;
            default: return -1;
        }
    }

    private synchronized boolean annehmen(int station, Map<String, Object> f) {
        String id = (String) f.get("MessageID");
        if (id == null || id.isEmpty()) return false;
        if (nachrichten.containsKey(id)) return true;   // Wiederholung mit derselben Kennung
        Nachricht n = new Nachricht();
        n.id = id;
        n.von = station;
        n.an = f.get("Recipient") instanceof Integer ? (Integer) f.get("Recipient") : 0;
        n.inhalt = f.get("Content") instanceof String ? (String) f.get("Content") : "";
        n.anhang = (byte[]) f.get("Attachment");
        n.typ = f.get("AttachmentType") instanceof Integer ? (Integer) f.get("AttachmentType") : 0;
        n.partId = (String) f.get("PartID");
        n.partCount = (Integer) f.get("PartCount");
        nachrichten.put(id, n);
        notifyAll();
        return true;
    }

    /** Älteste unerledigte Nachricht an die Station als Satz, sonst X=;. */
    private synchronized byte[] abholen(int station) {
        for (Nachricht n : nachrichten.values()) {
            if (n.an != station || rang(n.zustand) == 3) continue;
            if (rang(n.zustand) < rang(MS_ABGEHOLT)) n.zustand = MS_ABGEHOLT;
            ByteArrayOutputStream aus = new ByteArrayOutputStream();
            List<String> felder = new ArrayList<>();
            felder.add(textFeld("MessageID", n.id));
            felder.add("StationID:I=" + n.von + ";");
            felder.add("Recipient:I=" + n.an + ";");
            felder.add("MsgState:I=" + n.zustand + ";");
            felder.add(textFeld("Content", n.inhalt));
            felder.add("AttachmentType:I=" + n.typ + ";");
            if (n.partId != null) felder.add(textFeld("PartID", n.partId));
            if (n.partCount != null) felder.add("PartCount:I=" + n.partCount + ";");
            String kopf = "FC=ReceiveMessage;RE=" + (felder.size() + (n.anhang != null ? 1 : 0)) + ";"
                    + String.join("", felder);
            aus.writeBytes(kopf.getBytes(StandardCharsets.UTF_8));
            if (n.anhang != null) {
                aus.writeBytes(("Attachment:BS=" + n.anhang.length + "\"").getBytes(StandardCharsets.UTF_8));
                aus.writeBytes(n.anhang);
                aus.writeBytes("\";".getBytes(StandardCharsets.UTF_8));
            }
            return aus.toByteArray();
        }
        return "X=;".getBytes(StandardCharsets.UTF_8);
    }

    /** S-Feld in Antworten: die Länge zählt UTF-8-Bytes. */
    private static String textFeld(String name, String wert) {
        return name + ":S=" + wert.getBytes(StandardCharsets.UTF_8).length + "\"" + wert + "\";";
    }

    private synchronized void zustandVonStation(int station, String id, int zustand) {
        Nachricht n = nachrichten.get(id);
        if (n != null && (n.von == station || n.an == station)) setze(n, zustand);
    }

    private synchronized int zustandFuer(int station, String id) {
        Nachricht n = nachrichten.get(id);
        return n != null && (n.von == station || n.an == station) ? n.zustand : 2;
    }

    private synchronized boolean loesche(int station, String id) {
        Nachricht n = nachrichten.get(id);
        if (n != null && n.von != station && n.an != station) return false;
        nachrichten.remove(id);
        return true;
    }

    /** Setzt den Zustand nur vorwärts; ein endgültiger Zustand gibt den Anhang frei. */
    synchronized void setze(Nachricht n, int zustand) {
        if (rang(zustand) <= rang(n.zustand)) return;
        n.zustand = zustand;
        if (rang(zustand) == 3) n.anhang = null;
    }

    /** Noch nicht genommene, unerledigte Nachrichten an die Zentrale, älteste zuerst. */
    synchronized List<Nachricht> fuerZentrale() {
        List<Nachricht> r = new ArrayList<>();
        for (Nachricht n : nachrichten.values()) {
            if (n.an == 0 && !n.genommen && rang(n.zustand) < 3) r.add(n);
        }
        return r;
    }

    /** Die Zentrale übernimmt die Nachricht (Zustand 3). */
    synchronized void nimm(Nachricht n) {
        n.genommen = true;
        setze(n, MS_ABGEHOLT);
    }

    /** Reiht Nachrichten der Zentrale ein; noch offene Teile desselben Typs an die Station entfallen. */
    synchronized void einreihen(int station, int typ, List<Nachricht> neu, boolean alteVerwerfen) {
        if (alteVerwerfen) {
            for (Iterator<Nachricht> it = nachrichten.values().iterator(); it.hasNext(); ) {
                Nachricht n = it.next();
                if (n.an == station && n.typ == typ && rang(n.zustand) < 3) it.remove();
            }
        }
        for (Nachricht n : neu) nachrichten.put(n.id, n);
    }

    /** Wartet höchstens {@code ms}, bis eine neue Nachricht eingeht. */
    synchronized void warte(long ms) throws InterruptedException {
        wait(ms);
    }

    /** Chat der Zentrale an eine Station. */
    void chatAnApp(int station, String text) {
        Nachricht n = new Nachricht();
        n.id = neueId(zufall, 16);
        n.an = station;
        n.typ = 0xFF01;
        n.inhalt = text;
        einreihen(station, n.typ, List.of(n), false);
        zentrale.chatLog("an Station " + station, text);
    }
}
