/*
 * Lists the JSON logfiles kept in the app's internal files folder and lets the user open one,
 * delete them all, copy them to Downloads, or upload them one at a time. onCreate binds the
 * process to mobile data, wires the buttons, shows a "Loading files..." row and starts a
 * background read that fills the adapter and logfileNames. Upload is a chain of callbacks:
 * checkFiles collects names and resets the pointer, getFileContents reads the file at the pointer,
 * getToken fetches a token, and getPayload posts the file and on success advances the pointer and
 * calls getFileContents again. logfileNames is shared by row selection and upload, and a file
 * counts as a logfile when its name contains "logfile".
 */
package com.i4m.chaserbin;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Screen that holds the list, the upload chain state and the dialogs used by every action.
 */
public class viewFilesPage extends AppCompatActivity {

    /**
     * One non-cancelable upload dialog is built once in onCreate, so each stage of the upload
     * chain shows, updates and dismisses the same instance.
     */
    AlertDialog.Builder builderUpload;
    AlertDialog alertDialogUpload;

    /**
     * Backing list handed to the adapter; after initListView it changes only through adapter.clear
     * and adapter.addAll.
     */
    List<String> listItems = new ArrayList<>();         // listview items
    /**
     * Static, so every instance of this activity shares one field; initListView overwrites it each
     * time an instance is created.
     */
    static ArrayAdapter<String> adapter;                // listview adapter
    /**
     * Index i here must be the file behind list row i; readLogfiles fills it row by row, and
     * checkFiles refills it before an upload.
     */
    List<String> logfileNames = new ArrayList<>();      // list of logfile file names (saved internally)
    /**
     * Index of the file being uploaded; checkFiles resets it to 0 and it moves on only after the
     * server accepts the current file.
     */
    int logfileNamesPointer = 0;                        // pointer to logfileNames list
    /**
     * Stays false until the first background read finishes, so taps on the "Loading files..." row
     * are ignored.
     */
    boolean showingLogfiles = false;                    // displaying logfiles list

