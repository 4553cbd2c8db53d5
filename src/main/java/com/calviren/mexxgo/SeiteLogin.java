/*
 * Logs in to the central server the first time the page is built and shows the progress as a
 * scrolling text log. A new database transfer can also be requested from here. `inhalt` rebuilds
 * the box on each call but starts the login only once, restoring the log and the connected look
 * from fields on later builds. `MXDienst.dbFertigCb` holds the callback from `loginFertig`, which
 * switches the page to connected. That callback is cleared when login fails, when the user cancels
 * or leaves, or when a transfer fails to start. Once connected, "Neue DB" turns blue and the right
 * button reads OK and leads to the main menu.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Anmeldung an der Zentrale mit Protokollanzeige; auf Wunsch Uebertragung einer neuen Datenbank. */
class SeiteLogin extends Seite {
    /**
     * Stops a second call to `anmelden` when `inhalt` runs again for the same page object.
     */
    private boolean anmeldungGestartet;
    /**
     * Set by the `loginFertig` callback and cleared while a new database transfer runs.
     */
    private boolean verbunden;
    private TextView knopfNeueDb;
    private TextView knopfRechts;
    /**
     * The log lives outside the views, so a rebuilt `TextView` shows every earlier line.
     */
    private final StringBuilder verlauf = new StringBuilder();
    private TextView protokoll;
    private ScrollView roll;

    String titel() { return "Login"; }
    boolean zeigeKopf() { return false; }

    /**
     * When connected, back goes to the main menu and is consumed. Otherwise the pending callback
     * is dropped and the session logged off, and false lets the default back handling proceed.
     */
    boolean zurueckTaste(MainActivity a) {
        if (verbunden) { a.starte(new SeiteHauptmenue()); return true; }
        MXDienst.dbFertigCb = null;
        MXDienst.abmelden();
        return false;
    }

