/*
 * Builds the login screen without a header: a dark frame with a cropped background image, and over
 * it a scrolling, centred column with the logo and a rounded white box. The box embeds the field
 * view of SeiteServer and ends with two actions. Working offline sets the session from the saved
 * user and goes straight to the main menu. Logging in pushes SeiteLogin, which logs in with the
 * stored values.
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

/** Anmeldeseite: Server, Benutzer und Passwort, dann Anmelden (SeiteLogin) oder offline arbeiten. */
class SeiteAnmeldung extends Seite {
    String titel() { return "Anmeldung"; }
    /**
     * No header line, so no title or back link is shown above the image.
     */
    boolean zeigeKopf() { return false; }

    View inhalt(final MainActivity a) {
        FrameLayout wurzel = new FrameLayout(a);
        wurzel.setBackgroundColor(0xFF0B0E12);
        ImageView bg = new ImageView(a);
        bg.setImageResource(R.drawable.login_bg);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        wurzel.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ScrollView roll = new ScrollView(a);
        // fillViewport lets the column fill the screen height, so its CENTER gravity centres the
        // box vertically when the content is shorter than the screen.
        roll.setFillViewport(true);
        LinearLayout spalte = new LinearLayout(a);
        spalte.setOrientation(LinearLayout.VERTICAL);
        spalte.setGravity(Gravity.CENTER);
        spalte.setPadding(0, UI.obenSicher(a) + UI.dp(a, 16), 0, UI.dp(a, 16));

        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.logo_hell);
        logo.setAdjustViewBounds(true);
        LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(UI.dp(a, 250), ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLogo.bottomMargin = UI.dp(a, 24);
        spalte.addView(logo, lpLogo);

        LinearLayout ben = new LinearLayout(a);
        ben.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(Color.WHITE);
        boxBg.setCornerRadius(UI.dp(a, 14));
        ben.setBackground(boxBg);
        // Clips the children to the rounded outline of the white background, so the embedded
        // fields and the button bar do not cover the corners.
        ben.setClipToOutline(true);
        spalte.addView(ben, new LinearLayout.LayoutParams(UI.dp(a, 360), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView kopf = new TextView(a);
        kopf.setText("Anmeldung");
        kopf.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        kopf.setTypeface(Typeface.DEFAULT_BOLD);
        kopf.setTextColor(Color.BLACK);
        kopf.setGravity(Gravity.CENTER);
        kopf.setPadding(0, UI.dp(a, 12), 0, UI.dp(a, 12));
        ben.addView(kopf);

        // IP-Adresse, Benutzer und Passwort: die Felder der Server-Seite, jede Änderung geht sofort nach Konfig.
        View felder = new SeiteServer().inhalt(a);
        // Removes the server page's own background so the box's white rounded one shows through.
        felder.setBackground(null);
        ben.addView(felder);

        LinearLayout leiste = new LinearLayout(a);
        leiste.setOrientation(LinearLayout.HORIZONTAL);
        leiste.setGravity(Gravity.CENTER_VERTICAL);
        leiste.setPadding(UI.dp(a, 14), UI.dp(a, 12), UI.dp(a, 14), UI.dp(a, 12));
        TextView offline = SeiteLogin.knopf(a, "Offline arbeiten", 0xff007AFF);
        offline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Wie der Offline-Start in MainActivity: gespeicherter Benutzer, ohne Zentrale.
                MXDatenbank.mobilKey = Konfig.benutzer(a);
                // Offline mode: the online flag is cleared and the login state saved as true
                // before the database is opened.
                Daten.online = false;
                Konfig.setAngemeldet(a, true);
                a.dbAktivOeffnen();
                // The menu is opened with starte, not pushed with schiebe as SeiteLogin is.
                a.starte(new SeiteHauptmenue());
            }
        });
        View platz = new View(a);
        // Zero-width spacer with weight 1 that pushes Anmelden to the right end of the bar,
        // leaving Offline arbeiten at the left.
        platz.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        TextView anmelden = SeiteLogin.knopf(a, "Anmelden", 0xff007AFF);
        anmelden.setTypeface(Typeface.DEFAULT_BOLD);
        anmelden.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // SeiteLogin meldet mit den gespeicherten Daten an; ihr Abbrechen führt hierher zurück.
                a.schiebe(new SeiteLogin());
            }
        });
        leiste.addView(offline);
        leiste.addView(platz);
        leiste.addView(anmelden);
        ben.addView(leiste);

        roll.addView(spalte);
        wurzel.addView(roll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return wurzel;
    }
}
