package com.i4m.chaserbin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.i4m.chaserbin.stubs.EcuStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeButtonsOpenEachPageAndEachComesUp() throws Exception {
        EcuStub ecu = Pages.startEcu(1000, 1000, 1000, 1000);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // buttons and pages are parallel arrays: buttons[i] must open pages[i].
        int[] buttons = {R.id.buttonHomeWork, R.id.buttonHomeHoldings, R.id.buttonHomeFiles,
                R.id.buttonHomeChecks, R.id.buttonHomeCalibration};
        Class<?>[] pages = {workPage.class, holdingPage.class, viewFilesPage.class,
                ChecksActivity.class, CalibrationActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // Taking the intent removes it from the queue, so each pass reads only its own
            // button's intent.
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(pages[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity page = Robolectric.buildActivity((Class<Activity>) pages[i], intent).setup().get();
            assertFalse(page.isFinishing());
        }
        ecu.stop();
    }
}
