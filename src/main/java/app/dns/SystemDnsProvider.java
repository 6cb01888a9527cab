/*
 * Reads the resolver addresses of the device's active network from its link properties and returns
 * them as text, for callers that need the system DNS servers.
 */
package app.dns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The DNS servers of the active network.
 */
public class SystemDnsProvider {

    public Context context;

    public SystemDnsProvider(Context context) {
        this.context = context;
    }

    /**
     * The addresses of the active network's resolvers; empty when there is no active network.
     */
    public String[] getDnsServers() {
        List<String> servers = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        // With no active network, or a network without link properties, the loop below is skipped
        // and an empty array is returned rather than null.
        LinkProperties linkProperties = network == null ? null : cm.getLinkProperties(network);
        if (linkProperties != null) {
            for (InetAddress address : linkProperties.getDnsServers()) {
                // getHostAddress gives the textual IP literal, with no host name lookup.
                servers.add(address.getHostAddress());
            }
        }
        return servers.toArray(new String[0]);
    }
}
