/*
 * Supplies a device id that is created once from a random UUID and kept in private shared
 * preferences, so later calls return the same value.
 */
package com.calviren.mexxgo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

/** Geräte-UDID: einmalig zufällig erzeugt und in den Preferences aufbewahrt. */
final class Geraetekennung {
    private Geraetekennung() {}

    private static final String PREF = "mx.geraet";
    private static final String SCHLUESSEL = "udid";

    /** Großgeschriebene, bindestrichfreie UDID; wird einmalig erzeugt und
     *  geräteintern aufbewahrt. */
    static String hole(Context c) {
        SharedPreferences sp = c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String gespeichert = sp.getString(SCHLUESSEL, null);
        // The stored value goes through richtigeForm again, so it comes back in the same form even
        // if it was saved with hyphens.
        if (gespeichert != null && !gespeichert.isEmpty()) return richtigeForm(gespeichert);
        String neu = richtigeForm(UUID.randomUUID().toString());
        sp.edit().putString(SCHLUESSEL, neu).apply();
        return neu;
    }

    private static String richtigeForm(String roh) {
        // The 36-character UUID text with four hyphens becomes 32 uppercase hex characters.
        return roh.replace("-", "").toUpperCase(Locale.ROOT);
    }
}
