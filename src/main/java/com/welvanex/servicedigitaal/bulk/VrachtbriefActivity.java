/*
 * Shows one vrachtbrief, loaded by the hash passed in the intent, together with its ritten, and
 * lets the user record loading and unloading times, quantities and notes, delete ritten, and close
 * or reopen the vrachtbrief. Each edit changes the in-memory ritten list, then saveRitten writes
 * the whole list to the database, starts BackendService to upload it, and redraws the screen
 * through updateData. Location updates run between onResume and onPause and feed the shared static
 * bestLocation, which the time-picker fragments copy onto a rit when it is at most two minutes
 * old. Ritten are addressed everywhere by their index in the list.
 */
package com.welvanex.servicedigitaal.bulk;

import android.Manifest;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welvanex.servicedigitaal.bulk.adapters.RitAdapter;
import com.welvanex.servicedigitaal.bulk.db.DBHelper;
import com.welvanex.servicedigitaal.bulk.db.RitDao;
import com.welvanex.servicedigitaal.bulk.db.VrachtbriefDao;
import com.welvanex.servicedigitaal.bulk.file.VrachtbriefPdfDao;
import com.welvanex.servicedigitaal.bulk.model.Rit;
import com.welvanex.servicedigitaal.bulk.model.Vrachtbrief;
import com.welvanex.servicedigitaal.bulk.util.Optional;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VrachtbriefActivity extends AppCompatActivity implements
        LocationListener {

    /**
     * Maximum age of a {@link Location} that will be considered 'valid'. Location
     * objects that are older than this value will not be taken into account
     * when persisted.
     */
    private static final long MAX_LOCATION_AGE = 1000 * 60 * 2; // 2 minutes

    private LocationManager locationManager;
    /**
     * Static so that the static nested time-picker fragments can read it; it is shared by every
     * instance of this activity and kept across activity recreation.
     */
    private static Location bestLocation;

    private Vrachtbrief vrachtbrief;

    RitDao ritDao;
    /**
     * Package-private because the nested fragments reach it through getActivity() and change it
     * directly. Deleted ritten stay in the list, so every index used by the dialogs stays valid.
     */
    List<Rit> ritten;
    /**
     * Opened once in onCreate and closed in onDestroy; every DAO call in this class uses this
     * connection.
     */
    SQLiteDatabase writeDb;
    VrachtbriefDao vrachtbriefDao;
    VrachtbriefPdfDao vrachtbriefPdfDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vrachtbrief);

        writeDb = new DBHelper(this).getWritableDatabase();

        vrachtbriefDao = new VrachtbriefDao();
        vrachtbriefPdfDao = new VrachtbriefPdfDao();
        ritDao = new RitDao();

        String vrachtbriefHash = getIntent().getStringExtra("vrachtbriefHash");

        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        // Main logic:
        try {
            vrachtbrief = vrachtbriefDao.find(writeDb, vrachtbriefHash).get();
            ritten = ritDao.getAll(writeDb, vrachtbriefHash);

            updateData();

        } catch (Exception e) {
            Log.e(getClass().getName(), "Error while loading vrachtbrief", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Ask for permission:
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    42);

        } else {
            // Permission granted already, start location updates:
            startLocationUpdates();
        }
    }

    protected void startLocationUpdates() {
        // Each enabled provider is registered separately with a minimum time and distance of 0, so
        // updates arrive as often as the provider delivers them. If both providers are disabled,
        // nothing is registered and bestLocation is not updated.
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        try {
            if (gps_enabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
            if (network_enabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }

        } catch (SecurityException e) {
            Log.e(getClass().getName(), "Location request failed", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 42: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, start location updates:
                    startLocationUpdates();

                } else {
                    // Permission denied:
                    Log.i(getClass().getName(), "Location permission denied by user");
                }
                return;
            }
        }

    }

    @Override
    protected void onPause() {
        // Pairs with the registration in startLocationUpdates. Calling it when nothing was
        // registered is harmless.
        locationManager.removeUpdates(this);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        writeDb.close();

        super.onDestroy();
    }

    public void onClickOpenPdf(View view) {
        // Builds a view intent for the vrachtbrief's stored PDF. This button is only visible when
        // updateData found that the PDF exists.
        Uri targetUri = vrachtbriefPdfDao.pdfAsUri(this, vrachtbrief.hash);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(targetUri, "application/pdf");
        startActivity(intent);
    }

    /**
     * Rebuilds the whole screen from vrachtbrief and ritten and is called again after every save.
     * The loop works out two flags. hasOpenRit becomes true at the first non-deleted open rit and
     * then stays true. isClosed becomes true at the first rit marked laatste and then stays true.
     */
    private void updateData() {
        // Find UI components:
        TextView vrachtbriefHeader = (TextView) findViewById(R.id.vrachtbrief_header);
        Button openPdf = (Button) findViewById(R.id.open_pdf_button);
        TextView pdfPlaceholder = (TextView) findViewById(R.id.vrachtbrief_pdf_placeholder);
        Button laden = (Button) findViewById(R.id.vrachbrief_laden_button);
        Button lossen = (Button) findViewById(R.id.vrachbrief_lossen_button);
        Button sluiten = (Button) findViewById(R.id.vrachbrief_sluiten_button);
        Button heropenen = (Button) findViewById(R.id.vrachbrief_heropenen_button);

        // Determine current status of vrachtbrief:
        boolean hasOpenRit = false;
        boolean isClosed = false;
        for (Rit rit : ritten) {
            if (hasOpenRit || !rit.isVerwijderd() && rit.isOpen()) {
                hasOpenRit = true;
            } else {
                hasOpenRit = false;
            }

            if (isClosed || rit.isLaatste()) {
                isClosed = true;
            } else {
                isClosed = false;
            }
        }
        // The buttons follow from the flags. Empty list: only laden is visible. One open rit: only
        // lossen is visible. Ritten present but none open and none laatste: laden and sluiten are
        // visible. Closed: only heropenen is visible, whatever hasOpenRit is.
        laden.setVisibility(hasOpenRit || isClosed ? View.INVISIBLE : View.VISIBLE);
        lossen.setVisibility(!hasOpenRit || isClosed ? View.INVISIBLE : View.VISIBLE);
        sluiten.setVisibility(ritten.size() == 0 || hasOpenRit || isClosed ? View.GONE : View.VISIBLE);
        heropenen.setVisibility(isClosed ? View.VISIBLE : View.GONE);

        // Update vrachtbrief header:
        vrachtbriefHeader.setText(vrachtbrief.klantcode + "-" + vrachtbrief.vrachtbriefcode);

        // Update ritten:
        ListView rittenListView = (ListView) findViewById(R.id.ritten_list);
        // A new adapter is built on every refresh. The last argument tells it whether the
        // vrachtbrief is still open.
        RitAdapter adapter = new RitAdapter(this, R.layout.rit_list_item,
                ritten, vrachtbrief.eenheid, !isClosed);
        rittenListView.setAdapter(adapter);

        // Update pdf:
        if (vrachtbriefPdfDao.pdfExists(this, vrachtbrief.hash)) {
            pdfPlaceholder.setVisibility(View.GONE);
            openPdf.setVisibility(View.VISIBLE);

        } else {
            openPdf.setVisibility(View.GONE);
            pdfPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    public void onClickSluiten(View view) {
        // Confirmation popup:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.vrachtbrief_sluiten_title)
                .setMessage(R.string.vrachtbrief_sluiten_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                vrachtbriefSluiten();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Marks only the last rit in the list as laatste, and that flag is what makes updateData treat
     * the vrachtbrief as closed. With no ritten, nothing is saved or changed.
     */
    public void vrachtbriefSluiten() {
        if (ritten.size() > 0) {
            ritten.get(ritten.size() - 1).setLaatste(true);
            try {
                saveRitten();
            } catch (IOException e) {
                Log.e("VrachtbriefActivity", "Error saving ritten", e);
            }
        }
    }

    /**
     * Clears the flag on the last rit only. If an earlier rit also carries laatste, updateData
     * still sees the vrachtbrief as closed.
     */
    public void onClickHeropenen(View view) {
        if (ritten.size() > 0) {
            ritten.get(ritten.size() - 1).setLaatste(false);
            try {
                saveRitten();
            } catch (IOException e) {
                Log.e("VrachtbriefActivity", "Error saving ritten", e);
            }
        }
    }

    /**
     * Writes the complete list for this hash and then starts the upload service with the same
     * hash. If saveAll throws, the upload is not started and the screen is not refreshed, although
     * the in-memory change remains.
     */
    void saveRitten() throws IOException {
        ritDao.saveAll(writeDb, vrachtbrief.hash, ritten);

        // Start upload:
        Intent uploadRitten = new Intent(this, BackendService.class);
        uploadRitten.putExtra(BackendService.TYPE_FIELD, BackendService.TYPE_UPLOADRITTEN);
        uploadRitten.putExtra(BackendService.HASH_FIELD, vrachtbrief.hash);
        startService(uploadRitten);

        // Update UI:
        updateData();
    }

    public void onClickLossen(View view) {
        // Targets the first open rit that is not deleted, the one the list shows as open. With none,
        // index 0 is used.
        int ritNummer = 0;
        for (Rit rit : ritten) {
            if (!rit.isVerwijderd() && rit.isOpen()) {
                ritNummer = ritten.indexOf(rit);
                break;
            }
        }
        showLossenTimePicker(ritNummer);
    }

    /**
     * The index travels through the fragment's arguments, and the fragment's setArguments override
     * reads it back straight away.
     */
    public void showLossenTimePicker(int ritNummer) {
        DialogFragment newFragment = new LossenTimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ritNummer", ritNummer);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * No arguments are set, so the fragment keeps its default index of -1 and creates a new rit
     * instead of editing one.
     */
    public void onClickLaden(View view) {
        DialogFragment newFragment = new LadenTimePickerFragment();
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    public void showLadenTimePicker(int ritNummer) {
        DialogFragment newFragment = new LadenTimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ritNummer", ritNummer);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Menu dialog for one rit. Each button first dismisses this menu and then opens the matching
     * follow-up dialog for the same index. The dialog is created before the listeners are attached
     * so that they can capture it as a final reference.
     */
    public void showWijzigenDialog(final int ritNummer) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Rit wijzigen");

        Rit rit = ritten.get(ritNummer);

        LinearLayoutCompat layout = new LinearLayoutCompat(this);
        layout.setOrientation(LinearLayoutCompat.VERTICAL);

        Button laadTijd = new Button(this);
        laadTijd.setText(R.string.rit_button_wijzigen_laadtijd);
        layout.addView(laadTijd);

        Button losTijd = new Button(this);
        losTijd.setText(R.string.rit_button_wijzigen_lostijd);
        layout.addView(losTijd);

        Button hoeveelheid = new Button(this);
        hoeveelheid.setText(R.string.rit_button_wijzigen_hoeveelheid);
        layout.addView(hoeveelheid);

        Button notitie = new Button(this);
        notitie.setText(R.string.rit_button_wijzigen_notite);
        // Enabled whenever getNotitie() returns an object, not only when a note is stored in it.
        notitie.setEnabled(rit.getNotitie() != null);
        layout.addView(notitie);

        Button verwijderen = new Button(this);
        verwijderen.setText(R.string.rit_button_wijzigen_verwijderen);
        layout.addView(verwijderen);

        alert.setView(layout);

        final AlertDialog dialog = alert.create();

        laadTijd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showLadenTimePicker(ritNummer);
            }
        });

        losTijd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showLossenTimePicker(ritNummer);
            }
        });

        hoeveelheid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showHoeveelheidDialog(ritNummer);
            }
        });

        notitie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showNotitieDialog(ritNummer);
            }
        });

        verwijderen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showVerwijderenDialog(ritNummer);
            }
        });

        dialog.show();


    }

    public void showVerwijderenDialog(final int ritNummer) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(R.string.rit_verwijderen_title)
                .setMessage(R.string.rit_verwijderen_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                verwijderRit(ritNummer);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // 3. Get the AlertDialog from create()
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The rit is only marked through verwijder(), not removed from the list, so the other ritten
     * keep their indices. updateData skips deleted ritten when it looks for an open one.
     */
    public void verwijderRit(int ritNummer) {
        Rit rit = ritten.get(ritNummer);
        rit.verwijder();

        try {
            saveRitten();
        } catch (IOException e) {
            Log.e("VrachtbriefActivity", "Error saving ritten", e);
        }
    }

    /**
     * Collects a decimal quantity in the vrachtbrief's unit. The field is prefilled with this
     * rit's quantity or, if it has none, with the quantity of the next-to-last rit in the list.
     * For a rit just added by laden, that is the rit before it.
     */
    public void showHoeveelheidDialog(final int ritNummer) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final Rit rit = ritten.get(ritNummer);
        alert.setTitle("Rit");
        alert.setMessage("Rit hoeveelheid (" + vrachtbrief.eenheid + "):");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setKeyListener(DigitsKeyListener.getInstance(false, true));
        if (rit.getHoeveelheid().isPresent()) {
            input.setText(formatDouble(rit.getHoeveelheid().get()));
        } else if (ritten.size() > 1 && ritten.get(ritten.size() - 2).getHoeveelheid().isPresent()) {
            input.setText(formatDouble(ritten.get(ritten.size() - 2).getHoeveelheid().get()));
        }
        alert.setView(input);

        alert.setPositiveButton("Ok", null);
        // A rit without a quantity gets neither a cancel button nor cancel-on-back, so the user
        // must enter a value. Only once a quantity exists is it made cancelable again.
        alert.setCancelable(false);

        if (rit.getHoeveelheid().isPresent()) {
            alert.setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            });
            alert.setCancelable(true);
        }

        final AlertDialog alertDialog = alert.create();
        // The OK handler is attached after the dialog is shown, replacing the default one, so that
        // OK does not close the dialog on its own. Empty or unparsable input leaves the dialog
        // open.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (!input.getText().toString().trim().isEmpty()) {
                                // Accepts a comma as decimal separator, so "2,5" is stored as 2.5.
                                double num = Double.parseDouble(input.getText().toString().replace(',', '.'));
                                rit.setHoeveelheid(Optional.ofNullable(num));

                                InputMethodManager imm = (InputMethodManager)
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                // When the rit has no note yet, the flow continues to the note
                                // dialog, which does the save. Otherwise the rit is saved here. In
                                // both cases a newly added rit is only persisted at the end of
                                // this chain.
                                if (!rit.getNotitie().isPresent()) {
                                    alertDialog.dismiss();
                                    showNotitieDialog(ritNummer);
                                } else {
                                    saveRitten();
                                    alertDialog.dismiss();
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            Log.e("VrachtbriefActivity", "Could not parse " + nfe);
                        } catch (IOException e) {
                            Log.e("VrachtbriefActivity", "Error saving ritten", e);
                        }
                    }
                });
            }
        });
        alertDialog.show();
        // Asks for the keyboard right after show so that the user can type without tapping the
        // field first.
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Edits the rit's note. It uses the same pattern as the quantity dialog: it is not cancelable
     * while no note exists, and the OK handler is replaced on show.
     */
    public void showNotitieDialog(final int ritNummer) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final Rit rit = ritten.get(ritNummer);
        alert.setTitle("Rit");
        alert.setMessage("Notitie:");

        final EditText input = new EditText(this);
        input.setLines(3);
        boolean hasNotitie = rit.getNotitie().isPresent();
        if (rit.getNotitie().isPresent())
            input.setText(rit.getNotitie().get());
        alert.setView(input);

        alert.setPositiveButton("Ok", null);
        alert.setCancelable(false);

        if (hasNotitie) {
            alert.setNegativeButton("Annuleren", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.setCancelable(true);
        }

        final AlertDialog alertDialog = alert.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The text is trimmed first, so input made only of spaces is stored as
                            // an empty string. Empty input is accepted here, unlike in the
                            // quantity dialog.
                            rit.setNotitie(Optional.ofNullable(input.getText().toString().trim()));

                            InputMethodManager imm = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                            saveRitten();
                            alertDialog.dismiss();
                        } catch (IOException e) {
                            Log.e("VrachtbriefActivity", "Error saving ritten", e);
                        }
                    }
                });
            }
        });

        alertDialog.show();
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Picks the loading time. With no index, that is -1, it creates a new rit. With an index, it
     * changes the loading date and time of that rit.
     */
    public static class LadenTimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        private int ritNummer = -1;

        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);
            // Reads the index as soon as the arguments are set. If "ritNummer" is absent from the
            // bundle, getInt returns 0.
            ritNummer = args.getInt("ritNummer");
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker:
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it:
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Do something with the time chosen by the user
            if (view.isShown()) {
                VrachtbriefActivity activity = (VrachtbriefActivity) getActivity();

                // The date is always today's date, because only a time is picked. For example,
                // 7:05 is stored as time "07:05" with the current date as "dd-MM-yyyy".
                String date = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
                String time = String.format(Locale.US, "%02d", hourOfDay) + ":" + String.format(Locale.US, "%02d", minute);
                if (ritNummer < 0) {
                    Rit rit = new Rit(date, time);
                    // Loading coordinates are recorded only for a new rit and only when
                    // bestLocation is present and at most two minutes old. Editing an existing
                    // rit's time leaves its location untouched.
                    if (!isTooOld(bestLocation)) {
                        rit.setLaadLatitude(Optional.ofNullable(bestLocation.getLatitude()));
                        rit.setLaadLongitude(Optional.ofNullable(bestLocation.getLongitude()));
                        rit.setLaadAccuracy(Optional.ofNullable((double) bestLocation.getAccuracy()));
                    }
                    // The new rit is only appended in memory. The quantity dialog, and then the
                    // note dialog, go on to save it.
                    activity.ritten.add(rit);
                    activity.showHoeveelheidDialog(activity.ritten.size() - 1);
                } else {
                    Rit rit = activity.ritten.get(ritNummer);
                    rit.setLaadDatum(date);
                    rit.setLaadTijd(time);

                    try {
                        activity.saveRitten();
                    } catch (IOException e) {
                        Log.e("VrachtbriefActivity", "Error saving ritten", e);
                    }
                }
            }
        }
    }

    /**
     * Picks the unloading time for the rit at the given index, then saves.
     */
    public static class LossenTimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        /**
         * Defaults to 0 when no arguments are given, so the picker then targets the first rit.
         */
        private int ritNummer;

        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);
            ritNummer = args.getInt("ritNummer");
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker:
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it:
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Do something with the time chosen by the user
            if (view.isShown()) {
                VrachtbriefActivity activity = (VrachtbriefActivity) getActivity();
                Rit rit = activity.ritten.get(ritNummer);

                String date = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
                String time = String.format(Locale.US, "%02d", hourOfDay) + ":" + String.format(Locale.US, "%02d", minute);
                rit.setLosDatum(Optional.ofNullable(date));
                rit.setLosTijd(Optional.ofNullable(time));
                // The unloading location is set only once. Changing the unloading time later keeps
                // the first recorded position.
                if (!rit.hasLosLocation() && !isTooOld(bestLocation)) {
                    rit.setLosLatitude(Optional.ofNullable(bestLocation.getLatitude()));
                    rit.setLosLongitude(Optional.ofNullable(bestLocation.getLongitude()));
                    rit.setLosAccuracy(Optional.ofNullable((double) bestLocation.getAccuracy()));
                }
                try {
                    activity.saveRitten();
                } catch (IOException e) {
                    Log.e("VrachtbriefActivity", "Error saving ritten", e);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("VrachtbriefActivity", "Received location: " + location.toString());
        // A new location update is received.
        if (isTooOld(bestLocation)) {
            // Always use location if our best location is outdated (older
            // than MAX_LOCATION_AGE).
            bestLocation = location;

        } else if (location.getAccuracy() <= bestLocation.getAccuracy()) {
            // Accuracy is lower or equal to our current 'best' location:
            bestLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Whole numbers are printed without decimals and other values with Double's own text. For
     * example, 3.0 gives "3" and 2.5 gives "2.5".
     */
    public static String formatDouble(double d)
    {
        if(d == (long) d)
            return String.format(Locale.US, "%d",(long)d);
        else
            return String.format("%s",d);
    }

    /**
     * Determine if our current {@link Location} that we use as our best location
     * is too old to be relevant anymore.
     */
    private static boolean isTooOld(Location location) {
        // A null location counts as too old. For example, a fix taken 130,000 ms ago is too old,
        // while one taken 100,000 ms ago is not.
        return location == null || location.getTime()
                < System.currentTimeMillis() - MAX_LOCATION_AGE;
    }
}
