/*
 * Drives each device class over a BluetoothDeviceStandIn that answers what the device writes with
 * scripted text, and checks how the bytes it sends back are split into tags, frames and HTTP
 * replies. connect() sets the data path and waits for the link; every callback then adds its
 * outcome to one queue, which result() takes from in arrival order. Teardown closes the link and
 * disconnects after each test.
 */
package com.mellarel.am.ggl_device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standins.BluetoothDeviceStandIn;

/** DataReceiver's framing of what a device sends: reader lines, [...] scale frames, chunked replies; how each request ends for its caller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = BluetoothDeviceStandIn.Rfcomm.class)
public class DataReceiverTest
{
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Its root is each device's data path, so a file made here, as in the storage test, sits where
     * the device writes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared by every callback, so a test must take outcomes in the order its requests finish.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private BluetoothDeviceStandIn standIn;
    private GBluetoothDevice device;

    /**
     * Runs after every test, so each test must set standIn and go through connect(), which sets
     * device.
     */
    @After
    public void dropLink() throws Exception
    {
        standIn.close();
        device.disconnect();
    }

    /**
     * A failed connect shows only as the 30-second await returning false, since the failure and
     * loss callbacks do nothing; the generic return lets tests call subclass methods on the
     * result.
     */
    private <D extends GBluetoothDevice> D connect(D d) throws InterruptedException
    {
        device = d;
        final CountDownLatch connected = new CountDownLatch(1);
        d.setDataPath(tmp.getRoot());
        d.attemptConnect(new GBluetoothDevice.DeviceConnectedCallback()
        {
            public void deviceConnected() { connected.countDown(); }
            public void connectFailed(Exception ex) { }
            public void deviceConnectionLost() { }
        }, null);
        assertTrue(connected.await(30, TimeUnit.SECONDS));
        return d;
    }

    /**
     * Returns null after 30 seconds, so a missing outcome fails the next assertion instead of
     * hanging.
     */
    private Object result() throws InterruptedException
    {
        return results.poll(30, TimeUnit.SECONDS);
    }

    /**
     * add on this unbounded queue returns true, so both session callbacks answer true; failures
     * queue only their message, for comparison with strings.
     */
    private GBluetoothDevice.DownloadSessionsCallback downloads()
    {
        return new GBluetoothDevice.DownloadSessionsCallback()
        {
            public boolean getSessionInformation(SessionData session, boolean full, boolean last) { return results.add(session); }
            public boolean getSessionList(List<SessionData> sessions, boolean timedOut) { return results.add(sessions); }
            public void downloadFailed(Exception ex) { results.add(ex.getMessage()); }
        };
    }

    private GBluetoothDevice.DeleteSessionsCallback deletes()
    {
        return new GBluetoothDevice.DeleteSessionsCallback()
        {
            public boolean sessionDeleted(boolean allDeleted) { return results.add(allDeleted); }
            public void deleteFailed(Exception ex) { results.add(ex.getMessage()); }
        };
    }

    /**
     * Here only the lines with at least 15 digits give tags: "LA 999982000123456790" gives its
     * last 15 digits, 982000123456790, and the lone line feed inside the last line does not split
     * it, so its pieces join into 982000123456791; "*p", "*SW 2.1" and "12345" give nothing.
     */
    @Test
    public void readerLinesEndInCrLfAndGiveTheLast15DigitsAsTheTag() throws Exception
    {
        standIn = new BluetoothDeviceStandIn("GGL HR3", ADDRESS);
        connect(new HR3Reader(standIn.device)).realTimeRead(results::add);
        standIn.send("982 000123456789\r\n*p\r\n*SW 2.1\r\n12345\r\nLA 999982000123456790\r\n98200012\n3456791\r\n");
        assertEquals("982000123456789", result());
        assertEquals("982000123456790", result());
        assertEquals("982000123456791", result());
        assertTrue(results.isEmpty());
    }

    /**
     * An exception thrown by the caller's getSessionInformation reaches downloadFailed carrying
     * its own message.
     */
    @Test
    public void aReaderDownloadWhoseCallerFailsEndsInDownloadFailed() throws Exception
    {
        standIn = new BluetoothDeviceStandIn("GGL HR3", ADDRESS).reply("a\n", "OK\r\n").reply("G", "982 000123456789\r\n\r\n\r\n");
        connect(new HR3Reader(standIn.device)).downloadSessions(new GBluetoothDevice.DownloadSessionsCallback()
        {
            public boolean getSessionInformation(SessionData session, boolean full, boolean last) { throw new IllegalStateException("disk full"); }
            public boolean getSessionList(List<SessionData> sessions, boolean timedOut) { return false; }
            public void downloadFailed(Exception ex) { results.add(ex.getMessage()); }
        });
        assertEquals("disk full", result());
    }

    /**
     * When the caller's getSessionList throws, its message still reaches downloadFailed, and the
     * scale is afterwards sent {PC}.
     */
    @Test
    public void aScaleWhoseCallerFailsIsPingedAgain() throws Exception
    {
        standIn = new BluetoothDeviceStandIn("RS232-01", ADDRESS).reply("{DGSA}", "[SD,7,01/03/2024,10:30,Paddock,2,1][END]");
        connect(new WeighScale(standIn.device)).downloadSessionList(new GBluetoothDevice.DownloadSessionsCallback()
        {
            public boolean getSessionInformation(SessionData session, boolean full, boolean last) { return false; }
            public boolean getSessionList(List<SessionData> sessions, boolean timedOut) { throw new IllegalStateException("disk full"); }
            public void downloadFailed(Exception ex) { results.add(ex.getMessage()); }
        }, null);
        assertEquals("disk full", result());
        String before = standIn.written();
        // Polls every 100 ms, at most 60 times, until something new has been written.
        for (int i = 0; i < 60 && standIn.written().equals(before); i++)
            Thread.sleep(100);
        assertEquals(before + "{PC}", standIn.written());
    }

    /**
     * CR LF between frames is not part of any reply, [END] closes the list after two sessions, and
     * [BAD IDX] ends the delete as deleteFailed with "Bad Index".
     */
    @Test
    public void scaleRepliesAreTheTextBetweenBracketsAndEndOnEndOrAnError() throws Exception
    {
        standIn = new BluetoothDeviceStandIn("RS232-01", ADDRESS)
                .reply("{DGSA}", "[SD,7,01/03/2024,10:30,Paddock,2,1]\r\n[SD,8,02/03/2024,11:00,Yard,1,1]\r\n[END]")
                .reply("{DESR,9}", "[BAD IDX]");
        WeighScale scale = connect(new WeighScale(standIn.device));
        scale.downloadSessionList(downloads(), null);
        List<?> sessions = (List<?>) result();
        assertEquals(2, sessions.size());
        SessionData paddock = (SessionData) sessions.get(0);
        assertEquals("7", paddock.GetSessionId());
        assertEquals("Paddock", paddock.GetName());
        assertEquals(1, paddock.GetWeightCount());
        assertEquals("Yard", ((SessionData) sessions.get(1)).GetName());

        scale.deleteSession("9", deletes());
        assertEquals("Bad Index", result());
    }

    private static String chunked(String... chunks)
    {
        StringBuilder reply = new StringBuilder("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n");
        for (String chunk : chunks)
            reply.append(Integer.toHexString(chunk.length())).append("\r\n").append(chunk).append("\r\n");
        return reply.append("0\r\n\r\n").toString();
    }

    @Test
    public void chunkedRepliesAreJoinedWhateverTheirSizeAndAnErrorStatusFails() throws Exception
    {
        String note = new String(new char[5000]).replace('\0', 'n');
        // The 71 characters before the note put the split at 4500 inside it, so the note comes
        // back whole only if both chunks are joined.
        String body = "<ads:sessions><ads:session><ads:session_id>7</ads:session_id><ads:note>" + note + "</ads:note></ads:session></ads:sessions>";
        // The GET /sessions replies serve the two downloads in order: the chunked body first, then
        // the 404.
        standIn = new BluetoothDeviceStandIn("GGL HR4", ADDRESS)
                .reply("POST /config/datatransfer", "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n")
                .reply("GET /sessions ", chunked(body.substring(0, 4500), body.substring(4500)))
                .reply("GET /sessions ", "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n")
                .reply("DELETE /sessions/7 ", "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n");
        HR4Reader reader = connect(new HR4Reader(standIn.device));
        reader.setWorkMode(GBluetoothDevice.WorkMode.Download);
        reader.downloadSessions(downloads());
        SessionData session = (SessionData) ((List<?>) result()).get(0);
        assertEquals("7", session.GetSessionId());
        assertEquals(note, session.GetNote());

        reader.downloadSessions(downloads());
        assertEquals("Not Found", result());
        // The error's Content-Length header does not turn it into a success.
        reader.deleteSession("7", deletes(), null);
        assertEquals("Not Found", result());
    }

    /**
     * A chunk that cannot be appended ends its download as "Storage Full"; once the folder is
     * removed, a second download on the same link succeeds.
     */
    @Test
    public void aChunkThatCannotBeSavedFailsItsDownloadAndTheNextOneWorks() throws Exception
    {
        String body = "<ads:sessions><ads:session><ads:session_id>7</ads:session_id></ads:session></ads:sessions>";
        standIn = new BluetoothDeviceStandIn("GGL HR4", ADDRESS)
                .reply("POST /config/datatransfer", "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n")
                .reply("GET /sessions ", chunked(body));
        HR4Reader reader = new HR4Reader(standIn.device);
        // Set before connecting, while there is no receiver yet.
        reader.setWorkMode(GBluetoothDevice.WorkMode.Download);
        connect(reader);
        // A folder in the temp file's place: the chunk cannot be appended to it.
        File blocked = tmp.newFolder("tmp.~~~");
        // A file inside keeps the folder non-empty, so File.delete cannot clear it out of the way.
        assertTrue(new File(blocked, "x").createNewFile());
        reader.downloadSessions(downloads());
        assertEquals("Storage Full", result());

        // File.delete removes only an empty folder, so the file goes first, and && skips the
        // folder if that fails.
        assertTrue(new File(blocked, "x").delete() && blocked.delete());
        reader.downloadSessions(downloads());
        assertEquals("7", ((SessionData) ((List<?>) result()).get(0)).GetSessionId());
    }

    /**
     * A 200 reply with no softwareVersion element still ends in getVersionFailed; on success the
     * version is already in getDeviceInfo() when the callback reads it.
     */
    @Test
    public void aVersionRequestEndsAtOnceInSuccessOrFailure() throws Exception
    {
        standIn = new BluetoothDeviceStandIn("GGL HR4", ADDRESS)
                .reply("POST /config/datatransfer", "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n")
                .reply("GET /config/info", chunked("<ads:softwareVersion>1.7.20</ads:softwareVersion>"))
                .reply("GET /config/info", "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n");
        final HR4Reader reader = connect(new HR4Reader(standIn.device));
        reader.setWorkMode(GBluetoothDevice.WorkMode.Download);
        GBluetoothDevice.GetVersionFinishCallback version = new GBluetoothDevice.GetVersionFinishCallback()
        {
            public void getVersionSuccess() { results.add(reader.getDeviceInfo().version); }
            public void getVersionFailed(Exception ex) { results.add("failed"); }
        };
        reader.GetVersion(version);
        assertEquals("1.7.20", result());
        reader.GetVersion(version);
        assertEquals("failed", result());
    }
}
