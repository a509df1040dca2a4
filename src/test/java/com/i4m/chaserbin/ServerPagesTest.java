package com.i4m.chaserbin;

import static com.i4m.chaserbin.Pages.await;
import static com.i4m.chaserbin.Pages.latestMessage;
import static com.i4m.chaserbin.Pages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.i4m.chaserbin.stubs.HoldingsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ServerPagesTest {
    private HoldingsStub server;

    @Before
    public void startServer() throws Exception {
        server = new HoldingsStub();
        Pages.prefs().edit().putString("holdingsUrl", server.url()).putString("uploadUrl", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void logIn(String user, String pass) {
        // Writes the same two settings that a login on userPage saves.
        Pages.prefs().edit().putString("user", user).putString("pass", pass).commit();
    }

    @Test
    public void userPageLogsInAndOut() {
        userPage page = Robolectric.buildActivity(userPage.class).setup().get();
        ((EditText) page.findViewById(R.id.userEditText)).setText("farmer");
        ((EditText) page.findViewById(R.id.passwordEditText)).setText("harvest");
        page.findViewById(R.id.loginButton).performClick();
        assertEquals("farmer", Pages.prefs().getString("user", ""));
        assertEquals("harvest", Pages.prefs().getString("pass", ""));
        // A login saves both fields and closes the page.
        assertTrue(page.isFinishing());

        userPage again = Robolectric.buildActivity(userPage.class).setup().get();
        assertEquals("farmer", text(again, R.id.userEditText));
        again.findViewById(R.id.logoutButton).performClick();
        // Logout stores empty strings rather than removing the keys, and it clears the user field.
        assertEquals("", Pages.prefs().getString("user", null));
        assertEquals("", Pages.prefs().getString("pass", null));
        assertEquals("", text(again, R.id.userEditText));
    }

    private holdingPage download() throws Exception {
        holdingPage page = Robolectric.buildActivity(holdingPage.class).setup().get();
        // The download button is pressed only once the page shows its holdings list.
        await(() -> page.showingHoldings);
        page.findViewById(R.id.downloadButton).performClick();
        return page;
    }

    @Test
    public void downloadNeedsAUser() throws Exception {
        holdingPage page = download();
        // With no user saved, the list becomes this one prompt row.
        await(() -> page.listItems.equals(Arrays.asList("Please enter User details")));
    }

    @Test
    public void downloadListsTheHoldingsAndATapSetsTheActiveOne() throws Exception {
        logIn("farmer", "harvest");
        holdingPage page = download();
        await(() -> page.showingHoldings && page.listItems.size() == 2);
        // Each row is the holding id, a run of spaces and the holding name.
        assertEquals(Arrays.asList("101        North Farm", "102        River Block"), page.listItems);

        ListView list = page.findViewById(R.id.holdingListView);
        // Tapping the second row makes holding 102, River Block, the active one in settings.
        list.performItemClick(null, 1, 1);
        await(() -> "102".equals(Pages.prefs().getString("activeHoldingID", "")));
        assertEquals("River Block", Pages.prefs().getString("activeHoldingName", ""));
    }

    @Test
    public void aWrongPasswordDownloadsNothing() throws Exception {
        logIn("farmer", "wrong");
        holdingPage page = download();
        // The wrong password leaves a list that contains this message.
        await(() -> page.listItems.contains("The download is empty"));
    }

    private viewFilesPage upload() throws Exception {
        // Two logfiles from writeLogfile give every uploaded record layer Wheat and holding 101,
        // so the records differ only in their field.
        Pages.writeLogfile("logfile0", "2026-12-01_10-00-00", "North paddock");
        Pages.writeLogfile("logfile1", "2026-12-02_11-30-00", "Creek flat");
        viewFilesPage page = Robolectric.buildActivity(viewFilesPage.class).setup().get();
        // Upload is pressed right after setup, without waiting for the file list.
        page.findViewById(R.id.upButton).performClick();
        return page;
    }

    @Test
    public void uploadSendsEveryLogfile() throws Exception {
        logIn("farmer", "harvest");
        upload();
        await(() -> latestMessage().equals("Successfully uploaded files"));
        Set<String> fields = new HashSet<>();
        // server.uploads holds one map of posted fields for each record the server received.
        for (Map<String, String> record : server.uploads) {
            fields.add(record.get("theField"));
            assertEquals("Wheat", record.get("theLayer"));
            assertEquals("101", record.get("holding_id"));
            assertTrue(record.get("theJSON").contains("Accumulated mass (kg),1200"));
        }
        assertEquals(new HashSet<>(Arrays.asList("North paddock", "Creek flat")), fields);
        // The set check ignores order, and the size check rules out a logfile being sent twice.
        assertEquals(2, server.uploads.size());
    }

    @Test
    public void uploadWithAWrongPasswordSaysSo() throws Exception {
        logIn("farmer", "wrong");
        upload();
        await(() -> latestMessage().equals("Username or password is incorrect"));
        // A refused login means no record reaches the server.
        assertEquals(0, server.uploads.size());
    }

    @Test
    public void uploadRefusedByTheServerSaysSo() throws Exception {
        server.stop();
        server = new HoldingsStub() {{
            // With the /oauth_resource.php context removed from this server, the upload gets back
            // an error instead of a handled reply.
            server.removeContext("/oauth_resource.php");
        }};
        // Only the upload URL is moved to the new server; holdingsUrl still names the stopped one.
        Pages.prefs().edit().putString("uploadUrl", server.url()).commit();
        logIn("farmer", "harvest");
        upload();
        await(() -> latestMessage().equals("Error response from server"));
    }

    @Test
    public void anUnreadableLogfileEndsTheUploadWithAMessage() throws Exception {
        logIn("farmer", "harvest");
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("logfile0", Context.MODE_PRIVATE)) {
            out.write("not a log".getBytes());
        }
        viewFilesPage page = Robolectric.buildActivity(viewFilesPage.class).setup().get();
        page.findViewById(R.id.upButton).performClick();
        // No wait is needed: a logfile that cannot be read as one fails at once on the click, and
        // alertDialogUpload is closed.
        assertEquals("Failed to upload", latestMessage());
        assertFalse(page.alertDialogUpload.isShowing());
    }

    @Test
    public void uploadWithTheServerDownSaysNoReply() throws Exception {
        logIn("farmer", "harvest");
        // With nothing listening at the upload URL, the request gets no reply at all.
        server.stop();
        upload();
        await(() -> latestMessage().equals("No reply, please check your internet connection"));
    }
}
