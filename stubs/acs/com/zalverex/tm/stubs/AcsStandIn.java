/*
 * Stand-in for the ACS, the TR-069 auto-configuration server that the CPE reaches at
 * Device.ManagementServer.URL (CWMP 1.0, SOAP over HTTP), and for the file server its Download
 * URLs point at. A small HTTP server on 127.0.0.1: it answers Inform with InformResponse (or with
 * the CWMP Fault set on it), TransferComplete with TransferCompleteResponse, hands out the RPCs
 * queued on it one per empty POST (and per RPC response), answers 204 when none is left, records
 * every body it receives, and serves the files of its folder at /files/<name> honouring Range.
 * Used as the JVM's HTTP proxy (http.proxyHost/http.proxyPort), it also stands in for the ad
 * service's interface http://ads.example/interface/clientService.jsp: it answers its POST with the
 * url, MD5 (ETAG) and size of the boot video named by setAdVideo, a file of its folder.
 * Run by itself: java -cp target/test-classes com.zalverex.tm.stubs.AcsStandIn [port [folder]]
 */
package com.zalverex.tm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AcsStandIn {
    private static final String COOKIE = "acs_session";
    private static final Pattern BODY_ELEMENT = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)");
    private static final Pattern ID = Pattern.compile("<(?:\\w+:)?ID[^>]*>([^<]*)<");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File mFolder;
    private final List<String> mReceived = new ArrayList<String>();
    private final Deque<String> mQueue = new ArrayDeque<String>();
    private final Set<String> mSessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger mNextId = new AtomicInteger(1);
    private volatile int mInformFault;
    private volatile String mAdVideo;
    private boolean mPrint;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    /**
     * @param folder the folder whose files are served at /files/name
     */
    public AcsStandIn(File folder) {
        mFolder = folder;
    }

    public void start() throws IOException {
        start(0);
    }

    private void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/acs", this::handleCwmp);
        mServer.createContext("/files/", this::handleFile);
        mServer.createContext("/interface/clientService.jsp", this::handleAd);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/acs";
    }

    public String getFileUrl(String name) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/files/" + name;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Queues an RPC body element, e.g. "<cwmp:SetParameterValues>...</cwmp:SetParameterValues>".
     */
    public synchronized void queueRpc(String cwmpBodyXml) {
        mQueue.add(cwmpBodyXml);
    }

    /**
     * Informs are answered with this CWMP fault code; 0 answers them normally.
     */
    public void setInformFault(int faultCode) {
        mInformFault = faultCode;
    }

    /**
     * The file of the folder that the ad interface offers as the boot video; null: it answers err 1.
     */
    public void setAdVideo(String name) {
        mAdVideo = name;
    }

    /**
     * The request bodies received at /acs and at the ad interface, in order.
     */
    public synchronized List<String> getReceived() {
        return new ArrayList<String>(mReceived);
    }

    /**
     * Forgets the bodies received so far.
     */
    public synchronized void clearReceived() {
        mReceived.clear();
    }

    /**
     * The first received body that contains the text, waiting up to the timeout; null if none.
     */
    public synchronized String awaitReceived(String textItContains, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (String body : mReceived) {
                if (body.contains(textItContains)) {
                    return body;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private synchronized void record(String body) {
        mReceived.add(body);
        notifyAll();
        if (mPrint) {
            System.out.println("ACS received: " + (body.isEmpty() ? "(empty POST)" : body));
        }
    }

    private synchronized String nextRpc() {
        return mQueue.poll();
    }

    private void handleCwmp(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        record(body);
        Matcher element = BODY_ELEMENT.matcher(body);
        String kind = element.find() ? element.group(1) : "";
        Matcher idMatcher = ID.matcher(body);
        String id = idMatcher.find() ? idMatcher.group(1) : "";
        String cookie = null;
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String pair : header.split(";")) {
                if (pair.trim().startsWith(COOKIE + "=")) {
                    cookie = pair.trim().substring(COOKIE.length() + 1);
                }
            }
        }
        boolean inSession = cookie != null && mSessions.contains(cookie);

        if ("Inform".equals(kind) && mInformFault != 0) {
            send(exchange, 500, "<soap:Fault><faultcode>Server</faultcode><faultstring>CWMP fault</faultstring>"
                    + "<detail><cwmp:Fault><FaultCode>" + mInformFault + "</FaultCode><FaultString>Inform refused"
                    + "</FaultString></cwmp:Fault></detail></soap:Fault>", id);
        } else if ("Inform".equals(kind) || "TransferComplete".equals(kind) && !inSession) {
            // a session opens: with an Inform, or with a CPE request sent alone
            cookie = UUID.randomUUID().toString();
            mSessions.add(cookie);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/");
            send(exchange, 200, "Inform".equals(kind)
                    ? "<cwmp:InformResponse><MaxEnvelopes>1</MaxEnvelopes></cwmp:InformResponse>"
                    : "<cwmp:TransferCompleteResponse/>", id);
        } else if (!inSession) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        } else if ("TransferComplete".equals(kind)) {
            send(exchange, 200, "<cwmp:TransferCompleteResponse/>", id);
        } else {
            // the empty POST or the CPE's answer to an RPC: the next RPC, or the end of the session
            String rpc = nextRpc();
            if (rpc == null) {
                mSessions.remove(cookie);
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else {
                send(exchange, 200, rpc, "acs-" + mNextId.getAndIncrement());
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String body, String id) throws IOException {
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:cwmp=\"urn:dslforum-org:cwmp-1-0\"><soap:Header><cwmp:ID soap:mustUnderstand=\"1\">" + id
                + "</cwmp:ID></soap:Header><soap:Body>" + body + "</soap:Body></soap:Envelope>";
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        write(exchange, status, envelope.getBytes(StandardCharsets.UTF_8));
    }

    private void handleAd(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String name = mAdVideo;
        String json = "{\"err\":1}";
        if (name != null && new File(mFolder, name).isFile()) {
            byte[] content = Files.readAllBytes(new File(mFolder, name).toPath());
            try {
                String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
                json = "{\"err\":0,\"url\":\"" + getFileUrl(name) + "\",\"ETAG\":\"" + md5 + "\",\"size\":"
                        + content.length + "}";
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        // recorded once the answer is made, so that a caller who saw the request may change the file
        record(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        write(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        File file = new File(mFolder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher == null || !matcher.matches()) {
            write(exchange, 200, content);
            return;
        }
        int length = content.length;
        int start = matcher.group(1).isEmpty() ? Math.max(0, length - Integer.parseInt(matcher.group(2)))
                : Integer.parseInt(matcher.group(1));
        int end = matcher.group(1).isEmpty() || matcher.group(2).isEmpty() ? length - 1
                : Math.min(length - 1, Integer.parseInt(matcher.group(2)));
        if (start >= length || start > end) {
            exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + length);
        write(exchange, 206, Arrays.copyOfRange(content, start, end + 1));
    }

    private static void write(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Starts the stand-in on the port given (default 7547), serving the folder given (default the
     * current one), and prints what it receives.
     */
    public static void main(String[] args) throws IOException {
        AcsStandIn acs = new AcsStandIn(new File(args.length > 1 ? args[1] : "."));
        acs.mPrint = true;
        acs.start(args.length > 0 ? Integer.parseInt(args[0]) : 7547);
        System.out.println("ACS stand-in at " + acs.getUrl() + ", files at " + acs.getFileUrl(""));
    }
}
