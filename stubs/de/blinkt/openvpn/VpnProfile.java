/*
 * Stand-in for the OpenVPN engine (not served: a host program and a device). A profile: its name,
 * its OpenVPN configuration text and the UUID it is kept under.
 */
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {

    public final UUID mUuid = UUID.randomUUID();
    public final String mName;
    public final String mConfig;

    public VpnProfile(String name, String config) {
        this.mName = name;
        this.mConfig = config;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
