/*
 * Tests the LAN transport over loopback sockets: a TcpServer with real TcpClient peers,
 * UdpDiscovery's start and stop, and the message codec and protocol builders. Callbacks arrive on
 * the transport's own threads, so listeners record into thread-safe lists and the test polls them
 * with waitFor. The server test is one ordered scenario in which each step relies on the clients
 * and events left by the step before.
 */
package com.example.notifysync.network;

import static com.example.notifysync.TestSupport.waitFor;
import static org.junit.Assert.*;

import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanTransportTest {

    /** Records the server's callbacks: "+id name", "-id", "error". */
    static final class ServerEvents implements TcpServer.ServerListener {
        /**
         * Copy-on-write because server threads add events while the test thread reads and compares
         * the whole list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        public void onClientConnected(String id, String name) { events.add("+" + id + " " + name); }
        public void onClientDisconnected(String id) { events.add("-" + id); }
        public void onMessageReceived(String id, GroupMessage m) { }
        public void onServerError(String error) { events.add("error"); }
    }

    /** A connected TcpClient recording "connected", the titles it receives and "disconnected". */
    static final class Peer implements TcpClient.ClientListener {
        final TcpClient client = new TcpClient();
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * The listener is set before connecting so no callback is missed; the constructor returns
         * once the TCP connection is up, which the stranger of another group also reaches.
         */
        Peer(String id, String code, int port) throws Exception {
            client.setListener(this);
            // The second argument, "Phone " plus the id, is the name the server reports in "+id
            // Phone id".
            client.updateState(id, "Phone " + id, code, true);
            client.connect("127.0.0.1", port, "host");
            waitFor(id + " connected", 5000, () -> events.contains("connected"));
        }
        public void onConnected(String hostId) { events.add("connected"); }
        public void onConnectionFailed(String reason) { events.add("failed"); }
        /**
         * Every message a peer receives must carry a String title, and that title is what the
         * assertions look for.
         */
        public void onMessageReceived(GroupMessage m) { events.add((String) m.getPayload().get("title")); }
        public void onDisconnected() { events.add("disconnected"); }
    }

    private static GroupMessage note(String code, String title) {
        // The final false gives a NOTIFICATION; the codec test shows that true gives a PHONE_CALL.
        return MessageProtocol.INSTANCE.createNotification("host", "Host", code, true, "pkg", title, "body", 1L, false);
    }

    @Test
    public void tcpServerRegistersRoutesReplacesAndStopsClients() throws Exception {
        // A fresh code for every run; the stranger below uses a code that differs from it.
        String code = "lan-" + UUID.randomUUID();
        TcpServer server = new TcpServer();
        ServerEvents seen = new ServerEvents();
        server.setListener(seen);
        server.updateGroupCode(code);
        int port = server.start();
        // A second start while running returns the same port instead of binding again.
        assertEquals(port, server.start());
        // The probe connects and closes without sending anything, and it never appears as a client
        // in the event list checked at the end.
        waitFor("server bound", 5000, () -> {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // A client of another group never decodes, so it is not registered, and the server goes on.
        Peer stranger = new Peer("x", "other-" + code, port);
        Peer a = new Peer("a", code, port);
        // Waiting for a before connecting b fixes the order of the two join events.
        waitFor("a registered", 5000, () -> seen.events.contains("+a Phone a"));
        Peer b = new Peer("b", code, port);
        waitFor("a and b registered", 5000, () -> server.getClientCount() == 2);

        // broadcast skips the id given as its second argument; sendTo with an unknown id is
        // dropped without an error event.
        server.broadcast(note(code, "not b"), "b");
        server.sendTo("b", note(code, "only b"));
        server.sendTo("nobody", note(code, "lost"));
        waitFor("routed", 5000, () -> a.events.contains("not b") && b.events.contains("only b"));
        assertFalse(b.events.contains("not b"));

        // A second connection of device a replaces the first without a disconnect report.
        Peer a2 = new Peer("a", code, port);
        waitFor("old a closed", 5000, () -> a.events.contains("disconnected"));
        // A lastIndexOf above 0 means a second join event for a, after the first one at index 0.
        waitFor("a registered again", 5000, () -> seen.events.lastIndexOf("+a Phone a") > 0);
        server.broadcast(note(code, "again"), null);
        waitFor("a2 reached", 5000, () -> a2.events.contains("again"));
        assertFalse(a.events.contains("again"));
        // Still two clients: the replacement takes a's place instead of adding one.
        assertEquals(2, server.getClientCount());

        // A client that leaves is reported; stop ends every other client.
        b.client.disconnect();
        waitFor("b reported gone", 5000, () -> seen.events.contains("-b"));
        // A client that leaves by itself gets no onDisconnected; only the server side reports its
        // departure.
        assertFalse(b.events.contains("disconnected"));
        // The exact list shows that the stranger, the probe, the unknown target and the
        // replacement caused no event of their own.
        assertEquals(List.of("+a Phone a", "+b Phone b", "+a Phone a", "-b"), seen.events);
        server.stop();
        // stop also ends the stranger's connection, which was never registered, and leaves no
        // client counted.
        waitFor("clients ended", 5000, () -> a2.events.contains("disconnected") && stranger.events.contains("disconnected"));
        assertEquals(0, server.getClientCount());
    }

    @Test
    public void udpDiscoveryStartsAgainAfterAFailedStartAndStopClosesItsSocket() throws Exception {
        UdpDiscovery discovery = new UdpDiscovery();
        List<String> errors = new CopyOnWriteArrayList<>();
        discovery.setListener(new UdpDiscovery.DiscoveryListener() {
            public void onDeviceDiscovered(DeviceInfo device) { }
            public void onDiscoveryError(String error) { errors.add(error); }
        });
        // The port held without address reuse makes each start fail, and each start tries again.
        try (DatagramSocket holder = new DatagramSocket(9528)) {
            // Each failed start reports exactly one error, and the second start binds again
            // instead of staying stopped.
            discovery.start();
            waitFor("first failure", 5000, () -> errors.size() == 1);
            discovery.start();
            waitFor("second failure", 5000, () -> errors.size() == 2);
        }
        // A socket that joined the group on another interface than the default one is still closed.
        MulticastSocket joined = new MulticastSocket(0);
        joined.joinGroup(new InetSocketAddress(InetAddress.getByName("230.55.66.77"), 9528),
                NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        // The field is private, so it is reached by reflection; the test depends on the name
        // socket.
        Field socket = UdpDiscovery.class.getDeclaredField("socket");
        socket.setAccessible(true);
        socket.set(discovery, joined);
        discovery.stop();
        assertTrue(joined.isClosed());
    }

    @Test
    public void codecEncryptsPerGroupAndProtocolBuildersFillTheirFields() {
        SecureMessageCodec codec = SecureMessageCodec.INSTANCE;
        MessageProtocol protocol = MessageProtocol.INSTANCE;
        // The final true makes this a PHONE_CALL instead of a NOTIFICATION.
        GroupMessage call = protocol.createNotification("d1", "Phone", "g1", false, "com.tel", "Caller", "ringing", 42L, true);
        assertEquals(MessageType.PHONE_CALL, call.getType());
        assertEquals(MessageType.NOTIFICATION, note("g1", "t").getType());

        String sealed = codec.encodeForGroup(call, "g1");
        // A group with a code wraps the message in an object whose __enc is 1.
        assertEquals(1, JsonParser.parseString(sealed).getAsJsonObject().get("__enc").getAsInt());
        assertFalse(sealed.contains("Caller"));
        // Sealing the same message twice gives different text, so sealed strings cannot be
        // compared to spot repeats.
        assertNotEquals(sealed, codec.encodeForGroup(call, "g1"));
        GroupMessage back = codec.decodeForGroup(sealed, "g1");
        assertEquals(MessageType.PHONE_CALL, back.getType());
        assertEquals("d1", back.getFromDeviceId());
        assertEquals("Caller", back.getPayload().get("title"));
        // Payload numbers come back as Double after the JSON round trip, so 42L becomes 42.0.
        assertEquals(42.0, back.getPayload().get("timestamp"));
        // Another group's code decodes to null instead of throwing.
        assertNull(codec.decodeForGroup(sealed, "g2"));

        // A blank code sends plain JSON, which a group with a code refuses.
        String plain = codec.encodeForGroup(call, " ");
        assertEquals(protocol.serialize(call), plain);
        assertNull(codec.decodeForGroup(plain, "g1"));
        // An empty code accepts plain JSON.
        assertEquals(MessageType.PHONE_CALL, codec.decodeForGroup(plain, "").getType());
        // Fields a message or device info leaves out keep their declared defaults.
        GroupMessage bare = protocol.deserialize("{\"type\":\"HEARTBEAT\",\"fromDeviceId\":\"d2\",\"fromDeviceName\":\"Tab\",\"groupCode\":\"g1\"}");
        // A HEARTBEAT without battery, screen or payload gets -1, true and an empty map.
        assertEquals(Arrays.asList(-1, true, Map.of()), Arrays.asList(bare.getBatteryLevel(), bare.getScreenOn(), bare.getPayload()));
        assertEquals("", protocol.deserializeDeviceInfo("{\"deviceId\":\"d2\",\"tcpPort\":19527}").getLastNotificationSummary());
        // Blank input also decodes to null.
        assertNull(codec.decodeForGroup("  ", "g1"));

        GroupMessage low = protocol.createLowBatteryNotification("d1", "Phone", "g1", true, 15, 7L);
        assertEquals(MessageType.LOW_BATTERY, low.getType());
        assertEquals("system.battery", low.getPayload().get("packageName"));
        assertEquals("低电量提醒", low.getPayload().get("title"));
        assertEquals("Phone 当前电量 15%，请及时充电", low.getPayload().get("content"));
        // Built directly, not decoded, so batteryLevel is still the Integer 15, unlike the 42.0
        // seen after decoding; the content text takes in both the device name and the level.
        assertEquals(15, low.getPayload().get("batteryLevel"));
    }
}
