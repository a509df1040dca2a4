/*
 * Lets the user enter, save or clear the login that holdingPage downloads use, kept as "user" and
 * "pass" in the "prefs" SharedPreferences. On open, showUser copies the stored values into the two
 * text fields. Login saves the fields and closes the page; logout blanks both keys and then
 * refreshes the fields.
 */
package com.i4m.chaserbin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class userPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_page);

        Button backButton = findViewById(R.id.backButtonUser);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button loginBtn = findViewById(R.id.loginButton);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply updates the in-memory prefs before finish, so the holdings page reads the
                // new values at its next download.
                saveUser();
                finish();
            }
        });

        Button logoutBtn = findViewById(R.id.logoutButton);

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeUser();
                // Reloads the now-empty values so the fields clear on screen.
                showUser();
            }
        });

        // On first use both keys are missing and default to "", so the fields start empty.
        showUser();

    }


    /**
     * Saves the text exactly as typed, with no trimming or empty check. Saving an empty field
     * makes downloadHoldings show "Please enter User details".
     */
    void saveUser(){

        try {

            EditText userField = findViewById(R.id.userEditText);
            EditText passField = findViewById(R.id.passwordEditText);

            String userString = userField.getText().toString();
            String passString = passField.getText().toString();

            SharedPreferences prefs =  getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("user", userString);
            editor.putString("pass", passString);

            editor.apply();

            Log.d("console", "saved user: " + userString );


        } catch (Exception e) {
            Log.d("console", "could not saveUser");
            e.printStackTrace();
        }

    }


    void showUser(){

        try {

            SharedPreferences prefs =  getSharedPreferences("prefs", MODE_PRIVATE);

            String savedUser = prefs.getString("user", "" );
            String savedPass = prefs.getString("pass", "" );

            EditText userField = findViewById(R.id.userEditText);
            userField.setText(savedUser);

            EditText passField = findViewById(R.id.passwordEditText);
            passField.setText(savedPass);

            Log.d("console", "retrieved user: " + savedUser );


        } catch (Exception e) {
            Log.d("console", "could not showUser");
            e.printStackTrace();
        }

    }




    /**
     * Writes empty strings instead of removing the keys; getString then returns "", the same as a
     * missing key, which downloadHoldings treats as no user.
     */
    void removeUser(){

        try {

            SharedPreferences prefs =  getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("user", "");
            editor.putString("pass", "");

            editor.apply();

            Log.d("console", "removed user pass");


        } catch (Exception e) {
            Log.d("console", "could not removeUser");
            e.printStackTrace();
        }

    }




}
