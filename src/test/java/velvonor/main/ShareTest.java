/*
 * Drives the Sessions screen's Share menu against the servers in Servers. Each test resets them,
 * writes session CSVs into the app's Sessions folder, and saves login or web server settings. It
 * then opens Sessions with every listed row clicked, picks a share item and answers the dialogs in
 * the order the app shows them. answer is the pacing point: it waits for a dialog showing the
 * given text and presses its positive button. The checks then read what the servers recorded:
 * WEB.sessions, WEB.animals and WEB.requests, NAIT.movements and NAIT.registered, or
 * NLIS.accepted.
 */
package velvonor.main;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standins.Servers.NAIT;
import static standins.Servers.NLIS;
import static standins.Servers.PASSWORD;
import static standins.Servers.USER;
import static standins.Servers.WEB;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellarel.am.ggl_device.SessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standins.Host;
import standins.Servers;

/** The share menu, NAIT and NLIS screens against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
    private Activity home;

    @Before
    public void start() throws Exception
    {
        // Resets what the servers recorded before the app starts, so each test sees only its own
        // requests.
        Servers.clear();
        home = Host.startLauncher();
    }

    private static Settings settings()
    {
        return ((VelvoNorApplication) RuntimeEnvironment.getApplication()).getSettings();
    }

    private static void login(Settings.Country country, String user, String password)
    {
        settings().SetCountry(country);
        settings().SetUserName(user);
        settings().SetPassword(password);
        // SaveSettings must report success, or the screens would read stale login details.
        assertTrue(settings().SaveSettings());
    }

    /** A session CSV in the app's Sessions folder; the same name writes the same file. */
    private static File session(String name, String... eids) throws Exception
    {
        SessionData session = new SessionData();
        session.SetName(name);
        session.SetStartDate(new Date(1700000000000L));
        List<SessionData.SessionAnimalData> animals = new ArrayList<>();
        for (String eid : eids)
        {
            SessionData.SessionAnimalData animal = new SessionData.SessionAnimalData();
            animal.GetAnimalData().SetEid(eid);
            animals.add(animal);
        }
        session.SetSessionAnimals(animals);
        // The path comes from the folder, the name and the fixed start date, so writing the same
        // name again replaces the earlier file.
        File file = AppFiles.getSessionFile(AppFiles.getSessionsDataPath(), name, session.GetStartDate(), "csv");
        session.WriteToCSV(file, false);
        return file;
    }

    /** Opens Sessions from home and checks every session listed. */
    private Activity sessions() throws Exception
    {
        home.findViewById(R.id.home_text_sessions).performClick();
        Activity list = Host.next(home);
        ListView view = list.findViewById(R.id.listview_sessions_list);
        Host.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
        // Creates a view for every adapter row, so the loop below clicks each session, not only
        // those laid out.
        shadowOf(view).populateItems();
        for (int i = 0; i < view.getChildCount(); i++)
            view.getChildAt(i).performClick();
        return list;
    }

    private static void share(Activity list, String item)
    {
        list.findViewById(R.id.btn_share).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picks the menu entry by its text; a text not in the menu gives index -1.
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(item));
    }

    private static void type(Activity activity, int id, String text)
    {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String shown()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty when no dialog is showing, which keeps answer waiting until one with the expected
        // text is shown.
        return dialog != null && dialog.isShowing() ? Host.screenText(dialog.getWindow().getDecorView()) : "";
    }

    /** Runs the UI until the latest dialog shows text, then presses its positive button. */
    private static void answer(String text) throws InterruptedException
    {
        Host.waitFor(() -> shown().contains(text));
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted, before the next answer looks for the following
        // dialog.
        shadowOf(getMainLooper()).idle();
    }

    private static void web(String password)
    {
        settings().SetWebServerURI(WEB.uri());
        settings().SetWebServerUsername(USER);
        settings().SetWebServerPassword(password);
        assertTrue(settings().SaveSettings());
    }

    private static void sendToWeb(Activity list) throws InterruptedException
    {
        share(list, "Send to web");
        answer("Send the selected sessions to the web server?");
        answer("Sent 1 sessions to the web");
    }

    @Test
    public void sendToWebMergesThenOverwritesAsSettingsSay() throws Exception
    {
        web(PASSWORD);
        // A name with a non-ASCII letter, checked as a key on the server.
        session("Kühe", "982000000000001", "982000000000002");
        Activity list = sessions();
        sendToWeb(list);
        // Rewrites the same file with only animal 003, so the second send carries just that
        // animal.
        session("Kühe", "982000000000003");
        sendToWeb(list);
        // Without the overwrite setting, the server merges the two sends into one list of all
        // three animals.
        assertEquals(List.of("982000000000001", "982000000000002", "982000000000003"), WEB.sessions.get("Kühe"));

        settings().SetOverwriteSessionOnUpload(true);
        settings().SaveSettings();
        // With overwrite on, the session is replaced by the file's single animal, while the
        // animals sent earlier stay on the server.
        sendToWeb(list);
        assertEquals(Map.of("Kühe", List.of("982000000000003")), WEB.sessions);
        assertEquals(List.of("982000000000001", "982000000000002", "982000000000003"), new ArrayList<>(WEB.animals.keySet()));
        // Every send posts the animals before the session; only the overwrite send puts the
        // session instead of merging it.
        assertEquals(List.of("POST /ads/merge/animals", "POST /ads/merge/sessions", "POST /ads/merge/animals", "POST /ads/merge/sessions",
                "POST /ads/merge/animals", "PUT /ads/sessions"), WEB.requests);
    }

    @Test
    public void wrongWebLoginShowsTheServersMessage() throws Exception
    {
        web("wrong");
        session("Yard", "982000000000001");
        share(sessions(), "Send to web");
        answer("Send the selected sessions to the web server?");
        answer("At least one error occurred, first error: (401) Wrong user name or password");
        // The refused login stores no animals at all.
        assertTrue(WEB.animals.isEmpty());
    }

    private static void naitMovement(Activity list, String item) throws Exception
    {
        share(list, item);
        Activity nait = Host.next(list);
        type(nait, R.id.NAITNumber1, "1001");
        type(nait, R.id.NAITNumber2, "2002");
        ((DatePicker) nait.findViewById(R.id.TransferDate)).updateDate(2024, 4, 6);
        nait.findViewById(R.id.nait_ok_button).performClick();
        answer("Are you sure you want to transfer these 2 animals?");
        answer("2 animals updated in NAIT");
        assertTrue(nait.isFinishing());
    }

    @Test
    public void naitSendAndReceiveMovementsArrive() throws Exception
    {
        login(Settings.Country.NEW_ZEALAND, USER, PASSWORD);
        session("Yard", "982000000000001", "982000000000002");
        Activity list = sessions();
        naitMovement(list, "NAIT send movement");
        naitMovement(list, "NAIT receive movement");
        // The send movement is recorded before the receive movement, one line per animal; both use
        // the same two farm numbers.
        assertEquals(List.of("982000000000001 1001>2002 DateSent 2024-05-06", "982000000000002 1001>2002 DateSent 2024-05-06",
                "982000000000001 1001>2002 DateReceived 2024-05-06", "982000000000002 1001>2002 DateReceived 2024-05-06"), NAIT.movements);
    }

    @Test
    public void naitRegisterSendsEachAnimal() throws Exception
    {
        login(Settings.Country.NEW_ZEALAND, USER, PASSWORD);
        session("Calves", "982000000000001", "982000000000002");
        Activity list = sessions();
        share(list, "NAIT register");
        Activity nait = Host.next(list);
        type(nait, R.id.NAITNumber1, "1001");
        nait.findViewById(R.id.nait_ok_button).performClick();
        answer("Are you sure you want to register these 2 animals?");
        answer("Sent 2 animals to NAIT");
        // Each animal is registered at farm 1001 with the fixed remaining fields shown, as no
        // birth data is sent.
        assertEquals(List.of("982000000000001 at 1001 C/D born unknown", "982000000000002 at 1001 C/D born unknown"), NAIT.registered);
    }

    /** Opens the NLIS screen and fills it from 3ABCD123 to 3WXYZ456. */
    private static Activity nlisScreen(Activity list, String item, String species) throws Exception
    {
        share(list, item);
        Activity nlis = Host.next(list);
        type(nlis, R.id.NLISNumber1, "3ABCD123");
        type(nlis, R.id.NLISNumber2, "3WXYZ456");
        type(nlis, R.id.NVDNumber, "ab 123");
        type(nlis, R.id.FirstName, "Ann");
        type(nlis, R.id.LastName, "Lee");
        Spinner select = nlis.findViewById(R.id.SpeciesSelect);
        // Index in the order the spinner is assumed to list: "Sheep" gives 1 and "Cattle" gives 2.
        select.setSelection(Arrays.asList("-- Select --", "Sheep", "Cattle").indexOf(species));
        // Runs the selection callback, so the screen sees the species before OK is pressed.
        shadowOf(getMainLooper()).idle();
        return nlis;
    }

    /** Fills the NLIS screen and confirms. */
    private static void nlis(Activity list, String item, String species) throws Exception
    {
        nlisScreen(list, item, species).findViewById(R.id.nlis_ok_button).performClick();
        answer("Are you sure you want to transfer these 2 animals?");
        // The third-party items ask for agreement to a disclaimer after the transfer is confirmed.
        if (item.contains("3rd party"))
            answer("Do you agree with the Disclaimer?");
    }

    private void nlisCattleThenSheep(String item, String p2p, String mob) throws Exception
    {
        login(Settings.Country.AUSTRAILIA, USER, PASSWORD);
        session("Mob", "982000000000001", "982000000000002");
        Activity list = sessions();
        // The server records each eid with a space after the first three digits.
        List<String> transfer = List.of(p2p + " 982 000000000001 3ABCD123>3WXYZ456", p2p + " 982 000000000002 3ABCD123>3WXYZ456");
        nlis(list, item, "Cattle");
        answer("2 animals updated in NLIS");
        assertEquals(transfer, NLIS.accepted);
        // Cleared so the sheep check sees only what the sheep transfer sent.
        NLIS.accepted.clear();
        nlis(list, item, "Sheep");
        answer("2 animals updated in NLIS");
        List<String> both = new ArrayList<>(transfer);
        // For sheep, the same per-animal lines are recorded, then one mob message for the 2 sheep.
        both.add(mob + " 2 SHEEP 3ABCD123>3WXYZ456");
        assertEquals(both, NLIS.accepted);
    }

    @Test
    public void nlisTransferSendsP2PForCattleAndTheMobMessageForSheep() throws Exception
    {
        nlisCattleThenSheep("NLIS transfer", "P2PTransfer", "MobBasedMovementOntoPIC");
    }

    @Test
    public void nlis3rdPartyTransferSendsP2PForCattleAndTheMobMessageForSheep() throws Exception
    {
        nlisCattleThenSheep("NLIS 3rd party transfer", "TPartyP2PTransfer", "MobBasedMovementNonWrittenAuthority");
    }

    @Test
    public void refusedRecordShowsTheServersReason() throws Exception
    {
        login(Settings.Country.AUSTRAILIA, USER, PASSWORD);
        // The second eid is too short; the first is still accepted, and the error names the
        // refused one.
        session("Mob", "982000000000001", "98200012");
        nlis(sessions(), "NLIS transfer", "Cattle");
        answer("At least one NLIS Error occurred, first error: (3) The rfid '98200012' is malformed");
        assertEquals(List.of("P2PTransfer 982 000000000001 3ABCD123>3WXYZ456"), NLIS.accepted);
    }

    @Test
    public void unreadableSessionStopsTheTransfer() throws Exception
    {
        login(Settings.Country.AUSTRAILIA, USER, PASSWORD);
        session("Mob", "982000000000001");
        File herd = session("Herd", "982000000000002");
        Activity nlis = nlisScreen(sessions(), "NLIS transfer", "Cattle");
        // The Herd file is deleted after the screen is filled but before OK, so reading the
        // selected sessions fails.
        assertTrue(herd.delete());
        nlis.findViewById(R.id.nlis_ok_button).performClick();
        answer("File not found");
        assertTrue(NLIS.accepted.isEmpty());
    }

    @Test
    public void shareWithoutLoginAsksForSettings() throws Exception
    {
        // Empty user name and password make the NAIT item ask for login details.
        login(Settings.Country.NEW_ZEALAND, "", "");
        session("Yard", "982000000000001");
        Activity list = sessions();
        share(list, "NAIT send movement");
        answer("Login details are required for this transaction, please enter your details in Settings.");
        // Confirming that message opens the settings screen.
        assertEquals(act_settings_ui.class, Host.next(list).getClass());
    }
}
