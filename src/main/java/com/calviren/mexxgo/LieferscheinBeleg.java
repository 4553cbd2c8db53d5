/*
 * Sends one locally recorded delivery note through MXDienst and reports the outcome by toast. The
 * send starts inside the Runnable passed to MXDienst.verbundenDann. If lieferscheinSenden returns
 * false, a failure toast appears at once; otherwise the Rueckmeldung callback shows success or the
 * error text.
 */
package com.calviren.mexxgo;

import android.widget.Toast;

/** Sendet einen lokal erfassten Lieferschein an die Zentrale. */
final class LieferscheinBeleg {

    private LieferscheinBeleg() {}

    static void senden(final MainActivity activity, final String lieferId) {
        // With no activity, no id or no database the method returns silently, so nothing is sent
        // and no toast is shown.
        if (activity == null || lieferId == null || lieferId.length() == 0 || MainActivity.db == null) return;
        MXDienst.verbundenDann(activity, new Runnable() { @Override public void run() {
            if (!MXDienst.lieferscheinSenden(lieferId, new MXDienst.Rueckmeldung() { @Override public void fertig(String fehler) {
                // Erst nach erfolgreicher Rückmeldung als gesendet merken
                if (fehler == null) Konfig.lieferGesendetMerken(activity, lieferId);
                Toast.makeText(activity, fehler == null
                        ? "Lieferschein an die Zentrale übertragen ✓"
                        : "Lieferschein: Senden fehlgeschlagen — " + fehler, Toast.LENGTH_LONG).show();
            }})) Toast.makeText(activity, "Lieferschein konnte nicht gesendet werden.", Toast.LENGTH_LONG).show();
        }});
    }
}
