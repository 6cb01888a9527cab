/*
 * Runs every five seconds on the fragment's handler and asks the fragment's VPN service to stop
 * whenever the shared connection count is zero or less; it reposts itself after every run,
 * including after a logged RemoteException.
 */
package app.server.ui;

import android.os.RemoteException;

import de.blinkt.openvpn.core.VpnStatus;

import app.tunnel.ConnectionCounter;

public class VpnStatusPoller implements Runnable {
    public final MainFragment fragment;

    public VpnStatusPoller(MainFragment mainFragment) {
        this.fragment = mainFragment;
    }

    @Override
    public void run() {
        if (ConnectionCounter.getInstance().connectCount <= 0) {
            try {
                this.fragment.mService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
        this.fragment.handler.postDelayed(this, 5000L);
    }
}
