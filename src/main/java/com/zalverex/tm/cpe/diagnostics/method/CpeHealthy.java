package com.zalverex.tm.cpe.diagnostics.method;

import android.util.Log;

import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.core.manager.LocalConfigManager;
import com.zalverex.tm.cpe.monitor.monitortask.NetWorkUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The health of the box, as data-model parameters: the reachability of the ACS host, CPU use
 * (/proc/stat) and memory use (/proc/meminfo).
 */
public class CpeHealthy {
    private static final String TAG = "CpeHealthy";
    private static final String PING = "Device.LAN.IPPingDiagnostics.";
    private static final String CPU_MEMORY = "Device.X_JRM_TMC.CPUMemoryDiagnostics.";
    private static final int PING_COUNT = 4;
    private static final int PING_TIMEOUT_MS = 1000;

    /**
     * Created lazily under the class lock. The single instance keeps the CPU counters from one
     * sample to the next.
     */
    private static CpeHealthy sInstance;

    /**
     * The /proc/stat counters of the last call per cpu line: total and idle jiffies.
     */
    private final Map<String, long[]> mLastCpu = new HashMap<String, long[]>();

    public static synchronized CpeHealthy getInstance() {
        if (sInstance == null) {
            sInstance = new CpeHealthy();
        }
        return sInstance;
    }

    /**
     * What is reported as it is at the moment of the Inform: the box's own address.
     */
    public Map<String, String> instant(CpeContext context) {
        Map<String, String> values = new HashMap<String, String>();
        String ip = NetWorkUtil.getLocalIpAddress();
        // There is no entry at all when the box has no IPv4 address on an up, non-loopback
        // interface.
        if (ip != null) {
            values.put("Device.LAN.IPAddress", ip);
        }
        return values;
    }

    /**
     * One health sample: a ping of the ACS host (count, times in ms), CPU use in percent since the
     * last sample ("cpu$total|cpu0$..|cpu1$.."), memory ("used$percent|free$kB|available$kB")
     * and the memory total in kB.
     */
    public synchronized Map<String, String> health(CpeContext context) {
        // Synchronized so that two samples cannot interleave their reads and updates of mLastCpu.
        Map<String, String> values = new HashMap<String, String>();
        ping(context, values);
        values.put(CPU_MEMORY + "CPUResults", cpu());
        Map<String, Long> memory = readMemInfo();
        long total = value(memory, "MemTotal");
        long free = value(memory, "MemFree");
        // When the kernel gives no MemAvailable, free memory plus buffers plus page cache stands
        // in for it.
        long available = memory.containsKey("MemAvailable") ? value(memory, "MemAvailable")
                : free + value(memory, "Buffers") + value(memory, "Cached");
        // Percent in use, e.g. 2000000 kB total with 500000 kB available gives 75.00. An
        // unreadable total gives 0.
        double used = total <= 0 ? 0 : 100.0 * (total - available) / total;
        // Locale.US keeps the decimal point a dot whatever the device locale.
        values.put(CPU_MEMORY + "MemoryResults", String.format(Locale.US, "used$%.2f|free$%d|available$%d", used,
                free, available));
        // This key is the reported parameter name. Renaming it changes what the ACS receives.
        values.put(CPU_MEMORY + "MemoryToltal", String.valueOf(total));
        return values;
    }

