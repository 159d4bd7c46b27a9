/*
 * Stand-in for the machine's authorisation library (vendor firmware). It always refuses.
 */
package com.jrm.service.core.authorize;

public class MachineAuthorizeNative {

    public static String getBBfctInfo() {
        return "{\"err\":\"1\"}";
    }
}
