/*
 * Runs a UDP listener on port 9998 with a MINA datagram acceptor whose handler performs digest
 * authentication, and pairs it with a STUN maintenance thread. onStart builds the handler and
 * filter chain, then binds and starts StunMaintain only when the ro.build.lenovo.stc property is
 * not "0". The handler's STUN response callback pauses binding sends on that same StunMaintain.
 * onStop stops the maintainer and releases the acceptor, and it still works when nothing was
 * bound.
 */
package com.zalverex.tm.cpe.web.udp.server;

import android.os.SystemProperties;
import android.text.TextUtils;

import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.web.stun.client.StunDetectInfo;
import com.zalverex.tm.cpe.web.stun.client.StunMaintain;
import com.zalverex.tm.cpe.web.stun.client.StunResponseListener;
import com.zalverex.tm.cpe.webserver.Server;
import com.zalverex.tm.logging.JrmLogger;
import com.zalverex.tm.logging.JrmLoggerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;

/**
 * UDP Server
 */
public class UdpServerImpl<T extends CpeContext> extends Server<T> {

    /**
     * JrmLogger Feature
     */
    JrmLogger logger = JrmLoggerFactory.getInstance(UdpServerImpl.class);

    /**
     * The NioDatagramAcceptor
     */
    NioDatagramAcceptor acceptor;

    /**
     * The CpeContext
     */

    private CpeContext context;

    /**
     * The StunMaintain
     */
    private StunMaintain stunMaintain;

    /**
     * Must be set through setStunInfo before onStart, since it is handed to StunMaintain when the
     * listener is bound.
     */
    private StunDetectInfo stunInfo;

    public UdpServerImpl(T context) {
        this.context = context;
    }

    public void setStunInfo(StunDetectInfo stunInfo) {
        this.stunInfo = stunInfo;
    }

    @Override
        public void onStart() throws IOException {
            // Create an acceptor
    		
            acceptor = new NioDatagramAcceptor();
            DigestAuthHandler<CpeContext> handler = new DigestAuthHandler<CpeContext>(context);
            // The callback reads the stunMaintain field when a STUN response arrives, so it acts
            // on whatever maintainer onStart assigns below.
            StunResponseListener listener = new StunResponseListener(){

                @Override
                public void onReceive() {
                    stunMaintain.pauseSendBinding();
                }};
            handler.regStrunResponseListener(listener);
            acceptor.setHandler(handler);
            
            // Create a filter chain
            DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
            chain.addLast("logger", new LoggingFilter());
            DatagramSessionConfig dcfg = acceptor.getSessionConfig();
            // set the timeout interval of data writing
            dcfg.setWriteTimeout(46);
            // to enable reuseaddress
            dcfg.setReuseAddress(true);
            // Open sessions are closed when the acceptor is unbound in onStop.
            acceptor.setCloseOnDeactivation(true);
            /*
             * we should close udplistener if ro.build.lenovo.stc=0
             */
            boolean needCloseListener = checkLenovoStc();
            // When stc equals "0", nothing is bound and no maintainer thread starts, which leaves
            // stunMaintain null.
            if(!needCloseListener) {
            	acceptor.bind(new InetSocketAddress(9998));
            	logger.debug("UDPServer listening on port 9998");
            	stunMaintain = new StunMaintain(context,acceptor,stunInfo);
            	Thread maintainThread = new Thread(stunMaintain);
            	maintainThread.start();
            }
        }

    @Override
    public void onStop() {
        // Both fields may be null if onStart skipped binding or never ran; acceptor is cleared so
        // a repeated onStop does nothing.
        if (stunMaintain != null) {
            stunMaintain.stop();
        }
        if (acceptor != null) {
            acceptor.unbind();
            acceptor.dispose();
            acceptor = null;
        }
    }

    /**
     * We should close udplistener if ro.build.lenovo.stc=0.
     * 
     * @return boolean
     */
    private boolean checkLenovoStc() {
        boolean needCloseListener = false;
        String stc = SystemProperties.get("ro.build.lenovo.stc");
        // Only a non-empty value exactly equal to "0" returns true; a missing, empty or other
        // value keeps the listener enabled.
        if (!TextUtils.isEmpty(stc) && stc.equals("0")) {
            logger.debug("stc is 0");
            needCloseListener = true;
        } else {
            logger.debug("stc is null");
        }
        return needCloseListener;
    }

}
