package com.welvanex.servicedigitaal.bulk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvanex.servicedigitaal.bulk.model.Vrachtbrief;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class VrachtbrievenActivityTest extends AppTest {

    @Test
    public void lijstNieuwsteEerstEnRijOpentVrachtbrief() throws Exception {
        aangemeld("ZWD", "1001", 1000);
        Vrachtbrief nieuwste = aangemeld("GRB", "2002", 2000);
        ActivityController<VrachtbrievenActivity> controller = Robolectric.buildActivity(VrachtbrievenActivity.class).setup();
        VrachtbrievenActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.vrachtbrieven_list);

        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("GRB-2002", ((TextView) row.findViewById(R.id.vrachtbrief_item_nummer)).getText().toString());
        assertEquals("Waalbandijk 12, Dodewaard", ((TextView) row.findViewById(R.id.vrachtbrief_item_afzender)).getText().toString());
        assertEquals("Havenweg 3, Nijmegen", ((TextView) row.findViewById(R.id.vrachtbrief_item_ontvanger)).getText().toString());

        row.findViewById(R.id.vrachtbrief_item_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VrachtbriefActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(nieuwste.hash, intent.getStringExtra("vrachtbriefHash"));

        // Bij terugkeer naar het scherm is de lijst bijgewerkt
        aangemeld("KGR", "3003", 3000);
        controller.pause().resume();
        assertEquals(3, ((ListView) activity.findViewById(R.id.vrachtbrieven_list)).getAdapter().getCount());
    }

    @Test
    public void nieuweVrachtbriefOpentCodeScherm() {
        VrachtbrievenActivity activity = Robolectric.setupActivity(VrachtbrievenActivity.class);
        activity.findViewById(R.id.vrachtbrief_nieuw_button).performClick();
        assertEquals(VrachtbriefcodeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
