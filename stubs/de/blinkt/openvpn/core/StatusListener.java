/*
 * Stand-in for the OpenVPN engine (not served: a host program and a device). The engine's status
 * reaches VpnStatus directly in this process, so there is nothing to listen to.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

public class StatusListener {

    public void init(Context context) {
    }
}
