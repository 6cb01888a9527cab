/*
 * Builds the text of an OpenVPN configuration from the current ProfileState and returns it as
 * bytes. The server's Base64 option block comes first, then remote, http-proxy and route lines
 * chosen by the tunnel type, and last the server's Base64 key block. ProfileState's server,
 * protocol, protocol options and proxy settings must all be set before buildConfig is called.
 */
package app.tunnel;

import android.content.Context;
import android.util.Base64;

import com.belmera.android.models.Protocol;
import com.belmera.android.models.ProtocolOptions;
import com.belmera.android.models.Server;

public class OpenVpnConfigBuilder {

    public String configName = "OpenVPNConf";

    public OpenVpnConfigBuilder(Context context) {
    }

    public byte[] buildConfig() {

        Server server = ProfileState.getInstance().server;
        Protocol protocol = ProfileState.getInstance().protocol;
        ProtocolOptions protocolOptions = ProfileState.getInstance().protocolOptions;
        ConfigBundle.LocalSettings settings = ProfileState.getInstance().proxySettings;

        StringBuilder ovpn = new StringBuilder();

        // The option and key blocks are stored as Base64 text.
        String ovpnOption = new String(Base64.decode(server.getOvpnOption(), Base64.DEFAULT));

        if (protocol.getType() == Protocol.Tunnel.FAST_DNS) {
            // String.replace changes every occurrence, so a block holding two proto tcp lines gets
            // both turned into proto udp.
            ovpnOption = ovpnOption.replace("proto tcp", "proto udp");
        }

        ovpn.append(ovpnOption);
        ovpn.append("\n");
        String payload = "";
        String http_proxy = "";
        // If several options share the name payload, the last one wins.
        for (ProtocolOptions.Options option : protocolOptions.getOptionsList()) {
            if (option.getName().equals("payload")) {
                payload = (String) option.getValue();
            }
            if ((protocol.getType() == Protocol.Tunnel.HTTP_INJECTION
                    || protocol.getType() == Protocol.Tunnel.WEBSOCKET
                    || protocol.getType() == Protocol.Tunnel.OPENHTTP_PUNCHER)
                    && option.getName().equals("http_proxy")) {
                String [] proxyParts = ((String) option.getValue()).split("@");
                http_proxy = proxyParts[0].split(":")[0];
                if (proxyParts.length == 2) {
                    http_proxy = proxyParts[1].split(":")[0];
                }
            }
        }

        String SERVER_ADDRESS = "127.0.0.1";

        String REDIRECT;
        // hostDomain picks the server's domain name for the remote line; the route lines use the
        // IP in every case.
        if (settings.hostDomain) {
            REDIRECT = server.getDomain();
        } else {
            REDIRECT = server.getIp();
        }

        switch (protocol.getType()) {
            case DIRECT_CONNECTION:
                ovpn.append("remote ");
                ovpn.append(REDIRECT);
                ovpn.append(" ");
                // Only the first of the server's ports is used.
                ovpn.append(server.getPort().get(0));
                ovpn.append("\n");

                ovpn.append("route ");
                ovpn.append(server.getIp());
                // A host route through net_gateway sends traffic for the server outside the
                // tunnel, so the tunnel's own connection is not routed into itself.
                ovpn.append(" 255.255.255.255 net_gateway");
                ovpn.append("\n");
                break;
            case HTTP_INJECTION:
            case OPENHTTP_PUNCHER:
            case UDP_MODE_1:
            case WEBSOCKET:
                ovpn.append("remote ");
                ovpn.append(REDIRECT);
                ovpn.append(" ");
                ovpn.append(server.getPort().get(0));
                ovpn.append("\n");

                // These types reach the remote through an HTTP proxy on loopback at the configured
                // local port.
                ovpn.append("http-proxy ");
                ovpn.append(SERVER_ADDRESS);
                ovpn.append(" ");
                ovpn.append(settings.localPort);
                ovpn.append("\n");
                // When a proxy host was parsed, it gets the bypass route instead of the server IP,
                // and the server IP then has none.
                if (!http_proxy.isEmpty()) {
                    ovpn.append("route ");
                    ovpn.append(http_proxy);
                    ovpn.append(" 255.255.255.255 net_gateway");
                    ovpn.append("\n");
                } else {
                    ovpn.append("route ");
                    ovpn.append(server.getIp());
                    ovpn.append(" 255.255.255.255 net_gateway");
                    ovpn.append("\n");
                }
                break;
            case HTTP_TUNNELING:
            case SSL_TUNNEL:
            case FAST_DNS:
                // These types connect OpenVPN to a local listener on loopback, and only the server
                // IP is routed outside the tunnel.
                ovpn.append("remote ");
                ovpn.append(SERVER_ADDRESS);
                ovpn.append(" ");
                ovpn.append(settings.localPort);
                ovpn.append("\n");

                ovpn.append("route ");
                ovpn.append(server.getIp());
                ovpn.append(" 255.255.255.255 net_gateway");
                ovpn.append("\n");
                break;
            case DNSTT:
                ovpn.append("remote ");
                ovpn.append(SERVER_ADDRESS);
                ovpn.append(" ");
                ovpn.append(settings.localPort);
                ovpn.append("\n");

                ovpn.append("route ");
                ovpn.append(server.getIp());
                ovpn.append(" 255.255.255.255 net_gateway");
                ovpn.append("\n");

                ovpn.append("route ");
                String redirected_ip = payload.split(":")[0];
                ovpn.append(redirected_ip);
                ovpn.append(" 255.255.255.255 net_gateway");
                ovpn.append("\n");
                break;
            case SLOW_DNS:
                ovpn.append("remote ");
                ovpn.append(SERVER_ADDRESS);
                ovpn.append(" ");
                ovpn.append(settings.localPort);
                ovpn.append("\n");

                ovpn.append("route ");
                ovpn.append(server.getIp());
                ovpn.append(" 255.255.255.255 net_gateway");
                ovpn.append("\n");

                ovpn.append("route ");
                // Here the whole payload becomes the route address, so it must hold a bare address
                // without a port.
                ovpn.append(payload);
                ovpn.append(" 255.255.255.255 net_gateway");
                ovpn.append("\n");
                break;
            // Any other type gets no remote line.
            default:
                break;
        }

        ovpn.append(new String(Base64.decode(server.getOvpnKey(), Base64.DEFAULT)));
        ovpn.append("\n");

        // getBytes without a charset uses the platform default encoding.
        return ovpn.toString().getBytes();
    }

}
