/*
 * Inflates the home layout and gives each of five buttons a click handler that starts its page as
 * a new activity above this one.
 */
package com.i4m.chaserbin;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: one button per page. Each page's Home or back button finishes back to here.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        openOnClick(R.id.buttonHomeWork, workPage.class);
        openOnClick(R.id.buttonHomeHoldings, holdingPage.class);
        openOnClick(R.id.buttonHomeFiles, viewFilesPage.class);
        openOnClick(R.id.buttonHomeChecks, ChecksActivity.class);
        openOnClick(R.id.buttonHomeCalibration, CalibrationActivity.class);
    }

    /**
     * The Intent names only the page class and carries no extras.
     */
    private void openOnClick(int buttonId, Class<?> page) {
        findViewById(buttonId).setOnClickListener(v -> startActivity(new Intent(this, page)));
    }
}
