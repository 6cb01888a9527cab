/*
 * Turns a downloaded server_data JSON document into server and protocol models. It keeps the
 * selected server, protocol and protocol options as Gson JSON strings under conf_server,
 * conf_protocol and conf_protocol_options, and assembles them with local preference values into a
 * ConfigBundle. loadConfig is the main path: it parses server_data, fills any empty selection with
 * the first server and that server's first protocol, writes default options when none exist, then
 * reads everything back. prepareOptions resets the options and seeds a payload suited to the
 * chosen tunnel type. exportConfig and importConfig move the protocol and options through a
 * Conceal-encrypted ".cat" file.
 */
package app.tunnel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.chamber.java.library.SharedChamber;
import com.chamber.java.library.model.ChamberType;
import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.google.gson.Gson;
import com.belmera.android.R;
import com.belmera.android.models.Protocol;
import com.belmera.android.models.ProtocolOptions;
import com.belmera.android.models.Server;

import app.secure.storage.CryptoKeyChain;
import app.secure.storage.SecurePreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

    /**
     * Used for string resources, the app's private preferences, toasts and, on Android 10 and
     * later, the content resolver that receives exports.
     */
    public Context context;
    /**
     * Encrypted store holding server_data and the three conf_* JSON strings; every instance method
     * reads and writes its configuration through it.
     */
    public SecurePreferences prefStore;

    public ConfigManager(Context context) {
        this.context = context;
        this.prefStore = new SecurePreferences(context);
    }

    /**
     * Load settings from the encrypted chamber and the app preferences.
     * @param context Application context
     * @return ConfigBundle
     */
    public static ConfigBundle loadSettings(Context context) {
        // Reads the conf_* keys through a 256-bit SharedChamber with crypto and the "tcat" key
        // prefix rather than through prefStore. It never parses server_data, so serverDataInfo is
        // left unassigned in the returned bundle.
        SharedChamber chamber = new SharedChamber.ChamberBuilder(context)
                .setChamberType(ChamberType.KEY_256)
                .enableCrypto(true, true)
                .enableKeyPrefix(true, "tcat")
                .buildChamber();

        ConfigBundle config = new ConfigBundle();
        Gson gson = new Gson();

        // Load server
        String server;
        // A null value and a NegativeArraySizeException from the chamber both fall back to the
        // empty string. Gson returns null for empty input, so config.server is null when nothing
        // was stored. The same handling repeats for protocol and options below.
        try {
            server = chamber.getString("conf_server", "");
            if (server == null) {
                server = "";
            }
        } catch (NegativeArraySizeException e) {
            server = "";
        }
        config.server = gson.fromJson(server, Server.class);

        // Load protocol
        String protocol;
        try {
            protocol = chamber.getString("conf_protocol", "");
            if (protocol == null) {
                protocol = "";
            }
        } catch (NegativeArraySizeException e) {
            protocol = "";
        }
        config.protocol = gson.fromJson(protocol, Protocol.class);

        // Load options
        String options;
        try {
            options = chamber.getString("conf_protocol_options", "");
            if (options == null) {
                options = "";
            }
        } catch (NegativeArraySizeException e) {
            options = "";
        }
        config.options = gson.fromJson(options, ProtocolOptions.class);

        // Load local settings
        SharedPreferences prefs = context.getSharedPreferences(
                "com.belmera.android_preferences", Context.MODE_PRIVATE);

        ConfigBundle.LocalSettings localSettings = new ConfigBundle.LocalSettings();
        // The local port is kept as a string with "2323" as default. hostDomain defaults to false,
        // and in that case TunnelArgsBuilder uses the server IP rather than its domain as the
        // tunnel host.
        localSettings.setLocalPort(prefs.getString(context.getString(R.string.key_local_port), "2323"));
        localSettings.hostDomain = prefs.getBoolean(context.getString(R.string.key_host_domain), false);
        config.localSettings = localSettings;

        return config;
    }

    /**
     * Save default options configuration
     */
    public void saveDefaultOptions() {
        Gson gson = new Gson();
        // Builds an options list with one "payload" entry whose value is empty and stores it under
        // the key that loadConfig and prepareOptions read back; no http_proxy entry is included.
        ProtocolOptions protocolOptions = new ProtocolOptions();
        List<ProtocolOptions.Options> setup = new ArrayList<>();
        ProtocolOptions.Options payload = new ProtocolOptions.Options();
        payload.setName("payload");
        payload.setValue("");
        setup.add(payload);
        protocolOptions.setOptionsList(setup);
        String options = gson.toJson(protocolOptions);
        this.prefStore.putValue("conf_protocol_options", options);
    }

    /**
     * Parse server_data JSON into a Server list
     * @param data server_data JSON
     * @return List server.
     * @throws JSONException on malformed server_data
     */
    public List<Server> parseServers(String data) throws JSONException {
        // Every listed key is read with a required getter, so a server missing any of name,
        // ip_addr, domain, flag, ovpn_key, ovpn_options, port, info or protocol makes the whole
        // call throw JSONException; no partial list is returned.
        JSONObject objectData = new JSONObject(data);
        List<Server> servers = new ArrayList<>();
        JSONArray servers_json = objectData.getJSONArray("servers");
        for (int i = 0; i < servers_json.length(); i++) {
            JSONObject server_json = servers_json.getJSONObject(i);

            Server server = new Server();
            // The id is the position in the servers array, so reordering server_data renumbers the
            // servers.
            server.setId(i);
            server.setName(server_json.getString("name"));
            server.setIp(server_json.getString("ip_addr"));
            server.setDomain(server_json.getString("domain"));
            server.setFlag(server_json.getString("flag"));
            server.setOvpnKey(server_json.getString("ovpn_key"));
            server.setOvpnOption(server_json.getString("ovpn_options"));

            List<Integer> serverPorts = new ArrayList<>();
            JSONArray serverPortsArray = server_json.getJSONArray("port");
            for (int p = 0; p < serverPortsArray.length(); p++) {
                serverPorts.add(serverPortsArray.getInt(p));
            }
            server.setPort(serverPorts);

            // Details start with the server's "info" name/value pairs. One more row per JSON
            // protocol is appended below, holding the protocol display name and its joined ports.
            List<Server.ServerDetails> serverDetails = new ArrayList<>();
            JSONArray details_json = server_json.getJSONArray("info");
            for (int d = 0; d < details_json.length(); d++) {
                JSONObject details = details_json.getJSONObject(d);
                Server.ServerDetails detail = new Server.ServerDetails();
                detail.setName(details.getString("name"));
                detail.setValue(details.getString("value"));
                serverDetails.add(detail);
            }

            List<Protocol> protocols = new ArrayList<>();
            JSONArray protocols_json = server_json.getJSONArray("protocol");
            for (int p = 0; p < protocols_json.length(); p++) {
                JSONObject protocol_json = protocols_json.getJSONObject(p);
                Protocol protocol = new Protocol();
                // Type codes "A" to "J" map to tunnel types. Any other code leaves setType
                // uncalled, but the protocol is still added with its ports.
                switch (protocol_json.getString("type")) {
                    case "A" -> protocol.setType(Protocol.Tunnel.DIRECT_CONNECTION);
                    case "B" -> protocol.setType(Protocol.Tunnel.HTTP_INJECTION);
                    case "C" -> protocol.setType(Protocol.Tunnel.HTTP_TUNNELING);
                    case "D" -> protocol.setType(Protocol.Tunnel.OPENHTTP_PUNCHER);
                    case "E" -> protocol.setType(Protocol.Tunnel.SSL_TUNNEL);
                    case "F" -> protocol.setType(Protocol.Tunnel.FAST_DNS);
                    case "G" -> protocol.setType(Protocol.Tunnel.SLOW_DNS);
                    case "H" -> protocol.setType(Protocol.Tunnel.UDP_MODE_1);
                    case "I" -> protocol.setType(Protocol.Tunnel.DNSTT);
                    case "J" -> protocol.setType(Protocol.Tunnel.WEBSOCKET);
                }
                List<Integer> ports = new ArrayList<>();
                JSONArray ports_json = protocol_json.getJSONArray("port");
                for (int pt = 0; pt < ports_json.length(); pt++) {
                    ports.add(ports_json.getInt(pt));
                }
                protocol.setPort(ports);
                Server.ServerDetails serverDetail = new Server.ServerDetails();
                serverDetail.setName(protocol.getDisplayName());

                // Join the protocol ports with commas
                Iterable<?> protocolPorts = protocol.getPort();
                // Joins the ports with commas and no spaces: [80, 8080] gives "80,8080", a single
                // 443 gives "443", and an empty list gives "". A null list leaves the text null.
                // Null elements add nothing but still keep their comma.
                String portsText = null;
                if (protocolPorts != null) {
                    Iterator<?> portIterator = protocolPorts.iterator();
                    if (!portIterator.hasNext()) {
                        portsText = "";
                    } else {
                        Object first = portIterator.next();
                        if (!portIterator.hasNext()) {
                            portsText = Objects.toString(first, "");
                        } else {
                            StringBuilder builder = new StringBuilder(256);
                            if (first != null) {
                                builder.append(first);
                            }
                            while (portIterator.hasNext()) {
                                builder.append(",");
                                Object next = portIterator.next();
                                if (next != null) {
                                    builder.append(next);
                                }
                            }
                            portsText = builder.toString();
                        }
                    }
                }
                serverDetail.setValue(portsText);
                serverDetails.add(serverDetail);
                protocols.add(protocol);
            }
            // UDP_MODE_1 and DNSTT on port 53 and WEBSOCKET on port 443 are appended to every
            // server after the JSON protocols, even when the JSON already lists them. They get no
            // details row. Because of them, a server's protocol list is never empty.
            Protocol udp = new Protocol();
            udp.setType(Protocol.Tunnel.UDP_MODE_1);
            List<Integer> udpPorts = new ArrayList<>();
            udpPorts.add(53);
            udp.setPort(udpPorts);
            protocols.add(udp);

            Protocol dnstt = new Protocol();
            dnstt.setType(Protocol.Tunnel.DNSTT);
            List<Integer> dnsttPorts = new ArrayList<>();
            dnsttPorts.add(53);
            dnstt.setPort(dnsttPorts);
            protocols.add(dnstt);

            Protocol ws = new Protocol();
            ws.setType(Protocol.Tunnel.WEBSOCKET);
            List<Integer> wsPorts = new ArrayList<>();
            wsPorts.add(443);
            ws.setPort(wsPorts);
            protocols.add(ws);

            server.setProtocol(protocols);
            server.setServerDetailsList(serverDetails);
            servers.add(server);
        }
        return servers;
    }

    /**
     * Save protocol configuration.
     * @param protocol Protocol
     */
    public void saveProtocol(Protocol protocol) {
        Gson gson = new Gson();
        String protocolJson = gson.toJson(protocol);
        this.prefStore.putValue("conf_protocol", protocolJson);
    }

    /**
     * Save protocol options configuration.
     * @param options ProtocolOptions
     */
    public void saveOptions(ProtocolOptions options) {
        Gson gson = new Gson();
        String protocolOptionsJson = gson.toJson(options);
        this.prefStore.putValue("conf_protocol_options", protocolOptionsJson);
    }

    /**
     * Load configuration from preferences.
     * @return ConfigBundle
     * @throws JSONException JSONException
     */
    public ConfigBundle loadConfig() throws JSONException {
        ConfigBundle config = new ConfigBundle();
        Gson gson = new Gson();
        String data = this.prefStore.getStringValue("server_data");
        // server_data must already be stored; an empty or malformed value makes the JSONObject
        // constructor throw JSONException before anything is written.
        List<Server> servers = this.parseServers(data);

        String tmp;
        // Setup server
        tmp = this.prefStore.getStringValue("conf_server");
        if (tmp.isEmpty()) {
            // With no saved server the first parsed server is selected. An empty servers array
            // makes servers.get(0) throw IndexOutOfBoundsException, which the declared
            // JSONException does not cover.
            String selectedServer = gson.toJson(servers.get(0));
            this.prefStore.putValue("conf_server", selectedServer);
        }
        // Setup protocol
        tmp = this.prefStore.getStringValue("conf_protocol");
        if (tmp.isEmpty()) {
            // The default protocol is the first server's first protocol. When that server's JSON
            // protocol array is empty, this is the appended UDP_MODE_1 on port 53.
            String selectedProtocol = gson.toJson(servers.get(0).getProtocol().get(0));
            this.prefStore.putValue("conf_protocol", selectedProtocol);
        }

        // Setup protocol options
        tmp = this.prefStore.getStringValue("conf_protocol_options");
        if (tmp.isEmpty()) {
            // Defaults are written only when the key is empty, so existing options, including
            // imported ones, survive a reload.
            this.saveDefaultOptions();
        }

        // The selection is read back from the store instead of being taken from the local objects,
        // so freshly written defaults and earlier saved choices follow the same path. server_data
        // is parsed a second time for its header fields.
        config.server = gson.fromJson(this.prefStore.getStringValue("conf_server"), Server.class);
        config.protocol = gson.fromJson(this.prefStore.getStringValue("conf_protocol"), Protocol.class);
        config.options = gson.fromJson(this.prefStore.getStringValue("conf_protocol_options"), ProtocolOptions.class);
        config.serverDataInfo = parseServerData(data);

        // Preferences
        SharedPreferences prefs = context.getSharedPreferences(
                "com.belmera.android_preferences", Context.MODE_PRIVATE);

        ConfigBundle.LocalSettings localSettings = new ConfigBundle.LocalSettings();
        localSettings.setLocalPort(prefs.getString(context.getString(R.string.key_local_port), "2323"));
        localSettings.hostDomain = prefs.getBoolean(context.getString(R.string.key_host_domain), false);
        config.localSettings = localSettings;

        return config;
    }

    /**
     * Get server data info.
     * @param data server_data from server.
     * @return ServerDataInfo
     * @throws JSONException for mapping JSON server_data to java class.
     */
    public ConfigBundle.ServerDataInfo parseServerData(String data) throws JSONException {
        JSONObject serverDataJson = new JSONObject(data);
        ConfigBundle.ServerDataInfo serverDataInfo = new ConfigBundle.ServerDataInfo();
        // All six fields are required, and a missing one throws JSONException. release_timestamp
        // is read with getInt, so it must fit in an int.
        serverDataInfo.serverDataVersion = serverDataJson.getString("server_data_version");
        serverDataInfo.adsDisabled = serverDataJson.getBoolean("ads_disabled");
        serverDataInfo.releaseTimestamp = serverDataJson.getInt("release_timestamp");
        serverDataInfo.dataInformation = serverDataJson.getString("data_information");
        serverDataInfo.dataLogoImage = serverDataJson.getString("data_logo_image");
        serverDataInfo.dataBottomImage = serverDataJson.getString("data_bottom_image");
        return serverDataInfo;
    }

    /**
     * Keep only the http_proxy options and add the given payload.
     * @param options protocol options
     * @param payload default payload text
     * @return ProtocolOptions
     */
    public static ProtocolOptions withPayload(ProtocolOptions options, String payload) {
        List<ProtocolOptions.Options> opt = new ArrayList<>();
        // Every "http_proxy" entry is kept in order, duplicates included; all other entries, the
        // old payload among them, are dropped. Example: [http_proxy=p, payload=x, simple=true]
        // with payload "y" gives [http_proxy=p, payload=y].
        for (ProtocolOptions.Options o : options.getOptionsList()) {
            if (o.getName().equals("http_proxy")) {
                opt.add(o);
            }
        }

        // A fresh ProtocolOptions is returned and the input's list is not changed, though the kept
        // entries are the same objects. Only the options list is set, so export fields from the
        // input are not carried over.
        ProtocolOptions updated = new ProtocolOptions();
        ProtocolOptions.Options payloadOpt = new ProtocolOptions.Options();
        payloadOpt.setName("payload");
        payloadOpt.setValue(payload);
        opt.add(payloadOpt);
        updated.setOptionsList(opt);
        return updated;
    }

    /**
     * Export configuration file to selected directory.
     *
     * @param path export directory
     * @param filename file name
     * @param notes file notes
     * @param expire file expire
     * @param repo repo
     */
    public void exportConfig(String path, String filename, String notes, long expire, String repo) {
        Gson gson = new Gson();
        // Both values come straight from the store, so the export holds what was last saved. A
        // missing conf_protocol_options leaves options null.
        Protocol protocol = gson.fromJson(this.prefStore.getStringValue("conf_protocol"), Protocol.class);
        ProtocolOptions options = gson.fromJson(this.prefStore.getStringValue("conf_protocol_options"), ProtocolOptions.class);

        ProtocolOptions.ExportDetails details = new ProtocolOptions.ExportDetails();
        details.setProtocol(protocol);
        details.setNotes(notes);
        details.setExpire(expire);
        details.setRepo(repo);
        // The exported flag and details are set on this decoded copy only; the stored options stay
        // unchanged.
        options.setExported(true);
        options.setExportDetails(details);
        String exportPlain = gson.toJson(options);

        byte[] data = exportPlain.getBytes();
        CryptoKeyChain keyChain = new CryptoKeyChain();
        Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

        // When Conceal reports no crypto, nothing is written and the caller gets no signal. The
        // same holds for the caught exceptions below, which are only printed.
        if (crypto.isAvailable()) {
            // importConfig uses the same entity name. Decryption succeeds only when the entity and
            // the key chain match the ones used here.
            Entity entity = Entity.create("Xg5k_7PqGYj!Bb8j");
            try {
                byte[] cipherText = crypto.encrypt(data, entity);
                OutputStream os;

                // On Android 10 and later the file goes into the shared Downloads collection
                // through MediaStore, and the path argument is ignored. A null insert result makes
                // requireNonNull throw NullPointerException, which the catch does not handle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename + ".cat");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-pki.seccat");
                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                    os = resolver.openOutputStream(Objects.requireNonNull(uri));
                } else {
                    // On older versions the directory is created when absent. A failed mkdirs only
                    // shows a toast; the FileOutputStream below then throws an IOException that is
                    // caught and printed.
                    File directory = new File(path);
                    if (!directory.exists()) {
                        if (!directory.mkdirs()) {
                            Toast.makeText(context, "Failed to create directory", Toast.LENGTH_LONG).show();
                        }
                    }
                    File file = new File(directory, filename + ".cat");
                    os = new FileOutputStream(file);
                }
                os.write(cipherText);
                os.close();

            } catch (KeyChainException | CryptoInitializationException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepare protocol options.
     * @param state ProfileState
     * @param protocol protocol selected.
     * @return ProtocolOptions
     */
    public ProtocolOptions prepareOptions(ProfileState state, Protocol protocol) {
        // The stored options are overwritten with the default single empty payload first, so
        // loadConfig returns those defaults and any earlier options, proxy settings included, are
        // discarded. loadConfig may also fill an empty server or protocol selection as a side
        // effect.
        this.saveDefaultOptions();
        try {
            state.protocolOptions = this.loadConfig().options;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProtocolOptions options = state.protocolOptions;
        // HTTP_INJECTION and OPENHTTP_PUNCHER get a CONNECT request template, while HTTP_TUNNELING
        // and SSL_TUNNEL get a host name. Other types keep the loaded options. When loadConfig
        // succeeded, the base holds no http_proxy, so each rewritten result has only the payload
        // entry.
        switch (protocol.getType()) {
            case HTTP_INJECTION:
            case OPENHTTP_PUNCHER:
                options = withPayload(options, "CONNECT [host_port] [protocol][crlf][crlf]");
                break;
            case HTTP_TUNNELING:
                options = withPayload(options, "www.google.com");
                break;
            case SSL_TUNNEL:
                options = withPayload(options, "www.google.com");
                break;
        }
        // The result is only returned; nothing here stores it.
        options.setExportDetails(null);
        options.setExported(false);
        return options;
    }

    /**
     * Import configuration.
     * @param is InputStream
     */
    public boolean importConfig(InputStream is) {
        Gson gson = new Gson();
        // results stays null on any read, key or decryption failure, and that null is the single
        // failure check below.
        byte[] results = null;
        CryptoKeyChain keyChain = new CryptoKeyChain();
        Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);

        try {
            // The stream is read to its end, since available() may tell less than the file holds.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            is.close();
            byte[] encData = buffer.toByteArray();
            Entity entity = Entity.create("Xg5k_7PqGYj!Bb8j");
            results = crypto.decrypt(encData, entity);
        } catch (NegativeArraySizeException | KeyChainException | CryptoInitializationException
                 | IOException e) {
            e.printStackTrace();
        }

        if (results == null) {
            Toast.makeText(this.context, R.string.notify_read_error, Toast.LENGTH_SHORT).show();
            return false;
        }

        String result = new String(results, StandardCharsets.UTF_8);
        // Decrypted text that is not valid JSON makes Gson throw JsonSyntaxException, which is not
        // caught here. The file must carry export details, which exportConfig always writes.
        ProtocolOptions options  = gson.fromJson(result, ProtocolOptions.class);
        long expire = options.getExportDetails().getExpire();
        // An expire of 0 means the file never expires. Any other value is read as milliseconds
        // since the epoch and refuses the import once it lies before the current time; for
        // example, an expire of 1000 is long past.
        if (expire != 0) {
            if (new Date(expire).before(new Date())) {
                Toast.makeText(this.context, R.string.notify_config_expired, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // ProfileState.getInstance().server must already be set. The import is allowed only when
        // one of that server's protocols has the same tunnel type; ports are not compared.
        ProfileState profileState = ProfileState.getInstance();
        boolean denied = true;
        for (Protocol allowedProtocol : profileState.server.getProtocol()) {
            if (allowedProtocol.getType() == options.getExportDetails().getProtocol().getType()) {
                denied = false;
                break;
            }
        }

        if (denied) {
            String notice = String.format(this.context.getString(R.string.notify_denied_import_server_tunnel),
                    options.getExportDetails().getProtocol().getType());
            Toast.makeText(this.context, notice, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // Stored options are reset only now, so a refused import keeps the current ones. The
            // options are stored with their export flag and details still set.
            this.saveDefaultOptions();
            // The saved protocol is the one embedded in the file, so the active selection switches
            // to the imported protocol even if another was chosen before.
            this.saveProtocol(options.getExportDetails().getProtocol());
            this.saveOptions(options);
            Toast.makeText(this.context, R.string.notif_im_success, Toast.LENGTH_SHORT).show();
        }

        return true;
    }

}
