package standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A plain stand-in for a Bluetooth tag reader or weigh scale under Robolectric, which is the host.
 * It names a device and puts it among the adapter's bonded devices or among those a discovery
 * finds, sending the discovery broadcasts as the host would. On the far end of the app's RFCOMM
 * socket (Robolectric's one shared ShadowBluetoothSocket) it answers what the app writes with the
 * replies the run hands it, sends bytes unasked, refuses a connection or drops the link. It knows
 * no device protocol: a reply is the run's own pair of a command (or its start) and the bytes to
 * send back; the first reply given for a command is used first and the last one is repeated.
 * Tests that connect need {@code @Config(shadows = BluetoothDeviceStandIn.Rfcomm.class)}.
 */
public final class BluetoothDeviceStandIn
{
    public final BluetoothDevice device;
    private final BluetoothSocket socket;
    private final Map<String, Deque<String>> replies = new LinkedHashMap<>();
    private final StringBuilder written = new StringBuilder();
    private String unanswered = "";
    private Thread answering;
    private volatile boolean open = true;

    public BluetoothDeviceStandIn(String name, String address) throws IOException
    {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        socket = device.createRfcommSocketToServiceRecord(null);
    }

    public BluetoothDeviceStandIn paired()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null)
            bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return this;
    }

    /** The host's discovery, while one runs: ACTION_DISCOVERY_STARTED, ACTION_FOUND for each device, then ACTION_DISCOVERY_FINISHED. */
    public static void discover(BluetoothDeviceStandIn... found)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isDiscovering())
            return;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDeviceStandIn standIn : found)
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, standIn.device));
        adapter.cancelDiscovery();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    public synchronized BluetoothDeviceStandIn reply(String command, String bytes)
    {
        replies.computeIfAbsent(command, c -> new ArrayDeque<>()).add(bytes);
        if (answering == null)
        {
            answering = new Thread(this::answer, "BluetoothDeviceStandIn");
            answering.setDaemon(true);
            answering.start();
        }
        return this;
    }

    /** Everything the app has written so far (seen once a reply is set). */
    public synchronized String written()
    {
        return written.toString();
    }

    public void send(String bytes) throws IOException
    {
        shadowOf(socket).getInputStreamFeeder().write(bytes.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void refuse() throws IOException
    {
        shadowOf(socket).setConnectException(new IOException("Connection refused"));
        socket.close();
    }

    /** The link ends: the app reads the end of the stream and the host broadcasts ACL_DISCONNECTED. */
    public void close() throws IOException
    {
        open = false;
        shadowOf(socket).getInputStreamFeeder().close();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void answer()
    {
        ShadowBluetoothSocket far = shadowOf(socket);
        byte[] buffer = new byte[1024];
        while (open)
        {
            try
            {
                int count = far.getOutputStreamSink().available();
                if (count == 0)
                {
                    Thread.sleep(5);
                    continue;
                }
                String text = new String(buffer, 0, far.getOutputStreamSink().read(buffer, 0, Math.min(count, buffer.length)), StandardCharsets.ISO_8859_1);
                for (String reply = nextReply(text); reply != null; reply = nextReply(""))
                    send(reply);
            }
            catch (IOException e)
            {
                // the app has closed its end; the link stays until close()
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /** Takes the reply to the earliest command in what the app wrote and has not been answered. */
    private synchronized String nextReply(String more)
    {
        written.append(more);
        unanswered += more;
        String command = null;
        int at = Integer.MAX_VALUE;
        for (String c : replies.keySet())
        {
            int i = unanswered.indexOf(c);
            if (i >= 0 && i < at)
            {
                at = i;
                command = c;
            }
        }
        if (command == null)
            return null;
        unanswered = unanswered.substring(at + command.length());
        Deque<String> queue = replies.get(command);
        return queue.size() > 1 ? queue.poll() : queue.peek();
    }

    /**
     * The host's side of BluetoothDevice's hidden createInsecureRfcommSocket(int), which the app
     * tries first: under Robolectric it would open a socket of its own, so it gives the shared one.
     */
    @Implements(BluetoothDevice.class)
    public static class Rfcomm extends ShadowBluetoothDevice
    {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException
        {
            return createRfcommSocketToServiceRecord(null);
        }
    }
}
