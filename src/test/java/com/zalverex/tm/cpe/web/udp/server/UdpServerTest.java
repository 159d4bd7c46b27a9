package com.zalverex.tm.cpe.web.udp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalverex.tm.cpe.CpeAndroidService;
import com.zalverex.tm.cpe.autoconfig.AutoConfigComponent;
import com.zalverex.tm.stubs.AcsStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The UDP connection-request port of the CPE (TR-111) and its STUN keep-alive against coturn.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpServerTest {
    /**
     * Prefix of every key written by startCpe.
     */
    private static final String MANAGEMENT_SERVER = "Device.ManagementServer.";

    private ServiceController<CpeAndroidService> mService;
    private Process mTurnServer;
    private AcsStandIn mAcs;

    @After
    public void tearDown() throws Exception {
        if (mService != null) {
            mService.destroy();
        }
        if (mAcs != null) {
            mAcs.stop();
        }
        if (mTurnServer != null) {
            // Waiting for the coturn process to end frees its port before the next test.
            mTurnServer.destroy();
            mTurnServer.waitFor();
        }
    }

    /**
     * Takes names and values in turn, e.g. ("URL", url) becomes Device.ManagementServer.URL=url;
     * an odd count throws. The file is written before the service is created, as the CPE reads it
     * at start.
     */
    private void startCpe(String... values) throws IOException {
        Properties properties = new Properties();
        for (int i = 0; i < values.length; i += 2) {
            properties.setProperty(MANAGEMENT_SERVER + values[i], values[i + 1]);
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), AutoConfigComponent.VALUES_FILE);
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
        mService = Robolectric.buildService(CpeAndroidService.class).create();
    }

    private void startCpeWithAcs() throws IOException {
        mAcs = new AcsStandIn(RuntimeEnvironment.getApplication().getCacheDir());
        mAcs.start();
        // STUN off keeps keep-alives out of these tests; request signs with this username and
        // password.
        startCpe("URL", mAcs.getUrl(), "STUNEnable", "false", "ConnectionRequestUsername", "box",
                "ConnectionRequestPassword", "secret");
    }

    /**
     * Sends a TR-111 UDP Connection Request to port 9998, signed with the key.
     */
    private static void request(long ts, String id, String un, String key) throws Exception {
        // Fixed cn value; it is part of the signed text.
        String cn = "XTGRWIPC6D3IPXS3";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder sig = new StringBuilder();
        // The signature is HMAC-SHA1 over ts, id, un and cn joined in that order, written as
        // upper-case hex, 40 characters.
        for (byte b : mac.doFinal((ts + id + un + cn).getBytes(StandardCharsets.UTF_8))) {
            sig.append(String.format("%02X", b));
        }
        byte[] get = ("GET http://127.0.0.1:9998?ts=" + ts + "&id=" + id + "&un=" + un + "&cn=" + cn + "&sig=" + sig
                + " HTTP/1.1\r\nHost: 127.0.0.1:9998\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            // One datagram and no answer; the effect shows only as an inform at the ACS.
            socket.send(new DatagramPacket(get, get.length, InetAddress.getLoopbackAddress(), 9998));
        }
    }

    private int informs() {
        int informs = 0;
        for (String body : mAcs.getReceived()) {
            // Informs caused by a connection request carry the event "6 CONNECTION REQUEST".
            informs += body.contains("6 CONNECTION REQUEST") ? 1 : 0;
        }
        return informs;
    }

    private void awaitInforms(int count) throws Exception {
        // 10 s of real time for the count to be reached.
        long end = System.currentTimeMillis() + 10000;
        while (informs() < count) {
            assertTrue("no inform in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * The UDP sockets of this process bound to port 9998 (CPEs that other tests left running may
     * hold some: the acceptor reuses the address).
     */
    private static int socketsOn9998() throws IOException {
        Set<String> own = new HashSet<String>();
        // Socket links under /proc/self/fd read "socket:[inode]" and tell this process's sockets
        // from those of others.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    own.add(Files.readSymbolicLink(fd).toString());
                } catch (IOException e) {
                    // closed meanwhile
                }
            }
        }
        int sockets = 0;
        for (String table : new String[] {"/proc/net/udp", "/proc/net/udp6"}) {
            for (String line : Files.readAllLines(Paths.get(table))) {
                // In /proc/net/udp the second column is the local address as hex IP:port, 270E
                // being 9998, and the tenth is the socket inode.
                String[] fields = line.trim().split("\\s+");
                if (fields[1].endsWith(":270E") && own.contains("socket:[" + fields[9] + "]")) {
                    sockets++;
                }
            }
        }
        return sockets;
    }

    private static int count(File log, String text) throws IOException {
        if (!log.exists()) {
            return 0;
        }
        String content = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // text is a regular expression; limit -1 keeps trailing empty pieces, so pieces minus one
        // counts the matches: "a:x:" split on ":" gives 3 pieces, 2 matches.
        return content.split(text, -1).length - 1;
    }

    private static void await(File log, String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (count(log, text) == 0) {
            assertTrue(text + " not seen in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void connectionRequestMakesTheCpeInform() throws Exception {
        startCpeWithAcs();
        request(System.currentTimeMillis() / 1000, "1", "box", "secret");
        assertTrue(mAcs.awaitReceived("6 CONNECTION REQUEST", 10000) != null);
    }

    @Test
    public void connectionRequestsThatDoNotCheckOutAreIgnored() throws Exception {
        startCpeWithAcs();
        long ts = System.currentTimeMillis() / 1000;
        request(ts, "1", "box", "secret");
        awaitInforms(1);

        // Wrong key, so the signature does not match.
        request(ts + 1, "2", "box", "wrong");
        // A username other than the configured one.
        request(ts + 2, "3", "other", "secret");
        // A timestamp no newer than the first request's.
        request(ts, "4", "box", "secret");
        // An id already used, though with a newer timestamp.
        request(ts + 3, "1", "box", "secret");
        // Handled after the ones above; informs run one after another, in call order.
        request(ts + 4, "5", "box", "secret");
        awaitInforms(2);
        // Gives a wrongly accepted request time to show up as a third inform.
        Thread.sleep(1000);
        assertEquals(2, informs());
    }

    @Test
    public void stunBindingRequestsReachCoturnAndItsAnswerPausesThem() throws Exception {
        int port;
        // A free port is found by binding and closing, then handed to coturn.
        try (DatagramSocket free = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            port = free.getLocalPort();
        }
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File log = new File(dir, "turn.log");
        mTurnServer = new ProcessBuilder("turnserver", "-n", "-V", "--listening-ip=127.0.0.1",
                "--listening-port=" + port, "--no-tls", "--no-dtls", "--stun-only", "--no-cli", "--no-rfc5780",
                "--simple-log", "--log-file=" + log, "--pidfile=" + new File(dir, "turn.pid"))
                .redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        // The CPE starts only once coturn listens, so the first binding request is not lost.
        await(log, "UDP listener opened");

        // Keep-alive period of 1 s.
        startCpe("STUNServerAddress", "127.0.0.1", "STUNServerPort", String.valueOf(port),
                "STUNMinimumKeepAlivePeriod", "1", "STUNEnable", "true");

        await(log, "handle_turn_binding:\\d+:start");
        // Unanswered, a request would go out every second.
        Thread.sleep(2500);
        // Still exactly one binding after 2.5 s.
        assertEquals(1, count(log, "handle_turn_binding:\\d+:start"));
    }

    @Test
    public void stcZeroLeavesThePortClosed() throws Exception {
        // With the stc property at 0 the CPE does not bind port 9998.
        ShadowSystemProperties.override("ro.build.lenovo.stc", "0");
        int before = socketsOn9998();
        startCpe("STUNEnable", "false");
        assertEquals(before, socketsOn9998());
    }

    @Test
    public void stopUnbindsThePort() throws Exception {
        int before = socketsOn9998();
        startCpe("STUNEnable", "false");
        // A running CPE holds exactly one more socket on 9998.
        assertEquals(before + 1, socketsOn9998());
        mService.destroy();
        mService = null;
        // The acceptor's thread frees the socket at its next select, just after unbind returns.
        long end = System.currentTimeMillis() + 5000;
        while (socketsOn9998() != before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(before, socketsOn9998());
    }
}
