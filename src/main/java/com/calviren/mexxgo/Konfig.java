/*
 * Keeps settings and small local bookkeeping in one private SharedPreferences file: server address
 * and login, the last choices for time recording, LV display switches, and ID sets for open, sent,
 * own and deleted photos, delivery notes and stamp receipts. Several methods also copy a set into
 * static fields of MXDatenbank, so that class can read it without a Context; spiegelSetzen and
 * altStempelMarkieren fill those copies in one call. The methods that change an ID set are
 * synchronized on the class, so their read, change and write steps do not interleave. Every write
 * uses apply, which stores asynchronously.
 */
package com.calviren.mexxgo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** Server-IP, Zugangsdaten und alles, was Einstellungen/Login speichert. */
final class Konfig {
    private Konfig() {}

    private static final String PREF = "mx.konfig";
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static String serverIp(Context c)    { return prefs(c).getString("ip", "203.0.113.10"); }
    /**
     * User and password default to empty strings, so a missing login reads as "" rather than null.
     */
    static String benutzer(Context c)    { return prefs(c).getString("benutzer", ""); }
    static String passwort(Context c)    { return prefs(c).getString("passwort", ""); }
    static void setServerIp(Context c, String v) { prefs(c).edit().putString("ip", v).apply(); }

    /** Zuletzt gewählte Lohnart (Arbeitszeit). */
    static String azLohnart(Context c)   { return prefs(c).getString("azLohnart", ""); }
    static void setAzLohnart(Context c, String id) { prefs(c).edit().putString("azLohnart", id).apply(); }

    /** Standard-Lohnart, gespeichert als "id|name". */
    static String lohnartStandard(Context c) { return prefs(c).getString("lohnartStandard", ""); }
    static void setLohnartStandard(Context c, String idName) {
        prefs(c).edit().putString("lohnartStandard", idName).apply();
    }

    /** Standard-Lohnart als Lohnart-Objekt, sofern in der Datenbank bekannt. */
    static Daten.Lohnart lohnartVorgabe(Context c) {
        String s = lohnartStandard(c);
        int p = s.indexOf('|');
        // p <= 0 rejects both a value without "|" and one with an empty id: "|Lohn" gives null,
        // while "7|Lohn" gives id "7" and name "Lohn".
        if (p <= 0) return null;
        // When a database exists, an unknown id gives null; without a database the id is not
        // checked.
        if (MainActivity.db != null && !MainActivity.db.lohnartGibts(s.substring(0, p))) return null;
        Daten.Lohnart l = new Daten.Lohnart();
        l.id = s.substring(0, p);
        l.name = s.substring(p + 1);
        return l;
    }

    /** Zuletzt gewählter Mitarbeiter (Arbeitszeit). */
    static String azMitarbeiter(Context c) { return prefs(c).getString("azMitarbeiter", ""); }
    static void setAzMitarbeiter(Context c, String v) { prefs(c).edit().putString("azMitarbeiter", v).apply(); }

    /** Zuletzt gewählte Auswahl (kommasepariert). */
    static List<String> tbLetzteAuswahl(Context c) {
        List<String> r = new ArrayList<>();
        // Parts are trimmed and empty ones skipped, so "a, ,b" yields [a, b].
        for (String s : prefs(c).getString("tbLetzteAuswahl", "").split(","))
            if (s.trim().length() > 0) r.add(s.trim());
        return r;
    }
    static void setTbLetzteAuswahl(Context c, java.util.Collection<String> ids) {
        StringBuilder sb = new StringBuilder();
        // Null and empty ids are skipped, so the list [a, "", b] is stored as "a,b" with no empty
        // entries.
        for (String id : ids) if (id != null && id.length() > 0) sb.append(sb.length() > 0 ? "," : "").append(id);
        prefs(c).edit().putString("tbLetzteAuswahl", sb.toString()).apply();
    }

