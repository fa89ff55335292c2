package com.welvanex.servicedigitaal.bulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class VrachtbriefcodeActivityTest extends AppTest {

    static void ophalen(VrachtbriefcodeActivity activity, String klantcode, String vrachtbriefcode) {
        ((EditText) activity.findViewById(R.id.klantcodeText)).setText(klantcode);
        ((EditText) activity.findViewById(R.id.vrachtbriefcodeText)).setText(vrachtbriefcode);
        activity.findViewById(R.id.ophalenButton).performClick();
    }

    static String popup() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void ophalenOnthoudtKlantcodeEnOpentAanmelden() throws Exception {
        final VrachtbriefcodeActivity activity = Robolectric.setupActivity(VrachtbriefcodeActivity.class);
        ophalen(activity, "zwd", "1001");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AanmeldenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ZWD", intent.getStringExtra("klantcode"));
        assertEquals("1001", intent.getStringExtra("vrachtbriefcode"));
        assertEquals("ton", new JSONObject(intent.getStringExtra("response")).getString("eenheid"));

        VrachtbriefcodeActivity volgende = Robolectric.setupActivity(VrachtbriefcodeActivity.class);
        assertEquals("ZWD", ((EditText) volgende.findViewById(R.id.klantcodeText)).getText().toString());
    }

    @Test
    public void onjuisteCodeEnStoringGevenEenMelding() throws Exception {
        final VrachtbriefcodeActivity activity = Robolectric.setupActivity(VrachtbriefcodeActivity.class);
        ophalen(activity, "ZWD", "9999");
        waitFor(() -> activity.findViewById(R.id.ophalenButton).isEnabled());
        assertEquals("De code is onjuist.", popup());

        backend.stop(0);
        ophalen(activity, "ZWD", "1001");
        assertTrue(!activity.findViewById(R.id.ophalenButton).isEnabled());
        waitFor(() -> activity.findViewById(R.id.ophalenButton).isEnabled());
        assertEquals("Er is iets misgegaan, probeer het later nog eens.", popup());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sluitenTijdensOphalenGeeftGeenFout() throws Exception {
        ActivityController<VrachtbriefcodeActivity> controller = Robolectric.buildActivity(VrachtbriefcodeActivity.class).setup();
        ophalen(controller.get(), "ZWD", "1001");
        waitForPosted();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }
}
