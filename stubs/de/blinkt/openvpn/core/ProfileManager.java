/*
 * Stand-in for the OpenVPN engine (not served: a host program and a device). Keeps the profiles of
 * this process under their UUID.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    public static final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public static synchronized VpnProfile get(Context context, String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }
}
