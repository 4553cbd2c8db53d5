package com.calviren.mexxgo;

import java.util.Locale;
import java.util.UUID;

/**
 * Eine Mexx-Nachricht samt Angaben zu ihrer Anlage.
 */
final class MXNachricht {

    /**
     * The UUID's 36 characters lose their 4 hyphens, leaving 32 hex characters; Locale.ROOT keeps
     * upper-casing independent of the device language.
     */
    String id = UUID.randomUUID().toString();
    String stationId = "";
    String messageId = neueKennung();
    int recipient = 0;
    int msgState  = MXVerbindung.MS_NEU;
    String content = "";
    int attSize = 0;
    int attType = 0;
    String partId = "";
    int partCount = 0;
    String anhangB64 = "";
    int priority = 5;

    /** zufaellige Kennung: UUID ohne Bindestriche, in Grossbuchstaben */
    static String neueKennung() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }
}
