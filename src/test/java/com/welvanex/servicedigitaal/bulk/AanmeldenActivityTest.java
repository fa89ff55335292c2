/*
 * Robolectric tests for the registration screen. Each test fetches a waybill through
 * VrachtbriefcodeActivity from the BackendStub server and opens AanmeldenActivity with the Intent
 * that screen started. It then checks what the screen shows, what is posted and what is stored.
 * Helpers drive the edit screens by clicking a button, filling fields in the started screen and
 * feeding its result back. Driver name and plate come from SettingDao, so tests that need the
 * register button enabled call chauffeurBekend first.
 */
package com.welvanex.servicedigitaal.bulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.welvanex.servicedigitaal.bulk.db.SettingDao;
import com.welvanex.servicedigitaal.bulk.db.VrachtbriefDao;
import com.welvanex.servicedigitaal.bulk.model.Vrachtbrief;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AanmeldenActivityTest extends AppTest {

    /** Haalt de vrachtbrief op en opent aanmelden met het Intent van VrachtbriefcodeActivity. */
    AanmeldenActivity opgehaald(String klantcode, String vrachtbriefcode) throws Exception {
        final VrachtbriefcodeActivity code = Robolectric.setupActivity(VrachtbriefcodeActivity.class);
        VrachtbriefcodeActivityTest.ophalen(code, klantcode, vrachtbriefcode);
        // The fetch is answered through Volley, so the next activity only shows up once waitFor
        // has pumped the delivered response on the main looper.
        waitFor(() -> shadowOf(code).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the Intent, so the new AanmeldenActivity gets the
        // fetched response extra exactly as the app passes it.
        return Robolectric.buildActivity(AanmeldenActivity.class, shadowOf(code).getNextStartedActivity()).setup().get();
    }

    /** Opent een wijzigscherm via zijn knop, vult de velden (id, tekst, ...) en geeft het resultaat terug. */
    static Activity wijzig(AanmeldenActivity aanmelden, int knop, int opslaan, Object... velden) {
        aanmelden.findViewById(knop).performClick();
        Intent intent = shadowOf(aanmelden).getNextStartedActivity();
        // The screen class is resolved from the Intent's component, so one helper serves the
        // origin, carrier and driver edit screens.
        Activity scherm = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        // velden alternates view id and text, so it needs an even length. For example (idA, "Depot
        // Oost", idB, "Elst") fills two fields, while an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < velden.length; i += 2) {
            ((EditText) scherm.findViewById((Integer) velden[i])).setText((String) velden[i + 1]);
        }
        scherm.findViewById(opslaan).performClick();
        // Saving must finish the screen, or there is no result to hand back.
        assertTrue(scherm.isFinishing());
        // Hands the edit screen's result code and data to AanmeldenActivity's onActivityResult,
        // matched by the original Intent.
        shadowOf(aanmelden).receiveResult(intent, shadowOf(scherm).getResultCode(), shadowOf(scherm).getResultIntent());
        return scherm;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Meldt aan en geeft terug wat de stand-in van de aanmelding bewaarde. */
    JSONObject aanmelden(final AanmeldenActivity activity) throws Exception {
        activity.findViewById(R.id.aanmeldenButton).performClick();
        // The list screen is started only after a successful registration, so its Intent marks the
        // end of the request.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Takes the first stored waybill, which in these tests is the only one.
        Vrachtbrief vrachtbrief = new VrachtbriefDao().getAll(db).get(0);
        // Reads back from the stub what the app posted, addressed by client code, waybill code and
        // the hash the app saved.
        return backend("GET", "/vrachtbrief/" + vrachtbrief.klantcode + "/" + vrachtbrief.vrachtbriefcode + "/" + vrachtbrief.hash, null);
    }

    static String tekst(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Driver name and plate stored as settings make the register button enabled; without them it
     * starts disabled.
     */
    void chauffeurBekend() {
        new SettingDao().setValue(db, "chauffeur_naam", "Piet");
        new SettingDao().setValue(db, "kenteken", "AB-12-CD");
    }

    @Test
    public void aanmeldenSlaatOpStartPdfEnGaatNaarLijst() throws Exception {
        chauffeurBekend();
        AanmeldenActivity activity = opgehaald("ZWD", "1001");
        assertEquals("Zandwinning De Waal\nWaalbandijk 12\n6669 MB Dodewaard", tekst(activity, R.id.herkomstText));
        assertEquals("Transport Jansen BV\nIndustrieweg 4\n6851 AB Huissen\n123456VIHB", tekst(activity, R.id.vervoerderText));
        assertEquals("Piet\nAB-12-CD", tekst(activity, R.id.chauffeurText));

        JSONObject aanmelding = aanmelden(activity);
        assertEquals("Piet", aanmelding.getString("chauffeurNaam"));
        assertEquals("AB-12-CD", aanmelding.getString("kenteken"));
        assertEquals("Zandwinning De Waal", aanmelding.getJSONObject("locatieVanHerkomst").getString("naam"));

        Intent lijst = shadowOf(activity).getNextStartedActivity();
        assertEquals(VrachtbrievenActivity.class.getName(), lijst.getComponent().getClassName());
        // CLEAR_TOP makes the list close the fetch and register screens above an existing list
        // instance.
        assertTrue((lijst.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        Vrachtbrief vrachtbrief = new VrachtbriefDao().getAll(db).get(0);
        assertEquals(aanmelding.getString("hash"), vrachtbrief.hash);
        assertEquals("Havenweg 3", vrachtbrief.ontvanger.adres);
        assertEquals("ton", vrachtbrief.eenheid);
        // Registering also starts the pdf download in the backend service, keyed by the saved
        // hash.
        Intent pdf = nextService();
        assertEquals("downloadpdf", pdf.getStringExtra("type"));
        assertEquals(vrachtbrief.hash, pdf.getStringExtra("hash"));
    }

    @Test
    public void mislukteAanmeldingToontMeldingEnKanOpnieuw() throws Exception {
        chauffeurBekend();
        final AanmeldenActivity activity = opgehaald("ZWD", "1001");

        // Een opgehaalde vrachtbrief zonder afzender geeft niets om op te slaan
        JSONObject zonderAfzender = new JSONObject(activity.getIntent().getStringExtra("response"));
        zonderAfzender.remove("afzender");
        Intent intent = new Intent(activity.getIntent()).putExtra("response", zonderAfzender.toString());
        final AanmeldenActivity onvolledig = Robolectric.buildActivity(AanmeldenActivity.class, intent).setup().get();
        onvolledig.findViewById(R.id.aanmeldenButton).performClick();
        // A failure while building the request must give the error popup and the button back, and
        // must not navigate anywhere.
        waitFor(() -> onvolledig.findViewById(R.id.aanmeldenButton).isEnabled());
        assertEquals("Er is iets misgegaan, probeer het later nog eens.", VrachtbriefcodeActivityTest.popup());
        assertEquals(null, shadowOf(onvolledig).getNextStartedActivity());

        // With the stub stopped, the second registration fails on the network instead.
        backend.stop(0);
        activity.findViewById(R.id.aanmeldenButton).performClick();
        // The button stays disabled while the request is in flight.
        assertFalse(activity.findViewById(R.id.aanmeldenButton).isEnabled());
        waitFor(() -> activity.findViewById(R.id.aanmeldenButton).isEnabled());
        assertEquals("Er is iets misgegaan, probeer het later nog eens.", VrachtbriefcodeActivityTest.popup());
        assertTrue(new VrachtbriefDao().getAll(db).isEmpty());
    }

    @Test
    public void sluitenTijdensAanmeldenGeeftGeenFout() throws Exception {
        chauffeurBekend();
        ActivityController<AanmeldenActivity> controller = Robolectric.buildActivity(AanmeldenActivity.class,
                opgehaald("ZWD", "1001").getIntent()).setup();
        controller.get().findViewById(R.id.aanmeldenButton).performClick();
        // Waits until the response is queued on the main looper but not yet delivered, so the
        // activity is destroyed while the response is still pending.
        waitForPosted();
        controller.pause().stop().destroy();
        // Delivering the pending response after destroy must neither throw nor save the waybill.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new VrachtbriefDao().getAll(db).isEmpty());
    }

    @Test
    public void gewijzigdeHerkomstWordtGetoondEnMeegestuurd() throws Exception {
        chauffeurBekend();
        AanmeldenActivity activity = opgehaald("ZWD", "1001");
        Activity scherm = wijzig(activity, R.id.herkomstWijzigenButton, R.id.herkomstOpslaanButton,
                R.id.herkomstNaamEditText, "Depot Oost", R.id.herkomstPlaatsEditText, "Elst");
        assertEquals("Waalbandijk 12", tekst(scherm, R.id.herkomstAdresEditText));
        assertEquals("Depot Oost\nWaalbandijk 12\n6669 MB Elst", tekst(activity, R.id.herkomstText));

        JSONObject herkomst = aanmelden(activity).getJSONObject("locatieVanHerkomst");
        assertEquals("Depot Oost", herkomst.getString("naam"));
        assertEquals("6669 MB", herkomst.getString("postcode"));
        assertEquals("Elst", herkomst.getString("plaats"));
    }

    @Test
    public void gewijzigdeVervoerderWordtGetoondEnMeegestuurd() throws Exception {
        chauffeurBekend();
        AanmeldenActivity activity = opgehaald("GRB", "2002");
        wijzig(activity, R.id.vervoerderWijzigenButton, R.id.vervoerderOpslaanButton,
                R.id.vervoerderNaamEditText, "Bakker Transport", R.id.vervoerderVihbNummerEditText, "999VIHB");
        assertEquals("Bakker Transport\nDorpsstraat 21\n4021 XS Maurik\n999VIHB", tekst(activity, R.id.vervoerderText));

        JSONObject aanmelding = aanmelden(activity);
        assertEquals("Bakker Transport", aanmelding.getJSONObject("vervoerder").getString("naam"));
        assertEquals("999VIHB", aanmelding.getJSONObject("vervoerder").getString("vihbNummer"));
        assertEquals("Grondbank Betuwe", aanmelding.getJSONObject("locatieVanHerkomst").getString("naam"));
    }

    @Test
    public void chauffeurEnKentekenMakenAanmeldenMogelijk() throws Exception {
        AanmeldenActivity activity = opgehaald("ZWD", "1001");
        assertFalse(activity.findViewById(R.id.aanmeldenButton).isEnabled());

        wijzig(activity, R.id.chauffeurWijzigenButton, R.id.chauffeurOpslaanButton,
                R.id.chauffeurEditText, "Klaas", R.id.kentekenEditText, "12-ABC-3");
        assertEquals("Klaas\n12-ABC-3", tekst(activity, R.id.chauffeurText));
        assertTrue(activity.findViewById(R.id.aanmeldenButton).isEnabled());
        // The driver screen also stores the values as settings, and the next test step reads them
        // back.
        assertEquals("12-ABC-3", new SettingDao().getValue(db, "kenteken").get());

        // Reopening the screen without filling any fields shows the stored name and saves it
        // unchanged.
        Activity opnieuw = wijzig(activity, R.id.chauffeurWijzigenButton, R.id.chauffeurOpslaanButton);
        assertEquals("Klaas", tekst(opnieuw, R.id.chauffeurEditText));

        JSONObject aanmelding = aanmelden(activity);
        assertEquals("Klaas", aanmelding.getString("chauffeurNaam"));
        assertEquals("12-ABC-3", aanmelding.getString("kenteken"));
    }

    @Test
    public void wijzigenAlleenWaarDeBackendHetToestaat() throws Exception {
        AanmeldenActivity activity = opgehaald("GRB", "2002");
        // The fetched response for this waybill lets the carrier be edited but not the origin.
        assertFalse(activity.findViewById(R.id.herkomstWijzigenButton).isEnabled());
        assertTrue(activity.findViewById(R.id.vervoerderWijzigenButton).isEnabled());
    }
}
