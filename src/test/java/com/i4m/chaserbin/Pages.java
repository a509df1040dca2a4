package com.i4m.chaserbin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.i4m.chaserbin.stubs.EcuStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Helpers for driving the pages under Robolectric. */
final class Pages {
    private Pages() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** Starts the ECU stand-in and points the app's setting at it. */
    static EcuStub startEcu(int... rawLoadcell) throws Exception {
        EcuStub ecu = new EcuStub(rawLoadcell);
        prefs().edit().putString("ecuUrl", ecu.settingsUrl()).commit();
        return ecu;
    }

    /** Runs the main looper, without moving its clock, until done holds: replies come on worker threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static int resourceOf(Drawable drawable) {
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog and lets its handler run. */
    static void answer(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String latestMessage() {
        TextView message = latestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** A logfile as workPage writes it. */
    static void writeLogfile(String name, String timestamp, String field) throws Exception {
        i4mJsonStruct json = new i4mJsonStruct(timestamp, "2.0", new double[]{-27.5, 151.9}, "Accumulated mass (kg),1200", "chaserBin");
        String text = new Gson().toJson(new i4mUpdataStruct("Wheat", "101", field, "", json));
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }
}
