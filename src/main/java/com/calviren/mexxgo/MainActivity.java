/*
 * Hosts every screen of the app inside one activity: a stack of Seite objects whose top entry is
 * drawn into a vertical root layout as an optional header bar plus a content frame, sliding in or
 * out when pages are pushed or popped. onCreate copies the demo database, opens either the user's
 * real database or the demo, refills the photo archive list and shows an animated splash screen.
 * Two seconds later it starts either the login page or, for the offline action with a stored user,
 * the main menu. Touch dispatch is intercepted to block input during transitions and to open a
 * chat/system side window by a swipe. Camera and picker results come back through onActivityResult
 * and are stored as foto_*.jpg in the app's files folder, with .txt comment and .proj project side
 * files next to them.
 */
package com.calviren.mexxgo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Navigations-Host: Seitenstapel, feste Kopfzeile, Seitenfenster für Chat/System. */
public class MainActivity extends Activity {
    /**
     * Root view, created once in onCreate; every draw removes all its children and rebuilds them,
     * so when a header is shown it is always child 0, which kopfAktualisieren relies on.
     */
    private LinearLayout wurzel;
    /**
     * Page stack; the last element is the visible page. Most methods check isEmpty before indexing
     * size()-1, but zeichne and kopfAktualisieren expect at least one page.
     */
    private final ArrayList<Seite> stapel = new ArrayList<Seite>();
    /**
     * Set only by an animated zeichne to the end of the slide plus 50 ms, e.g. 300 ms at animation
     * scale 1 gives a 350 ms lock. uptimeMillis is used, so changes to the wall clock cannot
     * lengthen or shorten the lock.
     */
    private long uebergangBis = 0; // SystemClock: so lange sind alle Berührungen gesperrt
    /**
     * True from ACTION_DOWN until the gesture ends; only the main-menu swipe in dispatchTouchEvent
     * reads it.
     */
    private boolean wischAktiv;
    /**
     * Raw screen coordinates of the finger-down point, so content translated by a running slide
     * does not distort the measured distance.
     */
    private float wischX, wischY;
    /**
     * At most one side window exists: seitenfensterZeigen dismisses a visible one before building
     * the next, and randWisch ignores touches while one is showing.
     */
    private PopupWindow seitenfenster;   // seitliches Chat-/System-Menue
    /**
     * kanteAktiv only becomes true when ACTION_DOWN lands within 24 dp of the right edge; the
     * start point is kept for the distance test on ACTION_MOVE.
     */
    private boolean kanteAktiv; private float kanteX, kanteY;  // Wischen NUR am Bildschirmrand

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Konfig.azIntervalMin(this);
        // The demo copy must exist before dbAktivOeffnen runs, because that method falls back to
        // demo.sqlite whenever the per-user real file is not present.
        demoDatenbankSicherstellen();   // Demo-Daten bereitlegen
        dbAktivOeffnen();               // Echte Daten, sonst Demo
        // Returns at once if the archive list is already filled, so a recreated activity in the
        // same process does not add the photos twice.
        fotosWiederEinlesen();          // Archiv-Reiter nach Neustart wiederfüllen
        wurzel = new LinearLayout(this);
        wurzel.setOrientation(LinearLayout.VERTICAL);
        wurzel.setBackgroundColor(Color.WHITE);
        // The root stays the content view for the whole lifetime; later screens only swap its
        // children.
        setContentView(wurzel);
        // Ab Android 10: System-Gesten am rechten Rand (mittlerer Bereich) ausnehmen,
        // damit das eigene Randwischen dort ankommt
        wurzel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Runs after every layout pass, so the exclusion strip follows rotation and size
            // changes.
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int pl, int pt, int pr, int pb) {
                if (android.os.Build.VERSION.SDK_INT < 29) return;
                // The excluded strip is 24 dp wide at the right edge and 200 dp tall, centred
                // vertically (half height plus and minus 100 dp); that is the region where
                // randWisch looks for its edge swipe.
                int breite = r - l, halb = UI.dp(MainActivity.this, 100);
                java.util.List<android.graphics.Rect> rects = new java.util.ArrayList<android.graphics.Rect>();
                rects.add(new android.graphics.Rect(breite - UI.dp(MainActivity.this, 24),
                        (b - t) / 2 - halb, breite, (b - t) / 2 + halb));
                v.setSystemGestureExclusionRects(rects);
            }
        });
        // Geraete-Inseln (Tasten-/Gestenleiste, Statusleiste oben) immer mitrechnen —
        // ohne das schneidet der Kopf oben ab und der Inhalt unten in die Leiste
        wurzel.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            // Inset values are stored in static fields on UI, which are read while headers and
            // content frames are built, so the page has to be rebuilt when they change.
            @Override
            public android.view.WindowInsets onApplyWindowInsets(View v, android.view.WindowInsets insets) {
                int unten = insets.getSystemWindowInsetBottom();
                int oben = insets.getSystemWindowInsetTop();
                // Only a real change triggers a redraw; repeated dispatches with the same values
                // do nothing, and a page that refuses rebuilding keeps its view.
                if (unten != UI.untenInset || oben != UI.obenInset) {
                    UI.untenInset = unten; UI.obenInset = oben;
                    neuZeichnenFallsErlaubt();   // Geräteänderung (Rotation!): Seite frisch aufbauen
                }
                return insets;
            }
        });
        // The splash is visible immediately; the delayed runnable below replaces it by calling
        // starte, which clears the root.
        startbildZeigen();
        // Handler is created on the main thread in onCreate, so the runnable also runs there, 2000
        // ms later.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                // Offline-Start: angemeldeten Benutzer direkt ins Hauptmenü
                String act = getIntent() == null ? null : getIntent().getAction();
                // Offline start requires both the OFFLINE action and a non-empty stored user. The
                // user becomes the mobile key, online mode is switched off, login is marked, and
                // the database is opened again before the main menu is shown.
                if ("com.calviren.mexxgo.OFFLINE".equals(act) && Konfig.benutzer(MainActivity.this).length() > 0) {
                    MXDatenbank.mobilKey = Konfig.benutzer(MainActivity.this);
                    Daten.online = false;
                    Konfig.setAngemeldet(MainActivity.this, true);
                    dbAktivOeffnen();
                    starte(new SeiteHauptmenue());
                    return;
                }
                // Every other start, including a normal launcher start, goes to the login page.
                starte(new SeiteAnmeldung());
            }
        }, 2000L);
    }

    /**
     * Splash: dark frame filled by a centre-cropped background image, with the logo 250 dp wide in
     * the middle.
     */
    private void startbildZeigen() {
        wurzel.removeAllViews();
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF0B0E12);
        frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        ImageView bg = new ImageView(this);
        bg.setImageResource(R.drawable.login_bg);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        final ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_hell);
        logo.setAdjustViewBounds(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UI.dp(this, 250), FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        frame.addView(logo, lp);
        wurzel.addView(frame);
        // Beleben: Logo federt auf und pulst einmal sanft
        logo.setAlpha(0f); logo.setScaleX(0.55f); logo.setScaleY(0.55f);
        // Timeline: the logo fades and grows from 55 % to full size over 850 ms with overshoot; at
        // 950 ms it grows to 106 % over 550 ms and shrinks back over another 550 ms, ending around
        // 2050 ms, just after the 2000 ms start of the first page.
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setInterpolator(new android.view.animation.OvershootInterpolator(1.5f))
                .setDuration(850).start();
        logo.postDelayed(new Runnable() { @Override public void run() {
            logo.animate().scaleX(1.06f).scaleY(1.06f).setDuration(550)
                    .withEndAction(new Runnable() { @Override public void run() {
                        logo.animate().scaleX(1f).scaleY(1f).setDuration(550).start();
                    }}).start();
        }}, 950);
    }

    /** Lädt Stammdaten globalisiert in die Laufzeit-Modelle. */
    static void datenLaden() {
        // Static, so it also works without an activity instance. It does nothing when no database
        // is open; otherwise each list is cleared before refilling, so repeated calls never
        // duplicate entries.
        if (db == null || !db.offen()) return;
        Daten.projekte.clear();
        Daten.projekte.addAll(db.projekte());
        Daten.adressen.clear();
        Daten.adressen.addAll(db.adressen());
    }

    /** Frischt das aktuelle Hauptmenü auf (Dienst-Status nach Stempeln). */
    void statusAuffrischen() {
        // Only the main menu is redrawn; any other page on top keeps its view unchanged.
        if (stapel.isEmpty()) return;
        if (stapel.get(stapel.size() - 1) instanceof SeiteHauptmenue) zeichne();
    }

    /** Chat-Datei dieses Benutzers setzen + Hinweis-Haken einmalig montieren. */
    private void chatDateiSetzen() {
        // One chat file per user, named from the digits of the login. Chat history is reloaded
        // only when the file differs from the current one, so reopening the database for the same
        // user keeps the loaded history.
        java.io.File f = new java.io.File(getFilesDir(), "chat_" + loginKennung() + ".txt");
        if (!f.equals(Daten.chatDatei)) { Daten.chatDatei = f; Daten.chatLaden(); }
        // The notification hook is installed only once per process; it passes the application
        // context on to chatBenachrichtigen.
        if (Daten.chatHinweis == null) {
            final android.content.Context app = getApplicationContext();
            Daten.chatHinweis = new Daten.ChatHinweis() {
                @Override public void neu(String text) { chatBenachrichtigen(app, text); }
            };
        }
    }

    /** Benachrichtigung zu einer neuen Chat-Nachricht; Fehler werden still übergangen. */
    static void chatBenachrichtigen(android.content.Context app, String text) {
        // On Android 13 and later, nothing is shown until the notification permission is granted.
        // Every failure, including a missing service, ends silently so a chat update is never
        // blocked by a notification.
        try {
            if (android.os.Build.VERSION.SDK_INT >= 33
                    && app.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return;   // noch nicht erlaubt
            android.app.NotificationManager nm = (android.app.NotificationManager)
                    app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            android.app.Notification.Builder nb;
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // Registering an existing channel id again only updates it, so creating the
                // channel on every message is harmless. Before Android 8 there are no channels and
                // the default sound is set on the builder instead.
                nm.createNotificationChannel(new android.app.NotificationChannel("chat", "Chat",
                        android.app.NotificationManager.IMPORTANCE_DEFAULT));
                nb = new android.app.Notification.Builder(app, "chat");
            } else {
                nb = new android.app.Notification.Builder(app);
                nb.setDefaults(android.app.Notification.DEFAULT_SOUND);
            }
            // SINGLE_TOP: if the activity is already on top, tapping brings it forward instead of
            // stacking a second instance.
            android.content.Intent open = new android.content.Intent(app, MainActivity.class)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; request
            // code 0 with the same intent reuses one PendingIntent.
            android.app.PendingIntent pi = android.app.PendingIntent.getActivity(app, 0, open,
                    android.app.PendingIntent.FLAG_IMMUTABLE);
            nb.setSmallIcon(android.R.drawable.sym_action_chat)
                    .setContentTitle("Nachricht der Zentrale")
                    .setContentText(text)
                    .setStyle(new android.app.Notification.BigTextStyle().bigText(text))
                    .setContentIntent(pi).setAutoCancel(true);
            // A fixed notification id means each new message replaces the previous notification
            // instead of adding another one.
            nm.notify(4711, nb.build());
        } catch (Exception e) { /* nie wegen einer Benachrichtigung hängen */ }
    }

    /** Je Benutzer ein eigener Bestand. Dateiname nur aus den Ziffern der Kennung. */
    private String loginKennung() {
        String b = Konfig.benutzer(this);
        // Only digits survive, e.g. user "AB-12x7" becomes "127", so files are named
        // data_127.sqlite and chat_127.txt.
        String k = b == null ? "" : b.replaceAll("[^0-9]", "");
        // A null user or one without any digits falls back to "0000".
        return k.isEmpty() ? "0000" : k;
    }
    /**
     * Real data lives per user in the files folder; the demo file is shared by all users and
     * overwritten on every start.
     */
    File echtDbDatei() { return new File(getFilesDir(), "data_" + loginKennung() + ".sqlite"); }
    File demoDbDatei() { return new File(getFilesDir(), "demo.sqlite"); }
    boolean echteDatenVorhanden() { return MXDatenbank.vorhanden(echtDbDatei()); }

    /** Öffnet die Hauptdatenbank: ECHTE Daten, sobald sie auf dem Handy sind,
     *  sonst die eingebaute Demo. */
    void dbAktivOeffnen() {
        chatDateiSetzen();
        // The previous database is closed before the new one is created, so only one is open at a
        // time.
        if (db != null) db.schliessen();
        // Real data wins as soon as MXDatenbank.vorhanden reports the per-user file; demoModus is
        // derived from this choice, not from the login state.
        File quelle = echteDatenVorhanden() ? echtDbDatei() : demoDbDatei();
        demoModus = quelle.equals(demoDbDatei());
        // Mobil-Schlüssel aus dem angemeldeten Benutzer übernehmen
        String benutzer = Konfig.benutzer(this);
        // A blank user leaves the previous mobile key unchanged.
        if (benutzer != null && benutzer.trim().length() > 0) MXDatenbank.mobilKey = benutzer.trim();
        Konfig.spiegelSetzen(this);   // vor dem Öffnen der Datenbank
        // The key and the mirror setting above must be in place before this constructor runs;
        // afterwards old stamps are marked and the Daten lists are refilled from the new database.
        db = new MXDatenbank(quelle);
        Konfig.altStempelMarkieren(this);
        datenLaden();
    }

    /** Nach dem Login: echte Datenbank öffnen (ersetzt die Demo). */
    void dbLoginOeffnen() {
        // Unlike dbAktivOeffnen, this opens the per-user real file directly, without the vorhanden
        // check and without touching the chat file or the mobile key, and switches demo mode off.
        if (db != null) db.schliessen();
        demoModus = false;
        db = new MXDatenbank(echtDbDatei());
        datenLaden();
    }

    /** Nach dem Sync: Datenbank neu öffnen und Ansicht frisch zeichnen. */
    void aktualisieren() { dbAktivOeffnen(); neuZeichnenFallsErlaubt(); }

    /** Neu zeichnen, sofern die oberste Seite einen Neuaufbau zulässt. */
    void neuZeichnenFallsErlaubt() {
        // The top page decides through darfNeuAufbauen; with an empty stack nothing happens.
        if (!stapel.isEmpty() && stapel.get(stapel.size() - 1).darfNeuAufbauen()) zeichne();
    }

    /** Führt r auf dem UI-Thread aus und wartet höchstens 15 Sekunden darauf. */
    void aufUiWarten(final Runnable r) {
        // On the main thread r runs directly: waiting on the latch there would block the very
        // thread that has to run the posted task.
        if (Looper.myLooper() == Looper.getMainLooper()) { r.run(); return; }
        final CountDownLatch fertig = new CountDownLatch(1);
        // countDown sits in finally, so an exception in r still releases the waiting thread.
        runOnUiThread(new Runnable() { @Override public void run() {
            try { r.run(); } finally { fertig.countDown(); }
        }});
        // After 15 seconds or an interrupt the caller continues even if r has not finished yet;
        // the interrupt is not passed on.
        try { fertig.await(15L, TimeUnit.SECONDS); } catch (InterruptedException ignore) {}
    }

    void datenQuelleAnpassen() { }

    /** Demo-Datenbank aus den Assets in den App-Datenordner kopieren
     *  (eine vorhandene Kopie wird überschrieben). */
    private void demoDatenbankSicherstellen() {
        // A failing copy is ignored, which can leave a missing or partial demo file behind.
        File dst = new File(getFilesDir(), "demo.sqlite");
        try (java.io.InputStream in = getAssets().open("demo.sqlite");
             java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
            // Copies in 64 KiB blocks; the loop ends when read returns 0 or -1 at the end of the
            // asset.
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        } catch (Exception ignore) {}
    }

    /** Im Demo-Modus wird Erfasstes nicht gespeichert — darum vorher einen Hinweis zeigen
     *  und die Aktion sperren. */
    static volatile boolean demoModus = true;
    /**
     * Callers must stop their action when this returns true. demoModus starts as true and is only
     * switched off by opening the real database.
     */
    static boolean demoGesperrt(Activity a) {
        if (!demoModus) return false;
        new AlertDialog.Builder(a).setTitle("Nur Demo-Daten")
                .setMessage("Die App zeigt noch Beispieldaten. Erfasstes würde hier nicht gespeichert. "
                        + "Bitte einmal online anmelden — dann sind die echten Daten Ihrer Station da "
                        + "und alles Erfasste bleibt erhalten, auch offline.")
                .setPositiveButton("OK", null).show();
        return true;
    }

    /** Aktive Datenbank (echt oder Demo). */
    static volatile MXDatenbank db;

    // ── Foto für Dokument/Projekt ─────────────────────────────────────────
    private FotoZiel fotoZiel;
    /**
     * Name of the file the pending camera shot is written to; onActivityResult needs it after the
     * camera returns.
     */
    private String fotoName;
    /**
     * Request codes 7001 (camera), 7002 (location permission) and 7003 (picker) keep the results
     * apart in the callbacks.
     */
    private static final int FOTO_CODE = 7001;

    /** Ziel einer Aufnahme: Übernehmen, danach sofort neu zeichnen (Vorschau). */
    interface FotoZiel { void aufgenommen(String datei); }

    /**
     * Demo mode blocks the action before any file is created.
     */
    void fotoAufnehmen(FotoZiel ziel) {
        if (demoGesperrt(this)) return;
        fotoZiel = ziel;
        // The timestamp makes each name unique and matches the foto_*.jpg pattern that
        // fotosWiederEinlesen and fotosVonProjekt scan for.
        fotoName = "foto_" + System.currentTimeMillis() + ".jpg";
        try {
            // The empty placeholder also lets onActivityResult tell whether the camera wrote into
            // it: length 0 means it did not.
            new File(getFilesDir(), fotoName).createNewFile();   // Platzhalter, falls die Kamera ihn nur beschreibt
        } catch (Exception ignore) {}
        Uri uri = FotoProvider.uriFuer(fotoName);
        Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cam.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Granting by intent flags alone may not reach the camera app, so the loop below grants
        // both permissions to each activity that can handle the intent.
        cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // ALLEN Kamera-Apps Lese- und Schreibrecht auf unsere Datei geben
        for (android.content.pm.ResolveInfo ri : getPackageManager().queryIntentActivities(cam, 0))
            grantUriPermission(ri.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Without a camera app only a toast appears and the empty placeholder stays behind.
        if (cam.resolveActivity(getPackageManager()) != null) startActivityForResult(cam, FOTO_CODE);
        else Toast.makeText(this, "Keine Kamera verfügbar", Toast.LENGTH_SHORT).show();
    }

    /** Foto-Quelle wählen — Kamera ODER Archiv */
    void fotoQuelleWaehlen(final FotoZiel ziel) {
        new AlertDialog.Builder(this).setTitle("Foto hinzufügen")
                .setItems(new String[]{"Foto aufnehmen", "Aus dem Archiv wählen"}, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Index 0 is the camera entry, any other index the archive.
                        if (which == 0) fotoAufnehmen(ziel); else fotoAusArchiv(ziel);
                    }
                }).setNegativeButton("Abbrechen", null).show();
    }

    private static final int ARCHIV_CODE = 7003;

    /** Foto aus dem Medien-Archiv wählen */
    void fotoAusArchiv(FotoZiel ziel) {
        // fotoZiel is kept in a field because the result arrives later in onActivityResult.
        if (demoGesperrt(this)) return;
        fotoZiel = ziel;
        android.content.Intent pick = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        // A chooser lets the user pick the source app; failure to start it only shows a toast.
        try { startActivityForResult(android.content.Intent.createChooser(pick, "Bild wählen"), ARCHIV_CODE); }
        catch (Exception e) { Toast.makeText(this, "Keine Bild-Auswahl verfügbar", Toast.LENGTH_SHORT).show(); }
    }

    /** Gewähltes Bild kopieren, Drehung aus EXIF übernehmen, skaliert+komprimiert sichern */
    private void archivUebernehmen(android.net.Uri uri) {
        // Picked images are always stored as a new foto_ file in the app folder, never referenced
        // by their content URI.
        String zieldatei = "foto_" + System.currentTimeMillis() + ".jpg";
        try {
            // Bildbytes einlesen; EXIF wird danach aus denselben Bytes gelesen
            java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
            // The whole image is read into memory first, because a content stream cannot be read
            // twice and both the decoder and the EXIF reader need it. A null stream or read error
            // ends in the catch block and its toast.
            try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) raw.write(b, 0, n);
            }
            byte[] bytes = raw.toByteArray();
            // Limit 2560 on both sides: an 8000x6000 image gets sample size 2 and decodes at
            // 4000x3000; a 6000x4000 image stays at full size because 4000/2 is below 2560.
            Bitmap original = bitmapAusBytes(bytes, 2560, 2560);
            // Undecodable data is turned into an exception so it takes the same toast path as a
            // read failure.
            if (original == null) throw new java.io.IOException("kein Bild");
            int grad = 0;
            try {
                android.media.ExifInterface ex = new android.media.ExifInterface(new java.io.ByteArrayInputStream(bytes));
                switch (ex.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                        android.media.ExifInterface.ORIENTATION_NORMAL)) {
                    case android.media.ExifInterface.ORIENTATION_ROTATE_90:  grad = 90; break;
                    case android.media.ExifInterface.ORIENTATION_ROTATE_180: grad = 180; break;
                    case android.media.ExifInterface.ORIENTATION_ROTATE_270: grad = 270; break;
                }
            } catch (Exception ignore) {}
            // The EXIF rotation is baked into the pixels; Bitmap.compress writes no EXIF, so the
            // saved JPEG needs no orientation tag to display upright.
            Bitmap fertig = grad != 0 ? gedreht(original, grad) : original;
            java.io.FileOutputStream out = new java.io.FileOutputStream(new File(getFilesDir(), zieldatei));
            fertig.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // fotoZiel is non-null here because onActivityResult only calls this after checking
            // it; the redraw shows the preview at once.
            fotoZiel.aufgenommen(zieldatei);
            zeichne();
        } catch (Throwable t) {
            Toast.makeText(this, "Bild konnte nicht übernommen werden.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        // Picker results return after this branch, whether or not anything usable was chosen.
        if (req == ARCHIV_CODE) {
            if (res == RESULT_OK && fotoZiel != null && data != null && data.getData() != null)
                archivUebernehmen(data.getData());
            return;
        }
        // Camera results need an OK result, a pending target and a pending file name; anything
        // else is dropped.
        if (req != FOTO_CODE || res != RESULT_OK || fotoZiel == null || fotoName == null) return;
        try {
            File f = new File(getFilesDir(), fotoName);
            if (f.exists() && f.length() > 0) {       // Kamera hat direkt in die Datei geschrieben
                fotoZiel.aufgenommen(fotoName);
                zeichne();                             // Sofortige Vorschau
                return;
            }
            // Fallback: Kamera gab nur ein (kleines) Vorschaubild unter data zurück → selbst sichern
            Bitmap bm = null;
            // Some cameras return only a small thumbnail under the "data" extra; it is written
            // into the same placeholder file, so the name stays as prepared.
            if (data != null && data.getExtras() != null) bm = (Bitmap) data.getExtras().get("data");
            if (bm != null) {
                java.io.FileOutputStream out = new java.io.FileOutputStream(f);
                bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                fotoZiel.aufgenommen(fotoName);
                zeichne();
            } else {
                Toast.makeText(this, "Foto konnte nicht übernommen werden.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { /* Abgebrochen */ }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location runs only while the activity is in the foreground; onPause stops it again.
        MXDienst.starteOrtung(this);   // Ortung solange die App im Vordergrund ist
    }

    @Override
    protected void onPause() {
        super.onPause();
        MXDienst.stoppeOrtung();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unterschriftsseite wird verlassen, jede andere Seite erfährt, dass die App im Hintergrund ist
        if (stapel.isEmpty()) return;
        // The signature page is left outright and gets no exception guard; every other top page is
        // only told that the app went to the background, with errors ignored.
        if (stapel.get(stapel.size() - 1) instanceof SeiteUnterschrift)
            stapel.get(stapel.size() - 1).verlassen(this);
        else { try { stapel.get(stapel.size() - 1).imHintergrund(this); } catch (Exception ignore) {} }
    }

    /**
     * With permission already granted, tracking starts and the page is redrawn; otherwise both
     * fine and coarse location are requested.
     */
    void ortungFreigabeAnfragen() {
        if (MXOrtung.erlaubt(this)) { MXDienst.starteOrtung(this); neuZeichnen(); }
        else requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION}, ORTUNG_CODE);
    }
    private static final int ORTUNG_CODE = 7002;

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // On the permission result, tracking is started and the page redrawn whatever values res
        // holds; MXDienst.starteOrtung is called either way.
        if (req == ORTUNG_CODE) { MXDienst.starteOrtung(this); neuZeichnen(); }
    }


    // ── Fotos im App-Ordner ablegen und wieder laden ────────


    /** Gespeichertes Foto laden, auf Bildschirmgröße skaliert */
    Bitmap fotoLaden(String datei) {
        if (datei == null || datei.isEmpty()) return null;
        // The target is the screen size in pixels, so stored full-size photos are downsampled for
        // display.
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        return bitmapAusDatei(new File(getFilesDir(), datei), dm.widthPixels, dm.heightPixels);
    }

    /** Datei dekodieren (mit Zweierpotenz verkleinert, gedreht nach EXIF). */
    static Bitmap bitmapAusDatei(File f, int ziel, int zielHoch) {
        // Two-pass decode: the first pass only reads the size, the second decodes with the chosen
        // sample size. An unreadable file yields outWidth -1, sample size 1, a null bitmap and
        // thus a null result.
        if (f == null || !f.exists()) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            o.inSampleSize = sampleGroesse(o.outWidth, o.outHeight, ziel, zielHoch);
            o.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeFile(f.getPath(), o);
            int grad = 0;
            try {
                android.media.ExifInterface ex = new android.media.ExifInterface(f.getPath());
                switch (ex.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                        android.media.ExifInterface.ORIENTATION_NORMAL)) {
                    case android.media.ExifInterface.ORIENTATION_ROTATE_90:  grad = 90; break;
                    case android.media.ExifInterface.ORIENTATION_ROTATE_180: grad = 180; break;
                    case android.media.ExifInterface.ORIENTATION_ROTATE_270: grad = 270; break;
                }
            } catch (Exception ignore) {}
            // Rotation is only applied to a successfully decoded bitmap.
            return grad != 0 && bm != null ? gedreht(bm, grad) : bm;
        } catch (Throwable t) { return null; }   // auch OOM: kein Absturz, nur kein Bild
    }

    static Bitmap gedreht(Bitmap bm, int grad) {
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.postRotate(grad);
        // Returns a new bitmap rotated by the matrix, with filtering for smoother edges; the input
        // bitmap is left as it is.
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }

    /** Byte-Puffer dekodieren: Vorabmessung für die passende Zweierpotenz. */
    static Bitmap bitmapAusBytes(byte[] bytes, int ziel, int zielHoch) {
        // Same two-pass decode as bitmapAusDatei, but on a byte buffer and without EXIF handling;
        // callers rotate themselves.
        if (bytes == null || bytes.length == 0) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            o.inSampleSize = sampleGroesse(o.outWidth, o.outHeight, ziel, zielHoch);
            o.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        } catch (Throwable t) { return null; }
    }

    /** Größte Zweierpotenz, bei der das Bild beide Zielmaße noch abdeckt */
    private static int sampleGroesse(int bw, int bh, int ziel, int zielHoch) {
        // Targets are clamped to at least 1, so the loop below always ends: once the halved width
        // or height reaches 0 the condition fails.
        if (ziel < 1) ziel = 1;
        if (zielHoch < 1) zielHoch = 1;
        // Both halved sides must still reach their target. Example 8000x6000 to 1080x2340:
        // 4000x3000 passes (s=2), 2000x1500 fails because 1500 < 2340, so s=2.
        int s = 1;
        while (bw / (s * 2) >= ziel && bh / (s * 2) >= zielHoch) s *= 2;
        return s;
    }

    /** Bild als JPEG im App-Ordner ablegen (dauerhaft, ohne Gerätegalerie) */
    void fotoSpeichern(String datei, Bitmap bm) {
        // Null or empty name or a null bitmap does nothing; an existing file of that name is
        // overwritten at JPEG quality 90.
        if (datei == null || datei.isEmpty() || bm == null) return;
        try {
            java.io.FileOutputStream out = new java.io.FileOutputStream(new File(getFilesDir(), datei));
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception ignore) {}
    }

    /** Beschreibung zum Foto speichern (Begleit-Datei, dauerhaft) */
    void kommentarSpeichern(String datei, String text) {
        // The comment goes into the side file name + ".txt"; null text writes an empty file, which
        // clears the stored comment.
        if (datei == null || datei.isEmpty()) return;
        try {
            java.io.FileOutputStream out = new java.io.FileOutputStream(new File(getFilesDir(), datei + ".txt"));
            out.write((text == null ? "" : text).getBytes("UTF-8"));
            out.close();
        } catch (Exception ignore) {}
    }

    /** Archiv-Reiter nach Neustart neu füllen: vorhandene foto_*.jpg einsammeln,
     *  datumssortiert (ältester zuerst), Beschreibungen dazu laden. */
    void fotosWiederEinlesen() {
        // Only runs for an empty list, e.g. after a process start; files are read in order of last
        // modification, oldest first.
        if (!Daten.dokumenteAufnahmen.isEmpty()) return;   // schon gefüllt
        File ordner = getFilesDir();
        File[] alle = ordner.listFiles();
        if (alle == null) return;
        java.util.Arrays.sort(alle, new java.util.Comparator<File>() {
            @Override public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
        });
        // The shown date is the file's modification date, formatted like 24.12.2023.
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.GERMANY);
        for (File f : alle) {
            String n = f.getName();
            // Side files such as foto_123.jpg.txt or foto_123.jpg.proj end in .txt or .proj and
            // are skipped here.
            if (!n.startsWith("foto_") || !n.endsWith(".jpg")) continue;
            Daten.Bild b = new Daten.Bild("Foto", df.format(new java.util.Date(f.lastModified())));
            b.datei = n;
            File begleitDatei = new File(ordner, n + ".txt");
            if (begleitDatei.exists()) try {
                byte[] d = new byte[(int) begleitDatei.length()];
                java.io.FileInputStream in = new java.io.FileInputStream(begleitDatei);
                in.read(d); in.close();
                b.kommentar = new String(d, "UTF-8");
            } catch (Exception ignore) {}
            Daten.dokumenteAufnahmen.add(b);
        }
    }

    /** Foto einem Projekt zuordnen (Begleit-Datei .proj) */
    void fotoZuordnen(String datei, String projekt) {
        // One project per photo: a new assignment overwrites the previous .proj file.
        if (datei == null || projekt == null) return;
        try {
            java.io.FileOutputStream out = new java.io.FileOutputStream(new File(getFilesDir(), datei + ".proj"));
            out.write(projekt.getBytes("UTF-8"));
            out.close();
        } catch (Exception ignore) {}
    }

    /** Alle Fotos eines Projekts (älteste zuerst) */
    List<String> fotosVonProjekt(String projekt) {
        // An empty list is returned for a null project or an unreadable folder; photos without a
        // .proj side file never match.
        List<String> liste = new ArrayList<String>();
        if (projekt == null) return liste;
        File ordner = getFilesDir();
        File[] alle = ordner.listFiles();
        if (alle == null) return liste;
        java.util.Arrays.sort(alle, new java.util.Comparator<File>() {
            @Override public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
        });
        for (File f : alle) {
            String n = f.getName();
            if (n.startsWith("foto_") && n.endsWith(".jpg")) {
                File begleitDatei = new File(ordner, n + ".proj");
                if (begleitDatei.exists()) try {
                    byte[] d = new byte[(int) begleitDatei.length()];
                    java.io.FileInputStream in = new java.io.FileInputStream(begleitDatei);
                    in.read(d); in.close();
                    // The stored project name is trimmed and compared exactly, case-sensitive.
                    if (projekt.equals(new String(d, "UTF-8").trim())) liste.add(n);
                } catch (Exception ignore) {}
            }
        }
        return liste;
    }


    /** Rechter Bildschirmrand nach links gewischt → Chat/System-Fenster. */
    private boolean randWisch(MotionEvent ev) {
        // Returns true only when it took over the gesture; while the side window is open every
        // touch goes on unchanged.
        if (seitenfenster != null && seitenfenster.isShowing()) return false;   // nie mehrfach
        int w = getResources().getDisplayMetrics().widthPixels;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are compared with the display width, so the 24 dp edge zone is
                // measured on the screen, not inside a view.
                kanteAktiv = ev.getRawX() >= w - UI.dp(this, 24);
                kanteX = ev.getRawX(); kanteY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (kanteAktiv) {
                    float dx = ev.getRawX() - kanteX, dy = ev.getRawY() - kanteY;
                    // Opens once the finger has moved more than 50 dp left and the horizontal
                    // distance exceeds 1.5 times the vertical one, e.g. dx -60 dp with dy 30 dp
                    // passes because 60 > 45.
                    if (dx < -UI.dp(this, 50) && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                        kanteAktiv = false;
                        // The views below already received DOWN and MOVE, so a CANCEL copy makes
                        // them drop pressed states and scrolling before the window opens.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);   // die Fingergeste NICHT an Karten weiterreichen
                        cancel.recycle();
                        seitenfensterZeigen(true);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                kanteAktiv = false;
                break;
        }
        return false;
    }

    /** Chat/System als Seitenfenster vom rechten Rand. */
    void seitenfensterZeigen(boolean chat) {
        if (seitenfenster != null && seitenfenster.isShowing()) seitenfenster.dismiss();
        // The window covers 88 % of the screen width, e.g. 950 px on a 1080 px screen.
        int breite = (int) (getResources().getDisplayMetrics().widthPixels * 0.88f);
        final LinearLayout fenster = new LinearLayout(this);
        fenster.setOrientation(LinearLayout.VERTICAL);
        fenster.setBackgroundColor(Color.WHITE);
        fenster.setElevation(UI.dp(this, 16));
        // Fenster darf nicht in Statusleiste und Tasten-Leiste ragen
        fenster.setPadding(0, UI.obenSicher(this), 0, UI.untenSicher());

        LinearLayout kopf = new LinearLayout(this);
        kopf.setOrientation(LinearLayout.HORIZONTAL); kopf.setGravity(Gravity.CENTER_VERTICAL);
        kopf.setBackgroundColor(0xFFF7F7F7);
        kopf.setPadding(UI.dp(this, 10), UI.dp(this, 8), UI.dp(this, 10), UI.dp(this, 8));
        // The active tab is drawn in blue, the other in grey; tapping the inactive tab rebuilds
        // the whole window in the other mode.
        TextView chatTab = UI.text(this, "Chat", 17, chat ? 0xFF007AFF : 0xFF808080, chat);
        TextView sysTab = UI.text(this, "System", 17, chat ? 0xFF808080 : 0xFF007AFF, !chat);
        chatTab.setPadding(UI.dp(this, 6), 0, UI.dp(this, 14), 0);
        kopf.addView(chatTab); kopf.addView(sysTab);
        View platz = new View(this);
        platz.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        kopf.addView(platz);
        if (chat) {
            // Löschen = lokale Kopie des Verlaufs leeren
            TextView loesch = UI.text(this, "Löschen", 14, 0xFF007AFF, false);
            loesch.setPadding(UI.dp(this, 8), 0, UI.dp(this, 12), 0);
            loesch.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                new android.app.AlertDialog.Builder(MainActivity.this)
                        .setTitle("Chat löschen?").setMessage("Der Verlauf wird auf diesem Gerät gelöscht.")
                        .setNegativeButton("Nein", null)
                        .setPositiveButton("Ja", new android.content.DialogInterface.OnClickListener() {
                            @Override public void onClick(android.content.DialogInterface d, int i) {
                                // After clearing, the chat window is rebuilt, which dismisses the
                                // current one and shows the empty history.
                                Daten.chatLeeren(); seitenfensterZeigen(true);
                            }}).show();
            }});
            kopf.addView(loesch);
        }
        TextView fertig = UI.text(this, "Schließen", 14, 0xFF007AFF, true);
        fertig.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (seitenfenster != null) seitenfenster.dismiss(); } });
        kopf.addView(fertig);
        chatTab.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (!chat) seitenfensterZeigen(true); } });
        sysTab.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (chat) seitenfensterZeigen(false); } });
        fenster.addView(kopf);
        fenster.addView(UI.linie(this));

        // A fresh page object builds the content each time; the weight of 1 with height 0 lets it
        // fill the space below the header.
        View inhalt = chat ? new SeiteChat().inhalt(this) : new SeiteSystem().inhalt(this);
        inhalt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        fenster.addView(inhalt);

        // Focusable, so text fields in the chat can receive keyboard input and a touch outside or
        // the back key closes the window.
        final PopupWindow pw = new PopupWindow(fenster, breite, ViewGroup.LayoutParams.MATCH_PARENT, true);
        seitenfenster = pw;
        pw.setOutsideTouchable(true);
        // A background drawable is set so that outside touches can dismiss the window on older
        // platform versions as well; colour 0 keeps it transparent.
        pw.setBackgroundDrawable(new ColorDrawable(0));
        pw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Ohne Clipping darf das Fenster bis an den Bildschirmrand reichen
        pw.setClippingEnabled(false);
        // TOP|END with zero offsets pins the window to the right edge at full height.
        pw.showAtLocation(wurzel, Gravity.TOP | Gravity.END, 0, 0);
        // The window starts shifted by its own width and slides in over 220 ms.
        fenster.setTranslationX(breite);
        fenster.animate().translationX(0).setDuration(220).start();   // schiebt vom Rand herein
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Order of checks: transition lock, edge swipe, then the main-menu swipe; during the lock
        // every event is swallowed.
        if (SystemClock.uptimeMillis() < uebergangBis) return true;   // Übergang: alles gesperrt
        if (randWisch(ev)) return true;
        // Nur im Hauptmenü: ein kräftiger Wisch nach links öffnet auch abseits des Randes den Chat
        Seite oben = stapel.isEmpty() ? null : stapel.get(stapel.size() - 1);
        // The wide swipe only exists on the main menu; every other page gets normal dispatch after
        // the edge check.
        if (!(oben instanceof SeiteHauptmenue)) return super.dispatchTouchEvent(ev);
        switch (ev.getActionMasked()) {
            // Unlike the edge swipe, this one is decided only on ACTION_UP, so moves pass through
            // to the views until then.
            case MotionEvent.ACTION_DOWN: wischX = ev.getRawX(); wischY = ev.getRawY(); wischAktiv = true; break;
            case MotionEvent.ACTION_MOVE: break;
            case MotionEvent.ACTION_UP:
                if (wischAktiv) {
                    float dx = ev.getRawX() - wischX, dy = ev.getRawY() - wischY;
                    // fast waagerecht und mindestens ein Viertel der Breite
                    float schwelle = getResources().getDisplayMetrics().widthPixels / 4.0f;
                    // The threshold is a quarter of the screen width and the swipe must be more
                    // than twice as wide as it is high, e.g. on 1080 px: dx -300 with dy 100
                    // passes, since 300 > 270 and 300 > 200.
                    if (dx < -schwelle && Math.abs(dx) > Math.abs(dy) * 2) {
                        wischAktiv = false;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);   // die Fingergeste NICHT an Karten weiterreichen
                        cancel.recycle();
                        seitenfensterZeigen(true);
                        return true;
                    }
                }
                // Any finished gesture resets the flag, so a new swipe always needs a fresh
                // ACTION_DOWN.
                wischAktiv = false; break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Startet den Stapel neu mit einer Seite. Alle bisherigen Seiten werden vorher
     *  verlassen. */
    void starte(Seite s) {
        // Pages are left from top to bottom; a failing page does not stop the rest.
        for (int i = stapel.size() - 1; i >= 0; i--) {
            try { stapel.get(i).verlassen(this); } catch (Exception ignore) {}
        }
        stapel.clear();
        stapel.add(s);
        // A restarted stack is always drawn without animation.
        zeichne(0);
    }

    /** Unterseite schieben: der neue Inhalt gleitet von rechts herein. */
    void schiebe(Seite s) {
        // A pushed page is drawn with the forward slide.
        stapel.add(s);
        zeichne(1);
    }

    /** Neu zeichnen ohne Animation (nach Datenänderung). */
    void neuZeichnen() { zeichne(0); }

    /** Nur neu zeichnen wenn diese Seite noch oben liegt — eine inzwischen
     *  darübergelegte Seite wird nicht überzeichnet. */
    void neuZeichnenWennOben(Seite s) {
        // Identity comparison: only this exact page object counts, not an equal one.
        if (!stapel.isEmpty() && stapel.get(stapel.size() - 1) == s) zeichne(0);
    }

    /** Echte Datenbank ist da → von nun an ECHT arbeiten (Demo raus). */
    void dbNeuOeffnen() { Konfig.setEchteDbEmpfangen(this, true); demoModus = false; if (db != null) db.schliessen(); db = new MXDatenbank(echtDbDatei()); Konfig.altStempelMarkieren(this); }

    /** Zurück zur unteren Seite mit Rückwärts-Animation. */
    void zurueck() {
        // With one page left there is nothing to go back to and nothing happens.
        if (stapel.size() > 1) {
            // die oberste Seite wird verlassen, BEVOR sie vom Stapel geht
            stapel.get(stapel.size() - 1).verlassen(this);
            // The page is removed only after verlassen, then the one below is drawn with the
            // backward slide and pending changes are sent.
            stapel.remove(stapel.size() - 1);
            zeichne(-1);
            // Änderungen gleich senden
            MXDienst.aenderungenSenden(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Die oberste Seite darf die Zurück-Taste selbst behandeln
        if (!stapel.isEmpty() && stapel.get(stapel.size() - 1).zurueckTaste(this)) return;
        // With only one page left the default behaviour applies, which finishes the activity.
        if (stapel.size() > 1) zurueck();
        else super.onBackPressed();
    }

    /** Kopfzeile neu aufbauen, obwohl die Seite dieselbe bleibt. */
    void kopfAktualisieren() {
        // Replaces only child 0, so the content and its state stay untouched; a page without a
        // header is left alone.
        Seite oben = stapel.get(stapel.size() - 1);
        if (oben.zeigeKopf() && wurzel.getChildCount() > 0) {
            wurzel.removeViewAt(0);
            wurzel.addView(kopfzeile(oben), 0);
        }
    }

    /**
     * Shorthand for an immediate draw without animation.
     */
    private void zeichne() { zeichne(0); }

    /**
     * Content view of the most recent draw; the next animated draw moves it into the new frame to
     * slide it out.
     */
    private View alteKarte;         // zuletzt gezeigter Inhalt (für den Übergang)

    /** Rechter Teil der Kopfzeile: Anker für das Popover */
    private View kopfRechts;

    /** richtung: 1 = vorwärts (neuer Inhalt schiebt von rechts herein, der alte weicht
     *  nach links), -1 = zurück (umgekehrt), 0 = sofort ohne Animation. */
    private void zeichne(int richtung) {
        // Redraw pattern: the root is emptied and the header plus a new content frame are built
        // from the top page.
        Seite s = stapel.get(stapel.size() - 1);
        // Only an animated draw keeps the old content; an immediate draw simply drops it with the
        // old frame.
        final View alt = richtung != 0 ? alteKarte : null;
        wurzel.removeAllViews();
        if (s.zeigeKopf()) {
            wurzel.addView(kopfzeile(s));
            wurzel.addView(UI.linie(this));
        }
        FrameLayout rahmen = new FrameLayout(this);
        // The field always points to the newest frame; animation end actions use it to remove the
        // old content.
        inhaltRahmen = rahmen;
        rahmen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        rahmen.setBackgroundColor(Color.WHITE);
        // unten Platz für die Systemleiste lassen; nichts darunter scrollen
        rahmen.setPadding(0, 0, 0, UI.untenSicher());
        rahmen.setClipToPadding(true);
        View inhalt = s.inhalt(this);
        rahmen.addView(inhalt);
        wurzel.addView(rahmen);
        // Stored before the animation starts, so the next draw will animate away the content
        // created here.
        alteKarte = inhalt;
        if (richtung != 0 && alt != null) {
            float skala;
            // Reads the system transition animation scale; a failure counts as scale 1.
            try { skala = android.provider.Settings.Global.getFloat(getContentResolver(), android.provider.Settings.Global.TRANSITION_ANIMATION_SCALE, 1f); }
            catch (Exception e) { skala = 1f; }
            // Abgeschaltete Animationen: ohne Übergang und ohne Berührungssperre
            if (skala <= 0) return;
            // Duration is 300 ms times the scale, capped at twice that: scale 1 gives 300 ms (350
            // ms lock), scale 5 gives 600 ms (650 ms lock).
            long dauer = (long) (300 * Math.min(skala, 2f));
            uebergangBis = SystemClock.uptimeMillis() + dauer + 50;
            int breit = getResources().getDisplayMetrics().widthPixels;
            android.view.animation.Interpolator ip = new android.view.animation.DecelerateInterpolator(1.7f);
            // Stops any slide still running on the old content before it is reused.
            alt.animate().cancel();   // ein noch laufender Übergang wird abgebrochen
            // The old content still hangs in the detached previous frame and must leave it before
            // it can join the new one.
            if (alt.getParent() instanceof ViewGroup) ((ViewGroup) alt.getParent()).removeView(alt);
            if (richtung > 0) {
                // neuer Inhalt gleitet von rechts rein, der alte weicht dahinter nach links weg
                rahmen.addView(alt, 0);
                // Forward: the old content sits at index 0 behind the new one, which slides in
                // from the right while the old one drifts 28 % of the width to the left (-302 px
                // on 1080 px).
                inhalt.setTranslationX(breit);
                inhalt.animate().translationX(0).setDuration(dauer).setInterpolator(ip).start();
                alt.setTranslationX(0);
                alt.animate().translationX(-breit * 0.28f).setDuration(dauer).setInterpolator(ip)
                        .withEndAction(new Runnable() { @Override public void run() {
                            // When the slide ends the old view is removed and its offset reset;
                            // removing it from a frame that no longer contains it does nothing.
                            inhaltRahmen.removeView(alt); alt.setTranslationX(0); }}).start();
            } else {
                // Backward: the old content is added on top and slides out to the right,
                // uncovering the new content as it moves from -28 % back to 0.
                rahmen.addView(alt);
                inhalt.setTranslationX(-breit * 0.28f);
                inhalt.animate().translationX(0).setDuration(dauer).setInterpolator(ip).start();
                alt.setTranslationX(0);
                alt.animate().translationX(breit).setDuration(dauer).setInterpolator(ip)
                        .withEndAction(new Runnable() { @Override public void run() {
                            inhaltRahmen.removeView(alt); alt.setTranslationX(0); }}).start();
            }
        }
    }

    /**
     * Frame of the current content; set by each zeichne call.
     */
    private FrameLayout inhaltRahmen;

    /**
     * Three overlaid children in one frame: a centred title, a left link and a right group of
     * buttons; the page answers each zeige... query to decide what appears.
     */
    private View kopfzeile(final Seite s) {
        // Graue Kopfleiste, schwarzer Titel zentriert, blauer Link links,
        // blaue Schaltflächen rechts.
        FrameLayout bar = new FrameLayout(this);
        bar.setBackgroundColor(0xFFF7F7F7);
        // Inhalt tief genug, dass Titel und Link nicht unter der Statusleiste sitzen
        int ob = UI.obenSicher(this);
        // Top padding adds the status-bar height plus 6 dp, so the title does not sit under the
        // status bar.
        bar.setPadding(UI.dp(this, 8), ob + UI.dp(this, 6), UI.dp(this, 8), UI.dp(this, 8));

        TextView titel = new TextView(this);
        titel.setText(s.titel());
        titel.setTextColor(Color.BLACK);
        titel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titel.setGravity(Gravity.CENTER);
        titel.setSingleLine(true);
        titel.setEllipsize(TextUtils.TruncateAt.END);
        // 92 dp padding on both sides keeps the centred title clear of the left link and the right
        // buttons; longer titles are cut with an ellipsis.
        titel.setPadding(UI.dp(this, 92), 0, UI.dp(this, 92), 0);
        titel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView links = new TextView(this);
        links.setTextColor(0xFF007AFF);
        links.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        links.setSingleLine(true);
        links.setEllipsize(TextUtils.TruncateAt.END);
        links.setMaxWidth(UI.dp(this, 200));
        // A page-supplied left text and action wins; otherwise a back link appears only when the
        // page allows it and a page lies below.
        if (s.linksText() != null) {
            links.setText(s.linksText());
            links.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { s.linksAktion(MainActivity.this); } });
        } else if (s.zeigeZurueck() && stapel.size() > 1) {
            // The link shows the previous page's title, e.g. "‹ Projekte"; a null or empty title
            // becomes "‹ Zurück".
            String vorher = stapel.get(stapel.size() - 2).titel();
            links.setText("‹ " + (vorher == null || vorher.isEmpty() ? "Zurück" : vorher));
            links.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { zurueck(); } });
        }
        links.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));

        // Buttons appear in a fixed order from left to right: camera, share, trash, clock, then
        // the text button.
        LinearLayout rechts = new LinearLayout(this);
        rechts.setOrientation(LinearLayout.HORIZONTAL);
        rechts.setGravity(Gravity.CENTER_VERTICAL);
        rechts.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));

        if (s.zeigeKamera()) {
            ImageView cam = new ImageView(this);
            cam.setImageResource(R.drawable.ic_kamera);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(UI.dp(this, 26), UI.dp(this, 26));
            cl.rightMargin = UI.dp(this, 18); cam.setLayoutParams(cl);
            cam.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cam.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { s.kameraAktion(MainActivity.this); } });
            rechts.addView(cam);
        }
        if (s.zeigeTeilen()) {
            ImageView share = new ImageView(this);
            share.setImageResource(R.drawable.ic_teilen);
            LinearLayout.LayoutParams shl = new LinearLayout.LayoutParams(UI.dp(this, 24), UI.dp(this, 24));
            shl.rightMargin = 0; share.setLayoutParams(shl);
            share.setScaleType(ImageView.ScaleType.FIT_CENTER);
            share.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { s.teilenAktion(MainActivity.this); } });
            rechts.addView(share);
        }
        if (s.zeigeMuell()) {
            ImageView bin = new ImageView(this);
            bin.setImageResource(R.drawable.ic_muell);
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(UI.dp(this, 24), UI.dp(this, 24));
            bl.rightMargin = 0; bin.setLayoutParams(bl);
            bin.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bin.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { s.muellAktion(MainActivity.this); } });
            rechts.addView(bin);
        }
        if (s.zeigeZeit()) {
            ImageView clock = new ImageView(this);
            clock.setImageResource(R.drawable.sym_azkonto);
            LinearLayout.LayoutParams zl = new LinearLayout.LayoutParams(UI.dp(this, 26), UI.dp(this, 26));
            zl.rightMargin = UI.dp(this, 18); clock.setLayoutParams(zl);
            clock.setScaleType(ImageView.ScaleType.FIT_CENTER);
            clock.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { s.zeitAktion(MainActivity.this); } });
            rechts.addView(clock);
        }
        if (s.rechtsText() != null) {
            TextView r = new TextView(this);
            r.setTextColor(0xFF007AFF);
            // Plus-Schaltfläche etwas größer
            r.setTextSize(TypedValue.COMPLEX_UNIT_DIP, "+".equals(s.rechtsText()) ? 23 : 17);
            // The "+" button gets 23 dip text; every other text button uses 17.
            r.setText(s.rechtsText());
            r.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { s.rechtsAktion(MainActivity.this); } });
            rechts.addView(r);
        }
        // Each header build replaces the anchor, so the popover always opens under the current
        // header's buttons.
        kopfRechts = rechts;
        bar.addView(titel);
        bar.addView(links);
        bar.addView(rechts);
        return bar;
    }

    // ── Popover: weißes Kärtchen unter der Schaltfläche + blaues Cancel ──
    interface PopoverWahl { void gewaehlt(String name); }

    /**
     * Builds a 230 dp white card with rounded corners; the first row is a blue Cancel row,
     * followed by one row per name, each preceded by a divider.
     */
    void zeigePopover(String[] namen, final PopoverWahl wahl) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable hg = new GradientDrawable();
        hg.setColor(Color.WHITE);
        hg.setCornerRadius(UI.dp(this, 10));
        box.setBackground(hg);
        // Focusable, so a touch outside or the back key closes the popover.
        final PopupWindow pw = new PopupWindow(box, UI.dp(this, 230), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setElevation(UI.dp(this, 8));

        // The Cancel row has no value and no callback, so tapping it only closes the card.
        box.addView(popZeile("Cancel", true, pw, null, null));
        for (final String n : namen) {
            box.addView(UI.linie(this));
            box.addView(popZeile(n, false, pw, n, wahl));
        }
        // Without a header built yet the root serves as anchor; the card is shifted 130 dp left
        // and 4 dp down, and a failure to show it is ignored.
        View anker = kopfRechts != null ? kopfRechts : wurzel;
        // rechtsbündig unter der Schaltfläche
        try { pw.showAsDropDown(anker, -UI.dp(this, 130), UI.dp(this, 4)); } catch (Exception e) {}
    }

    private TextView popZeile(String text, boolean cancel, final PopupWindow pw,
                              final String wert, final PopoverWahl wahl) {
        // Cancel is drawn in blue, choices in black.
        TextView z = UI.text(this, text, 17, cancel ? 0xFF007AFF : Color.BLACK, false);
        z.setPadding(UI.dp(this, 16), UI.dp(this, 12), UI.dp(this, 16), UI.dp(this, 12));
        z.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        z.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The popover closes first, then the callback gets the chosen name; both value and
            // callback must be non-null.
            pw.dismiss(); if (wahl != null && wert != null) wahl.gewaehlt(wert);
        }});
        return z;
    }
}
