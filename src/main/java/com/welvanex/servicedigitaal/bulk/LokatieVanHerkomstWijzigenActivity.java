/*
 * Edit screen for the origin location's naam, adres, postcode and plaats that stores nothing
 * itself: the values arrive as string extras on the starting intent and are returned as extras
 * with the same names.
 */
package com.welvanex.servicedigitaal.bulk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Activity waarmee de lokatie van herkomst aangepast kan worden
 */
public class LokatieVanHerkomstWijzigenActivity extends AppCompatActivity {

    /**
     * Activity wordt gestart met ingevulde waardes (indien beschikbaar). Als deze worden aangepast en op 'opslaan'
     * wordt gedrukt, worden de nieuwe waardes als resultaat teruggestuurd.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lokatie_van_herkomst_wijzigen);

        Intent intent = getIntent();

        final EditText naam = (EditText) findViewById(R.id.herkomstNaamEditText);
        final EditText adres = (EditText) findViewById(R.id.herkomstAdresEditText);
        final EditText postcode = (EditText) findViewById(R.id.herkomstPostcodeEditText);
        final EditText plaats = (EditText) findViewById(R.id.herkomstPlaatsEditText);
        Button opslaan = (Button) findViewById(R.id.herkomstOpslaanButton);

        // A missing extra is read as null and leaves the field empty.
        naam.setText(intent.getStringExtra("naam"));
        adres.setText(intent.getStringExtra("adres"));
        postcode.setText(intent.getStringExtra("postcode"));
        plaats.setText(intent.getStringExtra("plaats"));

        opslaan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // The result uses the same keys as the input, so the caller can read and write one
                // set of names.
                resultIntent.putExtra("naam", naam.getText().toString());
                resultIntent.putExtra("adres", adres.getText().toString());
                resultIntent.putExtra("postcode", postcode.getText().toString());
                resultIntent.putExtra("plaats", plaats.getText().toString());
                // RESULT_OK is set only here; leaving with back gives the default RESULT_CANCELED
                // and no data.
                LokatieVanHerkomstWijzigenActivity.this.setResult(RESULT_OK, resultIntent);
                LokatieVanHerkomstWijzigenActivity.this.finish();
            }
        });
    }
}
