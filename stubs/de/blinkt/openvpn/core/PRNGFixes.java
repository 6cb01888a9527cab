/*
 * Stand-in for the OpenVPN engine (not served: a host program and a device). The random number
 * fixes concern old Android devices only: nothing to apply here.
 */
package de.blinkt.openvpn.core;

public class PRNGFixes {

    public static void apply() {
    }
}
