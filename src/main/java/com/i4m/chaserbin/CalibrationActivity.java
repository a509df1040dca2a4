/*
 * Runs a loadcell calibration screen that talks to a controller over HTTP. Each request, whether a
 * periodic refresh or a button action, is a JSON string built by I4mJsonHandler and posted to the
 * URL stored under "ecuUrl" in the "prefs" shared preferences. Each reply is parsed on the UI
 * thread to update the hopper weight, the weight offset, the per-channel enable icons and the
 * average raw reading of the enabled loadcells, which the calibration actions later send back.
 * After each post, a refresh is scheduled one second later while the page is open, so one refresh
 * loop keeps running until onPause cancels it and onResume restarts it.
 */
package com.i4m.chaserbin;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class CalibrationActivity extends AppCompatActivity {
   /**
    * Gates every Log.d call in this class.
    */
   private final boolean logging = true;
   /**
    * Starts false, so the first successful reply turns the connection icon into a tick. It is
    * written from OkHttp callback threads and read there to spot changes between online and
    * offline.
    */
   private boolean comsOnline;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_calibration);
      // This must be set before syncWithEcu runs, because its finally block calls
      // restartProcessLoop, which schedules the next refresh only while pageOpen is true.
      pageOpen = true;

      Button buttonCalibrationHome = findViewById(R.id.buttonCalibrationHome);
      buttonCalibrationHome.setOnClickListener((View v) -> finish());

      initInputs();
      int postId = getResources().getInteger(R.integer.refreshData);
      String jsonString = I4mJsonHandler.getJsonString(postId);
      syncWithEcu(jsonString);
   }

   private boolean pageOpen;

   @Override
   public void onPause() {
      super.onPause();
      pageOpen = false;
      // Drops any pending refresh so nothing new is posted while paused. A request already
      // enqueued can still complete and update the fields.
      loopHandler.removeCallbacksAndMessages(null);
   }

   @Override
   public void onResume() {
      super.onResume();
      pageOpen = true;
      // onResume also follows onCreate, and restartProcessLoop clears and re-posts the delayed
      // refresh, so only one stays pending.
      restartProcessLoop();
   }

   /**
    * The no-argument Handler binds to the looper of the thread that creates the activity, here the
    * main thread, so refresh runnables run there.
    */
   private final Handler loopHandler = new Handler();

   private int hopperKg = 0;
   private int weightOffsetKg = 0;
   /**
    * Stays null until a reply carries all eight useLoadcell/rawLoadcell keys with at least one
    * channel enabled. While null, the cal-zero and cal-span actions send nothing.
    */
   private Integer loadcellAverage = null;

   private void initInputs() {
      //loadcell
      Button btnLoadcellQuickZero = findViewById(R.id.buttonSetupLoadcellsQuickZero);
      btnLoadcellQuickZero.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // The new offset is the current offset minus the current hopper reading. For example,
            // offset 5 and hopper 12 send -7. Both values come from the latest reply, so they may
            // be stale or still 0 before the first reply.
            int newWeightOffsetKg = weightOffsetKg - hopperKg;
            int postId = getResources().getInteger(R.integer.loadcellQuickZero);
            String jsonString = I4mJsonHandler.getJsonString(postId, newWeightOffsetKg);
            syncWithEcu(jsonString);
         }
      });

      Button btnLoadcellCalZero = findViewById(R.id.buttonSetupLoadcellsCalZero);
      btnLoadcellCalZero.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // Without an average the click is ignored silently.
            if (loadcellAverage != null) {
               int postId = getResources().getInteger(R.integer.loadcellCalZero);
               String jsonString = I4mJsonHandler.getJsonString(postId, loadcellAverage);
               syncWithEcu(jsonString);
            }
         }
      });

      EditText inputLoadcellCalSpan = findViewById(R.id.editTextSetupLoadcellsCalSpan);
      inputLoadcellCalSpan.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action is handled. Returning false lets the editor's default handling
            // go on as well.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
               if (loadcellAverage != null) {
                  String str = inputLoadcellCalSpan.getText().toString();
                  // Empty text sends a span of 0 kg. Text that is no whole number of kg sends nothing.
                  int calSpanKg = 0;
                  try {
                     if (!TextUtils.isEmpty(str))
                        calSpanKg = Integer.parseInt(str);

                     int postId = getResources().getInteger(R.integer.loadcellCalSpan);
                     String jsonString = I4mJsonHandler.getJsonStringCalSpanKg(postId, loadcellAverage, calSpanKg);
                     syncWithEcu(jsonString);
                  } catch (NumberFormatException e) {
                     if (logging) Log.d("console", "cal span is not a number of kg: " + str);
                  }
               }
               // Focus is cleared even when nothing was sent because no average exists yet.
               inputLoadcellCalSpan.clearFocus();
            }
            return false;
         }
      });

      ImageButton btnToggleLoadCellChannel0 = findViewById(R.id.imageButtonSetupLoadcellsChannel0);
      btnToggleLoadCellChannel0.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // Each channel button sends only its post id. The channel's new enabled state appears
            // when a later reply updates its icon.
            int postId = getResources().getInteger(R.integer.loadcellChannel0);
            String jsonString = I4mJsonHandler.getJsonString(postId);
            syncWithEcu(jsonString);
         }
      });

      ImageButton btnToggleLoadCellChannel1 = findViewById(R.id.imageButtonSetupLoadcellsChannel1);
      btnToggleLoadCellChannel1.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            int postId = getResources().getInteger(R.integer.loadcellChannel1);
            String jsonString = I4mJsonHandler.getJsonString(postId);
            syncWithEcu(jsonString);
         }
      });

      ImageButton btnToggleLoadCellChannel2 = findViewById(R.id.imageButtonSetupLoadcellsChannel2);
      btnToggleLoadCellChannel2.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            int postId = getResources().getInteger(R.integer.loadcellChannel2);
            String jsonString = I4mJsonHandler.getJsonString(postId);
            syncWithEcu(jsonString);
         }
      });

      ImageButton btnToggleLoadCellChannel3 = findViewById(R.id.imageButtonSetupLoadcellsChannel3);
      btnToggleLoadCellChannel3.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            int postId = getResources().getInteger(R.integer.loadcellChannel3);
            String jsonString = I4mJsonHandler.getJsonString(postId);
            syncWithEcu(jsonString);
         }
      });
   }

   private void syncWithEcu(String jsonString)
   {
      try {
         // A new client is created for every request, including each one-second refresh.
         OkHttpClient client = new OkHttpClient();
         MediaType JSON = MediaType.parse("application/json; charset=utf-8");
         RequestBody body = RequestBody.create(JSON, jsonString);

         Request request = new Request.Builder().header("Authorization", "Basic")
               .url(getSharedPreferences("prefs", MODE_PRIVATE).getString("ecuUrl", "http://192.168.50.50/settings")).post(body).build();

         // enqueue returns at once, and the callbacks run on an OkHttp background thread, so view
         // changes go through runOnUiThread.
         client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
               call.cancel();

               // The icon changes only on a transition from online to offline, not on every
               // failure.
               if (comsOnline) {
                  comsOnline = false;
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        ((ImageView) findViewById(R.id.imageViewCalibrationConnectionStatus)).setImageResource(R.drawable.resized_cross);
                     }
                  });
               }
               if (logging) Log.d("console", "call failed\n", e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
               if (!comsOnline) {
                  comsOnline = true;
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        ((ImageView) findViewById(R.id.imageViewCalibrationConnectionStatus)).setImageResource(R.drawable.resized_tick);
                     }
                  });
               }
               // The body is read on the background thread. showReadings then posts the parsing to
               // the UI thread, so the reading fields are written there.
               if (response.body() != null) {
                  String responseStr = response.body().string();
                  if (logging) Log.d("console", "ecu data " + responseStr);
                  showReadings(responseStr);
               }
            }
         });

      } catch (final Exception e) {
         // Errors while building or enqueuing the request land here and are only logged.
         if (logging) Log.d("console", "error at sendToEcu", e);
      } finally {
         // This runs right after enqueue, not after the reply, so refreshes are about one second
         // apart whatever the reply time. A failed build still keeps the loop going.
         restartProcessLoop();
      }
   }

   void restartProcessLoop() {
      try {
         if (pageOpen) {
            // Clearing before posting keeps at most one refresh pending when button actions and
            // the loop both call syncWithEcu. Each click pushes the next refresh back to one
            // second later.
            loopHandler.removeCallbacksAndMessages(null);
            loopHandler.postDelayed(new Runnable() {
               public void run() {
                  int postId = getResources().getInteger(R.integer.refreshData);
                  String jsonString = I4mJsonHandler.getJsonString(postId);
                  syncWithEcu(jsonString);
               }
            }, 1000);
         }
      } catch (final Exception e) {
         if (logging) Log.d("console", "error at restartProcessLoop", e);
      }
   }

   /**
    * Parses a reply and copies it into the fields and icons. Keys that are absent leave the
    * previous values and images in place.
    */
   private void showReadings(final String jsonString) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            try {

               JSONObject ecuData = new JSONObject(jsonString);
               if (ecuData.has("hopperKg"))
                  hopperKg = ecuData.getInt("hopperKg");

               if (ecuData.has("weightOffsetKg"))
                  weightOffsetKg = ecuData.getInt("weightOffsetKg");

               // Each present channel flag sets its button to a tick when enabled and a cross when
               // disabled.
               if (ecuData.has("useLoadcell0")) {
                  boolean useLoadcell0 = ecuData.getBoolean("useLoadcell0");
                  ImageButton btnToggleLoadCellChannel0 = findViewById(R.id.imageButtonSetupLoadcellsChannel0);
                  if (useLoadcell0)
                     btnToggleLoadCellChannel0.setImageResource(R.drawable.resized_tick);
                  else
                     btnToggleLoadCellChannel0.setImageResource(R.drawable.resized_cross);
               }

               if (ecuData.has("useLoadcell1")) {
                  boolean useLoadcell1 = ecuData.getBoolean("useLoadcell1");
                  ImageButton btnToggleLoadCellChannel1 = findViewById(R.id.imageButtonSetupLoadcellsChannel1);
                  if (useLoadcell1)
                     btnToggleLoadCellChannel1.setImageResource(R.drawable.resized_tick);
                  else
                     btnToggleLoadCellChannel1.setImageResource(R.drawable.resized_cross);
               }

               if (ecuData.has("useLoadcell2")) {
                  boolean useLoadcell2 = ecuData.getBoolean("useLoadcell2");
                  ImageButton btnToggleLoadCellChannel2 = findViewById(R.id.imageButtonSetupLoadcellsChannel2);
                  if (useLoadcell2)
                     btnToggleLoadCellChannel2.setImageResource(R.drawable.resized_tick);
                  else
                     btnToggleLoadCellChannel2.setImageResource(R.drawable.resized_cross);
               }

               if (ecuData.has("useLoadcell3")) {
                  boolean useLoadcell3 = ecuData.getBoolean("useLoadcell3");
                  ImageButton btnToggleLoadCellChannel3 = findViewById(R.id.imageButtonSetupLoadcellsChannel3);
                  if (useLoadcell3)
                     btnToggleLoadCellChannel3.setImageResource(R.drawable.resized_tick);
                  else
                     btnToggleLoadCellChannel3.setImageResource(R.drawable.resized_cross);
               }

               // The average is recomputed only when all four enable flags and all four raw
               // readings are present. Otherwise the previous loadcellAverage is kept.
               if (ecuData.has("useLoadcell0") && ecuData.has("useLoadcell1") && ecuData.has("useLoadcell2")
                     && ecuData.has("useLoadcell3") && ecuData.has("rawLoadcell0") && ecuData.has("rawLoadcell1")
                     && ecuData.has("rawLoadcell2") && ecuData.has("rawLoadcell3")) {
                  boolean useLoadcell0 = ecuData.getBoolean("useLoadcell0");
                  boolean useLoadcell1 = ecuData.getBoolean("useLoadcell1");
                  boolean useLoadcell2 = ecuData.getBoolean("useLoadcell2");
                  boolean useLoadcell3 = ecuData.getBoolean("useLoadcell3");
                  int rawLoadcell0 = ecuData.getInt("rawLoadcell0");
                  int rawLoadcell1 = ecuData.getInt("rawLoadcell1");
                  int rawLoadcell2 = ecuData.getInt("rawLoadcell2");
                  int rawLoadcell3 = ecuData.getInt("rawLoadcell3");

                  // average of the raw readings of the enabled loadcells only
                  int sum = 0;
                  int count = 0;
                  if (useLoadcell0) {
                     sum = sum + rawLoadcell0;
                     ++count;
                  }
                  if (useLoadcell1) {
                     sum = sum + rawLoadcell1;
                     ++count;
                  }
                  if (useLoadcell2) {
                     sum = sum + rawLoadcell2;
                     ++count;
                  }
                  if (useLoadcell3) {
                     sum = sum + rawLoadcell3;
                     ++count;
                  }
                  // Integer division truncates. For example, with channels 0 and 2 enabled at 1001
                  // and 1002, sum is 2003, count is 2 and the average is 1001. With no channel
                  // enabled, the average becomes null, which disables cal zero and cal span.
                  if (count > 0)
                     loadcellAverage = sum/count;
                  else
                     loadcellAverage = null;
               }

            } catch (Exception e) {
               // A malformed reply or a value of the wrong type ends parsing here. Fields and
               // icons updated before the failure keep their new values.
               if (logging) Log.d("console", "error at showReadings\n" + e);
            }
         }
      });
   }
}
