/*
 * Stand-in für die Zentrale (Station 0) — eigener Code, geschrieben aus den Aufrufern der App
 * (MXDienst, MXDelphiStrom, MXDatenbank). Nur für Tests und Vorführung.
 */
package com.calviren.mexxgo.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Die Zentrale holt jede Nachricht an Station 0 ab: Präsenz (0xF000) prüft das Passwort,
 * Anforderung (0xF003) schickt die Datenbank in Teilen, SQL-Strom (0xFFFF) wird in einer
 * Transaktion angewandt, Chat (0xFF01) protokolliert. Ihre Datenbank ist eine SQLite-Datei.
 */
final class Zentrale extends Thread {

    private static final int PRAESENZ = 0xF000, ANFORDERUNG = 0xF003, CHAT = 0xFF01, STROM = 0xFFFF;

    private final Vermittler vermittler;
    private final Connection db;
    private final Path dbDatei, chatDatei;
    private final int dbTyp, teilGroesse;
    private final SecureRandom zufall = new SecureRandom();
    /** Station → Ergebnis der letzten Präsenzprüfung. */
    private final Map<Integer, Boolean> geprueft = new HashMap<>();
    /** PartID → bisher eingegangene Teile eines SQL-Stroms. */
    private final Map<String, List<Vermittler.Nachricht>> teile = new HashMap<>();
    private volatile boolean laeuft = true;

    Zentrale(Vermittler vermittler, Properties p, Path basis) throws Exception {
        super("Zentrale");
        setDaemon(true);
        this.vermittler = vermittler;
        dbDatei = basis.resolve(p.getProperty("db.datei", "zentrale.sqlite").trim());
        chatDatei = basis.resolve(p.getProperty("chat.datei", "chat.log").trim());
        dbTyp = Integer.decode(p.getProperty("db.typ", "0xF004").trim());
        teilGroesse = Integer.parseInt(p.getProperty("db.teilgroesse", "900000").trim());
        boolean neu = !Files.exists(dbDatei);
        org.sqlite.SQLiteDataSource quelle = new org.sqlite.SQLiteDataSource();
        quelle.setUrl("jdbc:sqlite:" + dbDatei);
        db = quelle.getConnection();
        if (neu) {
            // Erststart: Schema der App, dann die eigenen Daten der Zentrale.
            try (Statement st = db.createStatement()) {
                st.executeUpdate(Files.readString(basis.resolve(p.getProperty("db.schema").trim())));
                st.executeUpdate(Files.readString(basis.resolve(p.getProperty("db.daten").trim())));
            } catch (Exception e) {
                db.close();
                Files.deleteIfExists(dbDatei);
                throw e;
            }
            Vermittler.log("Zentrale", "Datenbank angelegt: " + dbDatei);
        }
    }

    void stoppe() {
        laeuft = false;
        interrupt();
        try { join(2000); } catch (InterruptedException ignored) { }
        try { db.close(); } catch (SQLException ignored) { }
    }

    @Override public void run() {
        while (laeuft) {
            for (Vermittler.Nachricht n : vermittler.fuerZentrale()) bearbeite(n);
            try { vermittler.warte(200); } catch (InterruptedException e) { return; }
        }
    }

    private void bearbeite(Vermittler.Nachricht n) {
        if (n.typ == PRAESENZ) {
            vermittler.nimm(n);
            String[] teil = n.inhalt.split(",", 2);
            String soll = vermittler.passwoerter.get(n.von);
            boolean ok = soll != null && soll.equalsIgnoreCase(teil[0]);
            geprueft.put(n.von, ok);
            Vermittler.log("Zentrale", "Präsenz Station " + n.von + (teil.length > 1 ? " (Gerät " + teil[1] + ")" : "")
                    + (ok ? ": Passwort ✓" : ": Passwort falsch"));
            vermittler.setze(n, ok ? Vermittler.MS_EMPFANGEN : Vermittler.MS_FEHLER);
            return;
        }
        Boolean ok = geprueft.get(n.von);
        if (ok == null) return;   // erst die nächste Präsenz abwarten
        vermittler.nimm(n);
        if (!ok) {
            Vermittler.log("Zentrale", "Station " + n.von + " ohne gültige Anmeldung — Nachricht 0x"
                    + Integer.toHexString(n.typ).toUpperCase() + " abgewiesen");
            vermittler.setze(n, Vermittler.MS_FEHLER);
            return;
        }
        switch (n.typ) {
            case ANFORDERUNG:
                vermittler.setze(n, datenbankSenden(n.von) ? Vermittler.MS_EMPFANGEN : Vermittler.MS_FEHLER);
                break;
            case STROM:
                stromTeil(n);
                break;
            case CHAT:
                chatLog("von Station " + n.von, n.inhalt);
                vermittler.setze(n, Vermittler.MS_EMPFANGEN);
                break;
            default:
                Vermittler.log("Zentrale", "unbekannter Typ 0x" + Integer.toHexString(n.typ).toUpperCase()
                        + " von Station " + n.von + " quittiert");
                vermittler.setze(n, Vermittler.MS_EMPFANGEN);
        }
    }