    /** Zuletzt gewähltes Projekt (Arbeitszeit, ID). */
    static String azProjekt(Context c)   { return prefs(c).getString("azProjekt", ""); }
    static void setAzProjekt(Context c, String v) { prefs(c).edit().putString("azProjekt", v).apply(); }

    /** Noch offene Fotos (IDs); gespiegelt in MXDatenbank.fotosLokalVorrang. */
    static java.util.Set<String> fotosOffen(Context c) {
        // The set returned by getStringSet must not be modified, so a copy is returned that
        // callers can change freely.
        return new java.util.HashSet<>(prefs(c).getStringSet("fotosOffen", new java.util.HashSet<String>()));
    }
    static synchronized void fotoOffenMerken(Context c, String fotoId, boolean offen) {
        if (fotoId == null || fotoId.length() == 0) return;
        java.util.Set<String> s = fotosOffen(c);
        if (offen) s.add(fotoId); else s.remove(fotoId);
        prefs(c).edit().putStringSet("fotosOffen", s).apply();
        // The mirror gets its own copy, so later changes to s do not reach MXDatenbank.
        MXDatenbank.fotosLokalVorrang = new java.util.HashSet<>(s);   // Spiegel sofort
    }

    /** Bereits gesendete Fotos (IDs). */
    static boolean fotoGesendet(Context c, String fotoId) {
        return prefs(c).getStringSet("fotosGesendet", new java.util.HashSet<String>()).contains(fotoId);
    }
    static synchronized void fotoGesendetMerken(Context c, String fotoId) {
        if (fotoId == null || fotoId.length() == 0) return;
        java.util.Set<String> s = new java.util.HashSet<>(
                prefs(c).getStringSet("fotosGesendet", new java.util.HashSet<String>()));
        // Writes only when the id is new, so a repeated id causes no write.
        if (s.add(fotoId)) prefs(c).edit().putStringSet("fotosGesendet", s).apply();
    }
    static synchronized void stempelBelegMerken(Context c, String belegId) {
        if (belegId == null || belegId.length() == 0) return;
        java.util.Set<String> s = new java.util.HashSet<>(
                prefs(c).getStringSet("stempelBelege", new java.util.HashSet<String>()));
        if (s.add(belegId)) prefs(c).edit().putStringSet("stempelBelege", s).apply();
        // Unlike the other mirrors, this one receives the same set instance that was just stored.
        MXDatenbank.stempelBelege = s;                                        // Spiegel sofort
    }
    /** Eigene (lokal erfasste) Lieferscheine. */
    static java.util.Set<String> eigeneLieferscheine(Context c) {
        return new java.util.HashSet<>(prefs(c).getStringSet("eigeneLieferscheine", new java.util.HashSet<String>()));
    }
    static synchronized void eigenenLieferscheinMerken(Context c, String lbId) {
        if (lbId == null || lbId.length() == 0) return;
        java.util.Set<String> s = eigeneLieferscheine(c);
        if (s.add(lbId)) prefs(c).edit().putStringSet("eigeneLieferscheine", s).apply();
    }

    static boolean lieferGesendet(Context c, String belegId) {
        return prefs(c).getStringSet("lieferGesendet", new java.util.HashSet<String>()).contains(belegId);
    }
    static synchronized void lieferGesendetMerken(Context c, String belegId) {
        java.util.Set<String> s = new java.util.HashSet<>(
                prefs(c).getStringSet("lieferGesendet", new java.util.HashSet<String>()));
        s.add(belegId);
        prefs(c).edit().putStringSet("lieferGesendet", s).apply();
    }

    /** Einmal-Merker nach Namen. */
    static boolean merker(Context c, String schluessel) {
        // The "merker:" prefix keeps these flags apart from the other keys in the file.
        return prefs(c).getBoolean("merker:" + schluessel, false);
    }
    static void merkerSetzen(Context c, String schluessel) {
        prefs(c).edit().putBoolean("merker:" + schluessel, true).apply();
    }

