package com.zalverex.tm.cpe.web.udp.server;

import android.text.TextUtils;
import android.util.Log;

import com.zalverex.tm.common.ByteArrayHEXStringUtil;
import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.core.manager.LocalConfigManager;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ManagementServer;
import com.zalverex.tm.cpe.tr069.acsrpcmethod.InformRequest;
import com.zalverex.tm.cpe.web.stun.client.StunResponseListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * Handles what arrives on the UDP connection-request port: a STUN Binding Response (RFC 5389) is
 * handed to the registered listener; a UDP Connection Request (TR-111 Part 2: an HTTP GET whose
 * query has ts, id, un, cn and sig, sig being the hex HMAC-SHA1 of ts, id, un and cn keyed with
 * the ConnectionRequestPassword) that checks out makes the CPE inform "6 CONNECTION REQUEST".
 */
public class DigestAuthHandler<T extends CpeContext> extends IoHandlerAdapter {
    private static final String TAG = "DigestAuthHandler";
    private static final int BINDING_RESPONSE = 0x0101;
    private static final int MAGIC_COOKIE = 0x2112A442;
    private static final String CONNECTION_REQUEST = "6 CONNECTION REQUEST";

    private final T mContext;
    /**
     * Volatile so that a listener registered on another thread is seen by the receiving thread.
     */
    private volatile StunResponseListener mStunResponseListener;

    /**
     * ts and id of the last accepted connection request.
     */
    private long mLastTs = -1;
    /**
     * mLastTs and mLastId are read and written only in the synchronized onConnectionRequest. The
     * start value -1 lets a first ts of 0 or more through.
     */
    private String mLastId;

    public DigestAuthHandler(T context) {
        mContext = context;
    }

    public void regStrunResponseListener(StunResponseListener listener) {
        mStunResponseListener = listener;
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        if (!(message instanceof IoBuffer)) {
            return;
        }
        IoBuffer buffer = (IoBuffer) message;
        // Copies the readable bytes; the buffer's position moves to its limit.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        if (isBindingResponse(data)) {
            Log.d(TAG, "STUN Binding Response from " + session.getRemoteAddress());
            StunResponseListener listener = mStunResponseListener;
            if (listener != null) {
                listener.onReceive();
            }
            return;
        }
        // Bytes outside US-ASCII decode to replacement characters, so they can never match the
        // expected parts.
        onConnectionRequest(new String(data, StandardCharsets.US_ASCII));
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        Log.e(TAG, "UDP session failed", cause);
    }

    private static boolean isBindingResponse(byte[] data) {
        // Anything shorter than the 20-byte STUN header is handled as a connection request. The
        // type is read unsigned before comparing.
        if (data.length < 20) {
            return false;
        }
        ByteBuffer header = ByteBuffer.wrap(data);
        return (header.getShort(0) & 0xffff) == BINDING_RESPONSE && header.getInt(4) == MAGIC_COOKIE;
    }

    private synchronized void onConnectionRequest(String text) {
        // Only the first line counts, ended by LF or CRLF. It must split on single spaces into
        // exactly three parts, e.g. "GET /?ts=1&id=2&un=u&cn=c&sig=ab HTTP/1.1".
        String[] requestLine = text.split("\r?\n", 2)[0].split(" ");
        if (requestLine.length != 3 || !"GET".equals(requestLine[0]) || !requestLine[2].startsWith("HTTP/")) {
            Log.d(TAG, "not a UDP connection request");
            return;
        }
        Map<String, String> query = parseQuery(requestLine[1]);
        String ts = query.get("ts");
        String id = query.get("id");
        String un = query.get("un");
        String cn = query.get("cn");
        String sig = query.get("sig");
        // All five must be present; an empty value counts as present.
        if (ts == null || id == null || un == null || cn == null || sig == null) {
            Log.d(TAG, "connection request without ts, id, un, cn or sig");
            return;
        }
        long timestamp;
        try {
            timestamp = Long.parseLong(ts);
        } catch (NumberFormatException e) {
            Log.d(TAG, "connection request with a bad ts " + ts);
            return;
        }
        ManagementServer managementServer = mContext.getManager(LocalConfigManager.class).getManagementServer();
        // The username is compared exactly, case included, before any HMAC is computed.
        if (!un.equals(managementServer.getConnectionRequestUsername())) {
            Log.d(TAG, "connection request of an unknown user " + un);
            return;
        }
        // The signed text is the decoded values joined with no separator: ts 1200, id 7, un cpe
        // and cn abc give "12007cpeabc".
        String expected = hmacSha1Hex(managementServer.getConnectionRequestPassword(), ts + id + un + cn);
        // The comparison time does not depend on where the bytes differ. sig is lower-cased to
        // match the lower-case hex, and a null expected value rejects the request.
        if (expected == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                sig.toLowerCase().getBytes(StandardCharsets.US_ASCII))) {
            Log.d(TAG, "connection request with a wrong signature");
            return;
        }
        // This runs after the signature check, so unsigned packets never move mLastTs or mLastId.
        // ts must rise strictly, e.g. after ts 100 another ts 100 is refused. id only has to
        // differ from the last one.
        if (timestamp <= mLastTs || id.equals(mLastId)) {
            Log.d(TAG, "connection request replayed: ts " + ts + ", id " + id);
            return;
        }
        mLastTs = timestamp;
        mLastId = id;
        Log.d(TAG, "connection request accepted, id " + id);
        // Called while this handler's lock is held.
        mContext.getAcsAgent().callAcsInform(new InformRequest.EventStruct(CONNECTION_REQUEST), null, null, true);
    }

    private static Map<String, String> parseQuery(String uri) {
        Map<String, String> query = new HashMap<String, String>();
        int start = uri.indexOf('?');
        if (start < 0) {
            return query;
        }
        // Pairs without '=' are dropped and a repeated name keeps its last value. Only values are
        // URL-decoded, and a bad escape such as %zz drops that pair.
        for (String pair : uri.substring(start + 1).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                try {
                    query.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    Log.d(TAG, "bad query value " + pair);
                }
            }
        }
        return query;
    }

    /**
     * The lower-case hex HMAC-SHA1 of the text keyed with the password, null if there is no key.
     */
    private static String hmacSha1Hex(String password, String text) {
        // A null or empty password gives null, so every request is rejected.
        if (TextUtils.isEmpty(password)) {
            Log.e(TAG, "no connection request password");
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // Locale.US keeps the lower-casing independent of the device locale.
            return ByteArrayHEXStringUtil.ByteArrayToHEXString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                    .toLowerCase(Locale.US);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "HMAC-SHA1 not available", e);
            return null;
        }
    }
}
