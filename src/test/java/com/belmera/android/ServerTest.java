/*
 * Robolectric tests that drive the main screen's server list the way a user does: open it with the
 * selection button, tap a row to open ServerDetailDialog, press connect, then check ProfileState
 * and the main screen's texts. The refresh and update-check tests run the fragment's own tasks
 * against an HTTPS MockWebServer on 127.0.0.1. They swap each task's client for one that sends
 * every host to that server and trusts only its generated certificate. serverData builds that
 * server's encrypted answers from the data already stored on the device. serve creates
 * updateServer and certificate, and client reads both, so serve must run before client; tearDown
 * shuts the server down.
 */
package com.belmera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belmera.android.models.Protocol;
import com.belmera.android.models.Server;
import com.belmera.android.ui.MainActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;

import app.secure.storage.CryptoKeyChain;
import app.server.ui.ServerDetailDialog;
import app.server.ui.ServerListFragment;
import app.tunnel.ConfigManager;
import app.tunnel.ProfileState;
import app.tunnel.ServerDataManager;
import app.ui.adapter.ServerAdapter;
import app.util.AppUtils;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The server list, its detail sheet, and the server data's refresh, update check, info
 * and reset, with the update server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerTest extends TestSupport {

    /**
     * The application under test, set again for every test after the static reset.
     */
    public Application app;
    /**
     * Created on the first serve call only, so it stays null in tests that never serve.
     */
    public MockWebServer updateServer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // no update check on opening the list unless a test starts one
        app.getSharedPreferences("com.belmera.android_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.key_override_repo), true).commit();
    }

    @After
    public void tearDown() throws IOException {
        // Tests that never call serve leave updateServer null, so the null check is needed.
        if (updateServer != null) {
            updateServer.shutdown();
        }
    }

    /**
     * Clicks the selection button and returns the fragment that is then in fragmentLayout; the
     * cast throws if anything other than the list is shown.
     */
    public ServerListFragment openList(MainActivity activity) {
        activity.findViewById(R.id.serverSelectionBtn).performClick();
        return (ServerListFragment) TestSupport.shown(activity);
    }

    @Test
    public void listShowsEachServerWithFlagNameAndDomain() {
        ServerListFragment list = openList(TestSupport.startMain());
        ListView listView = list.getView().findViewById(R.id.listView);
        // The bundled server data holds three servers; position 1 is the German one.
        assertEquals(3, listView.getAdapter().getCount());
        View row = list.serverAdapter.getView(1, null, listView);
        assertEquals("Loopback DE", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("de.loopback.example", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        ImageView flag = row.findViewById(R.id.img);
        // The flag code "de" is expected to resolve to the flag_de drawable, which the shadow
        // reports as the drawable's source resource.
        assertEquals(R.drawable.flag_de, shadowOf(flag.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void probeShowsOnlineForAListeningPortAndOfflineForAClosedOne() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback gives the probe of the
        // first server a port that accepts connections.
        try (ServerSocket listening = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            List<Server> servers = new ArrayList<>();
            servers.add(server(listening.getLocalPort()));
            // closedPort returns a port whose socket is already closed, so a connection to it is
            // refused and the probe reports OFFLINE.
            servers.add(server(closedPort()));
            ServerAdapter adapter = new ServerAdapter(app, servers);
            // textView3 is the status text, which stays empty until a probe result arrives; the
            // loop below tests exactly that emptiness.
            TextView online = adapter.getView(0, null, null).findViewById(R.id.textView3);
            TextView offline = adapter.getView(1, null, null).findViewById(R.id.textView3);
            // the probes run on their own threads and report on the main looper
            for (int i = 0; i < 100 && (online.getText().length() == 0 || offline.getText().length() == 0); i++) {
                // At most 100 rounds of 50 ms, so both probes get about 5 s before the assertions
                // run.
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("ONLINE", online.getText().toString());
            assertEquals("OFFLINE", offline.getText().toString());
        }
    }

    @Test
    public void connectFromTheDetailSheetKeepsAProtocolTheServerHas() {
        MainActivity activity = TestSupport.startMain();
        ServerListFragment list = openList(activity);
        // Position 2 is "Loopback JP", which offers HTTP Injection, so the protocol already
        // selected survives the connect.
        connect(activity, list, 2);
        assertEquals("Loopback JP", ProfileState.getInstance().server.getName());
        assertEquals(Protocol.Tunnel.HTTP_INJECTION, ProfileState.getInstance().protocol.getType());
        // Popping the list returns to the main screen, whose labels are then read from the new
        // profile.
        activity.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();
        assertEquals("Loopback JP", TestSupport.text(activity, R.id.currentServer));
        assertEquals("HTTP Injection", TestSupport.text(activity, R.id.currentProtocol));
    }

    @Test
    public void connectFromTheDetailSheetResetsAProtocolTheServerLacks() {
        MainActivity activity = TestSupport.startMain();
        // Position 1, "Loopback DE", does not offer the selected protocol, so the connect replaces
        // it with Direct Connection.
        connect(activity, openList(activity), 1);
        assertEquals(Protocol.Tunnel.DIRECT_CONNECTION, ProfileState.getInstance().protocol.getType());
        activity.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();
        assertEquals("Loopback DE", TestSupport.text(activity, R.id.currentServer));
        assertEquals("Direct Connection", TestSupport.text(activity, R.id.currentProtocol));
    }

    @Test
    public void connectResetsToTheServersFirstProtocolWithItsPreparedOptions() throws Exception {
        MainActivity activity = TestSupport.startMain();
        ConfigManager store = new ConfigManager(app);
        // Index 1 of the stored data is a real bundled server. Its protocols are replaced with the
        // single one from server(8080), retyped to HTTP Tunneling, so that becomes its first and
        // only protocol.
        Server tunnelOnly = store.parseServers(store.prefStore.getStringValue("server_data")).get(1);
        tunnelOnly.setProtocol(server(8080).getProtocol());
        tunnelOnly.getProtocol().get(0).setType(Protocol.Tunnel.HTTP_TUNNELING);
        new ServerDetailDialog(tunnelOnly).show(activity.getSupportFragmentManager(), null);
        ShadowLooper.idleMainLooper();
        // Index 0 is the main screen's fragment, so the dialog added after it is at index 1.
        ServerDetailDialog sheet = (ServerDetailDialog) activity.getSupportFragmentManager().getFragments().get(1);
        sheet.getView().findViewById(R.id.connectBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Protocol.Tunnel.HTTP_TUNNELING, ProfileState.getInstance().protocol.getType());
        assertEquals("www.google.com", ProfileState.getInstance().protocolOptions.getOptionsList().get(0).getValue());
        assertTrue(store.prefStore.getStringValue("conf_protocol_options").contains("www.google.com"));
    }

    @Test
    public void detailSheetComesBackWhenTheActivityIsRecreated() {
        TestSupport.startMain();
        // The click handler is called directly with null parent and view; only the position (2,
        // "Loopback JP") is used.
        openList(TestSupport.controller.get()).onItemClick(null, null, 2, 0);
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity, and the restored fragment manager must
        // bring the dialog back. Its index may change, hence the search by type below.
        MainActivity activity = TestSupport.controller.recreate().get();
        ShadowLooper.idleMainLooper();
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ServerDetailDialog) {
                assertEquals("Loopback JP", ((TextView) fragment.getView().findViewById(R.id.dialogTitle)).getText().toString());
                return;
            }
        }
        throw new AssertionError("no detail sheet after the recreation");
    }

    @Test
    public void startWithUnreadableServerDataAsksForARestart() {
        // Loads the bundled data first and then overwrites it with "{}", which has no server list,
        // so the app starts on data it cannot read.
        new ServerDataManager(app).loadServerData(false);
        new ConfigManager(app).prefStore.putValue("server_data", "{}");
        TestSupport.startMain();
        assertEquals("Not initialized properly. Please restart the application", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the detail sheet for one row and checks that its title matches the adapter's server at
     * that position. Then it presses connect and expects the "Server changed" toast. The looper is
     * idled after each click because showing the dialog and handling the press are both posted to
     * the main thread.
     */
    public void connect(MainActivity activity, ServerListFragment list, int position) {
        list.onItemClick(null, null, position, 0);
        ShadowLooper.idleMainLooper();
        ServerDetailDialog sheet = (ServerDetailDialog) activity.getSupportFragmentManager().getFragments().get(1);
        assertEquals(list.serverAdapter.servers.get(position).getName(),
                ((TextView) sheet.getView().findViewById(R.id.dialogTitle)).getText().toString());
        sheet.getView().findViewById(R.id.connectBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Server changed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The three answers in turn: a 404 gives the error toast, a release timestamp equal to the
     * bundled 1765000000 counts as not newer, and 1765000100 (100 s later) is stored.
     */
    @Test
    public void refreshStoresNewerDataOnly() throws Exception {
        MainActivity activity = TestSupport.startMain();
        ServerListFragment list = openList(activity);
        assertEquals("Error fetching the server data", refresh(list, null));
        assertEquals("The server data is already up to date", refresh(list, serverData(1765000000, "Loopback Old")));
        assertEquals("Server data updated", refresh(list, serverData(1765000100, "Loopback New")));
        // After storing new data the activity finishes itself, so the app starts again on that
        // data.
        assertTrue(activity.isFinishing());
        ConfigManager store = new ConfigManager(app);
        assertEquals("Loopback New", store.parseServers(store.prefStore.getStringValue("server_data")).get(0).getName());
    }

    @Test
    public void refreshWithoutNetworkSaysSo() {
        ServerListFragment list = openList(TestSupport.startMain());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network reported, the refresh menu item stops at the toast and sends no
        // request.
        shadowOf(cm).setActiveNetworkInfo(null);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckFetchesNewerData() throws Exception {
        ServerListFragment list = openList(TestSupport.startMain());
        // The release timestamp 1765000100 is newer than the stored 1765000000, so the check
        // announces an update and starts it.
        serve(serverData(1765000100, "Loopback New"), serverData(1765000100, "Loopback New"));
        ServerListFragment.UpdateCheckTask check = list.new UpdateCheckTask();
        check.client = client();
        // the update the check starts has its own client: its proxy is a closed port here, so no
        // request leaves this machine
        ProxySelector system = ProxySelector.getDefault();
        // The system default selector now points every proxied request at a closed port on
        // loopback, so the started update fails to connect and shows the error toast.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), closedPort())));
        try {
            // get() blocks until the background part finishes; idling afterwards delivers the
            // result posted to the main thread.
            check.execute(new String[]{"https://updates.example/@example-user/check"}).get();
            ShadowLooper.idleMainLooper();
            assertEquals("/@example-user/check", updateServer.takeRequest().getPath());
            assertTrue(ShadowToast.showedToast("New server update is available. Updating..."));
            // The update runs on its own thread, so the error toast is awaited for up to about 5 s
            // (100 × 50 ms).
            for (int i = 0; i < 100 && !ShadowToast.showedToast("Error fetching the server data"); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(ShadowToast.showedToast("Error fetching the server data"));
        } finally {
            // Restored in finally because the default ProxySelector is JVM-wide and would
            // otherwise reach later tests.
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void updateCheckAnsweredAfterTheListIsLeftDoesNothing() throws Exception {
        MainActivity activity = TestSupport.startMain();
        ServerListFragment list = openList(activity);
        serve(serverData(1765000100, "Loopback New"));
        ServerListFragment.UpdateCheckTask check = list.new UpdateCheckTask();
        check.client = client();
        // The list is left before the check runs. The request is still made (count 1), but no
        // update toast may follow once the fragment is gone.
        activity.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();
        check.execute(new String[]{"https://updates.example/@example-user/check"}).get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, updateServer.getRequestCount());
        assertFalse(ShadowToast.showedToast("New server update is available. Updating..."));
    }

    @Test
    public void infoDialogShowsTheDataVersionReleaseAndInformation() {
        ServerListFragment list = openList(TestSupport.startMain());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The expected release date comes from the same AppUtils.formatTime call on the bundled
        // timestamp, so the assertion does not depend on the date format or zone the host uses.
        assertEquals("Version: 1.0\nReleased: " + AppUtils.formatTime(1765000000L, 1000)
                + "\nBundled server list: loopback servers for trying the app on this machine.", message);
    }

    @Test
    public void resetReloadsTheBundledData() {
        MainActivity activity = TestSupport.startMain();
        ServerListFragment list = openList(activity);
        ConfigManager store = new ConfigManager(app);
        String bundled = store.prefStore.getStringValue("server_data");
        // "{}" replaces the stored data so that the reset has to write the bundled copy back; the
        // equality below then compares it with the copy saved before.
        store.prefStore.putValue("server_data", "{}");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reset));
        assertEquals(bundled, store.prefStore.getStringValue("server_data"));
        // Without this check, two empty values would also pass the equality above.
        assertNotEquals("", bundled);
        assertTrue(activity.isFinishing());
    }

    /**
     * Queues one answer (a null body gives a 404) and runs ServerUpdateTask with the test client,
     * blocking until it finishes. It then idles so the toast is shown, checks the requested path
     * and returns the latest toast text. takeRequest blocks until the request has arrived.
     */
    public String refresh(ServerListFragment list, String body) throws Exception {
        serve(body);
        ServerListFragment.ServerUpdateTask update = list.new ServerUpdateTask();
        update.client = client();
        update.execute(new String[]{"https://updates.example/@example-user"}).get();
        ShadowLooper.idleMainLooper();
        assertEquals("/@example-user", updateServer.takeRequest().getPath());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The update server's answer: Base64 of the IV, then the data encrypted with the app's key.
     */
    public static String serverData(int releaseTimestamp, String firstServerName) throws Exception {
        // Starts from the stored data, so everything except the release timestamp and the first
        // server's name matches what the app already holds.
        ConfigManager store = new ConfigManager(RuntimeEnvironment.getApplication());
        JSONObject data = new JSONObject(store.prefStore.getStringValue("server_data"));
        data.put("release_timestamp", releaseTimestamp);
        data.getJSONArray("servers").getJSONObject(0).put("name", firstServerName);
        byte[] iv = new byte[16];
        // A fresh random IV for each answer. It travels in the first 16 bytes of the output, where
        // the app can read it back.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new CryptoKeyChain().getCipherKey(), "AES"), new IvParameterSpec(iv));
        // PKCS5 padding always adds 1 to 16 bytes. For example, 100 bytes of JSON become 112 bytes
        // of ciphertext, 128 bytes with the IV, and 172 Base64 characters.
        byte[] sealed = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[16 + sealed.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(sealed, 0, out, 16, sealed.length);
        // NO_WRAP keeps the Base64 on one line, with no line breaks inside the body.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Set by the first serve call and read by client, which would throw if called before serve.
     */
    public HandshakeCertificates serverCertificates;
    public HeldCertificate certificate;

    /**
     * The update server on 127.0.0.1, answering each body in turn (404 for null).
     */
    public void serve(String... bodies) throws IOException {
        // Created once per test. Later calls only queue more answers on the same server and
        // certificate.
        if (updateServer == null) {
            // The subject alternative name matches the host in the URLs the tests pass, so the
            // client's hostname check passes.
            certificate = new HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build();
            serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
            updateServer = new MockWebServer();
            updateServer.useHttps(serverCertificates.sslSocketFactory(), false);
            // Port 0 gives a free port, which client reads back with getPort.
            updateServer.start(InetAddress.getByName("127.0.0.1"), 0);
        }
        for (String body : bodies) {
            // MockWebServer answers queued responses in order, one per request.
            updateServer.enqueue(body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body));
        }
    }

    /**
     * A client that resolves the update host to this machine, reaches the update server's port and
     * trusts its certificate.
     */
    public OkHttpClient client() throws IOException {
        // Trusts only the certificate serve generated, so the handshake succeeds against
        // updateServer alone.
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        int port = updateServer.getPort();
        SocketFactory toUpdateServer = new SocketFactory() {
            @Override
            public Socket createSocket() {
                return new Socket() {
                    @Override
                    public void connect(SocketAddress endpoint, int timeout) throws IOException {
                        super.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), timeout);
                    }
                };
            }

            // Only the no-argument createSocket is given real behaviour; these overloads throw if
            // anything calls them.
            @Override
            public Socket createSocket(String host, int p) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Socket createSocket(String host, int p, InetAddress localHost, int localPort) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Socket createSocket(InetAddress host, int p) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Socket createSocket(InetAddress host, int p, InetAddress localHost, int localPort) {
                throw new UnsupportedOperationException();
            }
        };
        return new OkHttpClient.Builder()
                .dns(host -> Collections.singletonList(InetAddress.getByName("127.0.0.1")))
                .socketFactory(toUpdateServer)
                .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager())
                .build();
    }

    /**
     * Binds a free loopback port and closes it at once, returning a number on which nothing
     * listens any more.
     */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    public static Server server(int port) {
        Server server = new Server();
        server.setName("Probe");
        server.setDomain("probe.example");
        server.setFlag("us");
        server.setIp("127.0.0.1");
        Protocol protocol = new Protocol();
        protocol.setType(Protocol.Tunnel.DIRECT_CONNECTION);
        protocol.setPort(Collections.singletonList(port));
        server.setProtocol(Collections.singletonList(protocol));
        return server;
    }
}
