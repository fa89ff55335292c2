/*
 * Runs the app's background work against the backend: downloading a vrachtbrief PDF, uploading its
 * ritten, checking stored vrachtbrieven for removal and deleting one locally. Work arrives as
 * intents whose TYPE_FIELD extra selects the task, either through startService or from
 * AlarmManager via SDBroadcastReceiver, which forwards the extras unchanged. Each task finds its
 * data by the HASH_FIELD extra, builds a URL from Config.baseUrl plus klantcode, vrachtbriefcode
 * and hash, and adds a Volley request to one queue shared by all service instances. Failed
 * downloads and uploads are rescheduled with a growing delay counted in RETRY_COUNT_FIELD, and an
 * hourly repeating alarm triggers the removal check.
 */
package com.welvanex.servicedigitaal.bulk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.welvanex.servicedigitaal.bulk.db.DBHelper;
import com.welvanex.servicedigitaal.bulk.db.RitDao;
import com.welvanex.servicedigitaal.bulk.db.VrachtbriefDao;
import com.welvanex.servicedigitaal.bulk.file.VrachtbriefPdfDao;
import com.welvanex.servicedigitaal.bulk.model.Rit;
import com.welvanex.servicedigitaal.bulk.model.Vrachtbrief;
import com.welvanex.servicedigitaal.bulk.util.InputStreamRequest;
import com.welvanex.servicedigitaal.bulk.util.Optional;
import com.welvanex.servicedigitaal.bulk.util.OptionalJsonRequest;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService die vrachtbrief data kan uploaden naar backend, pdf bestanden kan downloaden en oude vrachtbrieven
 * kan verwijderen als de backend ze succesvol verwijdert heeft.
 * Dit is een IntentService omdat de backend uploads/downloads kunnen falen!
 * Bij een upload/download failure wordt een herplanning gemaakt van deze operatie, totdat deze succesvol is.
 */
public class BackendService extends IntentService {

    /**
     * Extra keys shared with the intents that SDBroadcastReceiver forwards; RETRY_COUNT_FIELD is
     * absent on a first attempt and is then read as 0.
     */
    public final static String RETRY_COUNT_FIELD = "retrycount";
    public final static String HASH_FIELD = "hash";
    public final static String TYPE_FIELD = "type";

    /**
     * Values of TYPE_FIELD that onHandleIntent dispatches on; a type not listed here is ignored.
     */
    public final static String TYPE_DOWNLOADPDF = "downloadpdf";
    public final static String TYPE_DELETEOLD = "deleteold";
    public final static String TYPE_DELETEVRACHTBRIEF = "deletevrachtbrief";
    public final static String TYPE_UPLOADRITTEN = "uploadritten";
    /**
     * Cap in milliseconds (3,600,000) applied by retryBackoff, so no retry delay grows beyond an
     * hour.
     */
    private static final long MAX_RETRY_INTERVAL = 1000 * 60 * 60; // Max een poging per uur

    /**
     * One queue for every request of the service, for as long as the process lives. The service is
     * destroyed after each intent while its requests are still running, so the queue is not
     * stopped then; it is created once instead of once per intent.
     */
    private static RequestQueue queue;

    /**
     * Also used from the Volley error callbacks to schedule retries, which can run after
     * onHandleIntent has returned.
     */
    private AlarmManager alarmMgr;
    /**
     * Opened in onCreate and closed in onDestroy; every DAO call in the task methods goes through
     * it.
     */
    private SQLiteDatabase writeDb;

    private VrachtbriefDao vrachtbriefDao;
    private RitDao ritDao;
    private VrachtbriefPdfDao vrachtbriefPdfDao;

