/*
 * Groups one connection's configuration into plain public fields: server, protocol, its options,
 * the local proxy settings and the server data header. Callers fill and read these fields
 * directly, with no checks.
 */
package app.tunnel;

import com.belmera.android.models.Protocol;
import com.belmera.android.models.ProtocolOptions;
import com.belmera.android.models.Server;

/**
 * What ConfigManager.loadConfig reads back: the selected server, protocol and options, the local
 * proxy settings and the header fields of server_data.
 */
public class ConfigBundle {

    public Server server;
    public Protocol protocol;
    public ProtocolOptions options;
    public LocalSettings localSettings;
    public ServerDataInfo serverDataInfo;

    public static class LocalSettings {

        /**
         * Kept as the text the preference holds.
         */
        public String localPort;
        /**
         * True makes PlainSocketFactory reach the server by its domain, false by its IP; it
         * defaults to false.
         */
        public boolean hostDomain;

        public void setLocalPort(String localPort) {
            this.localPort = localPort;
        }
    }

    public static class ServerDataInfo {

        public String serverDataVersion;
        public boolean adsDisabled;
        public int releaseTimestamp;
        public String dataInformation;
        public String dataLogoImage;
        public String dataBottomImage;
    }
}
