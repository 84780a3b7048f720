/*
 * Drives the app's screens under Robolectric, starting from the launcher through Host and
 * following each started activity with Host.next. The tests cover the home screen's storage
 * permission and one-time help offer, the info and help screens, the settings screen and the file
 * it saves, the address book, and the sessions list with its session view. Session files are
 * written with the same SessionData and AppFiles calls the app uses, and dialogs are read and
 * answered through the latest AlertDialog.
 */
package velvonor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellarel.am.ggl_device.SessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standins.Host;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The latest AlertDialog shown anywhere, or null when none has been shown since
     * ShadowAlertDialog.reset.
     */
    private static AlertDialog dialog()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogMessage()
    {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
    }

    /** Presses a button of the latest dialog; its listener runs on the main looper. */
    private static void press(int button)
    {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A context menu item chosen on the list's first row. */
    private static RoboMenuItem firstRowItem(int id)
    {
        return new RoboMenuItem(id)
        {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo()
            {
                // The position argument 0 picks the first row; no row view is given.
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
    }

    /** A session file as the app writes it, with one animal per EID. */
    private static File writeSession(String name, long start, String... eids) throws Exception
    {
        SessionData session = new SessionData();
        session.SetName(name);
        session.SetStartDate(new Date(start));
        List<SessionData.SessionAnimalData> animals = new ArrayList<>();
        for (String eid : eids)
        {
            SessionData.SessionAnimalData animal = new SessionData.SessionAnimalData();
            animal.GetAnimalData().SetEid(eid);
            animal.GetAnimalData().SetSex("F");
            animal.SetWeight(321.0);
            animals.add(animal);
        }
        session.SetSessionAnimals(animals);
        // The file name is built from the session name and start date, which is why renaming a
        // session later renames its file.
        File file = AppFiles.getSessionFile(AppFiles.getSessionsDataPath(), name, session.GetStartDate(), "csv");
        session.WriteToCSV(file, false);
        return file;
    }

    private static act_sessions_ui openSessions(Activity home) throws Exception
    {
        click(home, R.id.home_text_sessions);
        act_sessions_ui sessions = (act_sessions_ui) Host.next(home);
        ListView list = sessions.findViewById(R.id.listview_sessions_list);
        // The adapter is set only once the sessions have loaded, so this waits before any row is
        // read.
        Host.waitFor(() -> list.getAdapter() != null);
        return sessions;
    }

    /** Taps the session row at position, as the user ticks it. */
    private static void tick(act_sessions_ui sessions, int position)
    {
        ListView list = sessions.findViewById(R.id.listview_sessions_list);
        // Builds the row view from the adapter and clicks it, which ticks the session as the
        // header counts show.
        View row = list.getAdapter().getView(position, null, list);
        row.performClick();
    }

    /**
     * The sessions folder is made only once write permission is granted; the help offer then
     * appears, and a second start of the home screen shows no dialog, so it is offered once. Back
     * then finishes home, starts the home category and leaves the application with a new
     * DeviceManager.
     */
    @Test
    public void homeAsksForStorageMakesSessionsFolderAndOffersHelpOnce() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        act_main_ui home = Robolectric.buildActivity(act_main_ui.class).setup().get();
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(AppFiles.getSessionsDataPath().exists());

        // 2 is the request code passed back to the home screen; the grant is what creates the
        // sessions folder.
        home.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(AppFiles.getSessionsDataPath().isDirectory());
        assertEquals("Would you like to see the help?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.next(home) instanceof act_help);

        // Clears the recorded dialogs, so dialog() below sees only what the second start shows.
        ShadowAlertDialog.reset();
        Activity again = Host.startLauncher();
        assertNull(dialog());

        // Each pair is a home view and the activity its click must start, checked through the next
        // started intent.
        Object[][] entries = {{R.id.home_text_sessions, act_sessions_ui.class}, {R.id.home_image_settings, act_settings_ui.class},
                {R.id.home_text_device, act_multiple_devices.class}, {R.id.home_image_info, act_app_info.class}};
        for (Object[] entry : entries)
        {
            click(again, (Integer) entry[0]);
            assertEquals(((Class<?>) entry[1]).getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        }

        VelvoNorApplication app = (VelvoNorApplication) again.getApplication();
        DeviceManager manager = app.getDeviceManager();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(again).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Compared by identity: leaving the home screen replaces the DeviceManager instance.
        assertTrue(manager != app.getDeviceManager());
    }

    /**
     * With nothing connected the info screen hides its disconnect button, and its help button
     * opens the help screen.
     */
    @Test
    public void appInfoShowsVersionAndNoDeviceAndOpensHelp() throws Exception
    {
        Activity home = Host.startLauncher();
        click(home, R.id.home_text_info);
        Activity info = Host.next(home);
        assertEquals("1.0", text(info, R.id.info_app_version));
        assertEquals("No device connected", text(info, R.id.info_connected_device));
        assertEquals(View.GONE, info.findViewById(R.id.button_disconnect).getVisibility());

        click(info, R.id.button_help);
        Activity help = Host.next(info);
        assertTrue(help instanceof act_help);
        assertTrue(Host.screenText(help).startsWith("Help\n"));
    }

    /**
     * Built from the intent home started, through a controller, so the test can pause and resume
     * the screen; pausing saves the settings and shows a toast. Country indexes 0 and 1 each show
     * their own login header, and index 2 hides the login and the address book button.
     */
    @Test
    public void settingsFollowCountryAndAreSavedOnLeaving() throws Exception
    {
        Activity home = Host.startLauncher();
        click(home, R.id.home_text_settings);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<act_settings_ui> controller = Robolectric.buildActivity(act_settings_ui.class, intent).setup();
        act_settings_ui settings = controller.get();
        // Lets posted work finish before the header is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NAIT Login:", text(settings, R.id.loginHeader));

        Spinner country = settings.findViewById(R.id.CountrySelect);
        country.setSelection(1);
        // The header follows the spinner only once its selection listener has run, hence the wait.
        Host.waitFor(() -> text(settings, R.id.loginHeader).equals("NLIS Login:"));
        ((EditText) settings.findViewById(R.id.logon)).setText("bob");
        ((EditText) settings.findViewById(R.id.password)).setText("pw");
        ((EditText) settings.findViewById(R.id.settings_uri)).setText("http://127.0.0.1:1/ads");
        ((Spinner) settings.findViewById(R.id.OverwriteOptions)).setSelection(1);
        // The login typed under index 1 is still saved after index 2 hides it, as the loaded
        // values below show.
        country.setSelection(2);
        Host.waitFor(() -> settings.findViewById(R.id.logon).getVisibility() == View.GONE);
        assertEquals(View.GONE, settings.findViewById(R.id.btnManageAddresses).getVisibility());
        controller.pause();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());

        // A fresh Settings object reads the saved file, so these checks see only what pausing
        // wrote.
        Settings saved = new Settings();
        saved.LoadSettings();
        assertEquals(Settings.Country.OTHER, saved.GetCountry());
        assertEquals("bob", saved.GetUserName());
        assertEquals("pw", saved.GetPassword());
        assertEquals("http://127.0.0.1:1/ads", saved.GetWebServerURI());
        // OverwriteOptions index 1 is saved as true.
        assertTrue(saved.GetOverwriteSessionOnUpload());

        // "log on!" as the user name switches logging on and keeps the login; the next start logs to the file.
        controller.resume();
        ((EditText) settings.findViewById(R.id.logon)).setText("log on!");
        controller.pause();
        saved.LoadSettings();
        assertTrue(saved.GetLogging());
        assertEquals("bob", saved.GetUserName());
        ((VelvoNorApplication) settings.getApplication()).InitExternalStorage();
        // InitExternalStorage just above restarts logging from the saved flag, so this line
        // reaches logfile.txt as level letter, tag and message joined by colons.
        Utils.logMsg(android.util.Log.INFO, "AppTest", "logged");
        File log = new File(settings.getExternalFilesDir(null), "logfile.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains(":I:AppTest:logged"));
        controller.resume();
        ((EditText) settings.findViewById(R.id.logon)).setText("log off!");
        controller.pause();
        saved.LoadSettings();
        assertFalse(saved.GetLogging());
        // "log off!" takes effect at the next start of the home screen: nothing more reaches the file.
        home.onBackPressed();
        Host.startLauncher();
        Utils.logMsg(android.util.Log.INFO, "AppTest", "after off");
        // The file is still there, but the line logged after the restart is not in it.
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("after off"));

        // The delete-backup menu item, once confirmed, removes files in the Backup folder under
        // the sessions folder.
        File backups = new File(AppFiles.getSessionsDataPath(), "Backup");
        backups.mkdirs();
        File backup = new File(backups, "old.csv");
        assertTrue(backup.createNewFile());
        assertTrue(shadowOf(settings).clickMenuItem(R.id.settings_menu_delete_backup));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(backup.exists());
    }

    /**
     * Lines are split on '|' and separated by a line feed and carriage return. UserName with an
     * empty value and Password with two values both end up empty, Canada reads as OTHER,
     * Logging|TRUE leaves logging off, and only the Farm|A12 address entry survives, the others
     * having too many fields or an empty number.
     */
    @Test
    public void settingsFileRulesKeepDefaultsAndReadOlderCountries() throws Exception
    {
        Host.startLauncher();
        File file = new File(AppFiles.getDataPath(false), "settings.file");
        Files.write(file.toPath(), ("UserName|\n\rPassword|a|b\n\rCountry|Canada\n\rLogging|TRUE\n\r"
                + "AddressBook|Farm|A12\n\rAddressBook|Bad|1|2\n\rAddressBook|Empty|\n\r").getBytes());
        Settings settings = new Settings();
        assertTrue(settings.LoadSettings());
        assertEquals("", settings.GetUserName());
        assertEquals("", settings.GetPassword());
        assertEquals(Settings.Country.OTHER, settings.GetCountry());
        assertFalse(settings.GetLogging());
        assertEquals(1, settings.GetAddressBook().size());
        // GetMappingValue matches the displayed "Name (number)" form without regard to case and
        // returns the number; text matching no entry, like "Farm", comes back unchanged.
        assertEquals("A12", settings.GetMappingValue("farm (a12)"));
        assertEquals("Farm", settings.GetMappingValue("Farm"));

        Files.write(file.toPath(), "Country|Mars\n\r".getBytes());
        settings.LoadSettings();
        // A country name that matches nothing gives NEW_ZEALAND.
        assertEquals(Settings.Country.NEW_ZEALAND, settings.GetCountry());
        // A save before any load leaves the file as it is.
        assertFalse(new Settings().SaveSettings());
        assertEquals("Country|Mars\n\r", new String(Files.readAllBytes(file.toPath())));
    }

    /**
     * The add dialog's second and fourth children are the name and number fields. Of the four
     * entries only the first is stored: a blank name, a repeated name and a blank number each get
     * their message dialog. Editing locks the name, and deleting the only entry hides the list;
     * both changes reach the settings file.
     */
    @Test
    public void addressBookAddsEditsAndDeletesAndRefusesBlankOrDuplicate() throws Exception
    {
        Activity home = Host.startLauncher();
        click(home, R.id.home_text_settings);
        Activity settings = Host.next(home);
        click(settings, R.id.btnManageAddresses);
        act_address_book book = (act_address_book) Host.next(settings);
        ListView list = book.findViewById(R.id.listview_address_book);

        String[][] entries = {{"Farm", "111"}, {" ", "1"}, {"Farm", "222"}, {"Yard", " "}};
        String[] replies = {null, "Please enter a name.", "An entry with this name already exists.", "Please enter a number."};
        for (int i = 0; i < entries.length; i++)
        {
            click(book, R.id.address_book_add);
            ViewGroup form = (ViewGroup) shadowOf(dialog()).getView();
            ((EditText) form.getChildAt(1)).setText(entries[i][0]);
            ((EditText) form.getChildAt(3)).setText(entries[i][1]);
            press(DialogInterface.BUTTON_POSITIVE);
            // A null reply marks the accepted entry, which shows no message.
            if (replies[i] != null)
                assertEquals(replies[i], dialogMessage());
        }
        assertEquals(1, list.getCount());
        assertEquals("Farm (111)", list.getItemAtPosition(0));

        book.onContextItemSelected(firstRowItem(R.id.address_edit_menu));
        ViewGroup form = (ViewGroup) shadowOf(dialog()).getView();
        assertFalse(form.getChildAt(1).isEnabled());
        ((EditText) form.getChildAt(3)).setText("333");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Farm (333)", list.getItemAtPosition(0));
        Settings saved = new Settings();
        saved.LoadSettings();
        // The entry is found by its new display text, so the edit reached the settings file.
        assertEquals("333", saved.GetMappingValue("Farm (333)"));

        book.onContextItemSelected(firstRowItem(R.id.address_delete_menu));
        press(DialogInterface.BUTTON_POSITIVE);
        // An empty book hides the list rather than showing zero rows.
        assertEquals(View.GONE, list.getVisibility());
        saved.LoadSettings();
        assertTrue(saved.GetAddressBook().isEmpty());
    }

    /**
     * gone.csv is a link to a missing file: opening the list reports it and still lists the two
     * readable sessions, newest start first. The header reads Sessions (total) or Sessions
     * (ticked/total), and ticking row 1, the older session, then deleting removes only its file.
     */
    @Test
    public void sessionsListNewestFirstSelectDeleteAndView() throws Exception
    {
        Activity home = Host.startLauncher();
        File older = writeSession("Older", 1500000000000L, "1");
        File newer = writeSession("Newer", 1600000000000L, "2");
        // A file that cannot be read is reported and hides no other session.
        Files.createSymbolicLink(new File(AppFiles.getSessionsDataPath(), "gone.csv").toPath(), new File("gone").toPath());
        act_sessions_ui sessions = openSessions(home);
        assertEquals("Could not load session gone.csv", dialogMessage());
        ListView list = sessions.findViewById(R.id.listview_sessions_list);
        assertEquals("Newer", ((CheckedSession) list.getItemAtPosition(0)).getName(false));
        assertEquals("Sessions (2)", text(sessions, R.id.sessions_header));
        assertEquals(View.INVISIBLE, sessions.findViewById(R.id.btn_new).getVisibility());

        // These items are given only a title, which is enough for the screen to act on them.
        RoboMenuItem selectAll = new RoboMenuItem();
        selectAll.setTitle("Select all");
        sessions.onContextItemSelected(selectAll);
        assertEquals("Sessions (2/2)", text(sessions, R.id.sessions_header));
        RoboMenuItem deselectAll = new RoboMenuItem();
        deselectAll.setTitle("Deselect all");
        sessions.onContextItemSelected(deselectAll);
        assertEquals("Sessions (2)", text(sessions, R.id.sessions_header));

        tick(sessions, 1);
        assertEquals("Sessions (1/2)", text(sessions, R.id.sessions_header));
        click(sessions, R.id.btn_delete);
        assertEquals("Are you sure you want to delete the selected sessions?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals("Sessions (1)", text(sessions, R.id.sessions_header));

        tick(sessions, 0);
        // View passes the ticked file's name to act_read_tags_ui as its "filename" extra.
        click(sessions, R.id.btn_view);
        Intent view = shadowOf(sessions).getNextStartedActivity();
        assertEquals(act_read_tags_ui.class.getName(), view.getComponent().getClassName());
        assertEquals(newer.getName(), view.getStringExtra("filename"));
    }

    /**
     * Opens the ticked session, checks its animal count and the info of the second animal, renames
     * the session, which replaces its file, and returns NEED_REFRESH so the list reloads with the
     * new name.
     */
    @Test
    public void sessionViewShowsAnimalsRenamesAndOpensAnimalInfo() throws Exception
    {
        Activity home = Host.startLauncher();
        File file = writeSession("Yard", 1500000000000L, "982000000000001", "982000000000002");
        act_sessions_ui sessions = openSessions(home);
        tick(sessions, 0);
        click(sessions, R.id.btn_view);
        Intent viewIntent = shadowOf(sessions).getNextStartedActivity();
        // Built from the captured intent rather than through Host.next, so the same intent can be
        // fed back to the list and reused below.
        act_read_tags_ui view = Robolectric.buildActivity(act_read_tags_ui.class, viewIntent).setup().get();
        ListView animals = view.findViewById(R.id.listView_tags);
        Host.waitFor(() -> animals.getAdapter() != null);
        assertEquals(2, animals.getCount());
        assertTrue(text(view, R.id.read_tags_heading).endsWith("\n(2 animals)"));

        animals.getAdapter().getView(1, null, animals).performClick();
        Activity info = Host.next(view);
        assertEquals("982000000000002", text(info, R.id.info_animal_eid));
        // The 321.0 written by writeSession shows as Double.toString gives it, and the unset tag
        // is hidden.
        assertEquals("321.0", text(info, R.id.info_animal_weight));
        assertEquals(View.GONE, info.findViewById(R.id.info_animal_tag).getVisibility());
        // No condition score: neither its header nor its value shows.
        assertEquals(View.GONE, info.findViewById(R.id.info_animal_header_condition).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.info_animal_condition).getVisibility());

        // The rename dialog's view is the EditText itself, so the next line types the new name
        // straight into it.
        click(view, R.id.button_session_rename);
        ((EditText) shadowOf(dialog()).getView()).setText("Paddock");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        // The new file's name is the old one with Yard replaced by Paddock, and it holds the new
        // name.
        assertEquals("Paddock", SessionData.getSessionNameAndDateFromCSV(AppFiles.getSessionsDataPath(), file.getName().replace("Yard", "Paddock")).first);
        view.onBackPressed();
        assertEquals(act_sessions_ui.NEED_REFRESH, shadowOf(view).getResultCode());

        // Hands the view's result to the list as onActivityResult would, which starts the reload
        // awaited below.
        shadowOf(sessions).receiveResult(viewIntent, shadowOf(view).getResultCode(), null);
        ListView list = sessions.findViewById(R.id.listview_sessions_list);
        Host.waitFor(() -> list.getAdapter() != null && "Paddock".equals(((CheckedSession) list.getItemAtPosition(0)).getName(false)));

        // The old file is gone: a view of it reports the error.
        Robolectric.buildActivity(act_read_tags_ui.class, viewIntent).setup();
        // String.valueOf turns a null message into text, so the wait keeps polling while the
        // latest dialog is still one without a message, such as the rename dialog shown earlier.
        Host.waitFor(() -> String.valueOf(shadowOf(dialog()).getMessage()).endsWith(file.getName() + " (No such file or directory)"));
    }
}
