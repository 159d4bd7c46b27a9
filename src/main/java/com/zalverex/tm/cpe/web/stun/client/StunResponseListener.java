package com.zalverex.tm.cpe.web.stun.client;

/**
 * Told when a STUN Binding Response arrives on the UDP connection-request port.
 */
public interface StunResponseListener {

    /**
     * Takes no arguments; it only signals that a Binding Response arrived.
     */
    void onReceive();
}
