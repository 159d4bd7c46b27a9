package com.zalverex.tm.cpe;

import android.content.Context;

import com.zalverex.tm.cpe.autoconfig.AutoConfigComponent;
import com.zalverex.tm.cpe.autoconfig.DataConfig;
import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.stubs.AcsStandIn;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: runs the CPE against the ACS stand-in (and coturn as its STUN server) and prints
 * what the ACS received (the CPE's Inform, its answers to the queued RPCs, and the Inform that a
 * UDP connection request makes).
 * mvn -q test -Dtest=CpeRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CpeRunner {

    @Test
    public void run() throws Exception {
        // Needs a turnserver binary on the PATH. The connection request at the end goes to UDP
        // port 9998 on loopback, where the CPE must listen.
        Context app = RuntimeEnvironment.getApplication();
        AcsStandIn acs = new AcsStandIn(app.getCacheDir());
        acs.start();
        int stunPort;
        // Binding port 0 picks a free UDP port. The socket is closed so the STUN server can bind
        // the same number.
        try (DatagramSocket free = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            stunPort = free.getLocalPort();
        }
        // STUN only, on loopback at the chosen port. Its output goes to turn.log in the cache dir.
        Process coturn = new ProcessBuilder("turnserver", "-n", "--listening-ip=127.0.0.1", "--listening-port="
                + stunPort, "--no-tls", "--no-dtls", "--stun-only", "--no-cli", "--no-rfc5780", "--log-file=stdout",
                "--pidfile=" + new File(app.getCacheDir(), "turn.pid")).redirectErrorStream(true)
                .redirectOutput(new File(app.getCacheDir(), "turn.log")).start();
        System.out.println("STUN server (coturn) at 127.0.0.1:" + stunPort);
        // The values file seeds the data model when the service starts, so the ACS URL and STUN
        // port must be written before the service is built.
        try (FileWriter values = new FileWriter(new File(app.getFilesDir(), AutoConfigComponent.VALUES_FILE))) {
            values.write("Device.ManagementServer.URL=" + acs.getUrl() + "\n");
            values.write("Device.ManagementServer.STUNServerPort=" + stunPort + "\n");
        }
        // Queued RPCs are handed out in order within the session the boot Inform opens. The
        // Download comes last.
        acs.queueRpc("<cwmp:SetParameterValues><ParameterList soapenc:arrayType=\"cwmp:ParameterValueStruct[1]\">"
                + "<ParameterValueStruct><Name>Device.ManagementServer.PeriodicInformInterval</Name>"
                + "<Value xsi:type=\"xsd:unsignedInt\">600</Value></ParameterValueStruct></ParameterList>"
                + "<ParameterKey>runner</ParameterKey></cwmp:SetParameterValues>");
        acs.queueRpc("<cwmp:Download><CommandKey>runner</CommandKey><FileType>X Jrm Boot App File</FileType>"
                + "<URL>" + acs.getFileUrl("app.apk") + "</URL><Username/><Password/><FileSize>0</FileSize>"
                + "<TargetFileName>com.example.app</TargetFileName><DelaySeconds>0</DelaySeconds><SuccessURL/>"
                + "<FailureURL/><DownloadPath/><AppType>1</AppType></cwmp:Download>");
        System.out.println("ACS stand-in at " + acs.getUrl() + ", SetParameterValues and Download queued");

        // a fresh box: its boot Inform is 0 BOOTSTRAP
        new DataConfig().setProperty("is_bootstrap", "true");
        // Creating the service starts the CPE, which sends its boot Inform.
        CpeContext cpe = Robolectric.buildService(CpeAndroidService.class).create().get().getCpeContext();
        System.out.println("CPE started; RPC handlers: SetParameterValues="
                + cpe.getRpcHandler("SetParameterValues").getClass().getSimpleName()
                + ", Download=" + cpe.getRpcHandler("Download").getClass().getSimpleName());

        // the session closes with the answer to the last queued RPC
        acs.awaitReceived("DownloadResponse", 10000);

        // a TR-111 UDP connection request, signed with the data model's ConnectionRequestPassword
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("cpe".getBytes("UTF-8"), "HmacSHA1"));
        // HMAC-SHA1 keyed with the password "cpe", over ts, id, un and cn joined in that order,
        // the same values as in the query string.
        byte[] hmac = mac.doFinal((ts + "1" + "cpe" + "runner").getBytes("UTF-8"));
        // %040x pads the 20-byte HMAC to 40 hex digits. BigInteger alone would drop leading zero
        // digits.
        String sig = String.format("%040x", new BigInteger(1, hmac));
        // The whole HTTP GET line goes in one datagram.
        byte[] get = ("GET http://127.0.0.1:9998?ts=" + ts + "&id=1&un=cpe&cn=runner&sig=" + sig + " HTTP/1.1\r\n"
                + "Host: 127.0.0.1:9998\r\n\r\n").getBytes("UTF-8");
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(get, get.length, InetAddress.getLoopbackAddress(), 9998));
        }
        System.out.println("UDP connection request sent to port 9998");
        // An accepted request makes the CPE send an Inform carrying 6 CONNECTION REQUEST.
        acs.awaitReceived("6 CONNECTION REQUEST", 10000);
        // the software module reports the Download in a session of its own (Inform 7 TRANSFER COMPLETE,
        // TransferComplete)
        acs.awaitReceived("<cwmp:TransferComplete>", 10000);
        List<String> received = acs.getReceived();
        if (received.isEmpty()) {
            System.out.println("The ACS received nothing: no component of the CPE opened a session.");
        }
        for (String body : received) {
            System.out.println("ACS received: "
                    + (body.isEmpty() ? "(empty POST)" : body.replaceAll("(?s).*<soap:Body>|</soap:Body>.*", "")));
        }
        acs.stop();
        coturn.destroy();
    }
}
