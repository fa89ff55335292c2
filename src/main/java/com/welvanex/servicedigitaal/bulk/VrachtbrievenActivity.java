package com.welvanex.servicedigitaal.bulk;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.welvanex.servicedigitaal.bulk.adapters.VrachtbriefAdapter;
import com.welvanex.servicedigitaal.bulk.db.DBHelper;
import com.welvanex.servicedigitaal.bulk.db.VrachtbriefDao;

/**
 * Startscherm: lijst van opgeslagen vrachtbrieven, nieuwste eerst, en een knop om een nieuwe
 * vrachtbrief op te halen.
 */
public class VrachtbrievenActivity extends AppCompatActivity {

    SQLiteDatabase writeDb;
    VrachtbriefDao vrachtbriefDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vrachtbrieven);

        vrachtbriefDao = new VrachtbriefDao();
        writeDb = new DBHelper(this).getWritableDatabase();
    }

    /**
     * De lijst wordt elke keer dat het scherm zichtbaar wordt opnieuw gelezen, zodat een nieuwe
     * aanmelding of een opgeruimde vrachtbrief direct te zien is.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ListView vrachtbrievenList = (ListView) findViewById(R.id.vrachtbrieven_list);
        vrachtbrievenList.setAdapter(new VrachtbriefAdapter(this, R.layout.vrachtbrief_list_item,
                vrachtbriefDao.getAll(writeDb)));
    }

    @Override
    protected void onDestroy() {
        writeDb.close();
        super.onDestroy();
    }

    public void onClickNieuweVrachtbrief(View view) {
        startActivity(new Intent(this, VrachtbriefcodeActivity.class));
    }

    /**
     * De knop van een rij draagt de hash van zijn vrachtbrief als tag.
     */
    public void onClickOpenVrachtbrief(View view) {
        Intent intent = new Intent(this, VrachtbriefActivity.class);
        intent.putExtra("vrachtbriefHash", (String) view.getTag());
        startActivity(intent);
    }
}
