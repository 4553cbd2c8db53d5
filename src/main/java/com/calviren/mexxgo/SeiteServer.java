/*
 * Builds the server settings page with IP address, user and password. Each row is an edit field
 * whose changes go straight to Konfig through a small Gemerkt callback, so there is no save
 * button. zeile builds every row and picks the keyboard type from the title and the password flag.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/** „Server": Verbindungsdaten, gespeichert über Konfig. */
class SeiteServer extends Seite {
    String titel() { return "Server"; }

    View inhalt(final MainActivity a) {
        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        scroll.setBackgroundColor(0xFFEFEFF4);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(UI.linie(a));
        zeile(a, col, "IP-Adresse", Konfig.serverIp(a), false, new Gemerkt() {
            public void merke(String s) { Konfig.setServerIp(a, s); } });
        zeile(a, col, "Benutzer", Konfig.benutzer(a), false, new Gemerkt() {
            public void merke(String s) { Konfig.setBenutzer(a, s); } });
        zeile(a, col, "Passwort", Konfig.passwort(a), true, new Gemerkt() {
            public void merke(String s) { Konfig.setPasswort(a, s); } });
        scroll.addView(col);
        return scroll;
    }

    /**
     * The callback that passes one edited value to its own Konfig setter.
     */
    private interface Gemerkt { void merke(String s); }

    private void zeile(MainActivity a, LinearLayout col, String titel, String wert, boolean passwort, final Gemerkt gemerkt) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a, 16), UI.dp(a, 6), UI.dp(a, 16), UI.dp(a, 6));
        z.addView(UI.text(a, titel, 17, Color.BLACK, false));

        EditText ziel = new EditText(a);
        // The value is set before the watcher is attached, so loading the stored value does not
        // write it back.
        ziel.setText(wert);
        ziel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        ziel.setTextColor(Color.BLACK);
        ziel.setBackground(null);
        ziel.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        ziel.setSingleLine(true);
        ziel.setPadding(UI.dp(a, 8), UI.dp(a, 8), 0, UI.dp(a, 8));
        // Server-/IP-Feld als URI-Text, übrige Felder als Zahl, Passwort verdeckt.
        boolean istIp = titel.toLowerCase(java.util.Locale.GERMANY).contains("server") || titel.toLowerCase(java.util.Locale.GERMANY).contains("ip");
        // The password flag is checked first and wins over the title match.
        ziel.setInputType(passwort
                ? (android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)
                : (istIp ? (android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI)
                         : android.text.InputType.TYPE_CLASS_NUMBER));
        ziel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ziel.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) { }
            public void onTextChanged(CharSequence s, int st, int b, int c) { }
            // Runs on each edit, so every keystroke stores the trimmed text at once; leading and
            // trailing spaces are never saved.
            public void afterTextChanged(android.text.Editable s) { gemerkt.merke(s.toString().trim()); }
        });
        z.addView(ziel);
        col.addView(z);
        col.addView(UI.linie(a));
    }
}
