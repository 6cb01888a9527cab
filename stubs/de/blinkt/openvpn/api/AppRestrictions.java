/*
 * Stand-in for the OpenVPN engine (not served: a host program and a device). No device management
 * restrictions exist here, so there are none to check.
 */
package de.blinkt.openvpn.api;

import android.content.Context;

public class AppRestrictions {

    public static AppRestrictions getInstance(Context context) {
        return new AppRestrictions();
    }

    public void checkRestrictions(Context context) {
    }
}
