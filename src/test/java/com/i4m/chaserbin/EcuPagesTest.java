package com.i4m.chaserbin;

import static android.os.Looper.getMainLooper;
import static com.i4m.chaserbin.Pages.await;
import static com.i4m.chaserbin.Pages.resourceOf;
import static com.i4m.chaserbin.Pages.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.i4m.chaserbin.stubs.EcuStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EcuPagesTest {
    private EcuStub ecu;

    @After
    public void stopEcu() {
        ecu.stop();
    }

    private int reported(String key) {
        return ecu.state().get(key).getAsInt();
    }

    /** Lets the next once-a-second poll go out, which now finds no ECU. */
    private void loseEcu() {
        ecu.stop();
        // Advancing the looper clock by one second is what fires the page's scheduled poll; idling
        // without moving the clock would not reach it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void checksShowTheReadingsAndTheLink() throws Exception {
        // The resolved reading is the mean of the four: (1000 + 1010 + 990 + 1004) / 4 = 1001.
        ecu = Pages.startEcu(1000, 1010, 990, 1004);
        ChecksActivity page = Robolectric.buildActivity(ChecksActivity.class).setup().get();
        // Waiting until the display weight is filled makes sure a poll's reply is on the page
        // before any field is read.
        await(() -> !text(page, R.id.textViewChecksLoadcellsDisplayWeight).isEmpty());

        assertEquals("12.40", text(page, R.id.textViewChecksSystemPower));
        assertEquals("stub-hw-1", text(page, R.id.textViewChecksSystemHardware));
        assertEquals("stub-sw-1", text(page, R.id.textViewChecksSystemSoftware));
        assertEquals("1000", text(page, R.id.textViewChecksLoadcells0));
        assertEquals("1010", text(page, R.id.textViewChecksLoadcells1));
        assertEquals("990", text(page, R.id.textViewChecksLoadcells2));
        assertEquals("1004", text(page, R.id.textViewChecksLoadcells3));
        assertEquals("1001", text(page, R.id.textViewChecksLoadcellsResolved));
        assertEquals("0", text(page, R.id.textViewChecksLoadcellsZero));
        assertEquals("1000", text(page, R.id.textViewChecksLoadcellsSpan));
        assertEquals("1000", text(page, R.id.textViewChecksLoadcellsWeightSpan));
        assertEquals("0", text(page, R.id.textViewChecksLoadcellsWeightOffset));
        assertEquals("1001", text(page, R.id.textViewChecksLoadcellsDisplayWeight));
        ImageView link = page.findViewById(R.id.imageViewChecksConnectionStatus);
        assertEquals(R.drawable.resized_tick, resourceOf(link.getDrawable()));
    }

    @Test
    public void calibrationCommandsChangeTheEcu() throws Exception {
        ecu = Pages.startEcu(1000, 1000, 1000, 1400);
        CalibrationActivity page = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        ImageButton[] channels = {page.findViewById(R.id.imageButtonSetupLoadcellsChannel0),
                page.findViewById(R.id.imageButtonSetupLoadcellsChannel1),
                page.findViewById(R.id.imageButtonSetupLoadcellsChannel2),
                page.findViewById(R.id.imageButtonSetupLoadcellsChannel3)};
        // A tick on channel 3 shows that a first reply has arrived, so the commands below act on
        // known readings.
        await(() -> resourceOf(channels[3].getDrawable()) == R.drawable.resized_tick);

        // Quick zero: the offset takes away what the hopper reads now.
        page.findViewById(R.id.buttonSetupLoadcellsQuickZero).performClick();
        await(() -> reported("hopperKg") == 0);
        // The mean of 1000, 1000, 1000 and 1400 is 1100, so the offset becomes -1100 and the
        // hopper reads 0.
        assertEquals(-1100, reported("weightOffsetKg"));

        // Cal span: the average of the enabled channels now weighs the kg typed. Text that is no
        // whole number of kg sends nothing.
        EditText span = page.findViewById(R.id.editTextSetupLoadcellsCalSpan);
        span.setText("12.5");
        // Done on 12.5 must send nothing; the wait below only sees the 500 that follows.
        span.onEditorAction(EditorInfo.IME_ACTION_DONE);
        span.setText("500");
        span.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> reported("weightSpanKg") == 500);
        // The ADC span stored is the current channel mean, 1100, paired with the 500 kg typed.
        assertEquals(1100, reported("loadcellAdcSpan"));

        // A channel toggle goes to the ECU; the tick follows its reply.
        channels[3].performClick();
        await(() -> resourceOf(channels[3].getDrawable()) == R.drawable.resized_cross);
        // With channel 3 off, the mean drops to (1000 + 1000 + 1000) / 3 = 1000.
        assertEquals(1000, reported("resolvedLoadcellAdc"));

        // Cal zero sends the average of the channels left.
        page.findViewById(R.id.buttonSetupLoadcellsCalZero).performClick();
        await(() -> reported("loadcellAdcZero") == 1000);

        // With no channel enabled there is no average, and zero and span send nothing.
        for (int i = 0; i < 3; i++) {
            channels[i].performClick();
            // The lambda needs an effectively final copy of i.
            int channel = i;
            await(() -> resourceOf(channels[channel].getDrawable()) == R.drawable.resized_cross);
        }
        page.findViewById(R.id.buttonSetupLoadcellsCalZero).performClick();
        span.setText("700");
        span.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        // Both values are still the ones set above, 1000 and 500.
        assertEquals(1000, reported("loadcellAdcZero"));
        assertEquals(500, reported("weightSpanKg"));

        ImageView link = page.findViewById(R.id.imageViewCalibrationConnectionStatus);
        // The link tick shows that polling still succeeds after all these commands.
        assertEquals(R.drawable.resized_tick, resourceOf(link.getDrawable()));
    }

    /** Both pages poll again after a pause, so they see the link go. */
    @Test
    public void pollingComesBackAfterAPause() throws Exception {
        ecu = Pages.startEcu(1000, 1000, 1000, 1000);
        ActivityController<ChecksActivity> checks = Robolectric.buildActivity(ChecksActivity.class).setup();
        ActivityController<CalibrationActivity> calibration = Robolectric.buildActivity(CalibrationActivity.class).setup();
        ImageView checksLink = checks.get().findViewById(R.id.imageViewChecksConnectionStatus);
        ImageView calibrationLink = calibration.get().findViewById(R.id.imageViewCalibrationConnectionStatus);
        await(() -> resourceOf(checksLink.getDrawable()) == R.drawable.resized_tick
                && resourceOf(calibrationLink.getDrawable()) == R.drawable.resized_tick);
        // Both pages are paused and resumed before the ECU goes, so the crosses below can only
        // appear if each page starts polling again on resume.
        checks.pause().resume();
        calibration.pause().resume();

        loseEcu();
        await(() -> resourceOf(checksLink.getDrawable()) == R.drawable.resized_cross
                && resourceOf(calibrationLink.getDrawable()) == R.drawable.resized_cross);
    }

    @Test
    public void workShowsHopperKgAndUnloadAddsItUpToTheCap() throws Exception {
        ecu = Pages.startEcu(1000, 1000, 1000, 1000);
        // The total starts 1500 below the cap of 999999, so one 1000 kg unload fits and a second
        // would pass the cap.
        Pages.prefs().edit().putInt("accumulatedWeight", 998500).commit();
        ActivityController<workPage> controller = Robolectric.buildActivity(workPage.class).setup();
        workPage page = controller.get();
        await(() -> text(page, R.id.buttonWorkHopperKg).equals("1000"));
        Button wifi = page.findViewById(R.id.buttonWorkConnection);
        // Index 2 of getCompoundDrawables is the right-hand drawable, which carries the link tick.
        assertEquals(R.drawable.resized_tick, resourceOf(wifi.getCompoundDrawables()[2]));

        page.findViewById(R.id.unloadButton).performClick();
        assertEquals("999500", text(page, R.id.buttonWorkCumWeight));
        page.findViewById(R.id.unloadButton).performClick();
        // 998500 + 1000 = 999500, then 999500 + 1000 = 1000500, which is held at 999999.
        assertEquals("999999", text(page, R.id.buttonWorkCumWeight));

        loseEcu();
        await(() -> resourceOf(wifi.getCompoundDrawables()[2]) == R.drawable.resized_cross);

        controller.pause().stop().destroy();
        workPage reopened = Robolectric.buildActivity(workPage.class).setup().get();
        // A fresh page shows the capped total, so the total outlives the destroyed page.
        assertEquals("999999", text(reopened, R.id.buttonWorkCumWeight));
    }
}
