/*
 * Stand-in for the OpenVPN engine (not served: a host program and a device). Finds the profile by
 * the UUID extra and starts OpenVPNService with it; asks no VPN permission, as there is no device.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        if (ProfileManager.get(this, uuid) == null) {
            VpnStatus.logInfo("No profile with UUID " + uuid);
        } else {
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.putExtra(EXTRA_KEY, uuid);
            startService(intent);
        }
        finish();
    }
}
