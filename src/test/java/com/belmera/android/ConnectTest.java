/*
 * Robolectric tests of connecting. They cover the main screen's switch launching the VPN service
 * with the local proxy, the in-process socket proxy forwarding over plain TCP and TLS, the
 * arguments built for each tunnel program, the external program runner, and the OpenVPN text for
 * each protocol. setUp loads the server data and parses its first server. bundle assembles a
 * ConfigBundle from a protocol type, a local port and name/value option pairs, and args and ovpn
 * run the builders on it. Sockets bind only to loopback, and tearDown stops any local side left in
 * ProfileLoader.
 */
package com.belmera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belmera.android.models.Protocol;
import com.belmera.android.models.ProtocolOptions;
import com.belmera.android.models.Server;
import com.belmera.android.ui.MainActivity;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import app.proxy.tunnel.KeepAliveProcess;
import app.proxy.tunnel.SocketProcess;
import app.tunnel.ConfigBundle;
import app.tunnel.ConfigManager;
import app.tunnel.OpenVpnConfigBuilder;
import app.tunnel.ProfileLoader;
import app.tunnel.ProfileState;
import app.tunnel.ServerDataManager;
import app.tunnel.TunnelArgsBuilder;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.OpenVPNService;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Connect and disconnect from the switch, the local proxy, the tunnel programs'
 * arguments and the OpenVPN configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends TestSupport {

    public Application app;
    public Server server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ServerDataManager manager = new ServerDataManager(app);
        manager.loadServerData(true);
        ConfigManager configManager = new ConfigManager(app);
        // The first parsed server backs every bundle, so the addresses in the expected strings
        // below come from it.
        server = configManager.parseServers(configManager.prefStore.getStringValue("server_data")).get(0);
    }

    @After
    public void tearDown() {
        // localSide is static, so a helper left by one test would still hold its port in the next.
        ProfileLoader.stopLocalSide();
    }

    @Test
    public void switchConnectsWithTheLocalProxyAndDisconnects() throws Exception {
        int port = freePort();
        // The local port preference is written before the activity starts, so the proxy listens on
        // a port found free; the default preferences file is addressed by its name.
        app.getSharedPreferences("com.belmera.android_preferences", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.key_local_port), String.valueOf(port)).commit();
        MainActivity activity = TestSupport.startMain();
        SwitchButton connectionSwitch = activity.findViewById(R.id.connectionSwitch);
        TextView status = activity.findViewById(R.id.vpnStatus);

        connectionSwitch.setChecked(true);
        // The switch only starts LaunchVPN; the test creates it by hand because started activities
        // are merely recorded here.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(LaunchVPN.class, launch).create();
        // the host records the binding's intent too; the start is the one with the profile
        Intent start = shadowOf(app).getNextStartedService();
        while (!start.hasExtra(LaunchVPN.EXTRA_KEY)) {
            start = shadowOf(app).getNextStartedService();
        }
        assertEquals(OpenVPNService.class.getName(), start.getComponent().getClassName());
        // Starting the service command directly drives the connection, and idling the looper
        // delivers the status updates to the screen.
        TestSupport.service.withIntent(start).startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        assertEquals("Connected", status.getText().toString());
        assertTrue(connectionSwitch.isChecked());
        // The first server's protocol is one served by the socket proxy, so loadProfile stored a
        // SocketProcess.
        assertTrue(ProfileLoader.localSide instanceof SocketProcess);
        // The proxy binds on its own thread, hence the polling until the port accepts.
        awaitListening(port);

        connectionSwitch.setChecked(false);
        ShadowLooper.idleMainLooper();
        assertEquals("Disconnected", status.getText().toString());
        assertTrue(!connectionSwitch.isChecked());
        // Turning the switch off reaches the not-connected state, so the listener stops the local
        // side, clears the field and closes the port.
        assertNull(ProfileLoader.localSide);
        assertTrue(!listening(port));
    }

    @Test
    public void profileThatCannotBeBuiltGivesNoProfile() {
        // An empty server_data leaves nothing to build from; loadProfile catches the failure and
        // gives null.
        new ConfigManager(app).prefStore.putValue("server_data", "");
        assertNull(ProfileLoader.loadProfile(app));
    }

    @Test
    public void plainProxySendsThePayloadToTheRemoteProxyAndPipes() throws Exception {
        try (ServerSocket remote = loopbackServer()) {
            int port = freePort();
            // The payload has a front request, a split marker and a CONNECT template filled from
            // the client's request line. [host_port] becomes the host with port 1194, [protocol]
            // becomes HTTP/1.0 and [host] becomes the host alone, while [split] adds no text.
            ConfigBundle config = bundle(Protocol.Tunnel.HTTP_INJECTION, port,
                    "payload", "GET http://front.example/ HTTP/1.1[crlf][crlf][split]CONNECT [host_port] [protocol][crlf]X-Host: [host][crlf][crlf]",
                    "http_proxy", "127.0.0.1:" + remote.getLocalPort());
            SocketProcess process = new SocketProcess(app);
            process.startServer(config);
            // The server socket is bound on the process's thread, so the client connects only
            // after awaitBound sees it bound.
            awaitBound(process);
            try (Socket client = new Socket("127.0.0.1", port)) {
                client.getOutputStream().write("CONNECT us.loopback.example:1194 HTTP/1.0\r\n\r\n".getBytes());
                // The remote proxy must be reached within its ten second accept timeout or the
                // test fails.
                Socket far = remote.accept();
                String expected = "GET http://front.example/ HTTP/1.1\r\n\r\nCONNECT us.loopback.example:1194 HTTP/1.0\r\nX-Host: us.loopback.example\r\n\r\n";
                assertEquals(expected, read(far.getInputStream(), expected.length()));
                // After the payload, data must flow both ways: pong from the far side, then ping
                // from the client.
                assertPipes(client, far);
                far.close();
            } finally {
                process.destroy();
            }
        }
    }

    @Test
    public void proxyWhosePortIsTakenStopsCleanly() throws Exception {
        try (ServerSocket taken = loopbackServer()) {
            SocketProcess process = new SocketProcess(app);
            // The taken port makes binding fail, and the proxy thread must end within five seconds
            // instead of hanging.
            process.startServer(bundle(Protocol.Tunnel.HTTP_INJECTION, taken.getLocalPort()));
            process.thread.join(5000);
            assertFalse(process.thread.isAlive());
            process.destroy();
        }
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void sslProxyAnswersTheClientAndOpensTlsWithSni() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("sni.example").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        try (ServerSocket target = loopbackServer();
             SSLServerSocket tlsProxy = (SSLServerSocket) serverCertificates.sslContext().getServerSocketFactory()
                     .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            int port = freePort();
            // [method] is filled from the client's method, CONNECT here; ssl wraps the connection
            // to the proxy in TLS with sni.example as the server name.
            ConfigBundle config = bundle(Protocol.Tunnel.WEBSOCKET, port,
                    "payload", "[method] [host_port] [protocol][crlf]Upgrade: websocket[crlf][crlf]",
                    "http_proxy", "127.0.0.1:" + tlsProxy.getLocalPort(), "ssl", true, "sni", "sni.example");
            SocketProcess process = new SocketProcess(app);
            process.startServer(config);
            awaitBound(process);
            AtomicReference<String> sni = new AtomicReference<>();
            try (Socket client = new Socket("127.0.0.1", port)) {
                String hostPort = "127.0.0.1:" + target.getLocalPort();
                client.getOutputStream().write(("CONNECT " + hostPort + " HTTP/1.1\r\n\r\n").getBytes());
                SSLSocket far = (SSLSocket) tlsProxy.accept();
                far.startHandshake();
                // The name is kept and asserted after the proxy is destroyed, so a failed check
                // doesn't leave the process running.
                sni.set(((ExtendedSSLSession) far.getSession()).getRequestedServerNames().get(0).toString());
                String expected = "CONNECT " + hostPort + " HTTP/1.1\r\nUpgrade: websocket\r\n\r\n";
                assertEquals(expected, read(far.getInputStream(), expected.length()));
                String ok = "HTTP/1.1 200 OK\r\n\r\n";
                // With ssl on, the client receives a 200 answer from the local proxy itself.
                assertEquals(ok, read(client.getInputStream(), ok.length()));
                assertPipes(client, far);
                far.close();
                // the direct socket to the target is closed once the tunnel goes through the proxy
                try (Socket direct = target.accept()) {
                    direct.setSoTimeout(5000);
                    // -1 means the target saw end of stream with no data; the timeout turns a hang
                    // into a failure.
                    assertEquals(-1, direct.getInputStream().read());
                }
            } finally {
                process.destroy();
            }
            assertTrue(sni.get(), sni.get().contains("sni.example"));
        }
    }

    @Test
    public void tunnelArgumentsForEachProtocolGroup() {
        // pd under the app's files folder is the path the SSL tunnel and slow DNS programs
        // receive.
        String files = app.getFilesDir().getPath() + "/pd";
        // A direct connection runs no program, so its argument list is empty.
        assertArrayEquals(new String[0], args(Protocol.Tunnel.DIRECT_CONNECTION));
        // Credentials before @ in http_proxy become -auth and the rest -proxy, and the payload
        // text is encoded and wrapped in quotes.
        assertArrayEquals(new String[]{"-auth", "user:pass", "-proxy", "proxy.example:3128", "-listen", "127.0.0.1:2323", "-payload", "\"YWJj\""},
                args(Protocol.Tunnel.HTTP_INJECTION, "payload", "abc", "http_proxy", "user:pass@proxy.example:3128"));
        // Here http_proxy is not used: -proxy points at the server's address with port 8080 from
        // the bundle, and the empty payload is still quoted.
        assertArrayEquals(new String[]{"-proxy", "127.0.0.2:8080", "-listen", "127.0.0.1:2323", "-payload", "\"\""},
                args(Protocol.Tunnel.OPENHTTP_PUNCHER, "http_proxy", "proxy.example:3128"));
        // HTTP tunneling passes the payload as -host and the boolean options as the text true and
        // false.
        assertArrayEquals(new String[]{"libhttptunnel.so", "-tunnel", "http://127.0.0.2", "-listen", "127.0.0.1:2323", "-host", "front.example", "-complex-headers", "true", "-simple", "false"},
                args(Protocol.Tunnel.HTTP_TUNNELING, "payload", "front.example", "complex-headers", true, "simple", false));
        assertArrayEquals(new String[]{"libstunnel.so", files}, args(Protocol.Tunnel.SSL_TUNNEL));
        assertArrayEquals(new String[]{"libslowdns.so", "-f", files, "resolver.example"},
                args(Protocol.Tunnel.SLOW_DNS, "payload", "resolver.example"));
        // FAST_DNS and UDP_MODE_1 differ only in the program; both tunnel to port 53 on the
        // server's address.
        assertArrayEquals(new String[]{"libdns.so", "-listen", "127.0.0.1:2323", "-tunnel", "127.0.0.2:53"}, args(Protocol.Tunnel.FAST_DNS));
        assertArrayEquals(new String[]{"libudp.so", "-listen", "127.0.0.1:2323", "-tunnel", "127.0.0.2:53"}, args(Protocol.Tunnel.UDP_MODE_1));
        // a saved option reads back from JSON as a Double
        assertArrayEquals(new String[]{"libdnstt.so", "-dot", "resolver.example:53", "-pubkey",
                        "a8a86a79c1b449728218e19e7fc15e3602cf56766b81f5dc912064c91cd33e41", "dns.us.loopback.example", "127.0.0.1:2323"},
                args(Protocol.Tunnel.DNSTT, "payload", "resolver.example:53", "dnstt_tunnel", 1.0));
    }

    @Test
    public void runnerStartsTheTunnelProgramWithItsArguments() throws Exception {
        String[] args = args(Protocol.Tunnel.FAST_DNS);
        KeepAliveProcess runner = new KeepAliveProcess(app);
        runner.startProcess(args);
        try {
            // the runner drains the program's output; its command line shows the arguments
            String[] given = runner.process.info().arguments().get();
            // The first argument is resolved to a path ending in the program's name, and the rest
            // are passed unchanged.
            assertTrue(given[0], given[0].endsWith("/" + args[0]));
            assertArrayEquals(Arrays.copyOfRange(args, 1, args.length), Arrays.copyOfRange(given, 1, given.length));
            assertTrue(runner.process.isAlive());
        } finally {
            runner.destroy();
        }
        // destroy ends the program, and waitFor confirms it exited within five seconds.
        assertTrue(runner.process.waitFor(5, TimeUnit.SECONDS));
    }

    @Test
    public void runnerKeepsAProgramThatWritesMuchFromBlocking() throws Exception {
        KeepAliveProcess runner = new KeepAliveProcess(app);
        // The shell writes a megabyte to its output; if the runner didn't drain it, the pipe would
        // fill and the program would not exit within the ten second wait.
        runner.startProcess(new String[]{"sh", "-c", "head -c 1000000 /dev/zero"});
        try {
            assertTrue(runner.process.waitFor(10, TimeUnit.SECONDS));
        } finally {
            runner.destroy();
        }
    }

    @Test
    public void openVpnConfigurationForEachProtocolGroup() {
        String direct = ovpn(Protocol.Tunnel.DIRECT_CONNECTION);
        // A direct connection uses TCP to the server's port 1194, with a route to the server
        // through the network gateway so its traffic stays outside the tunnel.
        assertTrue(direct, direct.contains("proto tcp\n") && direct.contains("remote 127.0.0.2 1194\nroute 127.0.0.2 255.255.255.255 net_gateway\n"));
        // The text ends with a ca block, here empty, and a blank line.
        assertTrue(direct.endsWith("<ca>\n</ca>\n\n"));
        // With an HTTP proxy, OpenVPN goes through the local proxy on 2323, and the gateway route
        // goes to the proxy host instead of the server.
        assertTrue(ovpn(Protocol.Tunnel.HTTP_INJECTION, "http_proxy", "user:pass@proxy.example:3128").contains(
                "remote 127.0.0.2 1194\nhttp-proxy 127.0.0.1 2323\nroute proxy.example 255.255.255.255 net_gateway\n"));
        assertTrue(ovpn(Protocol.Tunnel.WEBSOCKET).contains(
                "http-proxy 127.0.0.1 2323\nroute 127.0.0.2 255.255.255.255 net_gateway\n"));
        // HTTP tunneling points remote at the local listener itself.
        assertTrue(ovpn(Protocol.Tunnel.HTTP_TUNNELING).contains("remote 127.0.0.1 2323\nroute 127.0.0.2 255.255.255.255 net_gateway\n"));
        assertTrue(ovpn(Protocol.Tunnel.FAST_DNS).contains("proto udp\n"));
        // DNSTT routes both the server and the resolver host, without its port, outside the
        // tunnel.
        assertTrue(ovpn(Protocol.Tunnel.DNSTT, "payload", "resolver.example:53").contains(
                "remote 127.0.0.1 2323\nroute 127.0.0.2 255.255.255.255 net_gateway\nroute resolver.example 255.255.255.255 net_gateway\n"));
        assertTrue(ovpn(Protocol.Tunnel.SLOW_DNS, "payload", "resolver.example").contains(
                "route resolver.example 255.255.255.255 net_gateway\n"));
    }

    /**
     * The protocol always lists port 8080, and the server is the one parsed in setUp; hostDomain
     * stays false, so the server's IP is used.
     */
    public ConfigBundle bundle(Protocol.Tunnel type, int port, Object... nameValues) {
        ConfigBundle config = new ConfigBundle();
        config.server = server;
        config.protocol = new Protocol();
        config.protocol.setType(type);
        List<Integer> ports = new ArrayList<>();
        ports.add(8080);
        config.protocol.setPort(ports);
        config.options = options(nameValues);
        config.localSettings = new ConfigBundle.LocalSettings();
        config.localSettings.setLocalPort(String.valueOf(port));
        return config;
    }

    public static ProtocolOptions options(Object... nameValues) {
        List<ProtocolOptions.Options> list = new ArrayList<>();
        // Reads the arguments as name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException, and a name that isn't a String throws
        // ClassCastException.
        for (int i = 0; i < nameValues.length; i += 2) {
            ProtocolOptions.Options option = new ProtocolOptions.Options();
            option.setName((String) nameValues[i]);
            option.setValue(nameValues[i + 1]);
            list.add(option);
        }
        ProtocolOptions options = new ProtocolOptions();
        options.setOptionsList(list);
        return options;
    }

    public String[] args(Protocol.Tunnel type, Object... nameValues) {
        return new TunnelArgsBuilder(app, bundle(type, 2323, nameValues)).buildArgs();
    }

    public String ovpn(Protocol.Tunnel type, Object... nameValues) {
        ConfigBundle config = bundle(type, 2323, nameValues);
        // OpenVpnConfigBuilder is given only the context, so the bundle's parts are copied into
        // the shared ProfileState first, which stays changed for later tests.
        ProfileState state = ProfileState.getInstance();
        state.server = config.server;
        state.protocol = config.protocol;
        state.protocolOptions = config.options;
        state.proxySettings = config.localSettings;
        return new String(new OpenVpnConfigBuilder(app).buildConfig(), StandardCharsets.UTF_8);
    }

    public static void assertPipes(Socket client, Socket far) throws IOException {
        far.getOutputStream().write("pong".getBytes());
        far.getOutputStream().flush();
        assertEquals("pong", read(client.getInputStream(), 4));
        OutputStream out = client.getOutputStream();
        out.write("ping".getBytes());
        out.flush();
        assertEquals("ping", read(far.getInputStream(), 4));
    }

    public static String read(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until exactly length bytes arrive or throws at end of stream, so a
        // short reply fails instead of passing in part.
        new DataInputStream(in).readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static ServerSocket loopbackServer() throws IOException {
        // Port 0 picks a free port, binding to loopback keeps tests local, and the ten second
        // timeout makes accept fail instead of hanging.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        socket.setSoTimeout(10000);
        return socket;
    }

    public static int freePort() throws IOException {
        // The port is released on return so the code under test can bind it.
        try (ServerSocket socket = loopbackServer()) {
            return socket.getLocalPort();
        }
    }

    public static boolean listening(int port) {
        // A successful connect means something listens; any IOException, such as a refusal, means
        // nothing does.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void awaitBound(SocketProcess process) throws InterruptedException {
        // Waits about five seconds, in 50 ms steps, for the proxy thread to create and bind its
        // server socket.
        for (int i = 0; i < 100 && (process.serverSocket == null || !process.serverSocket.isBound()); i++) {
            Thread.sleep(50);
        }
        assertTrue(process.serverSocket.isBound());
    }

    public static void awaitListening(int port) throws InterruptedException {
        // The same five second polling, judged by whether a connect succeeds.
        for (int i = 0; i < 100 && !listening(port); i++) {
            Thread.sleep(50);
        }
        assertTrue(listening(port));
    }
}