    /** Schreibt die Chat-Zeile auf die Konsole und hängt sie an die Chat-Datei. */
    synchronized void chatLog(String richtung, String text) {
        Vermittler.log("Chat", richtung + ": " + text);
        try {
            Files.writeString(chatDatei, richtung + "\t" + text.replace("\n", "\\n") + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Vermittler.log("Chat", "Chat-Datei nicht schreibbar: " + e.getMessage());
        }
    }

    // ----- Datenbank an die App -----

    private boolean datenbankSenden(int station) {
        byte[] datei;
        try {
            Path kopie = Files.createTempFile("zentrale", ".sqlite");
            Files.delete(kopie);
            try (PreparedStatement st = db.prepareStatement("VACUUM INTO ?")) {
                st.setString(1, kopie.toString());
                st.execute();
            }
            datei = Files.readAllBytes(kopie);
            Files.delete(kopie);
        } catch (Exception e) {
            Vermittler.log("Zentrale", "Datenbank nicht lesbar: " + e.getMessage());
            return false;
        }
        int anzahl = Math.max(1, (datei.length + teilGroesse - 1) / teilGroesse);
        String partId = Vermittler.neueId(zufall, 16);
        List<Vermittler.Nachricht> neu = new ArrayList<>();
        for (int i = 0; i < anzahl; i++) {
            Vermittler.Nachricht t = new Vermittler.Nachricht();
            t.id = Vermittler.neueId(zufall, 16);
            t.an = station;
            t.typ = dbTyp;
            t.anhang = Arrays.copyOfRange(datei, i * teilGroesse, Math.min(datei.length, (i + 1) * teilGroesse));
            t.partId = partId;
            t.partCount = anzahl;
            neu.add(t);
        }
        vermittler.einreihen(station, dbTyp, neu, true);
        Vermittler.log("Zentrale", "Datenbank an Station " + station + ": " + datei.length + " B in "
                + anzahl + " Teilen (PartID " + partId + ")");
        return true;
    }

    // ----- SQL-Strom der App -----

    private void stromTeil(Vermittler.Nachricht n) {
        List<Vermittler.Nachricht> alle;
        if (n.partId == null || n.partId.isEmpty() || n.partCount == null || n.partCount <= 1) {
            alle = List.of(n);
        } else {
            alle = teile.computeIfAbsent(n.partId, k -> new ArrayList<>());
            alle.add(n);
            if (alle.size() < n.partCount) return;
            teile.remove(n.partId);
        }
        ByteArrayOutputStream strom = new ByteArrayOutputStream();
        for (Vermittler.Nachricht t : alle) if (t.anhang != null) strom.writeBytes(t.anhang);
        boolean ok = anwenden(n.von, strom.toByteArray());
        for (Vermittler.Nachricht t : alle) vermittler.setze(t, ok ? Vermittler.MS_EMPFANGEN : Vermittler.MS_FEHLER);
    }

    /** Wendet die SQL-Texte des Stroms in einer Transaktion an. */
    private boolean anwenden(int station, byte[] strom) {
        List<String> sqls;
        try {
            sqls = DelphiStrom.lies(strom);
        } catch (RuntimeException e) {
            Vermittler.log("Zentrale", "SQL-Strom von Station " + station + " unlesbar (" + strom.length + " B)");
            return false;
        }
        String aktuell = "";
        try {
            db.setAutoCommit(false);
            try (Statement st = db.createStatement()) {
                for (String sql : sqls) {
                    aktuell = sql;
                    st.executeUpdate(sql);
                }
                db.commit();
            } catch (SQLException e) {
                db.rollback();
                Vermittler.log("Zentrale", "SQL-Fehler von Station " + station + ": " + e.getMessage()
                        + " — " + (aktuell.length() > 300 ? aktuell.substring(0, 300) + "…" : aktuell));
                return false;
            } finally {
                db.setAutoCommit(true);
            }
        } catch (SQLException e) {
            Vermittler.log("Zentrale", "Datenbankfehler: " + e.getMessage());
            return false;
        }
        Vermittler.log("Zentrale", "SQL-Strom von Station " + station + ": " + sqls.size() + " Anweisungen übernommen");
        return true;
    }

    /** Liest den Persistent-Strom von MXDelphiStrom.bauen: TPersistentList aus TDBQueryData. */
    static final class DelphiStrom {
        private static final Charset CP1252 = Charset.forName("windows-1252");
        private final byte[] d;
        private int p;

        private DelphiStrom(byte[] d) { this.d = d; }

        static List<String> lies(byte[] d) {
            DelphiStrom s = new DelphiStrom(d);
            if (!"TPersistentList".equals(s.text())) throw new IllegalArgumentException("kein TPersistentList");
            int anzahl = s.zahl();
            List<String> r = new ArrayList<>();
            for (int i = 0; i < anzahl; i++) {
                if (!"TDBQueryData".equals(s.text())) throw new IllegalArgumentException("kein TDBQueryData");
                s.p += 17;   // fester Kopf des Eintrags
                r.add(s.text().trim());
                if (s.d[s.p++] != 0) throw new IllegalArgumentException("Eintragsende fehlt");
            }
            if (s.p != d.length) throw new IllegalArgumentException("Rest hinter dem Strom");
            return r;
        }

        private String text() {
            int art = d[p++];
            int laenge = art == 6 ? d[p++] & 0xFF : art == 12 ? int32() : -1;
            if (laenge < 0 || p + laenge > d.length) throw new IllegalArgumentException("Text");
            String s = new String(d, p, laenge, CP1252);
            p += laenge;
            return s;
        }

        private int zahl() {
            int art = d[p++];
            if (art == 2) return d[p++];
            if (art == 4) return int32();
            throw new IllegalArgumentException("Zahl");
        }

        private int int32() {
            int v = (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8 | (d[p + 2] & 0xFF) << 16 | (d[p + 3] & 0xFF) << 24;
            p += 4;
            return v;
        }
    }
}
