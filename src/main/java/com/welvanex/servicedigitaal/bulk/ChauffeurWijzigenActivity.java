/*
 * Lets the driver edit two settings, chauffeur_naam and kenteken, which are kept through
 * SettingDao in the app database. onCreate opens a writable database and fills both fields with
 * the stored values; the save button writes both back and finishes with RESULT_OK, and onDestroy
 * closes the database.
 */
package com.welvanex.servicedigitaal.bulk;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvanex.servicedigitaal.bulk.db.DBHelper;
import com.welvanex.servicedigitaal.bulk.db.SettingDao;
import com.welvanex.servicedigitaal.bulk.util.Optional;

/**
 * Activity waarmee naam van de chauffeur en kenteken ingevuld kunnen worden
 */
public class ChauffeurWijzigenActivity extends AppCompatActivity {

    SQLiteDatabase writeDb;
    SettingDao settingDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chauffeur_wijzigen);

        settingDao = new SettingDao();
        writeDb = new DBHelper(this).getWritableDatabase();

        // vorige waardes invoeren, indien beschikbaar
        Optional<String> chauffeurNaam = settingDao.getValue(writeDb, "chauffeur_naam");
        Optional<String> kenteken = settingDao.getValue(writeDb, "kenteken");

        final EditText chauffeurEdit = (EditText) findViewById(R.id.chauffeurEditText);
        final EditText kentekenEdit = (EditText) findViewById(R.id.kentekenEditText);

        if (chauffeurNaam.isPresent()) {
            chauffeurEdit.setText(chauffeurNaam.get());
        }

        if (kenteken.isPresent()) {
            kentekenEdit.setText(kenteken.get());
        }

        Button opslaanButton = (Button) findViewById(R.id.chauffeurOpslaanButton);
        opslaanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // waardes opslaan in db
                settingDao.setValue(writeDb, "chauffeur_naam", chauffeurEdit.getText().toString());
                settingDao.setValue(writeDb, "kenteken", kentekenEdit.getText().toString());

                // resultaat terugsturen
                Intent resultIntent = new Intent();
                // The result intent has no extras: the new values live in the database, not in the
                // result.
                ChauffeurWijzigenActivity.this.setResult(RESULT_OK, resultIntent);

                ChauffeurWijzigenActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate, after which the save listener can no longer run.
        writeDb.close();
        super.onDestroy();
    }
}
