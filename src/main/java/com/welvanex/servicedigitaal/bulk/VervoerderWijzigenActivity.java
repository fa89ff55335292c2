package com.welvanex.servicedigitaal.bulk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Activity waarmee de gegevens van de vervoerder bewerkt kunnen worden
 */
public class VervoerderWijzigenActivity extends AppCompatActivity {

    /**
     * Deze activity wordt gestart met velden in te vullen met de oude waardes (indien beschikbaar)
     * Na het aanpassen & drukken op 'opslaan' worden de nieuwe waardes teruggestuurd als resultaat.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vervoerder_wijzigen);

        // velden met huidige data invullen
        Intent intent = getIntent();

        final EditText naam = (EditText) findViewById(R.id.vervoerderNaamEditText);
        final EditText adres = (EditText) findViewById(R.id.vervoerderAdresEditText);
        final EditText postcode = (EditText) findViewById(R.id.vervoerderPostcodeEditText);
        final EditText plaats = (EditText) findViewById(R.id.vervoerderPlaatsEditText);
        final EditText vihb = (EditText) findViewById(R.id.vervoerderVihbNummerEditText);
        Button opslaan = (Button) findViewById(R.id.vervoerderOpslaanButton);

        // A missing extra gives null, which leaves the field empty. The keys match those of the
        // result below, including "vihb".
        naam.setText(intent.getStringExtra("naam"));
        adres.setText(intent.getStringExtra("adres"));
        postcode.setText(intent.getStringExtra("postcode"));
        plaats.setText(intent.getStringExtra("plaats"));
        vihb.setText(intent.getStringExtra("vihb"));

        opslaan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resultaat terugsturen
                Intent resultIntent = new Intent();
                // All five values are returned as strings, possibly empty, with no validation.
                // Leaving without pressing the button returns RESULT_CANCELED, and the caller's
                // data is unchanged.
                resultIntent.putExtra("naam", naam.getText().toString());
                resultIntent.putExtra("adres", adres.getText().toString());
                resultIntent.putExtra("postcode", postcode.getText().toString());
                resultIntent.putExtra("plaats", plaats.getText().toString());
                resultIntent.putExtra("vihb", vihb.getText().toString());
                VervoerderWijzigenActivity.this.setResult(RESULT_OK, resultIntent);
                VervoerderWijzigenActivity.this.finish();
            }
        });
    }

}
