/*
 * Round-trips SessionData through its CSV and XML writers and readers, and checks smaller rules of
 * the package: device type from the Bluetooth name, the Log line format and WeightStatistics.
 * session() builds the shared two-animal sample; each file test writes it into the temporary
 * folder, reads it back into a fresh object and compares field by field.
 */
package com.mellarel.am.ggl_device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Animal i gets EID "98200000000000" + i, a 15-digit number, tag Ti, weight 100.5 × i, the
     * note "lame", Fleece = i, Drench = Yes and Sire line = Li, so the two animals can be told
     * apart after a round trip.
     */
    private static SessionData session()
    {
        SessionData session = new SessionData();
        session.SetSessionId("s1");
        session.SetName("Yard");
        session.SetStartDate(new Date(1500000000000L));
        session.SetNote("n");
        session.SetLocationId("PIC1");
        session.SetSession_kind("weigh");
        List<SessionData.SessionAnimalData> animals = new ArrayList<>();
        for (int i = 1; i <= 2; i++)
        {
            SessionData.SessionAnimalData animal = new SessionData.SessionAnimalData();
            animal.GetAnimalData().SetEid("98200000000000" + i);
            animal.GetAnimalData().SetAnimalTag("T" + i);
            animal.GetAnimalData().SetSex("F");
            animal.GetAnimalData().SetCustomLifeTimeData(new ArrayList<>(Arrays.asList(new CustomSessionData("Sire line", "L" + i))));
            animal.SetWeight(100.5 * i);
            animal.addNote("lame");
            animal.addCustomSessionData(new CustomSessionData("Fleece", "" + i));
            animal.addActivity(new CustomSessionData("Drench", "Yes"));
            animals.add(animal);
        }
        session.SetSessionAnimals(animals);
        return session;
    }

    @Test
    public void csvRoundTripKeepsSessionAndAnimals() throws Exception
    {
        File file = tmp.newFile("s.csv");
        session().WriteToCSV(file, false);

        SessionData loaded = new SessionData();
        // With true the animals are read too; with false, as below, getSessionAnimalCount still
        // reports the 2 animals, as an Integer.
        loaded.LoadFromCSV(file, true);
        assertEquals("Yard", loaded.GetName());
        assertEquals("s1", loaded.GetSessionId());
        assertEquals(1500000000000L, loaded.GetStartDate().getTime());
        assertEquals("PIC1", loaded.GetLocationId());
        assertEquals(2, loaded.GetSessionAnimals().size());
        SessionData.SessionAnimalData second = loaded.GetSessionAnimals().get(1);
        assertEquals("982000000000002", second.GetAnimalData().GetEid());
        assertEquals("T2", second.GetAnimalData().GetAnimalTag());
        assertEquals(201.0, second.GetWeight(), 0.001);
        assertEquals(Arrays.asList("lame"), second.GetAllNotes());
        assertEquals("L2", second.GetAnimalData().GetCustomLifeTimeData().get(0).getValue());
        assertEquals("Fleece", second.GetCustomSessionData().get(0).getName());
        assertEquals("2", second.GetCustomSessionData().get(0).getValue());
        assertEquals("Drench", second.GetActivities().get(0).getName());

        SessionData counted = new SessionData();
        counted.LoadFromCSV(file, false);
        assertEquals(Integer.valueOf(2), counted.getSessionAnimalCount());
        // Reads from a folder and file name; first holds the session name.
        assertEquals("Yard", SessionData.getSessionNameAndDateFromCSV(tmp.getRoot(), "s.csv").first);
    }

    /**
     * Key lines and rows are read leniently: the unknown sessionType gives standard, a key with
     * two values keeps the first, and of the two data rows only the full 39-cell one becomes an
     * animal.
     */
    @Test
    public void csvKeyLinesAndRowsFollowTheirRules() throws Exception
    {
        String[] row = new String[39];
        Arrays.fill(row, "");
        // In the full form cell 1 is the EID, cell 29 the weight, where "heavy" gives null rather
        // than an error, and cell 35 the notes, split on '|'.
        row[1] = "982000000000009";
        row[29] = "heavy";
        row[35] = "a|b";
        File file = tmp.newFile("k.csv");
        Files.write(file.toPath(), Arrays.asList("sessionType,bogus", "name,A,B", "startDate,2024-03-01T10:30:00",
                "trait_length,x", "\"Animal Id\"", "\"1\",\"2\"", "\"" + String.join("\",\"", row) + "\""));
        SessionData session = new SessionData();
        session.LoadFromCSV(file, true);
        assertEquals(SessionData.SessionType.standard, session.GetSessionType());
        assertEquals("A", session.GetName());
        // GregorianCalendar counts months from zero, so 2 matches the 03 of the startDate line,
        // both read in the default time zone.
        assertEquals(new GregorianCalendar(2024, 2, 1, 10, 30).getTime(), session.GetStartDate());
        assertEquals(1, session.GetSessionAnimals().size());
        SessionData.SessionAnimalData animal = session.GetSessionAnimals().get(0);
        assertEquals("982000000000009", animal.GetAnimalData().GetEid());
        assertNull(animal.GetWeight());
        assertEquals(Arrays.asList("a", "b"), animal.GetAllNotes());
    }

    /**
     * A note holding a comma is quoted when written and read back as one note, and the lifetime
     * value L1 still lands in its own field.
     */
    @Test
    public void csvCellWithACommaReadsBackWhole() throws Exception
    {
        SessionData written = session();
        written.GetSessionAnimals().get(0).addNote("left, hind");
        File file = tmp.newFile("c.csv");
        written.WriteToCSV(file, false);
        SessionData loaded = new SessionData();
        loaded.LoadFromCSV(file, true);
        SessionData.SessionAnimalData first = loaded.GetSessionAnimals().get(0);
        assertEquals(Arrays.asList("lame", "left, hind"), first.GetAllNotes());
        assertEquals("L1", first.GetAnimalData().GetCustomLifeTimeData().get(0).getValue());
    }

    /**
     * The email form writes one header line and one line per animal, 3 lines for the sample; the
     * lifetime, custom session data and activity names follow Health as extra columns.
     */
    @Test
    public void csvEmailFormHasValueColumnsOnly() throws Exception
    {
        File file = tmp.newFile("e.csv");
        session().WriteToCSV(file, true);
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("\"Electronic Id\",\"Animal Tag\""));
        assertTrue(lines.get(0).endsWith("\"Health\",\"Sire line\",\"Fleece\",\"Drench\""));
        // Of the 23 cells, the weight is cell 15, the note cell 18, Health cell 19 is empty, and
        // L1, 1 and Yes fill the three extra columns in that order.
        assertEquals("\"982000000000001\",\"T1\",\"\",\"\",\"F\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"100.5\",\"\",\"\",\"lame\",\"\",\"L1\",\"1\",\"Yes\"", lines.get(1));
    }

    @Test
    public void adiXmlRoundTripKeepsSessionAndAnimals()
    {
        String path = new File(tmp.getRoot(), "s.xml").getPath();
        // With the last argument true the file holds the session with its animals; with false,
        // below, it reads back as a plain animal list through AnimalData.LoadFromXML.
        assertTrue(session().WriteToXML(1, path, true, true));

        ArrayList<SessionData> sessions = new ArrayList<>();
        assertTrue(SessionData.LoadFromXML(1.0, path, true, sessions));
        assertEquals(1, sessions.size());
        SessionData loaded = sessions.get(0);
        assertEquals("Yard", loaded.GetName());
        assertEquals(1500000000000L, loaded.GetStartDate().getTime());
        assertEquals(2, loaded.GetSessionAnimals().size());
        SessionData.SessionAnimalData first = loaded.GetSessionAnimals().get(0);
        // Here GetAnimalId returns the EID that session() set.
        assertEquals("982000000000001", first.GetAnimalId());
        assertEquals("T1", first.GetAnimalData().GetAnimalTag());
        assertEquals(100.5, first.GetWeight(), 0.001);
        assertEquals("1", first.GetCustomSessionData().get(0).getValue());
        assertEquals("L1", first.GetAnimalData().GetCustomLifeTimeData().get(0).getValue());

        String animalsPath = new File(tmp.getRoot(), "a.xml").getPath();
        assertTrue(session().WriteToXML(1, animalsPath, true, false));
        ArrayList<AnimalData> animals = new ArrayList<>();
        assertTrue(AnimalData.LoadFromXML(animalsPath, animals));
        assertEquals(2, animals.size());
        assertEquals("982000000000002", animals.get(1).GetEid());
        assertEquals("L2", animals.get(1).GetCustomLifeTimeData().get(0).getValue());

        // Version 2.0 reads custom data only inside its list element, which WriteToXML writes.
        ArrayList<SessionData> v2 = new ArrayList<>();
        assertTrue(SessionData.LoadFromXML(2.0, path, true, v2));
        assertEquals("Fleece", v2.get(0).GetSessionAnimals().get(1).GetCustomSessionData().get(0).getName());

        // Without the animals, a custom data name is still not taken for the session's name.
        for (double version : new double[] {1.0, 2.0})
        {
            ArrayList<SessionData> headers = new ArrayList<>();
            assertTrue(SessionData.LoadFromXML(version, path, false, headers));
            assertEquals("Yard", headers.get(0).GetName());
        }
    }

    /**
     * Lower-case names such as "hr4" and "ggl_panel" still match, and the TW and TWR names may
     * carry a space and a number after them, while the HR3 name with extra text gives None; a null
     * device gives None too.
     */
    @Test
    public void deviceTypeFollowsBluetoothName()
    {
        String[][] cases = {
                {"GGL HR3", "HR3"}, {"hr4", "HR4"}, {"GGL HR5", "HR5"}, {"ggl_panel", "PANEL"},
                {"RS232-01", "RS232Dongle"}, {"W810 Weigh Scale & Data", "WS"}, {"TW-1 123", "TW1"},
                {"TW-3", "TW3"}, {"TWR-5 9", "TWR5"}, {"TWR-1", "TWR1"}, {"GGL HR3 x", "None"}};
        for (String[] c : cases)
        {
            // A device is fetched for each case and only its name is changed, through the
            // Robolectric shadow.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
            Shadows.shadowOf(device).setName(c[0]);
            assertEquals(c[0], ConnectedDeviceType.valueOf(c[1]), GBluetoothDevice.GetGGLDeviceType(device));
        }
        assertEquals(ConnectedDeviceType.None, GBluetoothDevice.GetGGLDeviceType(null));
    }

    /**
     * Each line ends in level letter, tag and message joined by colons, a null message leaving the
     * end empty; the INFO call with null tag and message adds no line, and a message logged after
     * closeLogFile is still appended to the file.
     */
    @Test
    public void logAppendsLevelTagAndMessageToItsFile() throws Exception
    {
        File file = new File(tmp.getRoot(), "log.txt");
        Log log = new Log();
        log.setFile(file);
        log.logMsg(Log.WARN, "Net", "lost");
        log.logMsg(Log.INFO, null, null);
        log.closeLogFile();
        log.logMsg(Log.ERROR, "Net", null);
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(":W:Net:lost"));
        assertTrue(lines.get(1).endsWith(":E:Net:"));
    }

    /**
     * The count includes the null and the negative weight, 4 in all, while minimum, maximum and
     * average use only 10 and 20, giving (10 + 20) / 2 = 15; with no weight yet the average is
     * null.
     */
    @Test
    public void weightStatisticsUsePositiveWeightsOnly()
    {
        WeightStatistics stats = new WeightStatistics();
        assertNull(stats.getAverageWeight());
        stats.addWeight(null);
        stats.addWeight(10.0);
        stats.addWeight(-5.0);
        stats.addWeight(20.0);
        assertEquals(4, stats.getCount());
        assertEquals(2, stats.getValidWeightCount());
        assertEquals(10.0, stats.getMinimumWeight(), 0);
        assertEquals(20.0, stats.getMaximumWeight(), 0);
        assertEquals(15.0, stats.getAverageWeight(), 0);
    }
}
