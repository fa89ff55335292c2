/*
 * Robolectric tests for the waybill screen. Each test registers a waybill through the stub, saves
 * trips for it, opens VrachtbriefActivity and answers its dialogs. Location fixes are simulated on
 * the GPS provider with a chosen accuracy and age. Time pickers, input dialogs and confirmations
 * are answered through the latest dialog. Results are checked in the stored trips, in the
 * visibility of the action buttons, and in the uploadritten Intents that each change starts.
 */
package com.welvanex.servicedigitaal.bulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.welvanex.servicedigitaal.bulk.db.RitDao;
import com.welvanex.servicedigitaal.bulk.file.VrachtbriefPdfDao;
import com.welvanex.servicedigitaal.bulk.model.Rit;
import com.welvanex.servicedigitaal.bulk.model.Vrachtbrief;
import com.welvanex.servicedigitaal.bulk.util.Optional;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class VrachtbriefActivityTest extends AppTest {

    Vrachtbrief vrachtbrief;
    VrachtbriefActivity activity;

    @Before
    public void vrachtbrief() throws Exception {
        vrachtbrief = aangemeld("ZWD", "1001", System.currentTimeMillis());
        // Location permission and an enabled GPS provider let the activity receive the simulated
        // fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // De beste locatie is static en blijft anders van een vorige test over
        Field bestLocation = VrachtbriefActivity.class.getDeclaredField("bestLocation");
        bestLocation.setAccessible(true);
        // The field is static, so set is given null as the instance.
        bestLocation.set(null, null);
    }

    VrachtbriefActivity open(Rit... ritten) {
        // Trips are saved before the activity is built, so the screen finds them when it is set
        // up.
        new RitDao().saveAll(db, vrachtbrief.hash, new ArrayList<Rit>(Arrays.asList(ritten)));
        Intent intent = new Intent(app, VrachtbriefActivity.class).putExtra("vrachtbriefHash", vrachtbrief.hash);
        // setup runs create, start and resume. The field is replaced on each call, so later
        // helpers act on the newest screen.
        activity = Robolectric.buildActivity(VrachtbriefActivity.class, intent).setup().get();
        return activity;
    }

    /**
     * Builds a trip on a fixed date. A null losTijd leaves it without unload date and time, a null
     * hoeveelheid leaves the quantity empty, and every trip gets a note.
     */
    static Rit rit(String laadTijd, String losTijd, Double hoeveelheid) {
        Rit rit = new Rit("17-12-2026", laadTijd);
        if (losTijd != null) {
            rit.setLosDatum(Optional.ofNullable("17-12-2026"));
            rit.setLosTijd(Optional.ofNullable(losTijd));
        }
        rit.setHoeveelheid(Optional.ofNullable(hoeveelheid));
        rit.setNotitie(Optional.ofNullable("notitie"));
        return rit;
    }

    void locatie(double latitude, float accuracy, long leeftijd) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(5.6);
        location.setAccuracy(accuracy);
        // leeftijd is in milliseconds and dates the fix that far back; for example, 3 * 60 * 1000
        // makes it three minutes old.
        location.setTime(System.currentTimeMillis() - leeftijd);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the simulated fix to the activity's listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialoog() {
        // Idling first lets a dialog shown from a posted task appear before the latest dialog is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static void kiesTijd(int uur, int minuut) {
        TimePickerDialog picker = (TimePickerDialog) dialoog();
        picker.updateTime(uur, minuut);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void vulIn(String tekst) {
        AlertDialog dialog = (AlertDialog) dialoog();
        // The input field is found by searching the dialog's view tree.
        editText(dialog.getWindow().getDecorView()).setText(tekst);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void bevestig() {
        ((AlertDialog) dialoog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Klikt in het menu "Rit wijzigen" van de rij op de knop met deze tekst. */
    void wijzig(int rij, int tekst) {
        ListView list = (ListView) activity.findViewById(R.id.ritten_list);
        // Builds the row view straight from the adapter, so no measured ListView is needed.
        list.getAdapter().getView(rij, null, list).findViewById(R.id.rit_item_wijzigen).performClick();
        // The trip menu is a dialog of buttons; the wanted one is matched by the text of the given
        // string resource.
        assertTrue(klik(dialoog().getWindow().getDecorView(), activity.getString(tekst)));
    }

    /** Klikt op de knop met deze tekst, als die er is. */
    static boolean klik(View view, String tekst) {
        // Depth-first search. The first button whose text equals tekst is clicked, and the search
        // stops there.
        if (view instanceof Button && ((Button) view).getText().toString().equals(tekst)) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (klik(((ViewGroup) view).getChildAt(i), tekst)) return true;
            }
        }
        return false;
    }

    List<Rit> opgeslagen() {
        return new RitDao().getAll(db, vrachtbrief.hash);
    }

    void geuploadIn(int keer) {
        for (int i = 0; i < keer; i++) {
            Intent upload = nextService();
            assertEquals("uploadritten", upload.getStringExtra("type"));
            assertEquals(vrachtbrief.hash, upload.getStringExtra("hash"));
        }
        // After the expected upload Intents, no further service may have been started.
        assertEquals(null, nextService());
    }

    int zichtbaarheid(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void ladenMaaktRitMetLocatie() {
        open();
        locatie(51.9, 8, 0);
        activity.findViewById(R.id.vrachbrief_laden_button).performClick();
        kiesTijd(7, 5);
        // The decimal comma is accepted: 12,5 is stored as 12.5.
        vulIn("12,5");
        // Nothing is saved until the note dialog is answered.
        assertTrue(opgeslagen().isEmpty());
        // Een nieuwe rit kan de notitie niet annuleren, anders wordt hij nooit opgeslagen
        assertEquals(View.GONE, ((AlertDialog) dialoog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Spaces around the note are trimmed before it is stored.
        vulIn(" eerste rit ");

        Rit rit = opgeslagen().get(0);
        assertEquals("07:05", rit.getLaadTijd());
        assertEquals(12.5, rit.getHoeveelheid().get(), 0);
        assertEquals("eerste rit", rit.getNotitie().get());
        assertEquals(51.9, rit.getLaadLatitude().get(), 0);
        assertEquals(8, rit.getLaadAccuracy().get(), 0);
        assertTrue(rit.isOpen());
        geuploadIn(1);
    }

    @Test
    public void lossenOpDeEersteOpenRit() {
        Rit verwijderd = rit("06:40", null, null);
        verwijderd.verwijder();
        // Trips in order: a completed trip, a deleted open trip and an open trip. Unloading must
        // skip the first two and land on the third.
        open(rit("06:00", "06:30", 10.0), verwijderd, rit("07:00", null, 12.0));
        locatie(52.1, 5, 0);
        activity.findViewById(R.id.vrachbrief_lossen_button).performClick();
        kiesTijd(9, 30);

        Rit rit = opgeslagen().get(2);
        assertEquals("09:30", rit.getLosTijd().get());
        assertEquals(52.1, rit.getLosLatitude().get(), 0);
        assertFalse(opgeslagen().get(0).hasLosLocation());
        // The deleted trip stays open and is not touched.
        assertTrue(opgeslagen().get(1).isOpen());
        geuploadIn(1);
    }

    @Test
    public void ritWijzigen() {
        open(rit("06:00", "06:30", 10.0));
        wijzig(0, R.string.rit_button_wijzigen_laadtijd);
        kiesTijd(6, 15);
        wijzig(0, R.string.rit_button_wijzigen_lostijd);
        kiesTijd(8, 45);
        wijzig(0, R.string.rit_button_wijzigen_hoeveelheid);
        vulIn("30");
        wijzig(0, R.string.rit_button_wijzigen_notite);
        vulIn("gewijzigd");

        Rit rit = opgeslagen().get(0);
        assertEquals("06:15", rit.getLaadTijd());
        assertEquals("08:45", rit.getLosTijd().get());
        assertEquals(30, rit.getHoeveelheid().get(), 0);
        assertEquals("gewijzigd", rit.getNotitie().get());
        // Each of the four edits starts its own upload.
        geuploadIn(4);
    }

    @Test
    public void ritVerwijderen() {
        open(rit("06:00", "06:30", 10.0), rit("07:00", "07:30", 11.0));
        wijzig(0, R.string.rit_button_wijzigen_verwijderen);
        bevestig();

        // The trip is marked deleted, not removed from storage, and the list shows only the
        // remaining trip.
        assertTrue(opgeslagen().get(0).isVerwijderd());
        assertFalse(opgeslagen().get(1).isVerwijderd());
        assertEquals(1, ((ListView) activity.findViewById(R.id.ritten_list)).getAdapter().getCount());
        geuploadIn(1);
    }

    @Test
    public void sluitenEnHeropenen() {
        open(rit("06:00", "06:30", 10.0), rit("07:00", "07:30", 11.0));
        activity.findViewById(R.id.vrachbrief_sluiten_button).performClick();
        bevestig();
        // Closing marks the newest trip as the last one.
        assertTrue(opgeslagen().get(1).isLaatste());
        assertEquals(View.VISIBLE, zichtbaarheid(R.id.vrachbrief_heropenen_button));
        assertEquals(View.GONE, zichtbaarheid(R.id.vrachbrief_sluiten_button));

        activity.findViewById(R.id.vrachbrief_heropenen_button).performClick();
        assertFalse(opgeslagen().get(1).isLaatste());
        assertEquals(View.GONE, zichtbaarheid(R.id.vrachbrief_heropenen_button));
        assertEquals(View.VISIBLE, zichtbaarheid(R.id.vrachbrief_sluiten_button));
        // Closing and reopening start one upload each.
        geuploadIn(2);
    }

    @Test
    public void pdfOpenen() {
        open();
        assertEquals(View.GONE, zichtbaarheid(R.id.open_pdf_button));
        assertEquals(View.VISIBLE, zichtbaarheid(R.id.vrachtbrief_pdf_placeholder));

        new VrachtbriefPdfDao().savePdf(app, vrachtbrief.hash, "%PDF-1.4".getBytes());
        // The screen is opened again so it checks for the saved file.
        open();
        assertEquals(View.GONE, zichtbaarheid(R.id.vrachtbrief_pdf_placeholder));
        activity.findViewById(R.id.open_pdf_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The viewer Intent points at the file named after the hash.
        assertTrue(intent.getData().getPath().endsWith(vrachtbrief.hash + ".pdf"));
    }

    @Test
    public void knoppenVolgenDeStatus() {
        int[] knoppen = {R.id.vrachbrief_laden_button, R.id.vrachbrief_lossen_button,
                R.id.vrachbrief_sluiten_button, R.id.vrachbrief_heropenen_button};
        Rit gesloten = rit("07:00", "07:30", 11.0);
        gesloten.setLaatste(true);
        Rit verwijderd = rit("08:00", null, null);
        verwijderd.verwijder();
        // The four situations are: no trips, one open trip, a completed trip followed by a deleted
        // one, and a completed trip followed by a last one.
        Rit[][] situaties = {{}, {rit("06:00", null, 10.0)}, {rit("06:00", "06:30", 10.0), verwijderd},
                {rit("06:00", "06:30", 10.0), gesloten}};
        // Columns follow knoppen: load, unload, close, reopen. In the second situation only
        // unloading is shown. Close appears when a completed trip exists and the waybill is not
        // closed, and reopen appears only once it is closed.
        int[][] verwacht = {
                {View.VISIBLE, View.INVISIBLE, View.GONE, View.GONE},
                {View.INVISIBLE, View.VISIBLE, View.GONE, View.GONE},
                {View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.GONE},
                {View.INVISIBLE, View.INVISIBLE, View.GONE, View.VISIBLE}};
        for (int i = 0; i < situaties.length; i++) {
            open(situaties[i]);
            for (int k = 0; k < knoppen.length; k++) {
                // The message names the situation and button index, so a failing case can be found
                // quickly.
                assertEquals("situatie " + i + ", knop " + k, verwacht[i][k], zichtbaarheid(knoppen[k]));
            }
        }
    }

    @Test
    public void alleenEenVerseEnNauwkeurigeLocatieTelt() {
        open();
        // A fix three minutes old is not used, even though its accuracy is 5.
        locatie(50.0, 5, 3 * 60 * 1000);
        activity.findViewById(R.id.vrachbrief_laden_button).performClick();
        kiesTijd(7, 0);
        vulIn("1");
        // An empty note is accepted for a new trip.
        vulIn("");
        assertFalse(opgeslagen().get(0).hasLaadLocation());

        locatie(51.0, 30, 0);
        // The later fix with accuracy 50 does not replace the earlier one with accuracy 30, so
        // unloading stores latitude 51.0.
        locatie(52.0, 50, 0);
        activity.findViewById(R.id.vrachbrief_lossen_button).performClick();
        kiesTijd(7, 30);
        assertEquals(51.0, opgeslagen().get(0).getLosLatitude().get(), 0);
    }
}
