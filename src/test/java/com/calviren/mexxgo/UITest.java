/*
 * Checks UI's number helpers for German-format reading and writing, and checks that UI.suchfeld
 * reports every text change to its callback.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UITest {

    @Test
    public void deutscheZahlenHinUndZurueck() {
        // zahlLesen accepts dots as thousands separators with a comma as decimal mark, surrounding
        // spaces, and a lone dot as decimal point. So "1.234,5" gives 1234.5 and "12.5" gives
        // 12.5.
        assertEquals(1234.5, UI.zahlLesen("1.234,5"), 0);
        assertEquals(12.5, UI.zahlLesen(" 12,5 "), 0);
        assertEquals(12.5, UI.zahlLesen("12.5"), 0);
        // Eingabetext ohne Tausenderpunkte, der ohne Verlust zurückgelesen wird
        assertEquals("1234,5", UI.zahlEingabe(1234.5));
        assertEquals("2,5", UI.zahlEingabe(2.5));
        assertEquals(2.5, UI.zahlLesen(UI.zahlEingabe(2.5)), 0);
        // A round trip of 1/3 must hold to 1e-6, so zahlEingabe keeps at least about six decimals.
        assertEquals(1.0 / 3, UI.zahlLesen(UI.zahlEingabe(1.0 / 3)), 1e-6);
        // zahl, unlike zahlEingabe, adds thousands points and writes whole numbers without
        // decimals.
        assertEquals("1.234,5", UI.zahl(1234.5));
        assertEquals("3", UI.zahl(3));
    }

    @Test
    public void zahlLesenWirftNieUndGibtNull() {
        // Each of these inputs, including null, overflow ("1e999") and "NaN", must give 0.0
        // without throwing. The message shows the input in quotes.
        for (String s : new String[]{null, "", "  ", "abc", "1,2,3", ",", "-", "NaN", "1e999"})
            assertEquals("\"" + s + "\"", 0.0, UI.zahlLesen(s), 0);
    }

    @Test
    public void suchfeldMeldetJedeAenderung() {
        Context c = RuntimeEnvironment.getApplication();
        final int[] aufrufe = {0};
        View sf = UI.suchfeld(c, new Runnable() { public void run() { aufrufe[0]++; } });
        assertEquals("nicht schon beim Aufbau", 0, aufrufe[0]);
        // The returned view carries its EditText as its tag.
        EditText feld = (EditText) sf.getTag();
        feld.setText("Bau ");
        assertEquals(1, aufrufe[0]);
        // suchtext trims the text, so "Bau " reads as "Bau". Each change counts one call, clearing
        // included.
        assertEquals("Bau", UI.suchtext(sf));
        feld.append("stelle");
        assertEquals(2, aufrufe[0]);
        assertEquals("Bau stelle", UI.suchtext(sf));
        feld.setText("");
        assertEquals(3, aufrufe[0]);
        assertEquals("", UI.suchtext(sf));
    }
}
