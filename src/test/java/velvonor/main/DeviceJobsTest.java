/*
 * Drives the device features end to end under Robolectric, with a BluetoothDeviceStandIn answering
 * the app's requests from the replies queued on it. Each test starts at the launcher. Most tests
 * reach a device screen through connect, which taps Device on home and then the device's row in
 * the device list. The main looper only runs posted UI work when a helper idles it, so idle,
 * clickRow and the Host.waitFor conditions pace each step between the UI and the connection.
 * Results are checked through toasts, dialogs, the next screen started, and the CSV files under
 * AppFiles.getSessionsDataPath. dropLink closes any link a test opened.
 */
package velvonor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.mellarel.am.ggl_device.SessionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Date;

import standins.BluetoothDeviceStandIn;
import standins.Host;

/** The device jobs (device list, reader and scale screens, lost connection, live tag reading) driven through the screens, a device stand-in on the far end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothDeviceStandIn.Rfcomm.class)
public class DeviceJobsTest
{
    /**
     * The address given to the connected device in most tests; the device list shows it on the
     * line under the device name, as the search test's expected text checks.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Empty 200 reply with Content-Length 0. It answers the data transfer POST and the session
     * DELETE, which need no body.
     */
    private static final String OK = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";
    /**
     * Session 7 without its closing tag. Callers append either "</ads:session>" for the session
     * list, or PADDOCK_ANIMALS, which carries the animals and closes the session, for GET
     * /sessions/7.
     */
    private static final String PADDOCK = "<ads:session><ads:session_id>7</ads:session_id><ads:name>Paddock</ads:name><ads:startDate>2024-03-01T10:30:00</ads:startDate>";
    private static final String YARD = "<ads:session><ads:session_id>8</ads:session_id><ads:name>Yard</ads:name><ads:startDate>2024-03-02T11:00:00</ads:startDate></ads:session>";
    /**
     * Animal list for session 7, giving animal id A1 and tag T1 for the same eid that
     * PADDOCK_ANIMALS weighs. The HR4 test reads tag T1 from the saved CSV, and the weight 250.5
     * comes from the session reply.
     */
    private static final String ANIMALS = "<ads:animals><ads:animal><ads:animal_id>A1</ads:animal_id><ads:eid>982000000000001</ads:eid><ads:tag>T1</ads:tag></ads:animal></ads:animals>";
    private static final String PADDOCK_ANIMALS = "<ads:animals count=\"1\"><ads:animal><ads:animalId><ads:eid>982000000000001</ads:eid></ads:animalId><ads:weight>250.5</ads:weight></ads:animal></ads:animals></ads:session>";

    /**
     * Only the last test uses this, as a scratch folder for the unique-name check; JUnit deletes
     * it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by each test that needs a device; it stays null in tests that never create one, which is
     * why dropLink checks it.
     */
    private BluetoothDeviceStandIn standIn;
    private Activity home;

    @Before
    public void start() throws Exception
    {
        // Bluetooth is on before the launcher starts, so the device list opens without asking to
        // enable it; the first test turns it off again to reach that request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        home = Host.startLauncher();
    }

    @After
    public void dropLink() throws Exception
    {
        if (standIn != null)
            standIn.close();
        // Lets main-looper callbacks raised by the closed link run before the next test starts.
        idle();
    }

    private static void idle()
    {
        // Advances the main looper's clock by 20 ms and runs every task due within that time,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void clickRow(ListView list, String text)
    {
        // Idles first so the ListView has laid out its rows. Only child views that exist are
        // searched, so a row that was never laid out is reported as not listed.
        idle();
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.screenText(list.getChildAt(i)).contains(text))
            {
                list.getChildAt(i).performClick();
                return;
            }
        fail(text + " is not listed");
    }

    private static String toast()
    {
        // Text of the most recent toast, or null if none has been shown, which keeps the waitFor
        // conditions false until one appears.
        return ShadowToast.getTextOfLatestToast();
    }

    private static void confirm()
    {
        // Needs a dialog to be showing: with none, getLatestAlertDialog returns null and this
        // throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String nextScreen(Activity from)
    {
        // Unlike peekNextStartedActivity, getNextStartedActivity removes the intent from the
        // activity's queue, so each call returns the next screen started after the one before.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static File[] csvs(File dir)
    {
        // Returns null if the folder does not exist, so callers fail at .length when nothing has
        // been saved yet.
        return dir.listFiles((d, name) -> name.endsWith(".csv"));
    }

    /** Home, Device, a tap on the stand-in's row: the screen the connection opens. */
    private Activity connect() throws Exception
    {
        home.findViewById(R.id.home_text_device).performClick();
        Activity devices = Host.next(home);
        // The row is found by the device's name, which the list shows on the row's first line.
        clickRow((ListView) devices.findViewById(R.id.listview_devices_list), standIn.device.getName());
        // Peeks rather than takes the started intent, so it is still queued when Host.next reads
        // it; the connection runs off the UI, so this waits for it.
        Host.waitFor(() -> shadowOf(devices).peekNextStartedActivity() != null);
        return Host.next(devices);
    }

    private static String http(String body)
    {
        // One chunk, then the zero-size chunk that ends a chunked body. The size is the body's
        // length in hex: a body of 26 characters gives "1a". The size counts characters, which
        // matches the byte count because every body here is ASCII.
        return "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(body.length()) + "\r\n" + body + "\r\n0\r\n\r\n";
    }

    private static String sessions(String sessions)
    {
        return http("<ads:sessions>" + sessions + "</ads:sessions>");
    }

    @Test
    public void deviceListAsksForBluetoothListsPairedSearchesAndReportsARefusal() throws Exception
    {
        // Disabled so that the device list asks to enable Bluetooth with ACTION_REQUEST_ENABLE.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // A paired device, expected in the list once Bluetooth is on.
        new BluetoothDeviceStandIn("GGL_PANEL", "00:11:22:33:44:01").paired();
        home.findViewById(R.id.home_text_device).performClick();
        Activity devices = Host.next(home);
        ShadowActivity.IntentForResult enable = shadowOf(devices).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The adapter is turned on before RESULT_OK is delivered, so the screen finds it enabled
        // when it handles the result and lists the paired device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(devices).receiveResult(enable.intent, Activity.RESULT_OK, null);
        ListView list = devices.findViewById(R.id.listview_devices_list);
        idle();
        assertTrue(Host.screenText(list).contains("GGL_PANEL"));

        devices.findViewById(R.id.button_search_again).performClick();
        // Search asks for fine location first. Granting it in the shadow app and then calling the
        // callback replays the user's consent.
        ShadowActivity.PermissionsRequest request = shadowOf(devices).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(devices.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        devices.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        standIn = new BluetoothDeviceStandIn("GGL HR3", ADDRESS);
        // Both devices are reported by one scan, yet the expected text holds only GGL HR3 with its
        // address: the Headset is left out, and the paired GGL_PANEL is no longer shown.
        BluetoothDeviceStandIn.discover(standIn, new BluetoothDeviceStandIn("Headset", "00:11:22:33:44:02"));
        idle();
        assertEquals("GGL HR3\n" + ADDRESS + "\n", Host.screenText(list));

        // From here, connecting to this device fails, so tapping its row must end in the "Could
        // not connect" dialog.
        standIn.refuse();
        clickRow(list, "GGL HR3");
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Could not connect to the device.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void searchWhileAnEarlierScanRunsListsWhatTheNewScanFinds() throws Exception
    {
        // A scan already running before the screen opens, which Search has to replace.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        home.findViewById(R.id.home_text_device).performClick();
        Activity devices = Host.next(home);
        shadowOf(devices.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        devices.findViewById(R.id.button_search_again).performClick();
        // The host's finished broadcast for the earlier scan, which Search cancelled.
        devices.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        standIn = new BluetoothDeviceStandIn("GGL HR3", ADDRESS);
        BluetoothDeviceStandIn.discover(standIn);
        idle();
        // The device found after the old scan's finished broadcast must still be listed, so that
        // broadcast must not have ended the new scan.
        assertEquals("GGL HR3\n" + ADDRESS + "\n", Host.screenText(devices.findViewById(R.id.listview_devices_list)));
    }

    @Test
    public void hr3DownloadAllSavesEachSessionWithABackupAndDisconnects() throws Exception
    {
        // "a\n" is answered OK, and the three "G" replies are used in order: two tags, one tag,
        // then only line ends. The test expects 2 sessions with 3 animals in all, so the last
        // reply yields no session.
        standIn = new BluetoothDeviceStandIn("GGL HR3", ADDRESS).paired()
                .reply("a\n", "OK\r\n")
                .reply("G", "982 000123456789\r\n982 000123456790\r\n\r\n\r\n")
                .reply("G", "982 000123456791\r\n\r\n\r\n").reply("G", "\r\n\r\n");
        Activity reader = connect();
        assertEquals(act_hr3_reader_ui.class, reader.getClass());
        reader.findViewById(R.id.button_download_sessions).performClick();
        // Download asks for confirmation first; nothing is fetched until the positive button is
        // pressed.
        confirm();
        Host.waitFor(() -> "2 sessions downloaded".equals(toast()));

        File[] saved = csvs(AppFiles.getSessionsDataPath());
        assertEquals(2, saved.length);
        int animals = 0;
        for (File file : saved)
        {
            // Each saved HR3 session is named with "_HR3 Session"; the test counts animals across
            // both files, not per file.
            assertTrue(file.getName().contains("_HR3 Session"));
            SessionData session = new SessionData();
            session.LoadFromCSV(file, true);
            animals += session.GetSessionAnimals().size();
        }
        assertEquals(3, animals);
        // The download also writes one copy of each session into a Backup subfolder.
        assertEquals(2, csvs(new File(AppFiles.getSessionsDataPath(), "Backup")).length);

        reader.findViewById(R.id.button_disconnect_sessions).performClick();
        assertTrue(reader.isFinishing());
        // Disconnect closes the reader screen and returns to the device list screen.
        assertEquals(act_multiple_devices.class.getName(), nextScreen(reader));
    }

    /** Session selection: the list, Download of Paddock (CSV and backup), Delete of it on the device, Disconnect. */
    private SessionData downloadDeleteAndDisconnect(String deleteRequest) throws Exception
    {
        Activity screen = connect();
        assertEquals(act_select_sessions.class, screen.getClass());
        ListView list = screen.findViewById(R.id.listview_select_sessions);
        // The session list arrives from the device after the screen opens; two rows means both
        // Paddock and Yard were parsed.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        clickRow(list, "Paddock");
        screen.findViewById(R.id.download_button_select_sessions).performClick();
        Host.waitFor(() -> "1 session downloaded".equals(toast()));
        File[] saved = csvs(AppFiles.getSessionsDataPath());
        assertEquals(1, saved.length);
        // The file name is the session's start date and time, joined with underscores and hyphens,
        // followed by _Paddock.
        assertEquals("2024-03-01_10-30-00_Paddock.csv", saved[0].getName());
        assertEquals(1, csvs(new File(AppFiles.getSessionsDataPath(), "Backup")).length);

        screen.findViewById(R.id.delete_button_select_sessions).performClick();
        confirm();
        // After the delete, the screen asks for the session list again. Each device test queues a
        // second list reply holding only Yard, so the count drops to 1.
        Host.waitFor(() -> "1 session deleted".equals(toast()) && list.getAdapter().getCount() == 1);
        // written() holds what the app sent over the link, so this proves the delete request
        // reached the device.
        assertTrue(standIn.written().contains(deleteRequest));
        idle();
        assertFalse(Host.screenText(list).contains("Paddock"));

        screen.findViewById(R.id.disconnect_button_select_sessions).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(act_multiple_devices.class.getName(), nextScreen(screen));
        SessionData session = new SessionData();
        session.LoadFromCSV(saved[0], true);
        return session;
    }

    @Test
    public void hr4ReaderSessionsDownloadDeleteAndDisconnect() throws Exception
    {
        // The HR4 also answers GET /config/info. Two session list replies are queued: the first,
        // before the delete, lists both sessions; the second, after it, lists only Yard.
        standIn = new BluetoothDeviceStandIn("HR4", ADDRESS).paired()
                .reply("POST /config/datatransfer", OK)
                .reply("GET /config/info", http("<ads:softwareVersion>1.7.20</ads:softwareVersion>"))
                .reply("GET /sessions ", sessions(PADDOCK + "</ads:session>" + YARD)).reply("GET /sessions ", sessions(YARD))
                .reply("GET /animals?sessionId=7 ", http(ANIMALS))
                .reply("GET /sessions/7 ", sessions(PADDOCK + PADDOCK_ANIMALS))
                .reply("DELETE /sessions/7 ", OK);
        SessionData paddock = downloadDeleteAndDisconnect("DELETE /sessions/7 ");
        assertEquals("T1", paddock.GetSessionAnimals().get(0).GetAnimalData().GetAnimalTag());
        // The weight comes from PADDOCK_ANIMALS, while the tag on the line above comes from
        // ANIMALS.
        assertEquals(250.5, paddock.GetSessionAnimals().get(0).GetWeight(), 0);
    }

    @Test
    public void twScaleSessionsDownloadDeleteAndDisconnect() throws Exception
    {
        // Same exchange as the HR4, except that no /config/info reply is queued for this scale.
        standIn = new BluetoothDeviceStandIn("TW-3 1234", ADDRESS).paired()
                .reply("POST /config/datatransfer", OK)
                .reply("GET /sessions ", sessions(PADDOCK + "</ads:session>" + YARD)).reply("GET /sessions ", sessions(YARD))
                .reply("GET /animals?sessionId=7 ", http(ANIMALS))
                .reply("GET /sessions/7 ", sessions(PADDOCK + PADDOCK_ANIMALS))
                .reply("DELETE /sessions/7 ", OK);
        SessionData paddock = downloadDeleteAndDisconnect("DELETE /sessions/7 ");
        assertEquals("982000000000001", paddock.GetSessionAnimals().get(0).GetAnimalData().GetEid());
    }

    @Test
    public void weighScaleSessionsDownloadDeleteAndDisconnect() throws Exception
    {
        // This scale speaks in braced commands and bracketed records ending in [END]. Its two
        // {DGSA} replies play the same before-and-after-delete part as the two session list
        // replies above.
        standIn = new BluetoothDeviceStandIn("W810 Weigh Scale & Data", ADDRESS).paired()
                .reply("{DGSA}", "[SD,7,01/03/2024,10:30,Paddock,1,1][SD,8,02/03/2024,11:00,Yard,1,1][END]")
                .reply("{DGSA}", "[SD,8,02/03/2024,11:00,Yard,1,1][END]")
                .reply("{SGXI,7}", "[SI,7,Hill,PIC1,0,N]")
                .reply("{SGWA,7}", "[WD,1,A1,982000000000001,T1,250.5][END]")
                .reply("{DESR,7}", "[OK]");
        SessionData paddock = downloadDeleteAndDisconnect("{DESR,7}");
        assertEquals("T1", paddock.GetSessionAnimals().get(0).GetAnimalData().GetAnimalTag());
        assertEquals(250.5, paddock.GetSessionAnimals().get(0).GetWeight(), 0);
    }

    @Test
    public void downloadAndShareEmailsTheSessionAndTheReturnEmptiesTheEmailsFolder() throws Exception
    {
        // No delete reply is queued, because this test only shares the downloaded session.
        standIn = new BluetoothDeviceStandIn("W810 Weigh Scale & Data", ADDRESS).paired()
                .reply("{DGSA}", "[SD,7,01/03/2024,10:30,Paddock,1,1][SD,8,02/03/2024,11:00,Yard,1,1][END]")
                .reply("{SGXI,7}", "[SI,7,Hill,PIC1,0,N]")
                .reply("{SGWA,7}", "[WD,1,A1,982000000000001,T1,250.5][END]");
        Activity screen = connect();
        ListView list = screen.findViewById(R.id.listview_select_sessions);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        clickRow(list, "Paddock");
        // The button with id delete_button_share_sessions downloads the selected session and opens
        // the "Send to" dialog.
        screen.findViewById(R.id.delete_button_share_sessions).performClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Send to".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 123, so the screen can act when
        // the user returns from it.
        assertEquals(123, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> attachments = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attachments.size());
        assertTrue(attachments.get(0).toString().endsWith("_Paddock.csv"));
        File emails = AppFiles.getEmailDataPath(screen);
        // A copy of the CSV is written into the emails folder for the attachment; its header row
        // starts with "Electronic Id".
        assertTrue(Files.readAllLines(emails.listFiles()[0].toPath()).get(0).startsWith("\"Electronic Id\""));
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // Returning from the chooser empties the emails folder.
        assertEquals(0, emails.list().length);
    }

    @Test
    public void appInfoShowsTheConnectedReaderAndDisconnectsIt() throws Exception
    {
        // Only the session list reply is needed after the version; the info screen reads the
        // version 2.1.3 from the /config/info reply.
        standIn = new BluetoothDeviceStandIn("HR5", ADDRESS).paired()
                .reply("POST /config/datatransfer", OK)
                .reply("GET /config/info", http("<ads:softwareVersion>2.1.3</ads:softwareVersion>"))
                .reply("GET /sessions ", sessions(YARD));
        ListView list = connect().findViewById(R.id.listview_select_sessions);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The home screen is still live under the connected screen, so Info can be opened from it
        // while the device stays connected.
        home.findViewById(R.id.home_text_info).performClick();
        Activity info = Host.next(home);
        assertEquals("HR5", ((TextView) info.findViewById(R.id.info_connected_device)).getText().toString());
        assertEquals(ADDRESS, ((TextView) info.findViewById(R.id.info_bluetooth_addr)).getText().toString());
        assertEquals("Version 2.1.3", ((TextView) info.findViewById(R.id.info_version)).getText().toString());

        info.findViewById(R.id.button_disconnect).performClick();
        assertEquals("No device connected", ((TextView) info.findViewById(R.id.info_connected_device)).getText().toString());
        // Disconnect on the info screen clears the application's device manager as well as the
        // screen's text.
        assertNull(((VelvoNorApplication) info.getApplication()).getDeviceManager().getConnectedDevice());
    }

    @Test
    public void liveTagReadIsAddedToTheOpenSessionAndSaved() throws Exception
    {
        home.findViewById(R.id.home_text_sessions).performClick();
        // With no device connected, the Sessions screen hides its New button.
        assertFalse(Host.next(home).findViewById(R.id.btn_new).isShown());

        standIn = new BluetoothDeviceStandIn("GGL HR3", ADDRESS).paired();
        // The connected screen is not needed; the connection stays open in the device manager for
        // the Sessions screen.
        connect();
        home.findViewById(R.id.home_text_sessions).performClick();
        Activity sessions = Host.next(home);
        assertTrue(sessions.findViewById(R.id.btn_new).isShown());
        sessions.findViewById(R.id.btn_new).performClick();
        // Confirms the dialog that New opens, which creates a session named "New session".
        confirm();
        ListView list = sessions.findViewById(R.id.listview_sessions_list);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        clickRow(list, "New session");
        sessions.findViewById(R.id.btn_view).performClick();
        Activity tags = Host.next(sessions);
        TextView title = tags.findViewById(R.id.read_tags_heading);
        Host.waitFor(() -> title.getText().toString().contains("New session"));

        // A tag read pushed from the device side, in the reader's spaced form. The saved eid has
        // the space removed: "982 000123456789" becomes "982000123456789".
        standIn.send("982 000123456789\r\n");
        // The new session's file exists already, so it is read from the folder before the tag is
        // processed.
        File file = csvs(AppFiles.getSessionsDataPath())[0];
        Host.waitFor(() -> title.getText().toString().contains("1 animal"));
        SessionData saved = new SessionData();
        saved.LoadFromCSV(file, true);
        assertEquals("982000123456789", saved.GetSessionAnimals().get(0).GetAnimalData().GetEid());
    }

    @Test
    public void lostConnectionBringsTheReaderScreenBackToTheDeviceList() throws Exception
    {
        // A GGL_PANEL device also opens the HR3 reader screen, as the class check below shows.
        standIn = new BluetoothDeviceStandIn("GGL_PANEL", ADDRESS).paired();
        Activity reader = connect();
        assertEquals(act_hr3_reader_ui.class, reader.getClass());
        // Closes the link from the device's end, as a lost connection would.
        standIn.close();
        Host.waitFor(reader::isFinishing);
        assertEquals(act_multiple_devices.class.getName(), nextScreen(reader));
        assertNull(((VelvoNorApplication) reader.getApplication()).getDeviceManager().getConnectedDevice());
    }

    @Test
    public void eachDownloadOfTheSameSessionGetsItsOwnFile() throws Exception
    {
        // A fixed start time, so all three names collide on the same session. The "/" in "Farm/A"
        // becomes "_", and each file already created makes the next name take a number: "Farm_A",
        // then "Farm_A 1", then "Farm_A 2".
        Date start = new Date(1500000000000L);
        for (String expected : new String[] {"Farm_A", "Farm_A 1", "Farm_A 2"})
        {
            String name = AppFiles.getUniqueSessionName(tmp.getRoot(), "Farm/A", start, "csv");
            assertEquals(expected, name);
            assertTrue(AppFiles.getSessionFile(tmp.getRoot(), name, start, "csv").createNewFile());
        }
    }
}
