/*
 * Shows the user's holdings in a list, refreshes them from a server and records the tapped holding
 * as the active one. A download reads the saved user and pass, then runs a chain of asynchronous
 * calls: getToken posts client credentials for a token, getPayload sends that token with the user
 * details, and saveHoldingsFile writes the reply to the private file "holdingsfile".
 * readHoldingsFile turns that file into list rows, both on start and after each save. A tap on a
 * row runs setActiveHolding, which stores that entry's ID and name in the "prefs"
 * SharedPreferences. The static adapter, the showingHoldings flag and the savedUser/savedPass
 * fields are the state these steps share.
 */
package com.i4m.chaserbin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class holdingPage extends AppCompatActivity {

    /**
     * Static so that the static refreshListView, which has no outer instance, can reach it; it
     * displays listItems, so downloadHoldings edits that list directly and then has the adapter
     * notified.
     */
    static ArrayAdapter<String> adapter;
    List<String> listItems = new ArrayList<>();

    /**
     * Filled by downloadHoldings and read later by getPayload on the network thread.
     */
    String savedUser = "";
    String savedPass = "";

    /**
     * Gates row taps: cleared when a download starts so status rows can't be picked, and set again
     * each time readHoldingsFile finishes, whatever it read.
     */
    boolean showingHoldings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holding_page);


        // Asks for a cellular network; once one is available the whole process is bound to it, so
        // the later HTTP calls go over mobile data.
        setMobile(true);

        Button backButton = findViewById(R.id.backButtonHoldings);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        Button userButton = findViewById(R.id.userButton);

        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserPage();
            }
        });


        Button downloadBtn = findViewById(R.id.downloadButton);

        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadHoldings();
            }
        });


        // Must come before readHoldingsFile, whose onPostExecute fills the adapter this creates.
        initListView();

        new readHoldingsFile().execute();

    }


    /**
     * Re-reads the credentials on every download, so details just saved on the user page are used.
     */
    public void downloadHoldings(){

        SharedPreferences prefs =  getSharedPreferences("prefs", MODE_PRIVATE);
        savedUser = prefs.getString("user", "" );
        savedPass = prefs.getString("pass", "" );
        Log.d("console", "retrieved user " + savedUser );


        showingHoldings = false;
        

        // Either value empty stops the download and leaves a prompt as the only row.
        if( savedUser.isEmpty() || savedPass.isEmpty() ){

            listItems.clear();
            listItems.add( "Please enter User details" );
            // listItems changed without going through the adapter, so it must be notified;
            // refreshListView does that in onPostExecute on the UI thread.
            new refreshListView().execute();
            
        } else {

            listItems.clear();
            listItems.add( "Downloading..." );
            new refreshListView().execute();

            // Returns at once; the list is updated later from the request callbacks.
            getToken();

        }

    }

    void initListView() {

        try {

            // Placeholder row, shown until readHoldingsFile replaces it.
            listItems.add("Looking for holdings...");


            ListView listView = findViewById(R.id.holdingListView);
            listView.setAdapter(adapter = new ArrayAdapter<>(this, R.layout.listview_row_style, listItems));

            Log.d("console", "listview adapter initialized");


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position is used as the index into the saved JSON array, which holds
                    // because readHoldingsFile adds rows in array order.
                    if (showingHoldings) {

                        new setActiveHolding().execute(position);
                        
                    }
                }
            });

        } catch (Exception e) {
            Log.d("console", "could not initListView");
            e.printStackTrace();
        }
    }



    /**
     * Posts a client-credentials form to the token endpoint and passes the raw reply text to
     * getPayload. A network failure or an empty body replaces the list with a single message row.
     */
    void getToken() {
        try {
            OkHttpClient client = new OkHttpClient();

            String postUrl = holdingsUrl() + "/oauth_token.php";

            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("grant_type", "client_credentials")
                    .add("client_id", "YOUR_CLIENT_ID")
                    .add("client_secret", "YOUR_CLIENT_SECRET");

            RequestBody body = formBuilder.build();

            Request request = new Request.Builder()
                    .header( "Authorization", "Basic" )
                    .url(postUrl)
                    .post(body)
                    .build();

            // Runs asynchronously; OkHttp calls back on its own thread, so every adapter change is
            // posted with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();

                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            adapter.clear();
                            adapter.add( "No reply, please check your internet connection" );
                        }
                    });

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if( response.body() != null ){
                        // The body can be read only once; getPayload gets the whole text and runs
                        // on this same callback thread.
                        String responseToken = response.body().string();
                        Log.d("console", "token response received");
                        getPayload(responseToken);
                    } else {

                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                adapter.clear();
                                adapter.add( "Connected to server, but the oauth token reply is empty" );
                            }
                        });

                    }

                }
            });

        } catch (Exception e) {
            Log.d("console", "could not getToken");
            e.printStackTrace();
        }
    }



    /**
     * Expects the token reply to be a JSON object with an "access_token" string. If the reply
     * isn't JSON or lacks that key, getString throws, the catch only logs, and the list stays at
     * "Downloading...".
     */
    void getPayload( String responseToken ){

        try {

            JSONObject jsonToken = new JSONObject( responseToken );
            String accToken = jsonToken.getString( "access_token" );
            
            OkHttpClient client = new OkHttpClient();

            String postUrl = holdingsUrl() + "/oauth_resource.php";

            // Sends the token together with the credentials captured in downloadHoldings, and an
            // auth address built from the same base URL.
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("access_token", accToken)
                    .add("username", savedUser )
                    .add("password", savedPass )
                    .add("authurl", holdingsUrl() + "/authusr.php" )
                    .add("action", "getholdings");

            RequestBody body = formBuilder.build();

            Request request = new Request.Builder()
                    .url(postUrl)
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    call.cancel();

                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            adapter.clear();
                            adapter.add( "No reply, please check your internet connection" );
                        }
                    });
                }

                @Override public void onResponse(Call call, Response response) throws IOException {

                    String payload = response.body().string();
                    
                    // A reply counts as holdings if its text contains "holdingID" anywhere; any
                    // other reply, such as a login error, shows the three hint rows instead.
                    if( payload.contains("holdingID") ) {
                        Log.d("console", "payload response: "+payload);
                        saveHoldingsFile(payload);
                    } else {    

                        Log.d("console", payload );

                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                adapter.clear();
                                adapter.add( "The download is empty" );
                                adapter.add( "        • Please check your user details" );
                                adapter.add( "        • Also check your holdings online" );
                            }
                        });

                    }

                }
            });

        } catch (Exception e) {
            Log.d("console", "could not getPayload");
            e.printStackTrace();
        }

    }




    /**
     * MODE_PRIVATE overwrites any earlier file, so only the latest download is kept; it then
     * re-reads the file so the list shows what was just saved.
     */
    void saveHoldingsFile( String payload ) {

        try {

            Log.d("console", "saving holdings file");

            String filename = "holdingsfile";
            FileOutputStream outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(payload.getBytes());
            outputStream.close();

            new readHoldingsFile().execute();


        } catch (Exception e) {
            Log.d("console", "could not saveHoldingsFile");
            e.printStackTrace();
        }
    }




    /**
     * Reads "holdingsfile" as a JSON array of objects, each needing "holdingID" and "holdingName",
     * and makes one row per entry as ID, eight spaces, then name. For example,
     * [{"holdingID":"12","holdingName":"North"}] gives the row "12        North". A missing file
     * on first run, bad JSON or a missing key all lead to the single prompt row.
     */
    private class readHoldingsFile extends AsyncTask<Void, Void, Void> {

        // rows read in the background, shown on the UI thread
        List<String> rows = new ArrayList<>();

        protected Void doInBackground(Void... params) {

            try {

                FileInputStream fis = openFileInput("holdingsfile");
                int stringLength = fis.available();
                byte[] buffer = new byte[stringLength];
                fis.read(buffer);
                fis.close();
                String holdingsString = new String(buffer, "UTF-8");

                Log.d("console", "reading holdings file " + holdingsString );


                JSONArray jsonArray = new JSONArray( holdingsString );
                rows.clear();

                for (int i = 0; i < jsonArray.length(); ++i) {

                    JSONObject holdingEntry = jsonArray.getJSONObject(i);
                    String holdingInfo =  holdingEntry.getString("holdingID") + "        " + holdingEntry.getString("holdingName");

                    rows.add( holdingInfo );

                }



            } catch (Exception e) {
                Log.d("console", "could not readHoldingsFile");
                e.printStackTrace();

                // Drops any rows already added before the entry that failed, so the list never
                // shows a partial set.
                rows.clear();
                rows.add("No holdings found, please login then download");

            }


            return null;
        }

        /**
         * Runs on the UI thread, where the adapter may be changed; it swaps in all rows and
         * enables taps.
         */
        protected void onPostExecute(Void param) {

            Log.d("console", "updating holdings list");
            adapter.clear();
            adapter.addAll( rows );
            showingHoldings = true;

        }

    }



    /**
     * Re-parses the saved file and picks the entry at the tapped row, so the file and the list
     * must still match. For example, a tap on row 0 stores entry 0's ID and name. A position past
     * the array's end makes getJSONObject throw; the catch logs it and nothing is saved.
     */
    private class setActiveHolding extends AsyncTask<Integer, Void, Void> {

        protected Void doInBackground(Integer... params) {

            try {

                FileInputStream fis = openFileInput("holdingsfile");
                int stringLength = fis.available();
                byte[] buffer = new byte[stringLength];
                fis.read(buffer);
                fis.close();
                String holdingsString = new String(buffer, "UTF-8");

                Log.d("console", "reading maps file " + holdingsString );


                JSONArray jsonArray = new JSONArray( holdingsString );

                int position = params[0];
                JSONObject holdingEntry = jsonArray.getJSONObject(position);

                String holdingID = holdingEntry.getString("holdingID");
                String holdingName = holdingEntry.getString("holdingName");
                
                Log.d("console", "extracting holding at listview row: " + position );
                Log.d("console", "active holdingID: " + holdingID );
                Log.d("console", "active holding name: " + holdingName );

                SharedPreferences prefs =  getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("activeHoldingID", holdingID);
                editor.putString("activeHoldingName", holdingName);

                // apply updates the in-memory prefs at once and writes to disk in the background.
                editor.apply();
                

            } catch (Exception e) {
                Log.d("console", "could not setActiveHolding");
                e.printStackTrace();
            }


            return null;
        }

    }



    /**
     * Details saved on that page are read at the next download.
     */
    public void openUserPage(){
        Intent intent = new Intent(this, userPage.class );
        startActivity(intent);
    }


    // base address of the holdings server, from prefs
    String holdingsUrl(){
        // The endpoint paths such as "/oauth_token.php" are appended directly, so the stored value
        // should not end with a slash.
        return getSharedPreferences("prefs", MODE_PRIVATE).getString("holdingsUrl", "https://holdings.example");
    }


    // this uses the connectivity manager to prefer mobile data
    void setMobile( boolean mobile ){

        // With mobile false, Wi-Fi is requested instead. Until a matching network comes up nothing
        // is bound, and requests use the default network.
        try {


            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            if( mobile )
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            else
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            NetworkRequest networkRequest = builder.build();
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connMgr != null) {
                connMgr.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback()
                {
                    @Override public void onAvailable(Network network)
                    {
                        super.onAvailable(network);
                        // Binds the whole process, not just this activity, so every later socket
                        // uses this network.
                        connMgr.bindProcessToNetwork( network );

                    }
                });
            }
        } catch (Exception e) {
            Log.d("console", "could not setMobile");
            e.printStackTrace();
        }
    }




    /**
     * Does no background work; it exists only so that onPostExecute notifies the adapter on the UI
     * thread.
     */
    private static class refreshListView extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void onPostExecute(Void param) {
            adapter.notifyDataSetChanged();
        }
    }
    

}
