/*
 * Registers a vrachtbrief with the backend after showing its origin location, carrier and driver
 * details, and lets the user change each of them first. The earlier backend reply arrives as a
 * JSON string in the Intent and fills the origin and carrier blocks. The driver block is read from
 * stored settings. Three editor activities return through onActivityResult (request codes 1, 2 and
 * 3); the origin and carrier editors set an override flag, so later refreshes and the POST use the
 * edited values. A successful POST saves a Vrachtbrief built from both replies, starts a PDF
 * download through BackendService and returns to the vrachtbrieven list. The database and request
 * queue are opened in onCreate and released in onDestroy, and fillChauffeur needs both to exist
 * before it runs.
 */
package com.welvanex.servicedigitaal.bulk;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.welvanex.servicedigitaal.bulk.db.DBHelper;
import com.welvanex.servicedigitaal.bulk.db.SettingDao;
import com.welvanex.servicedigitaal.bulk.db.VrachtbriefDao;
import com.welvanex.servicedigitaal.bulk.model.Vrachtbrief;
import com.welvanex.servicedigitaal.bulk.util.Optional;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AanmeldenActivity extends AppCompatActivity {

    /**
     * Read from the Intent extras; used both as path segments of the POST URL and as fields of the
     * stored Vrachtbrief.
     */
    String klantcode;
    String vrachtbriefcode;
    /**
     * The parsed "response" extra. If parsing fails it stays an empty object, so every later
     * lookup throws and each fill method clears its text instead of showing values.
     */
    JSONObject responseJson;

    /**
     * Becomes true once the origin editor returns RESULT_OK. From then on the herkomst fields are
     * the source of truth, both for display and for the POST body.
     */
    boolean herkomstOverride;

    String herkomstNaam;
    String herkomstAdres;
    String herkomstPostcode;
    String herkomstPlaats;

    /**
     * Same role as herkomstOverride, for the carrier fields and request code 2.
     */
    boolean vervoerderOverride;

    String vervoerderNaam;
    String vervoerderAdres;
    String vervoerderPostcode;
    String vervoerderPlaats;
    String vervoerderVihbNummer;

    SettingDao settingDao;
    VrachtbriefDao vrachtbriefDao;

    /**
     * Shared by the settings reads and the vrachtbrief save. Closed in onDestroy, so every use
     * must happen while the activity is alive.
     */
    SQLiteDatabase writeDb;
    RequestQueue queue;

    /**
     * True from the press on aanmelden until its error, so fillChauffeur does not enable the
     * button while the POST is still underway.
     */
    boolean aanmeldenBezig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aanmelden);

        Intent intent = getIntent();

        klantcode = intent.getStringExtra("klantcode");
        vrachtbriefcode = intent.getStringExtra("vrachtbriefcode");

        String response = intent.getStringExtra("response");

        // Assigned before the try so responseJson is never null, even when parsing throws.
        responseJson = new JSONObject();
        try {
            responseJson = new JSONObject(response);
        } catch (JSONException e) {
            Log.e(getClass().getName(), "Error parsing JSON", e);
        }

        // These two need only responseJson. fillChauffeur has to wait until settingDao and writeDb
        // exist.
        fillLocatieVanHerkomst();
        fillVervoerder();

        settingDao = new SettingDao();
        vrachtbriefDao = new VrachtbriefDao();
        writeDb = new DBHelper(this).getWritableDatabase();
        // One queue for this screen, stopped in onDestroy.
        queue = Volley.newRequestQueue(this);
        fillChauffeur();

        final Button herkomstWijzigenButton = (Button) findViewById(R.id.herkomstWijzigenButton);
        herkomstWijzigenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current values prefill the editor; its result lands in onActivityResult case
                // 1.
                Intent intent = new Intent(AanmeldenActivity.this, LokatieVanHerkomstWijzigenActivity.class);
                intent.putExtra("naam", herkomstNaam);
                intent.putExtra("adres", herkomstAdres);
                intent.putExtra("postcode", herkomstPostcode);
                intent.putExtra("plaats", herkomstPlaats);
                startActivityForResult(intent, 1);
            }
        });

        final Button vervoerderWijzigenButton = (Button) findViewById(R.id.vervoerderWijzigenButton);
        vervoerderWijzigenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AanmeldenActivity.this, VervoerderWijzigenActivity.class);
                intent.putExtra("naam", vervoerderNaam);
                intent.putExtra("adres", vervoerderAdres);
                intent.putExtra("postcode", vervoerderPostcode);
                intent.putExtra("plaats", vervoerderPlaats);
                intent.putExtra("vihb", vervoerderVihbNummer);
                startActivityForResult(intent, 2);
            }
        });

        final Button chauffeurWijzigenButton = (Button) findViewById(R.id.chauffeurWijzigenButton);
        chauffeurWijzigenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AanmeldenActivity.this, ChauffeurWijzigenActivity.class);
                // No extras are passed. On RESULT_OK, case 3 only rereads chauffeur_naam and
                // kenteken from the settings.
                startActivityForResult(intent, 3);
            }
        });

        final Button aanmeldenButton = (Button) findViewById(R.id.aanmeldenButton);
        aanmeldenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before sending to prevent a second POST. Only a failure enables it
                // again; on success the screen is left.
                aanmeldenButton.setEnabled(false);
                aanmeldenBezig = true;
                aanmelden();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // An aanmelding still underway is cancelled first, so its listener never writes to the
        // closed database.
        queue.cancelAll(this);
        // Stopped after cancelAll, so no queued request is dispatched once the database below is
        // closed.
        queue.stop();
        writeDb.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code leaves all fields and override flags unchanged, so a cancelled
        // editor keeps the previous values.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The flag is set before the fill call so that fillLocatieVanHerkomst shows
                    // the returned values instead of reloading them from responseJson.
                    herkomstOverride = true;
                    herkomstNaam = data.getStringExtra("naam");
                    herkomstAdres = data.getStringExtra("adres");
                    herkomstPostcode = data.getStringExtra("postcode");
                    herkomstPlaats = data.getStringExtra("plaats");

                    fillLocatieVanHerkomst();
                    break;

                case 2:
                    vervoerderOverride = true;
                    vervoerderNaam = data.getStringExtra("naam");
                    vervoerderAdres = data.getStringExtra("adres");
                    vervoerderPostcode = data.getStringExtra("postcode");
                    vervoerderPlaats = data.getStringExtra("plaats");
                    vervoerderVihbNummer = data.getStringExtra("vihb");

                    fillVervoerder();
                    break;

                case 3:
                    fillChauffeur();
                    break;

                default:
                    break;
            }
        }
    }

    protected void fillLocatieVanHerkomst() {
        final TextView herkomstText = (TextView) findViewById(R.id.herkomstText);
        final Button herkomstWijzigenButton = (Button) findViewById(R.id.herkomstWijzigenButton);

        // Without an override the fields are reloaded from the response on every call. With an
        // override the JSON is skipped, and the button keeps whatever enabled state it already
        // had.
        if (! herkomstOverride) {
            try {
                JSONObject herkomst = responseJson.getJSONObject("locatieVanHerkomst");

                herkomstNaam = herkomst.getString("naam");
                herkomstAdres = herkomst.getString("adres");
                herkomstPostcode = herkomst.getString("postcode");
                herkomstPlaats = herkomst.getString("plaats");

                // A missing or non-boolean flag throws here, after the four fields are already
                // assigned. The catch then clears the text and leaves the button's enabled state
                // as it was.
                herkomstWijzigenButton.setEnabled(responseJson.getBoolean("magLocatieVanHerkomstWijzigen"));
            } catch (JSONException e) {
                Log.e(getClass().getName(), "Error parsing locatieVanHerkomst", e);
                // Returning before the display step keeps partially parsed or unset fields off the
                // screen.
                herkomstText.setText("");
                return;
            }
        }

        // Shows three lines: naam, adres, then postcode and plaats joined by a space, for example
        // "1234 AB" and "Plaats" become "1234 AB Plaats".
        herkomstText.setText(herkomstNaam + "\n" +
                herkomstAdres + "\n" +
                herkomstPostcode + " " + herkomstPlaats
        );
    }

    protected void fillVervoerder() {
        final TextView vervoerderText = (TextView) findViewById(R.id.vervoerderText);
        final Button vervoerderWijzigenButton = (Button) findViewById(R.id.vervoerderWijzigenButton);

        if (! vervoerderOverride) {

            try {
                JSONObject vervoerder = responseJson.getJSONObject("vervoerder");

                vervoerderNaam = vervoerder.getString("naam");
                vervoerderAdres = vervoerder.getString("adres");
                vervoerderPostcode = vervoerder.getString("postcode");
                vervoerderPlaats = vervoerder.getString("plaats");
                vervoerderVihbNummer = vervoerder.getString("vihbNummer");

                // As for herkomst, a failure here happens after all five fields are assigned, and
                // the catch only clears the text.
                vervoerderWijzigenButton.setEnabled(responseJson.getBoolean("magVervoerderWijzigen"));
            } catch (JSONException e) {
                Log.e(getClass().getName(), "Error parsing vervoerder", e);
                vervoerderText.setText("");
                return;
            }
        }

        // Shows four lines; the last one is the vihbNummer on its own.
        vervoerderText.setText(vervoerderNaam + "\n" +
                vervoerderAdres + "\n" +
                vervoerderPostcode + " " + vervoerderPlaats + "\n" +
                vervoerderVihbNummer
        );
    }

    protected void fillChauffeur() {
        // Chauffeur
        final Optional<String> chauffeurNaam = settingDao.getValue(writeDb, "chauffeur_naam");
        final Optional<String> kenteken = settingDao.getValue(writeDb, "kenteken");

        TextView chauffeurText = (TextView) findViewById(R.id.chauffeurText);
        Button aanmeldenButton = (Button) findViewById(R.id.aanmeldenButton);

        // The newline is added only when both parts exist. Only a name gives "naam", both give
        // "naam\nkenteken", and neither gives an empty text.
        String text = "";

        if (chauffeurNaam.isPresent()) {
            text += chauffeurNaam.get();
        }

        if (chauffeurNaam.isPresent() && kenteken.isPresent()) {
            text += "\n";
        }

        if (kenteken.isPresent()) {
            text += kenteken.get();
        }

        chauffeurText.setText(text);
        // Aanmelden is possible only when both chauffeur name and kenteken are set, and no
        // aanmelding is underway.
        aanmeldenButton.setEnabled(!aanmeldenBezig && chauffeurNaam.isPresent() && kenteken.isPresent());
    }

    protected void aanmelden() {
        // Both codes are appended as path segments after the base URL, for example base +
        // "/vrachtbrief/" + klantcode + "/" + vrachtbriefcode.
        String url = Config.baseUrl + "/vrachtbrief/" + klantcode + "/" + vrachtbriefcode;

        JSONObject body = new JSONObject();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The pattern gives second precision with a literal Z. The time zone set on the next line
        // makes the formatted value UTC whatever the device zone is.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);

        // The same millisecond value is passed to getVrachtbrief on success, so the stored
        // vrachtbrief carries the instant that was sent.
        long dateTime = System.currentTimeMillis();
        String gmtTime = df.format(new Date(dateTime));

        try {
            body.put("lokaleDatumTijd", gmtTime);

            // The settings are read again at send time, not taken from the values fillChauffeur
            // showed. A missing setting just leaves its key out of the body.
            Optional<String> chauffeurNaam = settingDao.getValue(writeDb, "chauffeur_naam");
            if (chauffeurNaam.isPresent()) {
                body.put("chauffeurNaam", chauffeurNaam.get());
            }

            Optional<String> kenteken = settingDao.getValue(writeDb, "kenteken");
            if (kenteken.isPresent()) {
                body.put("kenteken", kenteken.get());
            }

            // Origin and carrier are sent only when edited. Otherwise the body has no such keys.
            if (herkomstOverride) {
                JSONObject herkomst = new JSONObject();
                herkomst.put("naam", herkomstNaam);
                herkomst.put("adres", herkomstAdres);
                herkomst.put("postcode", herkomstPostcode);
                herkomst.put("plaats", herkomstPlaats);

                body.put("locatieVanHerkomst", herkomst);
            }

            if (vervoerderOverride) {
                JSONObject vervoerder = new JSONObject();
                vervoerder.put("naam", vervoerderNaam);
                vervoerder.put("adres", vervoerderAdres);
                vervoerder.put("postcode", vervoerderPostcode);
                vervoerder.put("plaats", vervoerderPlaats);
                vervoerder.put("vihbNummer", vervoerderVihbNummer);

                body.put("vervoerder", vervoerder);
            }
        } catch (JSONException e) {
            // After a JSON error the request is still sent, with whatever keys were added before
            // the failure.
            Log.e(getClass().getName(), "Error creating JSON body", e);
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Combines the hash from this reply with afzender, ontvanger, categorie and
                // eenheid from the earlier responseJson.
                Vrachtbrief vrachtbrief = getVrachtbrief(dateTime, response);
                // Without all its keys there is no vrachtbrief to store: handled as a failure.
                if (vrachtbrief == null) {
                    aanmeldenBezig = false;
                    ((Button) findViewById(R.id.aanmeldenButton)).setEnabled(true);
                    showPopup("Er is iets misgegaan, probeer het later nog eens.");
                    return;
                }
                // Saved before the service start and navigation, so the list screen can find the
                // new entry.
                vrachtbriefDao.save(writeDb, vrachtbrief);

                // Fetch PDF
                Intent i = new Intent(AanmeldenActivity.this, BackendService.class);
                // The service receives only the download type and the hash.
                i.putExtra(BackendService.TYPE_FIELD, BackendService.TYPE_DOWNLOADPDF);
                i.putExtra(BackendService.HASH_FIELD, vrachtbrief.hash);
                AanmeldenActivity.this.startService(i);

                Intent vrachtbrievenIntent = new Intent(AanmeldenActivity.this, VrachtbrievenActivity.class);
                // With CLEAR_TOP, if a VrachtbrievenActivity is already in the task, the
                // activities above it are finished, this one included, which leads to onDestroy.
                vrachtbrievenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(vrachtbrievenIntent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Enable the button so that they can retry if they like
                aanmeldenBezig = false;
                Button aanmeldenButton = (Button) findViewById(R.id.aanmeldenButton);
                aanmeldenButton.setEnabled(true);

                // networkResponse is null when no HTTP reply arrived, for example on a timeout. In
                // that case nothing is logged and only the popup is shown.
                if (error.networkResponse != null) {
                    Log.w(getClass().getName(), "Response code: " + error.networkResponse.statusCode);

                    if (error.networkResponse.data != null) {
                        // The body bytes are decoded with the platform default charset, for the
                        // log only.
                        Log.w(getClass().getName(), "Response body: " + new String(error.networkResponse.data));
                    }
                }

                showPopup("Er is iets misgegaan, probeer het later nog eens.");
            }
        });

        // Tagging with the activity lets cancelAll(this) in onDestroy find this request.
        request.setTag(this);
        queue.add(request);
    }

    protected Vrachtbrief getVrachtbrief(long dateTime, JSONObject aanmeldResponse) {
        Vrachtbrief vrachtbrief = null;
        try {
            // All of afzender, ontvanger, categorie, eenheid and the reply's hash are required. If
            // any is missing, the catch leaves vrachtbrief null and the caller treats it as a
            // failure.
            JSONObject afzender = responseJson.getJSONObject("afzender");
            JSONObject ontvanger = responseJson.getJSONObject("ontvanger");
            vrachtbrief = new Vrachtbrief(
                    aanmeldResponse.getString("hash"),
                    dateTime,
                    klantcode,
                    vrachtbriefcode,
                    new Vrachtbrief.SimpleAddress(
                            afzender.getString("adres"),
                            afzender.getString("plaats")
                    ),
                    new Vrachtbrief.SimpleAddress(
                            ontvanger.getString("adres"),
                            ontvanger.getString("plaats")
                    ),
                    responseJson.getString("categorie"),
                    responseJson.getString("eenheid")
            );
        } catch (JSONException e) {
            Log.e(getClass().getName(), "Error when creating Vrachtbrief", e);
        }

        return vrachtbrief;
    }

    /**
     * Used for every failure in this screen. The OK listener is empty because the dialog closes
     * itself when its button is pressed.
     */
    protected void showPopup(String error) {
        new AlertDialog.Builder(this)
                .setTitle("Fout")
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