    public BackendService() {
        super("BackendService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ritDao = new RitDao();
        vrachtbriefDao = new VrachtbriefDao();
        vrachtbriefPdfDao = new VrachtbriefPdfDao();
        writeDb = new DBHelper(this).getWritableDatabase();
        // The application context is passed so the static queue keeps no reference to the service
        // instance that happened to create it.
        if (queue == null) {
            queue = Volley.newRequestQueue(getApplicationContext());
        }

        alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Check if a repeating alarm has been set to check if we have old vrachtbrieven. If not, then set it.
        Intent intent = new Intent(this, SDBroadcastReceiver.class);
        intent.putExtra(TYPE_FIELD, TYPE_DELETEOLD);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only tests for
        // an existing request-code-0 broadcast; onCreate runs on every new start of the service,
        // and without this check each start would re-register the alarm and push its first trigger
        // back another hour.
        boolean alarmSet = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;
        if (!alarmSet) {
            Log.i(getClass().getName(), "Setting repeating alarm");
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            // First trigger one hour after now, then about hourly; ELAPSED_REALTIME_WAKEUP counts
            // time spent asleep and wakes the device, and the inexact timing lets the system batch
            // it.
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR,
                    alarmIntent);
        } else {
            Log.d(getClass().getName(), "Repeating alarm already set");
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Runs on the IntentService worker thread; the task methods only enqueue requests and
        // return, and Volley delivers their callbacks later on the main thread.
        if (intent != null) {
            String type = intent.getStringExtra(TYPE_FIELD);
            switch (type) {
                case TYPE_DOWNLOADPDF:
                    downloadPdfAndScheduleRetry(intent);
                    break;
                case TYPE_DELETEOLD:
                    deleteOldShipments();
                    break;
                case TYPE_DELETEVRACHTBRIEF:
                    removeVrachtbrief(intent);
                    break;
                case TYPE_UPLOADRITTEN:
                    uploadRittenAndScheduleRetry(intent);
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        writeDb.close();
        super.onDestroy();
    }

    /**
     * Reports whether a download retry for this hash is pending, by looking up the PendingIntent
     * under the request code the error handler uses; a bare intent is enough because extras are
     * not part of PendingIntent matching.
     */
    private boolean pdfDownloadScheduled(String hash) {
        Intent intent = new Intent(this, SDBroadcastReceiver.class);
        return PendingIntent.getBroadcast(this, pdfDownloadRequestCode(hash), intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Gives each hash its own PendingIntent slot, so retries for different vrachtbrieven do not
     * replace each other.
     */
    private int pdfDownloadRequestCode(String hash) {
        return (TYPE_DOWNLOADPDF + hash).hashCode();
    }

    private void downloadPdfAndScheduleRetry(final Intent intent) {
        // uitzoeken waar pdf opgeslagen moet worden
        final String hash = intent.getStringExtra(HASH_FIELD);
        // An unknown hash is logged and dropped without any retry.
        Optional<Vrachtbrief> optionalVrachtbrief = vrachtbriefDao.find(writeDb, hash);

        if (!optionalVrachtbrief.isPresent()) {
            Log.e(getClass().getName(), "Vrachtbrief niet gevonden, hash " + hash);
        } else {
            Vrachtbrief vrachtbrief = optionalVrachtbrief.get();


            // url uitzoeken
            String url = Config.baseUrl + "/vrachtbrief/" + vrachtbrief.klantcode + "/" + vrachtbrief.vrachtbriefcode + "/" + vrachtbrief.hash + ".pdf";

            // download schedule request uitvoeren
            InputStreamRequest request = new InputStreamRequest(Request.Method.GET, url,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            // request succesvol -> bestand opslaan
                            vrachtbriefPdfDao.savePdf(BackendService.this, hash, response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // error -> scheduling
                            Log.w(getClass().getName(), "Error fetching pdf: " + error.getMessage());

                            // Count of the attempt that just failed: 0 on the first try gives a 30
                            // s delay, and the retry intent carries 1.
                            int retryCount = intent.getIntExtra(RETRY_COUNT_FIELD, 0);

                            Intent retryIntent = new Intent(BackendService.this, SDBroadcastReceiver.class);
                            retryIntent.putExtra(RETRY_COUNT_FIELD, retryCount + 1);
                            retryIntent.putExtra(HASH_FIELD, hash);
                            retryIntent.putExtra(TYPE_FIELD, TYPE_DOWNLOADPDF);
                            // Same slot for every retry of this hash: FLAG_UPDATE_CURRENT puts the new
                            // retry count in the existing PendingIntent instead of keeping the old one.
                            PendingIntent alarmIntent = PendingIntent.getBroadcast(BackendService.this, pdfDownloadRequestCode(hash), retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // Backoff is computed from the count before it is incremented.
                            long scheduledTime = SystemClock.elapsedRealtime() + retryBackoff(retryCount);
                            // A one-shot alarm; when it fires, SDBroadcastReceiver starts this
                            // service again with the extras set above.
                            BackendService.this.alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduledTime, alarmIntent);
                        }
                    },
                    new HashMap<String, String>());
            queue.add(request);
        }
    }

    private void uploadRittenAndScheduleRetry(final Intent intent) {
        final String hash = intent.getStringExtra(HASH_FIELD);
        Optional<Vrachtbrief> optionalVrachtbrief = vrachtbriefDao.find(writeDb, hash);

        if (!optionalVrachtbrief.isPresent()) {
            Log.e(getClass().getName(), "Vrachtbrief niet gevonden, hash " + hash);
        } else {
            Vrachtbrief vrachtbrief = optionalVrachtbrief.get();

            // url uitzoeken
            String url = Config.baseUrl + "/vrachtbrief/" + vrachtbrief.klantcode + "/" + vrachtbrief.vrachtbriefcode + "/" + vrachtbrief.hash + "/ritten";

            // ritten uitlezen en json samenstellen
            JSONObject body = new JSONObject();
            JSONArray bodyRitten = new JSONArray();
            // Every attempt, retries included, rebuilds the body from the database, so a retry
            // sends the ritten as they are at that moment.
            List<Rit> ritten = ritDao.getAll(writeDb, hash);
            try {
                for (Rit rit : ritten) {
                    JSONObject bodyRit = new JSONObject();
                    bodyRit.put("laadDatum", rit.getLaadDatum());
                    bodyRit.put("laadTijd", rit.getLaadTijd());
                    // The three get() calls rely on hasLaadLocation guaranteeing that latitude,
                    // longitude and accuracy are all present.
                    if (rit.hasLaadLocation()) {
                        JSONObject laadLocatie = new JSONObject();
                        laadLocatie.put("latitude", rit.getLaadLatitude().get());
                        laadLocatie.put("longitude", rit.getLaadLongitude().get());
                        laadLocatie.put("accuracy", rit.getLaadAccuracy().get());
                        bodyRit.put("laadLocatie", laadLocatie);
                    }
                    if (rit.getLosDatum().isPresent())
                        bodyRit.put("losDatum", rit.getLosDatum().get());
                    if (rit.getLosTijd().isPresent())
                        bodyRit.put("losTijd", rit.getLosTijd().get());
                    if (rit.hasLosLocation()) {
                        JSONObject losLocatie = new JSONObject();
                        losLocatie.put("latitude", rit.getLosLatitude().get());
                        losLocatie.put("longitude", rit.getLosLongitude().get());
                        losLocatie.put("accuracy", rit.getLosAccuracy().get());
                        bodyRit.put("losLocatie", losLocatie);
                    }
                    // Both flags are always sent, so a deleted rit reaches the server as
                    // verwijderd=true rather than by being left out.
                    bodyRit.put("laatsteRit", rit.isLaatste());
                    bodyRit.put("verwijderd", rit.isVerwijderd());
                    if (rit.getHoeveelheid().isPresent())
                        bodyRit.put("hoeveelheid", rit.getHoeveelheid().get());
                    if (rit.getNotitie().isPresent())
                        bodyRit.put("notitie", rit.getNotitie().get());
                    bodyRitten.put(bodyRit);
                }
                // The body has the shape
                // {"ritten":[{"laadDatum":...,"laadTijd":...,"laatsteRit":...,"verwijderd":...},
                // ...]}, with the optional keys added per rit.
                body.put("ritten", bodyRitten);
            } catch (JSONException e) {
                Log.e(getClass().getName(), "Error creating ritten JSON", e);
            }


            // upload schedule request uitvoeren
            OptionalJsonRequest request = new OptionalJsonRequest(Request.Method.PUT, url, body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // request succesvol
                            Log.i(getClass().getName(), "Successfully uploaded ritten for vrachtbrief with hash " + hash);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // error -> scheduling
                    Log.w(getClass().getName(), "Error uploading ritten: " + error.getMessage());
                    // Logs the server's error body, decoded with the platform default charset.
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        Log.w(getClass().getName(), "Server response: " + new String(error.networkResponse.data));
                    }

                    int retryCount = intent.getIntExtra(RETRY_COUNT_FIELD, 0);
                    Intent retryIntent = new Intent(BackendService.this, SDBroadcastReceiver.class);
                    retryIntent.putExtra(RETRY_COUNT_FIELD, retryCount + 1);
                    retryIntent.putExtra(HASH_FIELD, hash);
                    retryIntent.putExtra(TYPE_FIELD, TYPE_UPLOADRITTEN);
                    // Unlike the PDF retry, the request code comes from the current uptime, so
                    // each failure gets its own PendingIntent and does not replace a retry already
                    // pending for the same hash.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(BackendService.this, (int) SystemClock.elapsedRealtime(), retryIntent, 0);
                    BackendService.this.alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + retryBackoff(retryCount), alarmIntent);
                }
            }
            );
            queue.add(request);
        }
    }