    /** Zuordnung Foto → LV (lokal gespeichert). */
    static void fotoLvMerken(Context c, String fotoId, String lvId) {
        if (fotoId == null || fotoId.length() == 0 || lvId == null || lvId.length() == 0) return;
        // Both ids must be non-empty, otherwise nothing is stored; spiegelSetzen relies on the
        // "fotoLv:" key prefix.
        prefs(c).edit().putString("fotoLv:" + fotoId, lvId).apply();
    }
    static String fotoLv(Context c, String fotoId) {
        // A null context or photo id gives "" without touching the preferences.
        return c == null || fotoId == null ? "" : prefs(c).getString("fotoLv:" + fotoId, "");
    }

    /** Vorgemerkte, noch offene Löschungen (IDs). */
    static java.util.Set<String> offeneLoeschungen(Context c) {
        return new java.util.HashSet<>(prefs(c).getStringSet("loeschen", new java.util.HashSet<String>()));
    }
    static synchronized void loeschungMerken(Context c, String fotoId, boolean vormerken) {
        java.util.Set<String> s = offeneLoeschungen(c);
        // With vormerken false the id is removed, which withdraws a pending deletion.
        if (vormerken) s.add(fotoId); else s.remove(fotoId);
        prefs(c).edit().putStringSet("loeschen", s).apply();
        MXDatenbank.geloeschtVorgemerkt = new java.util.HashSet<>(s);          // Spiegel sofort
    }

    /** Eigene, auf dem Gerät erstellte Fotos (IDs). */
    static java.util.Set<String> eigeneFotos(Context c) {
        return new java.util.HashSet<>(prefs(c).getStringSet("eigeneFotos", new java.util.HashSet<String>()));
    }
    static synchronized void eigenesFotoMerken(Context c, String fotoId) {
        if (fotoId == null || fotoId.length() == 0) return;
        java.util.Set<String> s = eigeneFotos(c);
        if (s.add(fotoId)) prefs(c).edit().putStringSet("eigeneFotos", s).apply();
        MXDatenbank.eigeneFotosSpiegel = s;                                    // Spiegel sofort
    }

    /** Übernimmt einmalig offene und LV-zugeordnete Fotos in die eigenen Fotos
     *  und setzt dann die Spiegel in MXDatenbank. */
    static void spiegelSetzen(Context c) {
        // Seeding runs only once, guarded by the "eigeneFotosSaat" flag; later calls only refresh
        // the mirrors below.
        if (!merker(c, "eigeneFotosSaat")) {
            for (String id : fotosOffen(c)) eigenesFotoMerken(c, id);
            for (String key : prefs(c).getAll().keySet())
                if (key.startsWith("fotoLv:")) eigenesFotoMerken(c, key.substring(7));
            merkerSetzen(c, "eigeneFotosSaat");
        }
        // These mirrors are refreshed on every call, including calls after seeding.
        MXDatenbank.fotosLokalVorrang = fotosOffen(c);
        MXDatenbank.eigeneFotosSpiegel = eigeneFotos(c);
        MXDatenbank.stempelBelege = new java.util.HashSet<>(
                prefs(c).getStringSet("stempelBelege", new java.util.HashSet<String>()));
    }

    /** Merkt die Belege der vorhandenen Stempelberichte und spiegelt die offenen Löschungen. */
    static void altStempelMarkieren(Context c) {
        if (c == null || MainActivity.db == null) return;
        try {
            // Each receipt from stempelBerichte is recorded through stempelBelegMerken; exceptions
            // while reading are swallowed, so the deletion mirror below is still set.
            for (String beleg : MainActivity.db.stempelBerichte()) stempelBelegMerken(c, beleg);
        } catch (Exception e) { /* Fehler beim Lesen werden übergangen */ }
        MXDatenbank.geloeschtVorgemerkt = offeneLoeschungen(c);
    }

    static void setBenutzer(Context c, String v) { prefs(c).edit().putString("benutzer", v).apply(); }
    static void setPasswort(Context c, String v) { prefs(c).edit().putString("passwort", v).apply(); }

