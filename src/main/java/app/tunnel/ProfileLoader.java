/*
 * Prepares and starts a VPN connection and tears down its local helper when the VPN drops.
 * loadProfile applies the saved profile, builds the OpenVPN text and registers the VpnProfile. It
 * then starts either the in-process socket proxy or an external tunnel program, by protocol type,
 * and holds the started Process in the static localSide. The listener registered at the end
 * watches connection states and calls stopLocalSide on the first not-connected state that follows
 * any other state.
 */
package app.tunnel;

import android.content.Context;
import android.content.Intent;

import com.belmera.android.models.Protocol;

import java.nio.charset.StandardCharsets;

import app.proxy.tunnel.KeepAliveProcess;
import app.proxy.tunnel.SocketProcess;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Turns the saved profile into the VpnProfile that LaunchVPN starts, and runs the protocol's local
 * side from the connect until the VPN stops.
 */
public class ProfileLoader {

    /**
     * The local proxy or tunnel program of the current connection, null when there is none.
     */
    public static Process localSide;

    /**
     * Stops the local side once the VPN that was active is no longer.
     */
    public static final VpnStatus.StateListener stopOnDisconnect = new VpnStatus.StateListener() {
        // Set by any state other than not-connected, so a not-connected report before the VPN ever
        // came up does not stop a helper that was just started.
        public boolean active;

        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
            if (level != ConnectionStatus.LEVEL_NOTCONNECTED) {
                active = true;
            } else if (active) {
                active = false;
                stopLocalSide();
            }
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    };

    /**
     * Applies the saved profile, keeps its OpenVPN configuration as a VpnProfile under its UUID and
     * starts the protocol's local side. Null when the profile can't be built.
     */
    public static VpnProfile loadProfile(Context context) {
        try {
            new ServerDataManager(context).applyProfile();
            String config = new String(new OpenVpnConfigBuilder(context).buildConfig(), StandardCharsets.UTF_8);
            VpnProfile profile = new VpnProfile(ProfileState.getInstance().server.getName(), config);
            ProfileManager.addProfile(profile);

            // Stops the helper of an earlier connection before a new one starts, so replacing
            // localSide does not leave an old helper running untracked.
            stopLocalSide();
            ConfigBundle bundle = new ConfigManager(context).loadConfig();
            Protocol.Tunnel type = bundle.protocol.getType();
            // These three types use the built-in socket proxy. Every other type except a direct
            // connection runs an external program with arguments from TunnelArgsBuilder. A direct
            // connection starts nothing, which leaves localSide null.
            if (type == Protocol.Tunnel.HTTP_INJECTION || type == Protocol.Tunnel.WEBSOCKET || type == Protocol.Tunnel.OPENHTTP_PUNCHER) {
                SocketProcess socketProcess = SocketProcess.getInstance(context);
                socketProcess.startServer(bundle);
                localSide = socketProcess;
            } else if (type != Protocol.Tunnel.DIRECT_CONNECTION) {
                KeepAliveProcess runner = KeepAliveProcess.getInstance(context);
                runner.startProcess(new TunnelArgsBuilder(context, bundle).buildArgs());
                localSide = runner;
            }
            // Registered only after the local side is started, so the next not-connected after a
            // connected state finds the new helper in localSide.
            VpnStatus.addStateListener(stopOnDisconnect);
            return profile;
        } catch (Exception e) {
            // Any failure in applying, building or starting is logged to the VPN log and gives
            // null instead of a profile.
            VpnStatus.logException(e);
            return null;
        }
    }

    public static void stopLocalSide() {
        // Destroys the helper and clears the field, so further calls do nothing until a new helper
        // is stored.
        if (localSide != null) {
            localSide.destroy();
            localSide = null;
        }
    }
}