    /*
    Kijkt of een vrachtbrief nog mag bestaan
     */
    private void deleteOldShipments() {
        // Sends one GET per stored vrachtbrief, all enqueued at once, and decides per response
        // whether to keep it.
        List<Vrachtbrief> vrachtbrieven = vrachtbriefDao.getAll(writeDb);

        for (final Vrachtbrief vrachtbrief : vrachtbrieven) {
            String url = Config.baseUrl + "/vrachtbrief/" + vrachtbrief.klantcode + "/" + vrachtbrief.vrachtbriefcode + "/" + vrachtbrief.hash;

            OptionalJsonRequest request = new OptionalJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Errcode is 2xx, niks doen
                    Log.d(getClass().getName(), "Not removing vrachtbrief with hash " + vrachtbrief.hash);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Als de errorcode 404 is, kunnen we de vrachtbrief weghalen
                    if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                        Log.i(getClass().getName(), "Sending remove intent for vrachtbrief with hash " + vrachtbrief.hash);
                        Intent removeIntent = new Intent(getApplicationContext(), BackendService.class);
                        removeIntent.putExtra(HASH_FIELD, vrachtbrief.hash);
                        removeIntent.putExtra(TYPE_FIELD, TYPE_DELETEVRACHTBRIEF);
                        // Deletion goes back through the service so the database work runs in
                        // onHandleIntent on the worker thread and not in this main-thread
                        // callback.
                        startService(removeIntent);
                    } else {
                        // Niks doen
                        Log.e(getClass().getName(), "Error while retrieving vrachtbrief with hash " + vrachtbrief.hash + ": " + error.getMessage());
                    }
                }
            });
            queue.add(request);
        }
    }

    private void removeVrachtbrief(Intent intent) {
        String hash = intent.getStringExtra(HASH_FIELD);
        Log.i(getClass().getName(), "Removing vrachtbrief with hash " + hash);
        // Clears everything stored under the hash: the vrachtbrief row, its ritten and the PDF
        // file.
        vrachtbriefDao.remove(writeDb, hash);
        ritDao.remove(writeDb, hash);
        vrachtbriefPdfDao.removePdf(this, hash);
    }

    /**
     * Gives 30 s times 2^retryCount, capped at an hour: retryCount 0 gives 30,000 ms, 6 gives
     * 1,920,000 ms, and 7 would give 3,840,000 ms, which is capped to 3,600,000 ms.
     */
    private long retryBackoff(int retryCount) {
        // berekend als double zodat grote retryCounts niet overflowen
        return (long) Math.min(30 * 1000 * Math.pow(2, retryCount), MAX_RETRY_INTERVAL);
    }
}
