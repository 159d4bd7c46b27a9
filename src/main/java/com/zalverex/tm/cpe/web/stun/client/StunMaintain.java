package com.zalverex.tm.cpe.web.stun.client;

import android.text.TextUtils;
import android.util.Log;

import com.zalverex.tm.cpe.core.CpeContext;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;

/**
 * Sends STUN Binding Requests (RFC 5389) from the UDP connection-request port to the STUN server
 * of Device.ManagementServer., once every keep-alive period, so that the answers come back to the
 * port the acceptor listens on. The first answer pauses the sending; it stays paused until this
 * maintain is stopped (the UDP server makes a new one each time it starts).
 */
public class StunMaintain implements Runnable {
    private static final String TAG = "StunMaintain";

    /**
     * RFC 5389: the Binding Request message type and the magic cookie.
     */
    private static final short BINDING_REQUEST = 0x0001;
    private static final int MAGIC_COOKIE = 0x2112A442;

    private final NioDatagramAcceptor mAcceptor;
    private final StunDetectInfo mInfo;
    private final SecureRandom mRandom = new SecureRandom();
    private final Object mLock = new Object();
    private volatile boolean mRunning = true;
    private volatile boolean mPaused;

    public StunMaintain(CpeContext context, NioDatagramAcceptor acceptor, StunDetectInfo info) {
        mAcceptor = acceptor;
        mInfo = info;
    }

    @Override
    public void run() {
        if (mInfo == null || !mInfo.isEnable() || TextUtils.isEmpty(mInfo.getServerAddress())) {
            Log.d(TAG, "STUN not enabled");
            return;
        }
        // The period is at least one second: wait(0) would block until notified and a negative
        // wait would throw. For example, 30 gives 30000 ms.
        long period = Math.max(1, mInfo.getKeepAlivePeriod()) * 1000L;
        IoSession session = null;
        while (mRunning) {
            if (!mPaused) {
                try {
                    // Built on every send, so the server name is resolved each time. A port out of
                    // range throws IllegalArgumentException, which is caught below.
                    InetSocketAddress server = new InetSocketAddress(mInfo.getServerAddress(), mInfo.getServerPort());
                    // The session is kept across sends and made again only once it is no longer
                    // connected.
                    if (session == null || !session.isConnected()) {
                        // A session on the bound channel: what it writes leaves from the bound port.
                        session = mAcceptor.newSession(server, mAcceptor.getLocalAddress());
                    }
                    session.write(IoBuffer.wrap(bindingRequest()));
                    Log.d(TAG, "Binding Request sent to " + server);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Binding Request not sent", e);
                }
            }
            // mRunning is checked under the lock, so a stop between the check and the wait is not
            // lost; stop's notifyAll cuts the wait short.
            synchronized (mLock) {
                try {
                    if (mRunning) {
                        mLock.wait(period);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the thread just as stop does.
                    return;
                }
            }
        }
    }

    private byte[] bindingRequest() {
        // The 20-byte header holds type, length 0 (no attributes), cookie and a 12-byte random
        // transaction ID.
        byte[] transactionId = new byte[12];
        mRandom.nextBytes(transactionId);
        ByteBuffer message = ByteBuffer.allocate(20);
        message.putShort(BINDING_REQUEST).putShort((short) 0).putInt(MAGIC_COOKIE).put(transactionId);
        return message.array();
    }

    /**
     * A Binding Response has come: no more requests are sent.
     */
    public void pauseSendBinding() {
        // Only a flag: the loop still wakes each period but sends nothing. Nothing in this class
        // clears it.
        mPaused = true;
        Log.d(TAG, "Binding Requests paused");
    }

    /**
     * Ends the thread.
     */
    public void stop() {
        synchronized (mLock) {
            mRunning = false;
            mLock.notifyAll();
        }
    }
}
