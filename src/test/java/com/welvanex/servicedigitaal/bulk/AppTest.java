/*
 * Base class for the Robolectric tests. Before each test it starts a BackendStub HTTP server
 * loaded from stubs/vrachtbrieven.json, points Config.baseUrl at it and opens the app's database.
 * After each test it stops the server and closes the database. Its helpers pump the main looper
 * until Volley responses arrive, call the stub directly to prepare or inspect state, and read the
 * services the app started.
 */
package com.welvanex.servicedigitaal.bulk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.welvanex.servicedigitaal.bulk.db.DBHelper;
import com.welvanex.servicedigitaal.bulk.db.VrachtbriefDao;
import com.welvanex.servicedigitaal.bulk.model.Vrachtbrief;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

/**
 * Gedeelde basis: elke test krijgt een eigen backend stand-in op 127.0.0.1, waar Config.baseUrl
 * naar wijst.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Tests may stop the server early to make the app's requests fail.
     */
    HttpServer backend;
    Application app;
    SQLiteDatabase db;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back for the base URL.
        backend = BackendStub.start(0, Paths.get("stubs/vrachtbrieven.json"));
        // Config.baseUrl is static, so each test points it at its own server before any request is
        // made.
        Config.baseUrl = "http://127.0.0.1:" + backend.getAddress().getPort() + "/api/v1";
        app = RuntimeEnvironment.getApplication();
        db = new DBHelper(app).getWritableDatabase();
    }

    @After
    public void stopBackend() {
        backend.stop(0);
        db.close();
    }

    /** Laat de main looper lopen tot de conditie klopt, zodat Volley's antwoorden aankomen. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds. Each round first runs the tasks queued on the
        // main looper, where Volley posts its responses.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("Timeout");
    }

    /** Wacht tot een antwoord klaarstaat op de main looper, zonder het af te leveren. */
    static void waitForPosted() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // A main looper that is not idle has a task posted that has not run yet.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
        fail("Timeout");
    }

    /** Een aanvraag aan de stand-in zelf, om te zien wat de app stuurde. */
    JSONObject backend(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Config.baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // Any status other than 200 gives null.
        if (connection.getResponseCode() != 200) return null;
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads the body byte by byte until end of stream, then decodes it as UTF-8 JSON.
        for (int b; (b = in.read()) >= 0; ) bytes.write(b);
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Meldt via de stand-in aan en slaat de vrachtbrief op zoals AanmeldenActivity dat doet. */
    Vrachtbrief aangemeld(String klantcode, String vrachtbriefcode, long dateTime) throws Exception {
        // The stub assigns the hash on POST. The waybill is then saved locally with fixed
        // addresses, material and unit, and with the given dateTime.
        String hash = backend("POST", "/vrachtbrief/" + klantcode + "/" + vrachtbriefcode,
                "{\"chauffeurNaam\":\"Piet\",\"kenteken\":\"AB-12-CD\"}").getString("hash");
        Vrachtbrief vrachtbrief = new Vrachtbrief(hash, dateTime, klantcode, vrachtbriefcode,
                new Vrachtbrief.SimpleAddress("Waalbandijk 12", "Dodewaard"),
                new Vrachtbrief.SimpleAddress("Havenweg 3", "Nijmegen"), "Zand", "ton");
        new VrachtbriefDao().save(db, vrachtbrief);
        return vrachtbrief;
    }

    /** Het volgende Intent dat de app met startService startte. */
    Intent nextService() {
        // Consumes the Intent, so repeated calls return the started services in order, and null
        // once none are left.
        return shadowOf(app).getNextStartedService();
    }

    static EditText editText(View view) {
        // Depth-first search that returns the first EditText found, or null if the tree has none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
