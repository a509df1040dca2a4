/*
 * Polls a device over HTTP about once a second and shows its readings on this screen. onCreate
 * sends the first refresh request through syncWithEcu. syncWithEcu queues an asynchronous POST and
 * then calls restartProcessLoop, which schedules the next syncWithEcu one second later as long as
 * pageOpen is true. Replies switch the connection icon between tick and cross and are passed to
 * showReadings, which parses the JSON on the UI thread. onPause stops the loop and onResume starts
 * it again.
 */
package com.i4m.chaserbin;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ChecksActivity extends AppCompatActivity {
    /**
     * Controls whether any of the Log.d calls in this class run.
     */
    private boolean logging = true;
    /**
     * Set in onCreate and onResume and cleared in onPause; restartProcessLoop only schedules another
     * poll while it is true.
     */
    private boolean pageOpen;

    /**
     * Starts false and is written from OkHttp callback threads. The connection icon is only
     * changed when this flag flips, not on every reply.
     */
    private boolean comsOnline;
    /**
     * Created while the activity is being constructed on the main thread, so the delayed poll
     * runnables run on the main thread.
     */
    private Handler loopHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checks);

        // Must be set before syncWithEcu below, because that call reaches restartProcessLoop,
        // which only schedules a poll while pageOpen is true.
        pageOpen = true;

        Button backButton = findViewById(R.id.buttonChecksHome);
        backButton.setOnClickListener(v -> {
            finish();
        });

        // The refresh command id comes from an integer resource. It is wrapped as {"command": id,
        // "data": null}.
        int postID = getResources().getInteger(R.integer.refreshData);
        final String jsonString = I4mJsonHandler.getJsonString(postID);
        syncWithEcu(jsonString);
    }

    // when the activity is paused
    @Override
    public void onPause(){
        super.onPause();

        // Clearing the flag together with the removeCallbacks call stops any further poll from
        // being scheduled. A request already in flight can still update the views when it
        // completes.
        pageOpen = false;

        // stop the refresh loop
        loopHandler.removeCallbacksAndMessages(null);
    }

    // when the activity comes back, the refresh loop starts again
    @Override
    public void onResume(){
        super.onResume();
        pageOpen = true;
        // This also runs right after onCreate. restartProcessLoop removes the poll onCreate
        // scheduled before posting its own, so only one poll is ever pending.
        restartProcessLoop();
    }

    /**
     * Sends one request and returns at once. The reply is handled later on an OkHttp thread.
     */
    private void syncWithEcu(final String jsonString) {
        try {
            OkHttpClient client = new OkHttpClient();

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            RequestBody body = RequestBody.create(JSON, jsonString);

            // The target URL is read from the "ecuUrl" preference on every call, with a built-in
            // default used when the preference is unset, so a changed setting takes effect on the
            // next poll.
            Request request = new Request.Builder()
                    .header("Authorization","Basic")
                    .url(getSharedPreferences("prefs", MODE_PRIVATE).getString("ecuUrl", "http://192.168.50.50/settings"))
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();

                    // The icon becomes a cross only on a change from online to offline. Failures
                    // before any success leave the layout's initial image in place.
                    if(comsOnline) {
                        comsOnline = false;

                        runOnUiThread(new Runnable() {
                            public void run() {
                                ImageView iv = findViewById(R.id.imageViewChecksConnectionStatus);
                                iv.setImageResource(R.drawable.resized_cross);
                            }
                        });
                    }

                    if(logging) Log.d("console", "call failed\n", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The first successful reply, and the first after a failure, switches the icon
                    // to the tick. Any HTTP status counts as online here.
                    if(!comsOnline) {
                        comsOnline = true;

                        runOnUiThread(new Runnable() {
                            public void run() {
                                ImageView iv = findViewById(R.id.imageViewChecksConnectionStatus);
                                iv.setImageResource(R.drawable.resized_tick);
                            }
                        });
                    }

                    if(response.body() != null) {
                        // string() reads the whole body into memory. showReadings then hands the
                        // parsing to the UI thread.
                        String responseStr = response.body().string();

                        if(logging) Log.d("console", "ecu data " + responseStr);

                        showReadings(responseStr);
                    }
                }
            });
        }
        catch(Exception e) {
            // Catches errors raised while the request is being built, for example an unusable
            // stored URL. This skips only the current poll.
            if(logging) {
                Log.d("console", "error at sendToEcu", e);
            }
        }
        finally {
            // Runs whether or not queueing succeeded, so the loop keeps going. The next poll is
            // timed from when this request was queued, not from when its reply arrives.
            restartProcessLoop();
        }
    }

    void restartProcessLoop() {
        try {
            if(pageOpen) {
                // Drops any poll already pending so that repeated calls never stack up several
                // timers.
                loopHandler.removeCallbacksAndMessages(null);

                loopHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int postID = getResources().getInteger(R.integer.refreshData);
                        final String jsonString = I4mJsonHandler.getJsonString(postID);
                        syncWithEcu(jsonString);
                    }

                }, 1000);
            }
        }
        catch(Exception e) {
            if(logging) Log.d("console", "error at restartProcessLoop", e);
        }
    }

    /**
     * Each key is optional, and a missing key leaves that view's previous text. Because all keys
     * share one try block, an error on one key, such as a non-integer value, skips every key after
     * it for that reply.
     */
    private void showReadings(final String jsonString) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject obj = new JSONObject(jsonString);

                    // The voltage arrives in tenths. For example, 124 becomes 12.4 and is shown as
                    // "12.40".
                    if(obj.has("batteryVoltageX10")) {
                        int batteryVoltageX10 = obj.getInt("batteryVoltageX10");

                        double batteryVoltage = batteryVoltageX10 / 10.0;

                        TextView systemPower = findViewById(R.id.textViewChecksSystemPower);

                        // Locale.US gives ASCII digits and a '.' decimal separator whatever the
                        // device locale is. The integer fields below use it for the same reason.
                        systemPower.setText(String.format(Locale.US, "%.2f", batteryVoltage));
                    }

                    if(obj.has("hardwareVer")) {
                        String hardwareVer = obj.getString("hardwareVer");

                        TextView systemHardware = findViewById(R.id.textViewChecksSystemHardware);

                        systemHardware.setText(hardwareVer);
                    }

                    if(obj.has("softwareVer")) {
                        String softwareVer = obj.getString("softwareVer");

                        TextView systemSoftware = findViewById(R.id.textViewChecksSystemSoftware);

                        systemSoftware.setText(softwareVer);
                    }

                    // The four raw load-cell values, followed by the resolved, zero and span
                    // values, are shown as plain integers without conversion.
                    if(obj.has("rawLoadcell0")) {
                        int rawLoadcell0 = obj.getInt("rawLoadcell0");

                        TextView loadcell0 = findViewById(R.id.textViewChecksLoadcells0);

                        loadcell0.setText(String.format(Locale.US, "%d", rawLoadcell0));
                    }

                    if(obj.has("rawLoadcell1")) {
                        int rawLoadcell1 = obj.getInt("rawLoadcell1");

                        TextView loadcell1 = findViewById(R.id.textViewChecksLoadcells1);

                        loadcell1.setText(String.format(Locale.US, "%d", rawLoadcell1));
                    }

                    if(obj.has("rawLoadcell2")) {
                        int rawLoadcell2 = obj.getInt("rawLoadcell2");

                        TextView loadcell2 = findViewById(R.id.textViewChecksLoadcells2);

                        loadcell2.setText(String.format(Locale.US, "%d", rawLoadcell2));
                    }

                    if(obj.has("rawLoadcell3")) {
                        int rawLoadcell3 = obj.getInt("rawLoadcell3");

                        TextView loadcell3 = findViewById(R.id.textViewChecksLoadcells3);

                        loadcell3.setText(String.format(Locale.US, "%d", rawLoadcell3));
                    }

                    if(obj.has("resolvedLoadcellAdc")) {
                        int resolvedLoadcellAdc = obj.getInt("resolvedLoadcellAdc");

                        TextView displayNumber = findViewById(R.id.textViewChecksLoadcellsResolved);

                        displayNumber.setText(String.format(Locale.US, "%d", resolvedLoadcellAdc));
                    }

                    if(obj.has("loadcellAdcZero")) {
                        int loadcellAdcZero = obj.getInt("loadcellAdcZero");

                        TextView displayNumber = findViewById(R.id.textViewChecksLoadcellsZero);

                        displayNumber.setText(String.format(Locale.US, "%d", loadcellAdcZero));
                    }

                    if(obj.has("loadcellAdcSpan")) {
                        int loadcellAdcSpan = obj.getInt("loadcellAdcSpan");

                        TextView displayNumber = findViewById(R.id.textViewChecksLoadcellsSpan);

                        displayNumber.setText(String.format(Locale.US, "%d", loadcellAdcSpan));
                    }

                    if(obj.has("weightSpanKg")) {
                        int weightSpanKg = obj.getInt("weightSpanKg");

                        TextView displayNumber = findViewById(R.id.textViewChecksLoadcellsWeightSpan);

                        displayNumber.setText(String.format(Locale.US, "%d", weightSpanKg));
                    }

                    if(obj.has("weightOffsetKg")) {
                        int weightOffsetKg = obj.getInt("weightOffsetKg");

                        TextView displayNumber = findViewById(R.id.textViewChecksLoadcellsWeightOffset);

                        displayNumber.setText(String.format(Locale.US, "%d", weightOffsetKg));
                    }

                    if(obj.has("hopperKg")) {
                        int hopperKg = obj.getInt("hopperKg");

                        TextView displayNumber = findViewById(R.id.textViewChecksLoadcellsDisplayWeight);

                        displayNumber.setText(String.format(Locale.US, "%d", hopperKg));
                    }
                }
                catch(Exception e) {
                    // The error is only logged. The next poll tries again with fresh data.
                    if(logging) Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }
}
