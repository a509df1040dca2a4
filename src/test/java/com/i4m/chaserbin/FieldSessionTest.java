package com.i4m.chaserbin;

import static android.os.Looper.getMainLooper;
import static com.i4m.chaserbin.Pages.await;
import static com.i4m.chaserbin.Pages.answer;
import static com.i4m.chaserbin.Pages.latestMessage;
import static com.i4m.chaserbin.Pages.resourceOf;
import static com.i4m.chaserbin.Pages.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.i4m.chaserbin.stubs.EcuStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FieldSessionTest {
    private EcuStub ecu;
    /**
     * The app under test, used for granting permissions and for its files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startEcu() throws Exception {
        ecu = Pages.startEcu(1000, 1000, 1000, 1000);
    }

    @After
    public void stopEcu() {
        ecu.stop();
    }

    private void grantLocation() {
        // The permission is granted before workPage is built, so its setup starts GPS instead of
        // asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A GPS fix, then the page's next one-second cycle. */
    private static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Hands the fix to every listener registered with the GPS provider, such as the page's
        // GPSTracker.
        shadowOf(locationManager).simulateLocation(location);
        // The one-second advance runs the page's cycle, which moves the marker to the new fix.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static GoogleMap mapOf(workPage page) {
        // A one-slot array lets the callback hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers its map through the main looper, so the looper is idled before the
        // slot is read.
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void gpsMovesTheMarkerAndTrackingFollowsUntilAPan() {
        grantLocation();
        workPage page = Robolectric.buildActivity(workPage.class).setup().get();
        GoogleMap map = mapOf(page);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType);

        fix(-27.5, 151.9);
        assertEquals(-27.5, page.pin.position.latitude, 0);
        assertEquals(151.9, page.pin.position.longitude, 0);
        assertEquals(-27.5, map.cameraTarget.latitude, 0);
        // The first fix centres the camera on the pin at zoom 16.
        assertEquals(16, map.cameraZoom, 0);

        // A small move shifts the marker only, until tracking is on.
        fix(-27.501, 151.9);
        // A 0.001 degree move leaves the camera where the first fix put it.
        assertEquals(-27.5, map.cameraTarget.latitude, 0);
        Button tracking = page.findViewById(R.id.buttonWorkTracking);
        tracking.performClick();
        assertEquals(R.drawable.resized_crosshairs_full, resourceOf(tracking.getCompoundDrawables()[0]));
        // Turning tracking on recentres the camera at once on the latest fix, -27.501.
        assertEquals(-27.501, map.cameraTarget.latitude, 0);
        fix(-27.502, 151.9);
        fix(-27.502, 151.9);
        assertEquals(-27.502, map.cameraTarget.latitude, 0);

        // A move started with REASON_GESTURE counts as a user pan and turns tracking off, which
        // shows as the outline crosshairs.
        map.onCameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.resized_crosshairs, resourceOf(tracking.getCompoundDrawables()[0]));
        fix(-27.503, 151.9);
        fix(-27.503, 151.9);
        assertEquals(-27.502, map.cameraTarget.latitude, 0);
        // With tracking off, the marker still follows the fix while the camera stays at -27.502.
        assertEquals(-27.503, page.pin.position.latitude, 0);
    }

    @Test
    public void withoutPermissionWorkAsksAndStillRuns() throws Exception {
        workPage page = Robolectric.buildActivity(workPage.class).setup().get();
        // Without the grant, setup asks for fine location and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(page).getLastRequestedPermission().requestedPermissions);
        // ECU polling goes on while the request is open.
        await(() -> text(page, R.id.buttonWorkHopperKg).equals("1000"));

        grantLocation();
        // Request code 1 with a granted result makes the page start GPS late; the fix below then
        // reaches the marker.
        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        fix(-27.5, 151.9);
        assertEquals(-27.5, page.pin.position.latitude, 0);
    }

    @Test
    public void completeFieldWritesTheLogfileAndStartsAgain() throws Exception {
        grantLocation();
        // fileNumber 3 names the file written below logfile3, and the 2500 kg total becomes its
        // data line.
        Pages.prefs().edit().putString("activeHoldingID", "101").putInt("fileNumber", 3)
                .putInt("accumulatedWeight", 2500).commit();
        ActivityController<workPage> controller = Robolectric.buildActivity(workPage.class).setup();
        ((EditText) controller.get().findViewById(R.id.fieldNameEditText)).setText("Top paddock");
        ((EditText) controller.get().findViewById(R.id.cropNameEditText)).setText("Barley");
        // Destroying and rebuilding the page shows that the field and crop names survive through
        // saved settings.
        controller.pause().stop().destroy();

        workPage page = Robolectric.buildActivity(workPage.class).setup().get();
        assertEquals("Top paddock", text(page, R.id.fieldNameEditText));
        assertEquals("Barley", text(page, R.id.cropNameEditText));
        fix(-27.5, 151.9);

        page.findViewById(R.id.completeFieldButton).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Answering no leaves no logfile behind.
        assertFalse(new File(app.getFilesDir(), "logfile3").exists());

        page.findViewById(R.id.completeFieldButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The logfile is the JSON of an i4mUpdataStruct, parsed back with Gson.
        i4mUpdataStruct log = new Gson().fromJson(
                new String(Files.readAllBytes(new File(app.getFilesDir(), "logfile3").toPath())), i4mUpdataStruct.class);
        assertEquals("Barley", log.getLayer());
        assertEquals("Top paddock", log.getField());
        assertEquals("101", log.getHoldingID());
        // The timestamp has the shape year-month-day_hour-minute-second, in digits only.
        assertTrue(log.getJSON().getTimestamp().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        // The pin is the last GPS fix, as latitude then longitude.
        assertArrayEquals(new double[]{-27.5, 151.9}, log.getJSON().getPin(), 0);
        assertEquals("Accumulated mass (kg),2500", log.getJSON().getData());

        // Completing resets the session: both names are empty, the total is 0, and fileNumber
        // moves from 3 to 4 for the next logfile.
        assertEquals("", text(page, R.id.fieldNameEditText));
        assertEquals("", text(page, R.id.cropNameEditText));
        assertEquals("0", text(page, R.id.buttonWorkCumWeight));
        assertEquals(4, Pages.prefs().getInt("fileNumber", 0));
        assertEquals(0, Pages.prefs().getInt("accumulatedWeight", -1));
        assertEquals("", Pages.prefs().getString("fieldName", null));
    }

    private viewFilesPage filesPage() throws Exception {
        // Writes two logfiles with known timestamps and fields, in the form workPage writes them.
        Pages.writeLogfile("logfile0", "2026-12-01_10-00-00", "North paddock");
        Pages.writeLogfile("logfile1", "2026-12-02_11-30-00", "Creek flat");
        viewFilesPage page = Robolectric.buildActivity(viewFilesPage.class).setup().get();
        // The list fills after setup, so the wait is on the page's own flag.
        await(() -> page.showingLogfiles);
        return page;
    }

    @Test
    public void filesListsTheLogfilesAndATapInspectsOne() throws Exception {
        viewFilesPage page = filesPage();
        // Each row is the timestamp, a run of spaces and the field; the row is looked up rather
        // than assumed, since this test does not fix the order.
        int row = page.listItems.indexOf("2026-12-02_11-30-00     Creek flat");
        assertTrue(page.listItems.contains("2026-12-01_10-00-00     North paddock"));

        ((ListView) page.findViewById(R.id.logfilesListView)).performItemClick(null, row, row);
        // The started intent is waited for rather than read at once.
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        // The tap stores the chosen file's name under activeLogfileName.
        assertEquals("logfile1", Pages.prefs().getString("activeLogfileName", ""));
        Intent inspect = shadowOf(page).getNextStartedActivity();
        fileInspectPage shown = Robolectric.buildActivity(fileInspectPage.class, inspect).setup().get();
        assertEquals(new String(Files.readAllBytes(new File(app.getFilesDir(), "logfile1").toPath())),
                text(shown, R.id.logfileContentsTextView));

        Pages.prefs().edit().putString("activeLogfileName", "logfile9").commit();
        fileInspectPage missing = Robolectric.buildActivity(fileInspectPage.class).setup().get();
        // Built with no intent after activeLogfileName is set to logfile9, which has no file, the
        // page shows the error string.
        assertEquals(app.getString(R.string.fileInspectErrorMessage), text(missing, R.id.logfileContentsTextView));
    }

    @Test
    public void deleteRemovesEveryLogfile() throws Exception {
        // fileNumber starts at 2, so the reset to 0 on delete can be seen.
        Pages.prefs().edit().putInt("fileNumber", 2).commit();
        viewFilesPage page = filesPage();
        page.findViewById(R.id.delButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Files were deleted", latestMessage());
        // Delete removes every file whose name contains logfile from the files directory.
        assertEquals(0, new File(app.getFilesDir().getPath()).list((dir, name) -> name.contains("logfile")).length);
        assertEquals(0, Pages.prefs().getInt("fileNumber", -1));
    }

    @Test
    public void exportCopiesEachLogfileToDownloads() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is marked mounted and write permission is granted before exporting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        viewFilesPage page = filesPage();
        page.findViewById(R.id.exportButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Files were successfully exported", latestMessage());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(new String(Files.readAllBytes(new File(app.getFilesDir(), "logfile0").toPath())),
                new String(Files.readAllBytes(new File(downloads, "ChaserBin2026-12-01_10-00-00.txt").toPath())));
        assertTrue(new File(downloads, "ChaserBin2026-12-02_11-30-00.txt").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        page.findViewById(R.id.exportButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // With storage unmounted, the export stops at this message.
        assertEquals("External storage not available", latestMessage());
    }
}
