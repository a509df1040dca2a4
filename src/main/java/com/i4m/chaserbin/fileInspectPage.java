/*
 * Shows the contents of the current log file, named by the "activeLogfileName" preference, from
 * the app's private storage. The text view scrolls and is made selectable after loading. Any
 * failure to open, read or decode the file shows a fixed error string instead.
 */
package com.i4m.chaserbin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;

public class fileInspectPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_inspect_page);

        Button backButton = findViewById(R.id.backButtonFileInspect);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView textView = findViewById(R.id.logfileContentsTextView);
        // Lets the TextView scroll long file contents without needing an enclosing ScrollView.
        textView.setMovementMethod(new ScrollingMovementMethod());

        // recover the active logfile name from saved prefs
        SharedPreferences sharedPrefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String logfileName = sharedPrefs.getString("activeLogfileName", "");

        try {
            // open the logfile for reading
            FileInputStream fis = openFileInput(logfileName);

            // The buffer is sized from available() and filled with a single read call.
            int stringLength = fis.available();
            byte[] buffer = new byte[stringLength];

            fis.read(buffer);
            fis.close();

            // The bytes are decoded as UTF-8.
            String logfileContents = new String(buffer, "UTF-8");

            textView.setText(logfileContents);

            // Selection is turned on only after the text has loaded, so the error message path
            // leaves the text unselectable.
            textView.setTextIsSelectable(true);
        } catch (Exception e) {
            // Any exception replaces the view's text with the error string resource and prints the
            // stack trace.
            textView.setText(R.string.fileInspectErrorMessage);
            e.printStackTrace();
        }
    }
}
