/*
 * Checks two reply parsers that the senders depend on. http_functions.ProcessResponse, a private
 * static method reached by reflection, returns whether a web server reply counts as success and
 * leaves its message in the static m_LastErrorMessage. nait_sender reports each transfer through a
 * callback of an ok flag and a message; that text is captured after a movement is sent to the NAIT
 * server from Servers.
 */
package velvonor.main;

import static org.junit.Assert.assertEquals;
import static standins.Servers.NAIT;
import static standins.Servers.PASSWORD;
import static standins.Servers.USER;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standins.Servers;

/** The reply rules the senders rest on: the web server's ads: reply and NAIT's errors and faults. */
@RunWith(RobolectricTestRunner.class)
public class ReplyRulesTest
{
    @Before
    public void clear()
    {
        Servers.clear(); // also points http_functions at the stand-ins before it loads
    }

    @Test
    public void webReplyFailsOnSuccessFalseOrAFailedCount() throws Exception
    {
        // ProcessResponse is private, so it is looked up by name and parameter type, then made
        // accessible.
        Method processResponse = http_functions.class.getDeclaredMethod("ProcessResponse", String.class);
        processResponse.setAccessible(true);
        // Each row is a reply, the result expected from it, and the error message expected. A
        // count that is not a number fails with the NumberFormatException text.
        String[][] cases = {
                {"<ads:success>true</ads:success>", "true", ""},
                {"<ads:success>false</ads:success><ads:returnCode>2</ads:returnCode><ads:returnMessage>No eid</ads:returnMessage>", "false",
                        "At least one error occurred, first error: (2) No eid"},
                {"<ads:numberFailed>0</ads:numberFailed>", "true", ""},
                {"<ads:numberFailed>3</ads:numberFailed><ads:returnCode>7</ads:returnCode><ads:returnMessage>Bad date</ads:returnMessage>", "false",
                        "At least one error occurred, first error: (7) Bad date"},
                {"<ads:numberFailed>x</ads:numberFailed>", "false", "Send to Webserver Error: For input string: \"x\""}};
        for (String[] c : cases)
        {
            // The message is static, so it is reset before each case; otherwise a case that sets
            // no message would see the last one.
            http_functions.m_LastErrorMessage = "";
            // A null receiver, because the method is static; the reply text is the case's first
            // column.
            assertEquals(c[0], Boolean.valueOf(c[1]), processResponse.invoke(null, c[0]));
            assertEquals(c[0], c[2], http_functions.m_LastErrorMessage);
        }
    }

    private static String naitMovement(String password, String... tags) throws InterruptedException
    {
        // A one-element array, so the callback lambda can store its result in a local.
        String[] result = new String[1];
        nait_sender sender = new nait_sender("Transfer", (ok, message) -> result[0] = ok + " " + message, false);
        sender.SetUserName(USER);
        sender.SetPassword(password);
        sender.doSendTransfer(new ArrayList<>(List.of(tags)), "1001", "2002", "2024-05-06", true);
        // The sender runs as its own thread. This waits up to 10 seconds, and the result stays
        // null if the callback has not run by then.
        sender.join(10000);
        return result[0];
    }

    @Test
    public void naitReplyNamesTheFirstRefusedRecordOrTheFault() throws Exception
    {
        // Of the three tags, only the first is accepted: the empty second tag is named as movement
        // 2 in the error.
        assertEquals("false At least one NAIT Error occurred, first error: (MissingValue) Movement 2 has no NAITRFID",
                naitMovement(PASSWORD, "982000000000001", "", " "));
        assertEquals(List.of("982000000000001 1001>2002 DateSent 2024-05-06"), NAIT.movements);
        // A wrong password yields a fault rather than a per-record error.
        assertEquals("false A fault occurred: The user name or password is not valid", naitMovement("wrong", "982000000000001"));
    }
}
