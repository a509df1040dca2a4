/*
 * Runs the in-field work screen: a satellite map with a position marker, a once-per-second HTTP
 * poll of a networked controller for the current hopper weight, and buttons that add that weight
 * to a running total or write the field record to a numbered JSON file. State moves between runs
 * through the "prefs" SharedPreferences file, under the keys accumulatedWeight, fieldName,
 * cropName, fileNumber, activeHoldingID and ecuUrl. onCreate binds the process to Wi-Fi, restores
 * the saved values, wires the controls and requests the map. onMapReady then creates the marker
 * and starts cycleProcess, which repeats updatePosition and updateEcu until onStop clears pageOpen
 * and drops the pending callback. Network replies arrive on OkHttp's background thread, so every
 * widget change is posted back with runOnUiThread.
 */
package com.i4m.chaserbin;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class workPage extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Location source polled by updatePosition; onStop and the back button call stopUsingGPS on
     * it.
     */
    GPSTracker gps;
    String mPermission = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    private GoogleMap mMap;
    Marker pin;
    /**
     * Starts at 0,0 so the first real fix is more than 2000 m away, which makes updatePosition
     * centre and zoom the map once.
     */
    double myLat = 0;
    double myLng = 0;
    /**
     * Running total in kg, capped at 999999 by the unload button; it is mirrored to prefs on every
     * change so it survives a restart.
     */
    int accumulatedWeight = 0;
    /**
     * Latest hopper reading, written by showReadings on the network thread and read by the unload
     * button on the UI thread; it stays 0 until a reply with "hopperKg" arrives.
     */
    int hopperKg;
    /**
     * Gates the rescheduling in cycleProcess; cleared by the back button and onStop so the
     * one-second loop ends.
     */
    private static boolean pageOpen;
    /**
     * Last known controller link state; the Wi-Fi icon is redrawn only when a reply flips this
     * value, not on every poll.
     */
    private static boolean comsOnline;
    /**
     * True while the camera should follow the marker; set by the crosshairs button and cleared by
     * a user pan in onMapReady.
     */
    private boolean tracking = false;

    /**
     * Created during construction on the main thread, so the delayed cycleProcess runs land on the
     * UI thread, where map calls are allowed.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_page);
        // Binds all of the process's sockets to a Wi-Fi network, so the controller polls in
        // updateEcu go over Wi-Fi even when mobile data is also up.
        setMobile(false);

        pageOpen = true;
        comsOnline = false;
        this.gps = new GPSTracker(workPage.this);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //restore shared prefs
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        accumulatedWeight = prefs.getInt("accumulatedWeight", 0);

        final String fieldName = prefs.getString("fieldName", "");
        final String cropName = prefs.getString("cropName","");

        // Called from onCreate, which is already on the UI thread, so this runs at once and the
        // restored total and names show before the listeners below are attached.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button cumKgButton = findViewById(R.id.buttonWorkCumWeight);
                cumKgButton.setText(Integer.toString(accumulatedWeight));
                TextView fieldNameTextView = findViewById(R.id.fieldNameEditText);
                fieldNameTextView.setText(fieldName);
                TextView cropNameTextView = findViewById(R.id.cropNameEditText);
                cropNameTextView.setText(cropName);
            }
        });

        //back button
        Button backBtn = findViewById(R.id.backButtonWork);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageOpen = false;
                gps.stopUsingGPS();
                finish();
            }
        });

        //wifi button
        final Button wifiButton = findViewById(R.id.buttonWorkConnection);
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
                startActivity(intent);
            }
        });

        //camera icon
        final Button trackingButton = findViewById(R.id.buttonWorkTracking);
        trackingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning tracking on and calling updatePosition straight away re-centres the
                // camera now instead of waiting up to a second for the next cycle.
                tracking = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        trackingButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.resized_crosshairs_full, 0, 0, 0);
                    }
                });
                updatePosition();
            }
        });

        //unload button
        final Button unloadButton = findViewById(R.id.unloadButton);
        unloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the latest controller reading to the total; the cap keeps the number
                // readable, e.g. 999500 + 800 = 1000300 is stored as 999999.
                accumulatedWeight = accumulatedWeight + hopperKg;
                if(accumulatedWeight > 999999){
                    accumulatedWeight = 999999;
                }
                //save cumulative weight to prefs
                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("accumulatedWeight", accumulatedWeight);
                editor.apply();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Button cumKgButton = findViewById(R.id.buttonWorkCumWeight);
                        cumKgButton.setText(Integer.toString(accumulatedWeight));
                    }
                });
            }
        });

        //field name input
        final EditText fieldNameEditText = findViewById(R.id.fieldNameEditText);
        fieldNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Log.d("console", "After text changed");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("console", "Before text changed");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("console", "On text changed: "+s + "," + start + "," + before + "," + count);
                // Saves on every keystroke, so the name in prefs always matches the box; clearing
                // the box in logfileWrite also fires this and stores an empty string.
                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("fieldName", String.valueOf(s));
                editor.apply();
            }
        });
        fieldNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    fieldNameEditText.clearFocus();
                }
                // Returning false lets the system still run its default Done handling after focus
                // is cleared.
                return false;
            }
        });

        //crop name input
        final EditText cropNameEditText = findViewById(R.id.cropNameEditText);
        cropNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Log.d("console", "After text changed");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("console", "Before text changed");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("console", "On text changed: "+s + "," + start + "," + before + "," + count);
                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("cropName", String.valueOf(s));
                editor.apply();
            }
        });
        cropNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    cropNameEditText.clearFocus();
                }
                return false;
            }
        });

        //complete field button
        final Button completeFieldButton = findViewById(R.id.completeFieldButton);
        completeFieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(workPage.this);
                builder.setTitle("Finish Field");
                builder.setMessage("This will save the current field data and start a new recording session. Would you like to continue?");
                builder.setCancelable(true);
                // Only a Yes answer writes the record and resets the total; No and a cancelled
                // dialog leave everything as it was.
                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                logfileWrite();
                            }
                        });
                builder.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        } else {
            // Crashes on purpose when the layout has no map fragment, since every later step needs
            // mMap.
            throw new AssertionError();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        pageOpen = false;
        // Drops the pending cycleProcess run so no poll or map call happens after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
        gps.stopUsingGPS();
        // Ending the activity here means leaving the screen always closes it, and it is rebuilt
        // fresh through onCreate next time.
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Stop tracking when the user pans the camera
        googleMap.setOnCameraMoveStartedListener(
            new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    // Only a user gesture ends tracking; the moveCamera calls from updatePosition
                    // report a non-gesture reason, so following the marker does not switch itself
                    // off.
                    if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        if(tracking) {
                            tracking = false;
                            runOnUiThread(() -> {
                                Button trackingButton = findViewById(R.id.buttonWorkTracking);
                                trackingButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.resized_crosshairs, 0, 0, 0);
                            });
                        }
                    }
                }
            });

        mMap.setOnMapLoadedCallback(
                new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
            }
        });

        // initPosition must run before cycleProcess because updatePosition moves the pin it
        // creates; while location permission is missing, pin stays null and updatePosition ends in
        // its catch block until the permission result runs initPosition again.
        initMap();
        initPosition();
        cycleProcess();
    }

    public void initMap(){
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    /**
     * Needs fine location permission; without it the method asks for it and returns, and
     * onRequestPermissionsResult calls it again once the user grants it.
     */
    public void initPosition(){
        try {
            if (ActivityCompat.checkSelfPermission(this, mPermission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{mPermission}, LOCATION_PERMISSION_REQUEST);
                return;
            }
            gps.getLocation();
            // The marker starts at 0,0 and is moved to the real fix by the first updatePosition
            // call that sees a change.
            pin = mMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title("My Location"));

        }
        catch (Exception e) {
            Log.d("console", "could not initPosition");
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // An empty grantResults means the request was interrupted, which is treated the same
            // as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initPosition();
            } else {
                Log.d("console", "permission not granted");
            }
        }
    }

    /**
     * Repeats every 1000 ms while pageOpen is true; the position update runs on the UI thread here
     * and the controller poll only queues a request, so a slow controller does not delay the loop.
     */
    public void cycleProcess(){
        updatePosition();
        updateEcu();
        Log.d("console", "update ECU");
        if(pageOpen){
            // Clearing pending runs before posting keeps exactly one loop alive, even if
            // cycleProcess is started again by a second onMapReady.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                public void run() {
                    cycleProcess();
                }
            }, 1000);
        }
    }

    public void updatePosition() {
        try {
            if(tracking) {
                // Follows the last stored position, so the camera trails a fresh fix by one cycle.
                mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(myLat, myLng)));
            }
            if(this.gps.canGetLocation()) {
                double newLat = gps.getNewLat();
                double newLng = gps.getNewLng();
                // Exact comparison: any change in the reported coordinates moves the marker,
                // however small.
                if (myLat != newLat || myLng != newLng) {
                    // Sets the marker position to the new position
                    pin.setPosition(new LatLng(newLat, newLng));
                    // Calculate how far the position has moved before nudging the map
                    float[] results = new float[1];
                    Location.distanceBetween(newLat, newLng, myLat, myLng, results);
                    // distanceBetween gives metres from the old to the new point; a jump over 2000
                    // m, such as the first fix after the 0,0 start, re-centres at zoom 16, while
                    // ordinary driving keeps the user's zoom.
                    if(results[0]>2000){
                        // Centre this location on the screen and zoom to 16
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newLat, newLng), 16));
                    }
                    // Update the current co-ordinates
                    myLat = newLat;
                    myLng = newLng;
                    Log.d("console", "Latitude = " + myLat);
                    Log.d("console", "Longitude = " + myLng);
                }
            }
        }
        catch (Exception e) {
            Log.d("console", "could not updatePosition");
            e.printStackTrace();
        }
    }

    public void logfileWrite() {
        try{
            //get pref data relevant to the filename - identifier, count
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            // Reads the holding identifier stored elsewhere in the app; an empty string goes into
            // the record when none is set.
            String holdingID = prefs.getString("activeHoldingID", "");
            int fileNumber = prefs.getInt("fileNumber", 0);
            // Names run logfile0, logfile1 and so on, in the app's private storage.
            String fileName = "logfile" + fileNumber;

            //get local time and format it in the correct i4m format
            Date currentTime = Calendar.getInstance().getTime();
            // Underscores and hyphens keep the timestamp free of spaces and colons, giving
            // year-month-day_hour-minute-second in the device's local time.
            DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String timestamp = timestampFormat.format(currentTime);

            EditText fieldNameField = findViewById(R.id.fieldNameEditText);
            String fieldNameString = fieldNameField.getText().toString();
            // Clearing the box fires its text watcher, which stores an empty fieldName in prefs;
            // the name was read into fieldNameString first.
            fieldNameField.setText("");
            EditText cropNameField = findViewById(R.id.cropNameEditText);
            String cropNameString = cropNameField.getText().toString();
            cropNameField.setText("");

            //write json to file
            double pin[] = {myLat, myLng};
            String data = "Accumulated mass (kg)," + accumulatedWeight;
            String dataType = "chaserBin";
            String version = "2.0";
            String attributes = "";

            // The timestamp, version, position, total and data type are wrapped in the inner
            // structure, which Gson then nests inside the outer record with crop, holding, field
            // and attributes.
            i4mJsonStruct JSON = new i4mJsonStruct(timestamp, version, pin, data, dataType);
            i4mUpdataStruct updata = new i4mUpdataStruct(cropNameString, holdingID, fieldNameString, attributes, JSON);
            Gson gson = new Gson();
            String logfileJSON = gson.toJson(updata);
            Log.d("console", "logfileJSON: " + logfileJSON);

            // MODE_PRIVATE replaces any file of the same name; try-with-resources closes the
            // stream even if the write throws.
            try (FileOutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                outputStream.write(logfileJSON.getBytes());
            }

            // The counter and total are reset only after the write succeeds; if it throws, the
            // catch keeps both values, so the next attempt reuses the same file number.
            fileNumber += 1;
            accumulatedWeight = 0;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("fileNumber", fileNumber);
            editor.putInt("accumulatedWeight", accumulatedWeight);
            editor.putString("fieldName", "");
            editor.putString("cropName", "");
            editor.apply();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Button cumKgButton = findViewById(R.id.buttonWorkCumWeight);
                    cumKgButton.setText(Integer.toString(accumulatedWeight));

                    TextView fieldNameTextView = findViewById(R.id.fieldNameEditText);
                    fieldNameTextView.setText("");
                    TextView cropNameTextView = findViewById(R.id.cropNameEditText);
                    cropNameTextView.setText("");
                }
            });
        } catch (Exception e) {
            Log.d("console", "could not logfileWrite");
            e.printStackTrace();
        }
    }

    //communicate with ECU to refresh relevant data
    //check also if ECU is online/active
    void updateEcu() {
        try {
            OkHttpClient client = new OkHttpClient();

            // Request id from resources, handed to I4mJsonHandler to build the JSON body of the
            // poll.
            int postID = getResources().getInteger(R.integer.refreshData);
            //get the json string for the post request
            String jsonString = I4mJsonHandler.getJsonString(postID);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonString);
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(getSharedPreferences("prefs", MODE_PRIVATE).getString("ecuUrl", "http://192.168.50.50/settings"))
                    .post(body)
                    .build();

            // enqueue returns at once and runs the callback on an OkHttp worker thread, which is
            // why every widget change below goes through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // cancel the call
                    call.cancel();
                    Log.d("console", "ecu data: FAILURE" + "\n" + e);

                    // comsOnline starts false in onCreate, so failures before the first successful
                    // reply leave the icon as the layout set it.
                    if(comsOnline){
                        comsOnline = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Button wifiButton = findViewById(R.id.buttonWorkConnection);
                                wifiButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.resized_connection, 0, R.drawable.resized_cross, 0);
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any HTTP reply, whatever its status code, counts as the controller being
                    // online.
                    if(!comsOnline) {
                        comsOnline = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Button wifiButton = findViewById(R.id.buttonWorkConnection);
                                wifiButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.resized_connection, 0, R.drawable.resized_tick, 0);
                            }
                        });
                    }
                    if(response.body()!=null) {
                        // string() reads the whole body and closes it; it can be read only once,
                        // so the same string goes to both showReadings and the log.
                        String responseStr = response.body().string();
                        showReadings(responseStr);
                        Log.d("console", "ecu data: " + responseStr);
                    }
                }
            });
        } catch (Exception e) {
            Log.d("console", "could not updateEcu");
            e.printStackTrace();
        }
    }

    /**
     * Runs on the network thread; a reply without "hopperKg" keeps the previous reading, and a
     * non-numeric value or malformed JSON is caught and only logged.
     */
    void showReadings(String responseStr){
        try {
            JSONObject ecuData = new JSONObject(responseStr);

            if(ecuData.has("hopperKg")) {
                hopperKg = ecuData.getInt("hopperKg");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Button hopperKgButton = findViewById(R.id.buttonWorkHopperKg);
                        hopperKgButton.setText(Integer.toString(hopperKg));
                    }
                });
            }
        } catch (Exception e) {
            Log.d("console", "could not showReadings");
        }
    }

    //set the network mode
    //set binding process
    void setMobile(boolean mobile) {
        try {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            //cellular or wifi transport
            if (mobile) {
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            } else {
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            }
            NetworkRequest networkRequest = builder.build();

            final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                // onAvailable fires asynchronously, so the first controller polls may go out
                // before the binding takes effect.
                connMgr.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        connMgr.bindProcessToNetwork(network);
                    }
                });
            }
        } catch (Exception e) {
            Log.d("console", "could not setMobile");
            e.printStackTrace();
        }
    }
}
