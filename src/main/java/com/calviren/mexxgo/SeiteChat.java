/*
 * Shows the chat with the office as a scrolling list of bubbles above an input line with a send
 * button. fuelle rebuilds all bubbles from a snapshot of Daten.chatVerlauf and returns how many it
 * drew. That count, kept in gezeigt, is shared by the send handler and by a one-second poll that
 * rebuilds only when the history size differs. The poll stops by itself once the view is no longer
 * attached to a window.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/** Chat mit der Zentrale: Verlauf und Eingabezeile, nur als Reiter im Seitenfenster. */
class SeiteChat extends Seite {
    String titel() { return "Chat"; }

    View inhalt(final MainActivity a) {
        LinearLayout wurzel = new LinearLayout(a);
        wurzel.setOrientation(LinearLayout.VERTICAL);
        final ScrollView roll = new ScrollView(a);
        // Height 0 with weight 1 lets the history take all the space left above the input line.
        roll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        final LinearLayout verlauf = new LinearLayout(a);
        verlauf.setOrientation(LinearLayout.VERTICAL);
        verlauf.setPadding(UI.dp(a, 10), UI.dp(a, 8), UI.dp(a, 10), UI.dp(a, 8));
        roll.addView(verlauf);
        wurzel.addView(roll);
        // One-element array so both anonymous classes can update the count of drawn messages.
        final int[] gezeigt = { fuelle(a, verlauf, roll) };

        wurzel.addView(UI.linie(a));
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setPadding(UI.dp(a, 12), UI.dp(a, 4), UI.dp(a, 12), UI.dp(a, 4));
        final EditText feld = new EditText(a);
        feld.setHint("Nachricht");
        feld.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        feld.setTextColor(Color.BLACK);
        feld.setBackground(null);
        feld.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        z.addView(feld);
        TextView senden = UI.text(a, "Senden", 17, 0xFF007AFF, true);
        senden.setPadding(UI.dp(a, 10), UI.dp(a, 8), 0, UI.dp(a, 8));
        senden.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = feld.getText().toString();
                boolean unterwegs = MXDienst.chatSenden(text, new MXDienst.Rueckmeldung() {
                    public void fertig(String fehler) {
                        if (fehler != null) Toast.makeText(a, "Senden fehlgeschlagen: " + fehler, Toast.LENGTH_LONG).show();
                    }
                });
                // chatSenden returns false when nothing went out (per the toast: empty text or no
                // connection); the text then stays in the field for another try. Errors after
                // sending arrive later through fertig.
                if (!unterwegs) {
                    Toast.makeText(a, "Nicht gesendet (leer oder keine Verbindung)", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only once sending has started is the text passed to Daten.chatGesendet and the
                // field cleared. A redraw follows, which also updates the count.
                Daten.chatGesendet(text);
                feld.setText("");
                gezeigt[0] = fuelle(a, verlauf, roll);
            }
        });
        z.addView(senden);
        wurzel.addView(z);

        // Empfangene Nachrichten kommen aus dem Hintergrund in chatVerlauf; jede Sekunde nachsehen,
        // solange das Fenster offen ist (chatHinweis gehört der Benachrichtigung).
        verlauf.postDelayed(new Runnable() {
            public void run() {
                // Returning without posting again ends the loop once the window is closed.
                if (!verlauf.isAttachedToWindow()) return;
                // Example: five bubbles are drawn and a sixth message arrives; size 6 differs from
                // 5, so the list is rebuilt and the count set to 6.
                if (Daten.chatVerlauf.size() != gezeigt[0]) gezeigt[0] = fuelle(a, verlauf, roll);
                verlauf.postDelayed(this, 1000);
            }
        }, 1000);
        return wurzel;
    }

    /** Baut die Blasen neu auf und gibt die Zahl der gezeigten Nachrichten zurück. */
    private int fuelle(MainActivity a, LinearLayout verlauf, final ScrollView roll) {
        ArrayList<Daten.ChatMsg> liste;
        // The list is copied under its own lock so background additions cannot change it while the
        // bubbles are built. The return value is the size of this copy, so a message added
        // afterwards is caught by the next poll.
        synchronized (Daten.chatVerlauf) { liste = new ArrayList<Daten.ChatMsg>(Daten.chatVerlauf); }
        verlauf.removeAllViews();
        for (Daten.ChatMsg m : liste) {
            LinearLayout blase = new LinearLayout(a);
            blase.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(m.eigen ? 0xFF007AFF : 0xFFE5E5EA);
            bg.setCornerRadius(UI.dp(a, 14));
            blase.setBackground(bg);
            blase.setPadding(UI.dp(a, 12), UI.dp(a, 7), UI.dp(a, 12), UI.dp(a, 7));
            blase.addView(UI.text(a, m.text, 15, m.eigen ? Color.WHITE : Color.BLACK, false));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = m.eigen ? Gravity.END : Gravity.START;
            lp.topMargin = UI.dp(a, 6);
            // Own messages are blue and right-aligned with 40dp free on the left; others are grey
            // and left-aligned with 40dp free on the right.
            if (m.eigen) lp.leftMargin = UI.dp(a, 40); else lp.rightMargin = UI.dp(a, 40);
            verlauf.addView(blase, lp);
            TextView zeit = UI.text(a, m.zeit, 11, 0xFF8E8E93, false);
            LinearLayout.LayoutParams lpZeit = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The time sits below its bubble, on the same side.
            lpZeit.gravity = lp.gravity;
            verlauf.addView(zeit, lpZeit);
        }
        // Gepostet, damit erst nach dem Layout der neuen Blasen ans Ende gerollt wird; scrollTo lässt
        // der Eingabezeile den Fokus.
        roll.post(new Runnable() {
            public void run() { roll.scrollTo(0, verlauf.getHeight()); }
        });
        return liste.size();
    }
}