    /**
     * Filled from the "user" and "pass" preferences on each upload click and sent with every file
     * in getPayload.
     */
    String savedUser = "";
    String savedPass = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_files_page);

        // Asks for a cellular network and binds the whole process to it once it is available, so
        // the later OkHttp calls go over mobile data.
        setMobile(true);

        // back button
        Button backButton = findViewById(R.id.backButtonViewFiles);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // user button
        Button userButton = findViewById(R.id.userButton);
        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserPage();
            }
        });

        // uploading logfile dialogue box
        builderUpload = new AlertDialog.Builder(this);
        // Not cancelable, so a back press cannot hide the progress message; only the end of the
        // chain or an error path dismisses it.
        builderUpload.setCancelable(false);
        alertDialogUpload = builderUpload.create();

        // UPLOAD button
        Button uploadButton = findViewById(R.id.upButton);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // check if user is logged in
                SharedPreferences settings = getSharedPreferences("prefs",MODE_PRIVATE);
                // Read at click time so credentials saved on the user page since this screen
                // opened are used.
                savedUser = settings.getString("user","");
                savedPass = settings.getString("pass","");
                Log.d("console", "retrieved user " + savedUser);

                // If either value is empty, only a message is shown and no file is read or sent.
                if (savedUser.equals("") || savedPass.equals("")) {
                    alertMessage("Please enter a username and password");
                }
                else {
                    // Starts the upload chain, which runs on through network callbacks after this
                    // click handler returns.
                    checkFiles();
                }
            }
        });

        // DELETE button
        Button delButton = findViewById(R.id.delButton);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("", "Delete button pressed");

                // confirmation box
                AlertDialog.Builder builder = new AlertDialog.Builder(viewFilesPage.this);
                builder.setMessage("Delete log files from this device?");

                // "Yes" button pressed on delete confirm box
                builder.setCancelable(true);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();    // close the dialog

                        // Runs only after "Yes"; "No" and a cancel close the box without touching
                        // any file.
                        confirmDelete();    // delete files
                    }
                });

                // "No" button pressed on delete confirm box
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();    // close the dialog
                    }
                });

                // show the delete confirm dialog
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // EXPORT button
        Button exportButton = findViewById(R.id.exportButton);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // confirmation box
                AlertDialog.Builder builder = new AlertDialog.Builder(viewFilesPage.this);
                builder.setMessage("Copy log files to this devices downloads folder?");

                // "Yes" button pressed on export confirm box
                builder.setCancelable(true);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();        // close the dialog

                        // Export goes through three steps: check that storage is mounted, then
                        // check write permission, then copy the files.
                        externalAvailability(); // continue

                    }
                });

                // "No" button pressed on export confirm box
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();    // close the dialog
                    }
                });

                // show the export confirm dialog
                AlertDialog alert = builder.create();
                alert.show();
            }
        });



        // initiate listview
        initListView();

        // read logfiles
        new readLogfiles().execute();
    }

    // confirm delete - yes was pressed
    public void confirmDelete() {

        // display "delete files" progress dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(viewFilesPage.this);
        // Plain message box with no buttons, dismissed by code once the loop finishes.
        builder.setMessage("Deleting files...");
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

        try {
            String path = getFilesDir().getAbsolutePath();

            File folder = new File(path);
            File[] fileList = folder.listFiles();

            for (int i = 0; i < fileList.length; i++) {
                // A substring match, so any name with "logfile" anywhere in it is deleted, not
                // just names that start with it.
                if (fileList[i].getName().contains("logfile")) {
                    Log.d("console", "Deleting file: " + fileList[i].getName());
                    // The boolean result of delete is ignored; a file that cannot be removed is
                    // skipped without a message.
                    fileList[i].delete();
                }
            }

            SharedPreferences settings = getSharedPreferences("prefs",MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit(); // save this # to shared pref
            // Written with apply, which updates the stored preferences in memory at once and saves
            // to disk in the background.
            editor.putInt("fileNumber", 0);
            editor.apply();

            alert.dismiss();                                // dismiss progress dialog
            alertMessage("Files were deleted");  // display success

            // reload listview
            new readLogfiles().execute();  // display list of internal logfiles in listview

        } catch (Exception e) {
            Log.d("console", "error @confirmDelete");
            e.printStackTrace();
        }
    }

    // confirm export - yes was pressed
    public void externalAvailability() {

        // Any state other than MEDIA_MOUNTED, including a read-only mount, ends the export with a
        // message.
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state)) {
            Log.d("console", "external storage available");
            externalPermission();
        }
        else {
            Log.d("console", "external storage NOT available");
            alertMessage("External storage not available");
        }
    }

    public void externalPermission() {

        // If permission is already granted, export starts at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("console", "External write permission is granted");
            confirmExport();
        }
        else {
            Log.d("console", "External write permission is NOT granted");
            // Request code 1; the reply comes back asynchronously through
            // onRequestPermissionsResult below.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked and the request code is not compared; a denial or an
        // empty result ends the export silently.
        if (grantResults.length > 0 && grantResults[0]
                == PackageManager.PERMISSION_GRANTED) {

            Log.d("console", "Permission: "+permissions[0]+ "was "+grantResults[0]);
            //resume tasks
            confirmExport();
        }
    }

    // confirm export - yes was pressed
    public void confirmExport() {

        // display "exporting files" progress dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(viewFilesPage.this);
        builder.setMessage("Exporting files...");
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

        try {
            String path = getFilesDir().getAbsolutePath();

            File folder = new File(path);
            File[] fileList = folder.listFiles();

            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].getName().contains("logfile")) {

                    // push raw string to gson and extract timestamp
                    FileInputStream fis = openFileInput(fileList[i].getName());
                    // The buffer size comes from available(), and a single read fills it before
                    // the text is decoded.
                    int size = fis.available();

                    byte[] buffer = new byte[size];
                    fis.read(buffer);
                    fis.close();

                    String text = new String(buffer,"UTF-8");

                    Log.d("console", "reading: " + fileList[i].getName());


                    Gson gson = new Gson();
                    // The file is parsed only to get the inner timestamp for the export file name;
                    // the parsed object is not written out.
                    i4mUpdataStruct loadedInputStruct = gson.fromJson(text, i4mUpdataStruct.class);
                    String timestamp = loadedInputStruct.getJSON().getTimestamp();




                    // Target name is "ChaserBin" + timestamp + ".txt" in the public Downloads
                    // folder; two logfiles with the same timestamp map to one name, and the later
                    // copy replaces the earlier.
                    File logfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "ChaserBin" + timestamp + ".txt");

                    // Copies the original bytes unchanged; try-with-resources closes both streams
                    // even if a write throws.
                    try (InputStream in = new FileInputStream(fileList[i]);
                         OutputStream out = new FileOutputStream(logfile)) {

                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at end of file, which ends the loop; each pass writes
                        // only the len bytes just read.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }

                    Log.d("console", "Exporting file: " + fileList[i].getName());

                }
            }

            alert.dismiss();                                // dismiss progress dialog
            alertMessage("Files were successfully exported");  // display success

        } catch (Exception e) {
            // Any read, parse or copy failure stops the loop; files copied before it stay in
            // Downloads.
            alert.dismiss();                        // dismiss progress dialog
            alertMessage("File export failed"); // display failed
            Log.d("console", "error @confirmExport");
            e.printStackTrace();
        }
    }

    // check for files to upload
    public void checkFiles() {

        try {
            String path = getFilesDir().getAbsolutePath();

            File folder = new File(path);
            File[] fileList = folder.listFiles();
            // Ends equal to logfileNames.size(); it only decides whether anything is there to
            // upload.
            int fileCounter = 0;

            // This also replaces the names behind the list rows, using the same substring rule the
            // list read uses.
            logfileNames.clear();                                                       // start new arrayList of logfile names

            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].getName().contains("logfile")) {
                    fileCounter++;
                    logfileNames.add(fileList[i].getName());                            // add the name to array list (used for upload)
                }
            }

            if (fileCounter > 0) {
                // The chain always starts again from the first name, even if an earlier run
                // stopped part way.
                logfileNamesPointer = 0;

                // READ FILE (logfile) CONTENTS
                getFileContents();
            }
            else {
                alertMessage("There are no files to upload"); // no local files to upload
            }

        } catch (Exception e) {
            Log.d("console", "error @checkFiles");
            e.printStackTrace();
        }
    }

    // READ FILE (logfile_xx) CONTENTS
    public void getFileContents() {

        try {

            // When the pointer reaches the size, every file has been accepted. With 3 names,
            // pointers 0, 1 and 2 upload, and pointer 3 ends the chain.
            if (logfileNamesPointer < logfileNames.size()) {

                // uploading file x of y dialog
                alertDialogUpload.setMessage("Uploading file " + (logfileNamesPointer+1) + " of " + logfileNames.size());
                alertDialogUpload.show();

                // push raw string to gson
                FileInputStream fis = openFileInput(logfileNames.get(logfileNamesPointer));
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();

                String text = new String(buffer, "UTF-8");
                Gson gson = new Gson();
                i4mUpdataStruct loadedInputStruct = gson.fromJson(text, i4mUpdataStruct.class);



                Log.d("console", "layer: " + loadedInputStruct.getLayer());
                Log.d("console", "holdingID: " + loadedInputStruct.getHoldingID());
                Log.d("console", "field: " + loadedInputStruct.getField());
                Log.d("console", "JSON: " + loadedInputStruct.getJSON());
                // The inner JSON object is serialized back to a string with Gson, because the form
                // field carries it as text.
                String theJSON = gson.toJson(loadedInputStruct.getJSON());              // convert inner json to string
                // request a token, then upload this file
                getToken(loadedInputStruct, theJSON);

            }
            // successful upload of all files
            else {
                // This branch is reached on the UI thread (from checkFiles or from getPayload's
                // runOnUiThread), so the message is posted there as well.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertMessage("Successfully uploaded files");
                    }
                });

                alertDialogUpload.dismiss();
            }
        } catch (Exception e) {
            Log.d("console", "error @getFileContents");
            e.printStackTrace();

            if(alertDialogUpload.isShowing()) {
                alertDialogUpload.dismiss();
            }
            alertMessage("Failed to upload");
        }
    }

    // request server token
    void getToken(i4mUpdataStruct loadedInputStruct, String theJSON) {
        try {

            // A fresh client with default settings is made for each token request.
            OkHttpClient client = new OkHttpClient();
            String postUrl = uploadUrl() + "/oauth_token.php";

            // Client-credentials grant; the returned body is expected to be JSON with an
            // "access_token" field, which getPayload reads.
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("grant_type", "client_credentials")
                    .add("client_id", "YOUR_CLIENT_ID")
                    .add("client_secret", "YOUR_CLIENT_SECRET");
            RequestBody body = formBuilder.build();

            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(postUrl)
                    .post(body)
                    .build();

            // enqueue runs the call on an OkHttp worker thread, so every dialog change inside the
            // callbacks is posted back with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertMessage("No reply, please check your internet connection");

                            if(alertDialogUpload.isShowing()) {
                                alertDialogUpload.dismiss();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // The HTTP status is not checked here; any body goes on to getPayload, whose
                    // JSON parsing decides whether it holds a token.
                    if (response.body() != null) {
                        final String responseToken = response.body().string();
                        Log.d("console", "token response received");
                        // Called on the OkHttp worker thread; getPayload only builds and enqueues
                        // the next request there.
                        getPayload(responseToken, loadedInputStruct, theJSON);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertMessage("Connected to server, but the oauth token reply is empty");

                                if(alertDialogUpload.isShowing()) {
                                    alertDialogUpload.dismiss();
                                }
                            }
                        });

                    }
                }
            });
        } catch (Exception e) {
            Log.d("console", "could not getToken");
            e.printStackTrace();

            if(alertDialogUpload.isShowing()) {
                alertDialogUpload.dismiss();
            }
        }
    }


    /**
     * responseToken must be a JSON object with an "access_token" string. If it is not, JSONObject
     * throws and the catch below ends the upload for this run with a message.
     */
    void getPayload (String responseToken, i4mUpdataStruct loadedInputStruct, String theJSON) {

        try {
            JSONObject jsonToken = new JSONObject(responseToken);
            String accToken = jsonToken.getString("access_token");

            // Each of connect, write and read may take up to 10 seconds before onFailure is
            // called.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();

            String postUrl = uploadUrl() + "/oauth_resource.php";

            // One form carries the token, the saved credentials, the auth address built from
            // uploadUrl, and the four fields of the logfile.
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("access_token", accToken)
                    .add("username", savedUser)
                    .add("password", savedPass)
                    .add("authurl", uploadUrl() + "/authusr.php")
                    .add("action", "updata")
                    .add("theJSON",  theJSON)
                    .add("theAttributes",  loadedInputStruct.getAttributes())
                    .add("theLayer",  loadedInputStruct.getLayer())
                    .add("theField",  loadedInputStruct.getField())
                    .add("holding_id",  loadedInputStruct.getHoldingID());

            RequestBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .url(postUrl)
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertMessage("Failed to upload");

                            if(alertDialogUpload.isShowing()) {
                                alertDialogUpload.dismiss();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    final String myResponse = response.body().string();
                    // In Java the pattern "\\/" is a backslash then a slash, so this matches the
                    // escaped slash a JSON-encoded reply would contain. It is checked before the
                    // general error test so bad credentials get their own message.
                    if (myResponse.contains("Invalid Username\\/Password")) {
                        Log.d("console", myResponse);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertMessage("Username or password is incorrect");

                                if(alertDialogUpload.isShowing()) {
                                    alertDialogUpload.dismiss();
                                }

                            }
                        });
                    } else if (!response.isSuccessful() || myResponse.contains("err")) {
                        Log.d("console", myResponse);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertMessage( "Error response from server");

                                if(alertDialogUpload.isShowing()) {
                                    alertDialogUpload.dismiss();
                                }
                            }
                        });
                    } else {
                        Log.d("console", myResponse);

                        // next file (dialogs must be updated on the UI thread)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Advanced on the UI thread, and only after a success. The upload
                                // steps forward by callback, one file at a time, not by a loop;
                                // uploaded files stay on the device.
                                logfileNamesPointer++;
                                getFileContents();
                            }
                        });

                    }
                }
            });
        } catch (Exception e) {
            Log.d("console", "could not getPayload");
            e.printStackTrace();
            // This catch runs on the OkHttp worker thread when getPayload is called from
            // getToken's callback, so the message is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertMessage("Failed to upload");
                }
            });

            if(alertDialogUpload.isShowing()) {
                alertDialogUpload.dismiss();
            }
        }
    }

    // read logfiles
    private class readLogfiles extends AsyncTask<Void, Void, Void> {
        // rows and file names read in the background, handed on on the UI thread
        List<String> rows = new ArrayList<>();
        /**
         * Kept the same length as rows, one name per row, so a row's list position is also its
         * index in logfileNames.
         */
        List<String> names = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {

            try {
                String path = getFilesDir().getAbsolutePath();

                File folder = new File(path);
                File[] fileList = folder.listFiles();

                // Both lists start empty for each task, because every execution uses a new
                // readLogfiles object.
                rows.clear();                       // clear listView
                names.clear();                      // clear arrayList count of logfiles stored on device (actual files)

                // for 0 to number of files stored internally
                for (int i = 0; i < fileList.length; i++) {
                    // Same substring rule as delete, export and upload, so all four actions see
                    // the same set of files.
                    if (fileList[i].getName().contains("logfile")) {
                        // push raw string to gson and extract timestamp
                        FileInputStream fis = openFileInput(fileList[i].getName());
                        int size = fis.available();
                        byte[] buffer = new byte[size];
                        fis.read(buffer);
                        fis.close();

                        String text = new String(buffer,"UTF-8");

                        Log.d("console", "reading: " + fileList[i].getName());

                        Gson gson = new Gson();
                        i4mUpdataStruct loadedInputStruct = gson.fromJson(text, i4mUpdataStruct.class);
                        String field = loadedInputStruct.getField();
                        // The row shows the timestamp, five spaces, then the field value.
                        String timestamp = loadedInputStruct.getJSON().getTimestamp();


                        // add to listview
                        rows.add(timestamp + "     " + field);
                        names.add(fileList[i].getName());
                    }
                }

            } catch (Exception e) {
                Log.d("console", "error @readLogfiles");
                e.printStackTrace();
                // Both lists are emptied, so names stays empty while the placeholder row is shown.
                rows.clear();
                names.clear();
                // When any file fails to read or parse, the list collapses to a single placeholder
                // row, with no file behind it.
                rows.add("No files found");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            Log.d("console", "updating logfiles list");
            // The shared list is replaced on the UI thread after the background read, not while
            // files are still being read.
            logfileNames.clear();
            logfileNames.addAll(names);
            adapter.clear();
            adapter.addAll(rows);
            // Set even for the "No files found" row; tapping it makes setActiveLogfile read index
            // 0 of an empty list, which throws and returns false, so nothing opens.
            showingLogfiles = true;
        }
    }

    // set active local logfile (user selected from listview)
    private class setActiveLogfile extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... position) {
            try {

                // The list position is used directly as an index into logfileNames, which relies
                // on the list rows and the names being in the same order.
                int activeLogfilePosition = position[0];
                String activeLogfileName = logfileNames.get(activeLogfilePosition);

                Log.d("console", "extracting logfile at listview row: " + activeLogfilePosition);
                Log.d("console", "active logfile name: " + activeLogfileName);

                SharedPreferences setting = getSharedPreferences("prefs",MODE_PRIVATE);
                SharedPreferences.Editor editor = setting.edit();
                // The inspect page is started once this is stored. The chosen file reaches it
                // only through this "activeLogfileName" preference.
                editor.putString("activeLogfileName", activeLogfileName);
                // apply updates the in-memory preferences before returning, so the inspect page
                // can read the new name even if the disk write is still pending.
                editor.apply();
                return true;

            } catch (Exception e) {
                Log.d("console", "could not setActiveLogfile" );
                e.printStackTrace();
            }

            return false;
        }

        // open activeLogfile inspect
        @Override
        protected void onPostExecute(Boolean stored) {
            // The inspect page opens only when the name was stored; on any failure the tap does
            // nothing visible.
            if (stored) {
                openFileInspectPage();
            }
        }
    }

    // open user page
    public void openUserPage() {
        Intent intent = new Intent(this, userPage.class);
        startActivity(intent);
    }

    // open file inspect page
    public void openFileInspectPage() {
        Intent intent = new Intent(this, fileInspectPage.class);
        startActivity(intent);
    }

    //initialise listview (on create)........................
    void initListView() {
        try {

            // The placeholder row is shown until the first readLogfiles replaces it through the
            // adapter.
            listItems.add("Loading files...");

            final ListView listView = findViewById(R.id.logfilesListView);

            adapter = new ArrayAdapter<String>(this, R.layout.listview_row_style, listItems);
            listView.setAdapter(adapter);                                               //attach listviewAdapter

            Log.d("console", "listview adapter initialized");


            // ===== selecting ITEM CLICK =====

            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); // allow user to select multiple items


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // check row
                    SparseBooleanArray sp = listView.getCheckedItemPositions();
                    Log.d("", "onItemClick: " + sp);

                    // Set the active logfile to the file selected in the listview .................................................
                    if (showingLogfiles) {
                        // Opening works on the tapped position alone, not on the checked rows.
                        new setActiveLogfile().execute(position);
                    }
                }
            });
        } catch (Exception e) {
            Log.d("console", "could not initListView");
            e.printStackTrace();
        }
    }

    // message box
    void alertMessage(String alertMsg) {
        try {

            // Builds a new dialog on each call, so several messages can stack; it must be called
            // on the UI thread, which is why callers inside network callbacks wrap it in
            // runOnUiThread.
            AlertDialog.Builder builder = new AlertDialog.Builder(viewFilesPage.this);
            builder.setMessage(alertMsg);

            builder.setCancelable(true);
            builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();    // close the dialog
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Log.d("console", "could not alertMessage");
            e.printStackTrace();
        }
    }

    // base address of the upload server, from prefs
    String uploadUrl() {
        // Base address read from the "uploadUrl" preference each time; the token, resource and
        // auth paths are appended to it.
        return getSharedPreferences("prefs", MODE_PRIVATE).getString("uploadUrl", "https://upload.example");
    }

    // bind the process to mobile data (true) or wifi (false)
    void setMobile(boolean on) {
        try {
            // Requires internet capability plus a single transport: cellular when on is true, wifi
            // when it is false.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            if (on) {
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            } else {
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            }
            NetworkRequest networkRequest = builder.build();
            final ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                // The request stays registered with the system, and onAvailable may run again when
                // a matching network appears.
                connMgr.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {

                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        // Binding affects every socket this process opens afterwards, including
                        // OkHttp calls made from other screens.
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