    View inhalt(final MainActivity a) {
        FrameLayout wurzel = new FrameLayout(a);
        // Schwarzer Hintergrund, Logo und Protokollbox zentriert.
        wurzel.setBackgroundColor(Color.BLACK);

        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.logo_start);
        logo.setAdjustViewBounds(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UI.dp(a, 360), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        wurzel.addView(logo, lp);

        LinearLayout ben = new LinearLayout(a);
        ben.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(Color.WHITE);
        boxBg.setCornerRadius(UI.dp(a, 14));
        ben.setBackground(boxBg);
        FrameLayout.LayoutParams lpBen = new FrameLayout.LayoutParams(UI.dp(a, 360), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        wurzel.addView(ben, lpBen);

        LinearLayout leiste = new LinearLayout(a);
        leiste.setOrientation(LinearLayout.HORIZONTAL);
        leiste.setGravity(Gravity.CENTER_VERTICAL);
        leiste.setPadding(UI.dp(a, 14), UI.dp(a, 12), UI.dp(a, 14), UI.dp(a, 12));

        knopfNeueDb = knopf(a, "Neue DB", 0xff9A9A9E);
        knopfNeueDb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!verbunden) return;
                // The callback is registered before the transfer starts so that its completion can
                // mark the page connected. If the transfer does not start, the callback is removed
                // again.
                MXDienst.dbFertigCb = loginFertig();
                boolean startet = MXDienst.neueDatenbank(a, new MXDienst.Protokoll() {
                    public void zeile(String text) { schreibe(text); }
                });
                if (!startet) {
                    MXDienst.dbFertigCb = null;
                } else {
                    // During the transfer the page counts as not connected. "Neue DB" is greyed
                    // out, and the right button reads Abbrechen again, so pressing it logs off.
                    verbunden = false;
                    knopfNeueDb.setTextColor(0xff9A9A9E);
                    knopfRechts.setText("Abbrechen");
                }
            }
        });
        TextView mitte = new TextView(a);
        mitte.setText("Login");
        mitte.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mitte.setTypeface(Typeface.DEFAULT_BOLD);
        mitte.setTextColor(Color.BLACK);
        mitte.setGravity(Gravity.CENTER);
        mitte.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        knopfRechts = knopf(a, "Abbrechen", 0xff007AFF);
        knopfRechts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (verbunden) { a.starte(new SeiteHauptmenue()); return; }
                MXDienst.dbFertigCb = null;
                MXDienst.abmelden();
                a.zurueck();
            }
        });
        leiste.addView(knopfNeueDb);
        leiste.addView(mitte);
        leiste.addView(knopfRechts);
        ben.addView(leiste);
        ben.addView(UI.linie(a));

        roll = new ScrollView(a);
        roll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(a, 300)));
        protokoll = new TextView(a);
        protokoll.setTextColor(0xff3A3A3C);
        protokoll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        protokoll.setTypeface(Typeface.MONOSPACE);
        protokoll.setPadding(UI.dp(a, 14), UI.dp(a, 12), UI.dp(a, 14), UI.dp(a, 12));
        roll.addView(protokoll);
        ben.addView(roll);
        // Restores the log and the connected look when the view is built again.
        protokoll.setText(verlauf);
        if (verbunden) {
            knopfNeueDb.setTextColor(0xff007AFF);
            knopfRechts.setText("OK");
        }

        // On a rebuild there is no fade-in and no new login.
        if (anmeldungGestartet) {
            wurzel.setAlpha(1f);
            return wurzel;
        }
        anmeldungGestartet = true;

        // Registered before `anmelden`, so that a transfer started by the login can report through
        // it.
        MXDienst.dbFertigCb = loginFertig();
        MXDienst.anmelden(a, Konfig.benutzer(a), Konfig.passwort(a), new MXDienst.Protokoll() {
            public void zeile(String text) { schreibe(text); }
        }, new MXDienst.Rueckmeldung() {
            public void fertig(String fehler) {
                if (fehler != null) {
                    MXDienst.dbFertigCb = null;
                    schreibe("Fehler: " + fehler);
                    return;
                }
                // On success, location tracking starts and the logged-in flag is stored, even when
                // the server turns out to be offline.
                MXDienst.starteOrtung(a);
                Konfig.setAngemeldet(a, true);
                // In this case `dbFertigCb` stays set, so the page becomes connected only when
                // that callback is invoked later.
                if (!Daten.online) {
                    schreibe("Zentrale offline — keine neue Datenbank. Sobald die Zentrale erreichbar ist, wird übertragen. Sonst mit Abbrechen zurück und Offline arbeiten.");
                    return;
                }
                if (!MXDienst.dbWirdUebertragen()) {
                    // Keine Uebertragung: sofort als fertig melden.
                    MXDienst.Rueckmeldung cb = MXDienst.dbFertigCb;
                    MXDienst.dbFertigCb = null;
                    schreibe("Verbunden ✓ — neue Datenbank bei Bedarf über „Neue DB“.");
                    if (cb != null) cb.fertig(null);
                } else {
                    // Fertigmeldung folgt ueber dbFertigCb.
                    schreibe("Verbunden. Neue Datenbank wird übertragen — bitte warten …");
                }
            }
        });
        // Fades in over 250 ms, but only on the first build.
        wurzel.setAlpha(0f);
        wurzel.animate().alpha(1f).setDuration(250).start();
        return wurzel;
    }

    /**
     * The error argument is ignored: any call marks the page connected. The null checks cover a
     * callback that arrives before the buttons exist.
     */
    private MXDienst.Rueckmeldung loginFertig() {
        return new MXDienst.Rueckmeldung() {
            public void fertig(String fehler) {
                verbunden = true;
                if (knopfNeueDb != null) knopfNeueDb.setTextColor(0xff007AFF);
                if (knopfRechts != null) knopfRechts.setText("OK");
            }
        };
    }

    /**
     * Lines are joined with newlines, so "A" followed by "B" gives "A\nB". Before the view exists,
     * the line is only stored. The scroll is posted so it runs after the new text has been laid
     * out.
     */
    private void schreibe(String t) {
        if (verlauf.length() > 0) verlauf.append('\n');
        verlauf.append(t);
        if (protokoll == null) return;
        protokoll.setText(verlauf);
        if (roll != null) roll.post(new Runnable() {
            public void run() { roll.fullScroll(View.FOCUS_DOWN); }
        });
    }

    /**
     * Builds a plain text button with the pressed background from `UI.druckText`. This page uses
     * it for both header buttons.
     */
    static TextView knopf(MainActivity a, String text, int farbe) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        t.setTextColor(farbe);
        t.setPadding(UI.dp(a, 2), 0, UI.dp(a, 2), 0);
        t.setBackground(UI.druckText());
        return t;
    }
}