    private void ping(CpeContext context, Map<String, String> values) {
        int success = 0;
        long sum = 0;
        long min = 0;
        long max = 0;
        // Host stays null when the URL is malformed or its host does not resolve. Then no ping is
        // sent.
        InetAddress host = null;
        try {
            String url = context.getManager(LocalConfigManager.class).getManagementServer().getURL();
            host = InetAddress.getByName(new URL(url).getHost());
        } catch (IOException e) {
            Log.e(TAG, "ACS host not resolved: " + e.getMessage());
        }
        // Each attempt waits up to PING_TIMEOUT_MS, so four unreachable attempts take about four
        // seconds. Unreachable or failing attempts do not count as successes.
        for (int i = 0; host != null && i < PING_COUNT; i++) {
            long start = System.nanoTime();
            try {
                if (!host.isReachable(PING_TIMEOUT_MS)) {
                    continue;
                }
            } catch (IOException e) {
                Log.e(TAG, "ping failed: " + e.getMessage());
                continue;
            }
            // Elapsed time of a reachable attempt, truncated to whole milliseconds.
            long millis = (System.nanoTime() - start) / 1000000L;
            // The first success sets min, because min starts at 0 and Math.min would keep it
            // there.
            min = success == 0 ? millis : Math.min(min, millis);
            max = Math.max(max, millis);
            sum += millis;
            success++;
        }
        // Complete whenever the host resolved, even if all four attempts failed. The failures show
        // in FailureCount.
        String state = host == null ? "Error_CannotResolveHostName" : "Complete";
        values.put(PING + "DiagnosticsState", state);
        values.put(PING + "SuccessCount", String.valueOf(success));
        // With no resolved host this gives 0 successes and 4 failures, and every time is 0.
        values.put(PING + "FailureCount", String.valueOf(PING_COUNT - success));
        // Integer average, e.g. 10, 11 and 14 ms over 3 successes gives 11.
        values.put(PING + "AverageResponseTime", String.valueOf(success == 0 ? 0 : sum / success));
        values.put(PING + "MinimumResponseTime", String.valueOf(min));
        values.put(PING + "MaximumResponseTime", String.valueOf(max));
    }

    /**
     * The busy share of each cpu line of /proc/stat since the last call (since boot at first).
     */
    private String cpu() {
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String line;
            // The cpu lines come first in /proc/stat. Reading stops at the first line that is not
            // one.
            while ((line = reader.readLine()) != null && line.startsWith("cpu")) {
                String[] fields = line.trim().split("\\s+");
                long total = 0;
                // Sums the first eight counters, user through steal. Guest time is already counted
                // in user, so it is left out.
                for (int i = 1; i < fields.length && i <= 8; i++) {
                    total += Long.parseLong(fields[i]);
                }
                // idle and iowait
                long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
                // put returns the previous sample. That is null on the first call for this line,
                // and the share is then taken since boot.
                long[] last = mLastCpu.put(fields[0], new long[] { total, idle });
                long totalSince = last == null ? total : total - last[0];
                long idleSince = last == null ? idle : idle - last[1];
                // E.g. 400 jiffies elapsed with 300 idle gives 25.00. No elapsed jiffies gives 0.
                double busy = totalSince <= 0 ? 0 : 100.0 * (totalSince - idleSince) / totalSince;
                result.append(result.length() == 0 ? "" : "|").append(fields[0]).append('$')
                        .append(String.format(Locale.US, "%.2f", busy));
            }
        } catch (IOException | RuntimeException e) {
            // A short or non-numeric line ends the loop. Lines already read are kept.
            Log.e(TAG, "/proc/stat not read: " + e.getMessage());
        }
        // When nothing was readable the result is cpu$0 rather than an empty string.
        return result.length() == 0 ? "cpu$0" : result.toString();
    }

    private static Map<String, Long> readMemInfo() {
        Map<String, Long> memory = new LinkedHashMap<String, Long>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // "MemTotal:       24643228 kB"
                String[] fields = line.split(":\\s*");
                // Lines that do not split into a name and a value are skipped. A non-numeric value
                // stops the reading, and what was read is kept.
                if (fields.length == 2) {
                    memory.put(fields[0], Long.parseLong(fields[1].split("\\s+")[0]));
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "/proc/meminfo not read: " + e.getMessage());
        }
        return memory;
    }

    private static long value(Map<String, Long> memory, String name) {
        Long value = memory.get(name);
        // Missing keys read as 0, so an unreadable file gives total 0 and used 0.
        return value == null ? 0 : value;
    }
}
