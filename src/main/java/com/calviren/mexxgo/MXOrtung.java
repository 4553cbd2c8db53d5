/*
 * Tracks the station's position through Android's LocationManager and hands each fix to a Position
 * callback. It also builds the SQL insert that stores one coordinate. starte registers a single
 * listener with whichever of the GPS and network providers are enabled, on the main looper, and
 * then reports the freshest last-known fix at once. stoppe removes that listener. The fields lm,
 * hoerer and laeuft are shared state guarded by the synchronized methods. meldeLetzte reports
 * nothing until starte has obtained lm, and it keeps working after stoppe because lm is not
 * cleared.
 */
package com.calviren.mexxgo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * GPS-Standort der Station.
 *
 * Reiner Android-Standard, keine Drittbibliothek, kein Google Play Services.
 */
final class MXOrtung {

    interface Position {
        void gefunden(double lat, double lon);
    }

    private final Context ctx;
    private LocationManager lm;
    private LocationListener hoerer;
    private boolean laeuft = false;

    MXOrtung(Context c) { this.ctx = c.getApplicationContext(); }

    /** Berechtigung vorhanden (Feinauflosung ODER grobe Ortung genuegt). */
    static boolean erlaubt(Context c) {
        // Either permission is enough; fine location is not required.
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
            || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
    }

    /** Ortung starten, alle {intervallMinuten} (mindestens 1) eine Position liefern.
     *  Mindestabstand = 0 m. */
    synchronized void starte(int intervallMinuten, Position cb) {
        // A second call is ignored while running. laeuft is set even when neither provider is
        // enabled, so a retry needs stoppe first.
        if (laeuft || !erlaubt(ctx)) return;
        lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;

        // Minutes become milliseconds with a floor of one minute: 0 or -3 gives 60000 ms, 5 gives
        // 300000 ms. The long literal keeps the product from overflowing int.
        final long intervall = Math.max(1, intervallMinuten) * 60_000L;
        hoerer = new LocationListener() {
            @Override public void onLocationChanged(Location loc) {
                // Null fixes are dropped. Because of the main looper, the callback runs on the UI
                // thread.
                if (loc != null) cb.gefunden(loc.getLatitude(), loc.getLongitude());
            }
            @Override public void onStatusChanged(String p, int s, Bundle b) {}
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
        };

        try {
            // The same listener serves both providers, so fixes from GPS and network may arrive
            // interleaved.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        intervall, 0f, hoerer, Looper.getMainLooper());
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        intervall, 0f, hoerer, Looper.getMainLooper());
            }
            laeuft = true;
            // Sofort einen bekannten Standort nutzen.
            Location zuletzt = letzteBekannte();
            // This immediate report runs on the caller's thread while the lock is held.
            if (zuletzt != null) cb.gefunden(zuletzt.getLatitude(), zuletzt.getLongitude());
        } catch (SecurityException e) {
            // kein Standort – still
        }
    }

    synchronized void stoppe() {
        if (lm != null && hoerer != null) {
            // lm is kept after stopping so that meldeLetzte can still read cached positions.
            try { lm.removeUpdates(hoerer); } catch (SecurityException ignore) {}
        }
        laeuft = false;
        hoerer = null;
    }

    synchronized boolean laeuft() { return laeuft; }

    /** Meldet den zuletzt bekannten Standort, falls einer vorliegt. */
    synchronized void meldeLetzte(Position cb) {
        if (cb == null) return;
        Location loc = letzteBekannte();
        if (loc != null) cb.gefunden(loc.getLatitude(), loc.getLongitude());
    }

    /** Frischester bekannter Standort. */
    private Location letzteBekannte() {
        if (lm == null) return null;
        try {
            Location g = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location n = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (g == null) return n;
            if (n == null) return g;
            // Picks the newer fix by timestamp; on a tie GPS wins.
            return (g.getTime() >= n.getTime()) ? g : n;
        } catch (SecurityException e) {
            return null;
        }
    }

    // -------- SQL -----

    /**
     * Baut das INSERT fuer eine neue Koordinate der Station in ADR_LOCATION.
     */
    static List<String> sql(double lat, double lon, String stationId) {
        List<String> s = new ArrayList<>();
        Date jetzt = new Date();
        // Coordinates use Locale.US so the decimal separator is always a dot, with six decimals:
        // 48.1234567 becomes 48.123457. A null stationId is quoted as an empty string.
        s.add("INSERT INTO ADR_LOCATION (ID_ADR_LOCATION, ID_ADRESSE, LATITUDE, LONGITUDE, DATUM) VALUES ("
                + MXDelphiStrom.text(MXDelphiStrom.neueId()) + ", "
                + MXDelphiStrom.text(stationId == null ? "" : stationId) + ", "
                + String.format(Locale.US, "%.6f", lat) + ", "
                + String.format(Locale.US, "%.6f", lon) + ", "
                + MXDelphiStrom.zeit(jetzt) + ");");
        // The list always holds exactly one statement.
        return s;
    }
}
