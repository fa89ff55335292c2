/*
 * Lets the user enter a customer code and a waybill code, fetches that waybill as JSON from the
 * server, and on success opens AanmeldenActivity with the raw response and both codes. The
 * customer code of the last successful lookup is stored in the setting table and filled in on the
 * next visit, with focus moved to the waybill field. The button stays disabled while a request
 * runs and is re-enabled only by the error listener. The database and request queue opened in
 * onCreate are released in onDestroy, which cancels requests tagged with this activity before
 * closing the database.
 */
package com.welvanex.servicedigitaal.bulk;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.welvanex.servicedigitaal.bulk.db.DBHelper;
import com.welvanex.servicedigitaal.bulk.db.SettingDao;
import com.welvanex.servicedigitaal.bulk.util.Optional;

import org.json.JSONObject;

public class VrachtbriefcodeActivity extends AppCompatActivity {

    SQLiteDatabase writeDb;
    SettingDao settingDao;
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vrachtbriefcode);

        final Button button = (Button) findViewById(R.id.ophalenButton);
        final EditText klantcodeText = (EditText) findViewById(R.id.klantcodeText);
        final EditText vrachtbriefcodeText = (EditText) findViewById(R.id.vrachtbriefcodeText);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling before the request stops repeated taps from queueing duplicate
                // lookups; on success it stays disabled because the next screen is started.
                button.setEnabled(false);
                doRequest(klantcodeText.getText().toString(), vrachtbriefcodeText.getText().toString());
            }
        });


        // onthoudt laatste gebruikte klantcode

        this.settingDao = new SettingDao();
        // Kept open for the activity's whole life because the response listener writes the
        // customer code into it after the request returns.
        this.writeDb = new DBHelper(this).getWritableDatabase();
        // One queue for this screen, stopped in onDestroy.
        this.queue = Volley.newRequestQueue(this);
        // Same key that onResponse writes, so only a code that led to a successful lookup is ever
        // prefilled.
        Optional<String> previousKlantcode = this.settingDao.getValue(writeDb, "klantcode");
        if (previousKlantcode.isPresent()) {
            klantcodeText.setText(previousKlantcode.get());
            vrachtbriefcodeText.requestFocus();
        }

        // All caps input

        InputFilter[] editFilters = klantcodeText.getFilters();
        // Existing filters are copied and AllCaps is appended, so filters already set on the field
        // stay active; with one existing filter the new array has length 2 and AllCaps sits at
        // index 1.
        InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
        System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
        newFilters[editFilters.length] = new InputFilter.AllCaps();
        klantcodeText.setFilters(newFilters);
    }

    @Override
    protected void onDestroy() {
        // A lookup still underway is cancelled first, so its listener never writes to the closed
        // database.
        this.queue.cancelAll(this);
        this.queue.stop();
        this.writeDb.close();
        super.onDestroy();
    }

    protected void doRequest(final String klantcode, final String vrachtbriefcode) {
        // Uri.encode escapes each code, so a space or slash in the input cannot add path segments;
        // for example "AB 1" becomes "AB%201".
        String url = Config.baseUrl + "/vrachtbrief/" + Uri.encode(klantcode) + "/" + Uri.encode(vrachtbriefcode);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // Saved only here, after a successful response, so a customer code the server
                // rejected is never remembered.
                settingDao.setValue(writeDb, "klantcode", klantcode);

                Intent intent = new Intent(VrachtbriefcodeActivity.this, AanmeldenActivity.class);
                // The JSON is passed as a string because JSONObject is neither Parcelable nor
                // Serializable and cannot go into an Intent extra directly.
                intent.putExtra("response", response.toString());
                intent.putExtra("klantcode", klantcode);
                intent.putExtra("vrachtbriefcode", vrachtbriefcode);
                startActivity(intent);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                ((Button) findViewById(R.id.ophalenButton)).setEnabled(true);

                // networkResponse is null when no HTTP answer arrived, such as on a timeout or
                // without a connection, so it is checked before the status; only a 404 is reported
                // as a wrong code, everything else gets the generic message.
                if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                    showPopup("De code is onjuist.");
                } else {
                    showPopup("Er is iets misgegaan, probeer het later nog eens.");
                }
            }
        });
        // The tag is what lets cancelAll(this) in onDestroy find and cancel this request.
        request.setTag(this);
        queue.add(request);
    }

    protected void showPopup(String error) {
        new AlertDialog.Builder(this)
                .setTitle("Fout")
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Left empty because a positive button of an AlertDialog dismisses the dialog
                    // on its own.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
