/*
 * Runs the time recording screen end to end. A star marks the default wage type, stamping in and
 * out creates an entry, and a manual 07:00-12:00 entry is changed to end at 13:00. All other
 * entries are then deleted, and the remaining one is transferred into a daily report. Results are
 * checked in MXDatenbank through azHeute, belegeLaden and rapportPositionen.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Zeiterfassung mit Standard-Lohnart, Stempeln, Hand-Eintrag ändern, löschen, in den Tagesbericht. */
@RunWith(RobolectricTestRunner.class)
public class JobZeitTest extends AppTestBasis {

    @Test public void stempelnHandeintragAendernLoeschenUndTagesbericht() throws Exception {
        anmeldenMitNeuerDb();
        klick("+");
        klickIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Zeiterfassung");
        klick("Lohnart");
        // The star sits in the row that is the grandparent of the wage type label. Tapping it
        // makes that type the default, which the time screen then shows.
        klickIn((View) text(wurzel(), "120 Samstagsarbeit").getParent().getParent(), "☆");
        klick("‹ Zeiterfassung");
        assertNotNull("Standard-Stern gilt nicht: " + protokoll(), text(wurzel(), "Samstagsarbeit"));
        klick("Mitarbeiter");
        dialogWahl("Hartmann, Markus");

        klick("Kommen");
        assertNotNull(text(wurzel(), "Erfassung läuft"));
        klick("Gehen");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d.isShowing()) dialogWahl("Später");   // nur wenn Kommen und Gehen in verschiedene Minuten fielen

        klick("Von");
        uhr(7, 0);
        klick("Bis");
        uhr(12, 0);
        klick("Zeit hinzufügen");
        dialogWahl("Später");
        wische((View) text(wurzel(), "Kommen 07:00").getParent().getParent());
        dialogWahl("Ändern");
        // The edit dialog is kept in a variable before Bis opens a time picker. After that the
        // latest dialog is the picker, so the OK button of the edit dialog can only be reached
        // through this reference.
        Dialog aendern = ShadowDialog.getLatestDialog();
        klickIn(dialog(), "Bis");
        uhr(13, 0);
        ((AlertDialog) aendern).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        warte(1000);
        assertNotNull(protokoll(), text(wurzel(), "Gehen 13:00"));

        // Removes every entry except the manual 07:00 one, which leaves out the stamped entries.
        // The first "Löschen" is the choice in the swipe menu and the second confirms it.
        for (Daten.AZEintrag e : MainActivity.db.azHeute()) if (!"07:00".equals(e.beginn)) {
            wische((View) text(wurzel(), "Kommen " + e.beginn).getParent().getParent());
            dialogWahl("Löschen");
            dialogWahl("Löschen");
        }
        assertEquals(1, MainActivity.db.azHeute().size());

        klick("Kommen 07:00");
        dialogWahl("Übernehmen");
        List<Daten.Beleg> berichte = new ArrayList<>();
        MainActivity.db.belegeLaden("TAGESBERICHT", berichte);
        assertEquals(1, berichte.size());
        List<Daten.RapportPos> z = MainActivity.db.rapportPositionen(berichte.get(0).id, false);
        assertEquals(1, z.size());
        Daten.RapportPos p = z.get(0);
        // The labour row (ke "L") is named after the employee and spans six hours. It holds 5.5,
        // which is half an hour less than the span.
        assertEquals("L Hartmann, Markus 07:00-13:00 5.5 C6000000000000000000000000000003",
                p.ke + " " + p.bezeichnung + " " + p.von + "-" + p.bis + " " + p.menge + " " + p.lohnartId);
        // Transferring the entry into the report flags it as sent.
        assertTrue(MainActivity.db.azHeute().get(0).gesendet);
    }

    /** Uhrzeit im zuletzt gezeigten TimePickerDialog stellen und bestätigen. */
    void uhr(int std, int min) {
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(std, min);
        dialogWahl("OK");
    }
}
