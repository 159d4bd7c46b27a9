package com.zalverex.tm.cpe.monitor.monitortask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The box's network: the kind of link in use, the traffic rate, its address, and JSON over HTTP.
 */
public class NetWorkUtil {
    private static final String TAG = "NetWorkUtil";
    private static final String NET_DEV = "/proc/net/dev";
    private static final int DEFAULT_TIMEOUT_MS = 10000;

    /**
     * -1 marks that there is no earlier reading, so the first call measures since boot.
     */
    private static long sLastReceived = -1;
    private static long sLastSent = -1;
    /**
     * A nanoTime base. Only differences between readings have meaning.
     */
    private static long sLastTime;

    /**
     * "online_ethernet", "online_wifi", "online_mobile" or "online_other" for the active network,
     * "offline" when there is none.
     */
    public static String getActiveLanMethod(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both give offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "offline";
        }
        switch (info.getType()) {
        case ConnectivityManager.TYPE_ETHERNET:
            return "online_ethernet";
        case ConnectivityManager.TYPE_WIFI:
            return "online_wifi";
        case ConnectivityManager.TYPE_MOBILE:
            return "online_mobile";
        default:
            return "online_other";
        }
    }

    /**
     * The receive ("receve") and send ("send") rates in bytes per second of all interfaces but
     * loopback (/proc/net/dev), since the last call, or since boot on the first one.
     */
    public static synchronized Map<String, String> getLANFlow() {
        // The method is synchronized because it reads and then replaces the shared last readings.
        long received = 0;
        long sent = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(NET_DEV))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // Header lines have no colon and are skipped. So is the loopback interface.
                if (colon < 0 || line.substring(0, colon).trim().equals("lo")) {
                    continue;
                }
                // after the name: 8 receive columns (bytes first), then 8 send columns
                String[] fields = line.substring(colon + 1).trim().split("\\s+");
                received += Long.parseLong(fields[0]);
                // fields[8] is the first send column, the bytes sent.
                sent += Long.parseLong(fields[8]);
            }
        } catch (IOException | RuntimeException e) {
            // A failing line stops the sums. The partial totals still replace the last readings
            // below.
            Log.e(TAG, "no traffic counters: " + e.getMessage());
        }
        long now = System.nanoTime();
        // The first call divides by the uptime, because the counters have run since boot.
        long millis = sLastReceived < 0 ? uptimeMillis() : (now - sLastTime) / 1000000L;
        long receivedSince = sLastReceived < 0 ? received : received - sLastReceived;
        long sentSince = sLastSent < 0 ? sent : sent - sLastSent;
        sLastReceived = received;
        sLastSent = sent;
        sLastTime = now;

        Map<String, String> flow = new HashMap<String, String>();
        // A counter that went down gives 0 rather than a negative rate. E.g. 5000000 bytes over
        // 2000 ms gives 2500000. A millis of 0 gives 0.
        flow.put("receve", String.valueOf(millis <= 0 ? 0 : Math.max(0, receivedSince) * 1000 / millis));
        flow.put("send", String.valueOf(millis <= 0 ? 0 : Math.max(0, sentSince) * 1000 / millis));
        return flow;
    }

    /**
     * Milliseconds since boot (/proc/uptime), the time the counters of /proc/net/dev have run.
     */
    private static long uptimeMillis() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/uptime"))) {
            // /proc/uptime starts with the seconds since boot, e.g. 12345.67 gives 12345670.
            return (long) (Double.parseDouble(reader.readLine().split("\\s+")[0]) * 1000);
        } catch (IOException | RuntimeException e) {
            // An unreadable uptime gives 0, which makes the first rates 0.
            return 0;
        }
    }

    /**
     * POSTs the JSON to the url and returns the body of the answer, null when there is none.
     *
     * @param timeout connect and read timeout in milliseconds; 0 or less for 10 seconds
     */
    public static String getJsonString(String url, String json, int timeout) {
        int millis = timeout > 0 ? timeout : DEFAULT_TIMEOUT_MS;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(millis);
            connection.setReadTimeout(millis);
            connection.setRequestMethod("POST");
            // Output must be enabled before the body is written. The stream is closed before the
            // response is read.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, other 2xx codes included, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + " answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            Log.e(TAG, "post to " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            // The connection is released on every path, including failed posts.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, null when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            // Which address comes first depends on the order in which the system lists its
            // interfaces.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // IPv6 addresses are skipped.
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "no interfaces: " + e.getMessage());
        }
        return null;
    }
}
