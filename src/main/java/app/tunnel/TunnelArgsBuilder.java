package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.belmera.android.models.Protocol;
import com.belmera.android.models.ProtocolOptions;
import com.belmera.android.models.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

/**
 * Build command line argument for user space process.
 * Get all configurations and build an array of string.
 *
 * Note: The result depend completely on protocol type
 */
public class TunnelArgsBuilder {

    public ConfigBundle config;
    public Context context;

    /**
     * Constructor for TunnelArgsBuilder.
     * @param context Application Context
     * @param config ConfigBundle
     */
    public TunnelArgsBuilder(Context context, ConfigBundle config) {
        this.config = config;
        this.context = context;
    }

    /**
     * Build command line arguments.
     * @return String array
     */
    public String[] buildArgs() {
        // The native binary, when there is one, is always the first element. HTTP injection,
        // WebSocket and OpenHTTP puncher add none, and direct connection adds no arguments at all,
        // which gives an empty array.
        Vector<String> mCmd = new Vector<>();
        Server server = config.server;
        Protocol protocol = config.protocol;
        ConfigBundle.LocalSettings localSettings = config.localSettings;
        List<ProtocolOptions.Options> optionsList = config.options.getOptionsList();

        /* Determine the tunnel host */
        String tunnelHost;
        if (localSettings.hostDomain) {
            tunnelHost = server.getDomain();
        } else {
            tunnelHost = server.getIp();
        }

        /* Determine the tunnel port */
        String tunnelAddress;
        // UDP mode always uses port 8080 here, whatever its port list. Every other type takes its
        // first port, so an empty port list throws IndexOutOfBoundsException.
        if (protocol.getType() == Protocol.Tunnel.UDP_MODE_1) {
            tunnelAddress = tunnelHost + ":8080";
        } else {
            tunnelAddress = tunnelHost + ":" + protocol.getPort().get(0);
        }

        /* HTTP tunneling binary */
        if (protocol.getType() == Protocol.Tunnel.HTTP_TUNNELING) {
            /* Set the binary to execute */
            String binary = new File(context.getApplicationInfo().nativeLibraryDir, "libhttptunnel.so")
                    .getPath();
            mCmd.add(binary);
        }

        /* FastDNS binary */
        if (protocol.getType() == Protocol.Tunnel.FAST_DNS) {
            /* Set the binary to execute */
            String binary = new File(context.getApplicationInfo().nativeLibraryDir, "libdns.so")
                    .getPath();
            mCmd.add(binary);
        }
        /* SSL tunnel binary and its config file */
        if (protocol.getType() == Protocol.Tunnel.SSL_TUNNEL) {
            String binary = new File(context.getApplicationInfo().nativeLibraryDir, "libstunnel.so")
                    .getPath();
            mCmd.add(binary);
            String configPath = context.getFilesDir().getPath() + "/pd";
            mCmd.add(configPath);
        }

        /* SlowDNS binary and its config file */
        if (protocol.getType() == Protocol.Tunnel.SLOW_DNS) {
            String binary = new File(context.getApplicationInfo().nativeLibraryDir, "libslowdns.so")
                    .getPath();
            mCmd.add(binary);
            mCmd.add("-f");
            String configPath = context.getFilesDir().getPath() + "/pd";
            mCmd.add(configPath);
        }

        /* UDP binary */
        if (protocol.getType() == Protocol.Tunnel.UDP_MODE_1) {
            String binary = new File(context.getApplicationInfo().nativeLibraryDir, "libudp.so")
                    .getPath();
            mCmd.add(binary);
        }
        /* dnstt binary */
        if (protocol.getType() == Protocol.Tunnel.DNSTT) {
            String binary = new File(context.getApplicationInfo().nativeLibraryDir, "libdnstt.so")
                    .getPath();
            mCmd.add(binary);
        }

        String httpProxy = tunnelAddress, payload = "", authProxy = "";
        boolean simple = false, complexHeaders = false;
        int dnsttMethod = 0;
        // Values are cast by name: payload must be a String, simple and complex-headers Booleans,
        // and dnstt_tunnel a Number (stored JSON reads it back as a Double), or a ClassCastException is thrown. A later entry with the
        // same name overrides an earlier one.
        for(ProtocolOptions.Options options : optionsList) {
            /* Payload */
            if (options.getName().equals("payload")) {
                payload = (String) options.getValue();
            }
            /* HTTP tunneling flags */
            if(protocol.getType() == Protocol.Tunnel.HTTP_TUNNELING) {
                if (options.getName().equals("simple")) {
                    simple = (boolean) options.getValue();
                }
                if (options.getName().equals("complex-headers")) {
                    complexHeaders = (boolean) options.getValue();
                }
            }
            /* dnstt transport method */
            if(protocol.getType() == Protocol.Tunnel.DNSTT &&
                    options.getName().equals("dnstt_tunnel")) {
                dnsttMethod = ((Number) options.getValue()).intValue();
            }
            /* HTTP Proxy, optionally prefixed with "auth@" */
            if(((protocol.getType() == Protocol.Tunnel.HTTP_INJECTION ||
                    protocol.getType() == Protocol.Tunnel.WEBSOCKET ||
                    protocol.getType() == Protocol.Tunnel.UDP_MODE_1) &&
                    options.getName().equals("http_proxy"))) {
                String rawData = (String) options.getValue();
                String[] split = rawData.split("@");
                if (split.length == 2) {
                    httpProxy = split[1];
                    authProxy = split[0];
                }
                if (split.length == 1) {
                    httpProxy = split[0];
                }
            }
        }

        // OpenHTTP puncher never reads http_proxy, so its -proxy is always the server's host:port.
        if(protocol.getType() == Protocol.Tunnel.HTTP_INJECTION ||
                protocol.getType() == Protocol.Tunnel.WEBSOCKET ||
                protocol.getType() == Protocol.Tunnel.OPENHTTP_PUNCHER) {
            if (!authProxy.isEmpty()) {
                mCmd.add("-auth");
                mCmd.add(authProxy);
            }
            mCmd.add("-proxy");
            mCmd.add(httpProxy);
            mCmd.add("-listen");
            mCmd.add("127.0.0.1:" + config.localSettings.localPort);
            // The payload is Base64-encoded without line breaks and wrapped in literal quotes, so
            // "abc" becomes the argument "YWJj" with its quotes.
            String payloadBase64 = Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            mCmd.add("-payload");
            mCmd.add("\""+payloadBase64+"\"");

            // Optional timeout override.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean timeoutEnabled = prefs.getBoolean("key_override_timeout", false);
            if(timeoutEnabled) {
                mCmd.add("-timer");
                mCmd.add(prefs.getString("key_timeout", "60"));
            }
        }

        /* SlowDNS takes the payload as its last argument */
        if(protocol.getType() == Protocol.Tunnel.SLOW_DNS) {
            mCmd.add(payload);
        }

        /* FastDNS tunnels through port 53 of the host */
        if(protocol.getType() == Protocol.Tunnel.FAST_DNS) {
            mCmd.add("-listen");
            mCmd.add("127.0.0.1:" + config.localSettings.localPort);
            mCmd.add("-tunnel");
            mCmd.add(tunnelHost + ":53");
        }
        /* UDP mode tunnels through port 53 of the host */
        if(protocol.getType() == Protocol.Tunnel.UDP_MODE_1) {
            mCmd.add("-listen");
            mCmd.add("127.0.0.1:" + config.localSettings.localPort);
            mCmd.add("-tunnel");
            mCmd.add(tunnelHost + ":53");
        }

        if(protocol.getType() == Protocol.Tunnel.DNSTT) {
            // A method value other than 0, 1 or 2 adds no transport flag.
            switch(dnsttMethod) {
                case 0 -> mCmd.add("-udp");
                case 1 -> mCmd.add("-dot");
                case 2 -> mCmd.add("-doh");
            }
            mCmd.add(payload);
            mCmd.add("-pubkey");
            mCmd.add("a8a86a79c1b449728218e19e7fc15e3602cf56766b81f5dc912064c91cd33e41");
            // This always uses the domain, whatever the hostDomain setting.
            mCmd.add("dns."+server.getDomain());
            mCmd.add("127.0.0.1:"+config.localSettings.localPort);
        }

        if(protocol.getType() == Protocol.Tunnel.HTTP_TUNNELING) {
            mCmd.add("-tunnel");
            // No port is given, so HTTP tunneling targets the bare host, and the payload is passed
            // as -host.
            mCmd.add("http://" + tunnelHost);
            mCmd.add("-listen");
            mCmd.add("127.0.0.1:" + config.localSettings.localPort);
            mCmd.add("-host");
            mCmd.add(payload);
            mCmd.add("-complex-headers");
            mCmd.add(String.valueOf(complexHeaders));
            mCmd.add("-simple");
            mCmd.add(String.valueOf(simple));
        }

        return mCmd.toArray(new String[0]);
    }
}
