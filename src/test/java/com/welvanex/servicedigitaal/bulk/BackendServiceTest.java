/*
 * Tests for BackendService. Each test prepares a registered waybill, calls onHandleIntent directly
 * with a typed Intent, and checks the effect on the stub, the database, the pdf files and the
 * scheduled alarms. Failed requests are retried through one-shot alarms. The delay doubles from 30
 * seconds and is one hour at retry count 20. Alarms are fired by hand, the follow-up Intent is
 * read from the started services, and dispatcher threads are counted to catch a new Volley queue
 * per request.
 */
package com.welvanex.servicedigitaal.bulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.android.volley.NetworkDispatcher;
import com.welvanex.servicedigitaal.bulk.db.RitDao;
import com.welvanex.servicedigitaal.bulk.db.VrachtbriefDao;
import com.welvanex.servicedigitaal.bulk.file.VrachtbriefPdfDao;
import com.welvanex.servicedigitaal.bulk.model.Rit;
import com.welvanex.servicedigitaal.bulk.model.Vrachtbrief;
import com.welvanex.servicedigitaal.bulk.util.Optional;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class BackendServiceTest extends AppTest {

    /** Laat BackendService het Intent afhandelen zoals zijn worker thread dat doet. */
    static void service(Intent intent) {
        // Calls onHandleIntent on the test thread instead of the service's worker thread. Network
        // results still arrive through the main looper.
        Robolectric.buildService(BackendService.class, intent).create().get().onHandleIntent(intent);
    }

    static Intent intent(String type, Vrachtbrief vrachtbrief) {
        return new Intent().putExtra("type", type).putExtra("hash", vrachtbrief.hash);
    }

    /** Levende dispatcher threads van Volley-queues. */
    static int dispatchers() {
        int aantal = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // NetworkDispatcher is a Thread subclass, so counting live instances counts the
            // dispatcher threads of every open request queue.
            if (thread instanceof NetworkDispatcher) aantal++;
        }
        return aantal;
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Wacht op het eerste eenmalige alarm, laat het via SDBroadcastReceiver afgaan en geeft het Intent dat BackendService krijgt. */
    Intent herhaling(long wachttijd) throws Exception {
        // Waits for the one-shot retry alarm next to the repeating alarm that is already set.
        waitFor(() -> alarms().getScheduledAlarms().size() > 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        // The repeating alarm has a non-zero interval, so it is skipped in favour of the other
        // one.
        if (alarm.interval > 0) alarm = alarms().getScheduledAlarms().get(1);
        // The trigger time must equal the current elapsed-realtime clock plus the expected delay.
        assertEquals(SystemClock.elapsedRealtime() + wachttijd, alarm.triggerAtTime);
        // Firing sends the alarm's PendingIntent, which starts BackendService again with the retry
        // Intent.
        alarms().fireAlarm(alarm);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        return nextService();
    }

    @Test
    public void pdfWordtOpgehaaldEnGetoond() throws Exception {
        final Vrachtbrief vrachtbrief = aangemeld("ZWD", "1001", 1000);
        service(intent("downloadpdf", vrachtbrief));
        waitFor(() -> new VrachtbriefPdfDao().pdfExists(app, vrachtbrief.hash));

        byte[] pdf = Files.readAllBytes(new File(app.getExternalFilesDir(null), vrachtbrief.hash + ".pdf").toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
        Intent intent = new Intent(app, VrachtbriefActivity.class).putExtra("vrachtbriefHash", vrachtbrief.hash);
        VrachtbriefActivity activity = Robolectric.buildActivity(VrachtbriefActivity.class, intent).setup().get();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.open_pdf_button).getVisibility());
    }

    @Test
    public void rittenWordenGeupload() throws Exception {
        Vrachtbrief vrachtbrief = aangemeld("ZWD", "1001", 1000);
        Rit geladen = new Rit("17-12-2026", "07:00");
        // Coordinates, accuracy and quantity are optional on a trip; only the first trip gets them
        // here.
        geladen.setLaadLatitude(Optional.ofNullable(51.9));
        geladen.setLaadLongitude(Optional.ofNullable(5.6));
        geladen.setLaadAccuracy(Optional.ofNullable(8.0));
        geladen.setHoeveelheid(Optional.ofNullable(12.5));
        Rit verwijderd = new Rit("17-12-2026", "08:00");
        // A deleted trip is still uploaded, with verwijderd set to true.
        verwijderd.verwijder();
        new RitDao().saveAll(db, vrachtbrief.hash, Arrays.asList(geladen, verwijderd));

        service(intent("uploadritten", vrachtbrief));
        final String pad = "/vrachtbrief/ZWD/1001/" + vrachtbrief.hash;
        // The upload arrives asynchronously, so the stub is polled until both trips are stored.
        waitFor(() -> backend("GET", pad, null).getJSONArray("ritten").length() == 2);

        JSONArray ritten = backend("GET", pad, null).getJSONArray("ritten");
        assertEquals("07:00", ritten.getJSONObject(0).getString("laadTijd"));
        assertEquals(12.5, ritten.getJSONObject(0).getDouble("hoeveelheid"), 0);
        assertEquals(51.9, ritten.getJSONObject(0).getJSONObject("laadLocatie").getDouble("latitude"), 0);
        assertFalse(ritten.getJSONObject(0).getBoolean("verwijderd"));
        assertTrue(ritten.getJSONObject(1).getBoolean("verwijderd"));
        // After a successful upload only one alarm exists, so no retry alarm was added.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void oudeVrachtbrievenWordenVerwijderd() throws Exception {
        Vrachtbrief bekend = aangemeld("ZWD", "1001", 1000);
        // This waybill's hash is unknown to the stub. It gets a trip and a pdf, so deleteold must
        // clean up all three.
        Vrachtbrief vergeten = new Vrachtbrief("onbekend", 2000, "GRB", "2002", bekend.afzender, bekend.ontvanger, "Grond", "m3");
        new VrachtbriefDao().save(db, vergeten);
        new RitDao().saveAll(db, vergeten.hash, Arrays.asList(new Rit("17-12-2026", "07:00")));
        new VrachtbriefPdfDao().savePdf(app, vergeten.hash, new byte[]{1});
        // Counted before the service runs, to detect a queue created per check.
        int dispatchers = dispatchers();

        service(new Intent().putExtra("type", "deleteold"));
        // deleteold does not delete anything itself; it starts BackendService again with a
        // deletevrachtbrief Intent for the unknown waybill.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent verwijder = nextService();
        assertEquals("deletevrachtbrief", verwijder.getStringExtra("type"));
        assertEquals(vergeten.hash, verwijder.getStringExtra("hash"));
        service(verwijder);

        List<Vrachtbrief> over = new VrachtbriefDao().getAll(db);
        assertEquals(1, over.size());
        assertEquals(bekend.hash, over.get(0).hash);
        assertTrue(new RitDao().getAll(db, vergeten.hash).isEmpty());
        assertFalse(new VrachtbriefPdfDao().pdfExists(app, vergeten.hash));

        // Het uurlijkse alarm wordt maar één keer gezet
        service(new Intent().putExtra("type", "deleteold"));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms().getScheduledAlarms().get(0).interval);
        // Hooguit één queue erbij, niet één per controle
        assertTrue(dispatchers() <= dispatchers + 4);
    }

    @Test
    public void mislukteAanvragenWordenMetOplopendeWachttijdHerhaald() throws Exception {
        Vrachtbrief vrachtbrief = aangemeld("ZWD", "1001", 1000);
        // With the stub stopped, every request fails on the network and takes the retry path.
        backend.stop(0);
        int dispatchers = dispatchers();

        service(intent("uploadritten", vrachtbrief));
        Intent upload = herhaling(30 * 1000);
        assertEquals("uploadritten", upload.getStringExtra("type"));
        // The retry Intent keeps the type and hash and carries retrycount, one higher than the
        // failed attempt.
        assertEquals(1, upload.getIntExtra("retrycount", 0));

        Intent pdf = intent("downloadpdf", vrachtbrief);
        // Delays in seconds for retry counts 0 to 3, which is 30 * 2^n. So the fourth failure in a
        // row waits 240 s.
        long[] wachttijden = {30, 60, 120, 240};
        for (int poging = 0; poging < wachttijden.length; poging++) {
            // Each round runs the previous retry Intent, and its failure schedules the next one.
            service(pdf);
            pdf = herhaling(wachttijden[poging] * 1000);
            assertEquals(vrachtbrief.hash, pdf.getStringExtra("hash"));
            assertEquals(poging + 1, pdf.getIntExtra("retrycount", 0));
        }
        // At retry count 20 the delay is one hour instead of 30 * 2^20 seconds.
        service(pdf.putExtra("retrycount", 20));
        herhaling(60 * 60 * 1000);
        // Four extra dispatcher threads at most allows for one added queue, not one per retry.
        assertTrue(dispatchers() <= dispatchers + 4);
    }
}