    static boolean angemeldet(Context c) { return prefs(c).getBoolean("angemeldet", false); }
    static void setAngemeldet(Context c, boolean v) { prefs(c).edit().putBoolean("angemeldet", v).apply(); }

    /** Marker: eine echte Datenbank wurde empfangen. */
    static boolean echteDbEmpfangen(Context c) { return prefs(c).getBoolean("db.echt", false); }
    static void setEchteDbEmpfangen(Context c, boolean v) { prefs(c).edit().putBoolean("db.echt", v).apply(); }

    /** Massengruppe je Schlüssel, gespeichert als "erster|zweiter" Wert. */
    static String[] lvMassengruppe(Context c, String key) {
        String s = prefs(c).getString("massengruppe:" + key, null);
        if (s == null) return null;
        int p = s.indexOf('|');
        // "12|Erdarbeiten" gives ["12", "Erdarbeiten"]; a value without "|" gives [value, ""]; a
        // missing key gives null.
        return p < 0 ? new String[]{s, ""} : new String[]{s.substring(0, p), s.substring(p + 1)};
    }
    static void setLvMassengruppe(Context c, String key, String lvId, String lvTitel) {
        // A null title is stored as empty, so the stored value always contains the "|" separator.
        prefs(c).edit().putString("massengruppe:" + key, lvId + "|" + (lvTitel == null ? "" : lvTitel)).apply();
    }

    /** LV-Darstellung (Einstellungen). */
    static boolean lvLangtext(Context c) { return prefs(c).getBoolean("lv.langtext", false); }
    static boolean lvPreise(Context c)   { return prefs(c).getBoolean("lv.preise", true); }
    static boolean lvMengen(Context c)   { return prefs(c).getBoolean("lv.mengen", true); }
    /** Nur Hauptpositionen anzeigen: Standard aus. */
    static boolean lvNurHaupt(Context c) { return prefs(c).getBoolean("lv.nurhaupt", false); }
    static void setLvLangtext(Context c, boolean on) { prefs(c).edit().putBoolean("lv.langtext", on).apply(); }
    static void setLvPreise(Context c, boolean on)   { prefs(c).edit().putBoolean("lv.preise", on).apply(); }
    static void setLvMengen(Context c, boolean on)   { prefs(c).edit().putBoolean("lv.mengen", on).apply(); }
    static void setLvNurHaupt(Context c, boolean on) { prefs(c).edit().putBoolean("lv.nurhaupt", on).apply(); }

    /** Ortungs-Takt in Minuten (Standard 0). */
    static int ortungIntervalMin(Context c) { return prefs(c).getInt("ortung.interval", 0); }
    /** Raster der Arbeitszeit in Minuten (Standard 15); aktualisiert den Cache. */
    static int azIntervalMin(Context c) { int r = prefs(c).getInt("az.interval", 15); rasterCache = r; return r; }
    static void setOrtungIntervalMin(Context c, int v) { prefs(c).edit().putInt("ortung.interval", v).apply(); }
    static void setAzIntervalMin(Context c, int v) {
        // The cache is updated together with the stored value, so raster() sees the new grid
        // without reading preferences.
        prefs(c).edit().putInt("az.interval", v).apply(); rasterCache = v;
    }
    /** Zwischengespeichertes Raster (-1 = noch nicht gelesen). */
    private static volatile int rasterCache = -1;
    /**
     * Needs no Context and reads only the cache filled by azIntervalMin and setAzIntervalMin,
     * falling back to 15 while the cache is still -1 or not positive.
     */
    static int raster() {
        int r = rasterCache > 0 ? rasterCache : 15;
        // Only divisors of 60 are kept: 20 stays 20, 7 becomes 15 because 60 % 7 is 4, and the r >
        // 0 check above keeps this from dividing by zero.
        return 60 % r == 0 ? r : 15;        // nur Teiler von 60 gelten
    }
}
