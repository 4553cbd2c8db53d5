package com.calviren.mexxgo;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/** System: Protokoll der Gespräche mit der Zentrale (Seite unter Optionen und Reiter im Seitenfenster). */
class SeiteSystem extends Seite {
    String titel() { return "System"; }

    View inhalt(final MainActivity a) {
        ScrollView roll = new ScrollView(a);
        roll.setBackgroundColor(0xFFEFEFF4);
        final TextView protokoll = new TextView(a);
        protokoll.setTextColor(0xff3A3A3C);
        protokoll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        protokoll.setTypeface(Typeface.MONOSPACE);
        protokoll.setPadding(UI.dp(a, 14), UI.dp(a, 12), UI.dp(a, 14), UI.dp(a, 12));
        roll.addView(protokoll);
        final int[] gezeigt = { MXProtokoll.stand };
        protokoll.setText(MXProtokoll.alles());
        // Jede Sekunde nachsehen, solange die Ansicht angezeigt wird; neu lesen nur bei geändertem Stand.
        // Vor dem Anhängen gepostet, läuft der erste Durchgang erst, wenn die Ansicht im Fenster ist.
        protokoll.postDelayed(new Runnable() {
            public void run() {
                if (!protokoll.isAttachedToWindow()) return;
                int stand = MXProtokoll.stand;
                if (stand != gezeigt[0]) {
                    gezeigt[0] = stand;
                    protokoll.setText(MXProtokoll.alles());
                }
                protokoll.postDelayed(this, 1000);
            }
        }, 1000);
        return roll;
    }
}
