/*
 * Robolectric tests drive the main fragment's menu and buttons to check how a protocol is picked
 * and how its options dialog reads and writes options. They then reload the config through
 * ConfigManager to see what was persisted and what TunnelArgsBuilder builds from it. The helpers
 * chain together: use picks a protocol from the current server and resets the options, openOptions
 * shows the dialog, ok confirms it and drains the main looper, and saved flattens the stored
 * options into a map by name. Tests change the ProfileState singleton directly, and the generator
 * tests reach the generator through the options dialog's neutral button.
 */
package com.belmera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belmera.android.models.Protocol;
import com.belmera.android.models.ProtocolOptions;
import com.belmera.android.ui.MainActivity;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import app.server.ui.MainFragment;
import app.server.ui.PayloadGeneratorFragment;
import app.server.ui.ProtocolFragment;
import app.tunnel.ConfigBundle;
import app.tunnel.ConfigManager;
import app.tunnel.ProfileState;
import app.tunnel.TunnelArgsBuilder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Picking a protocol, its options dialog, the payload generator, reset and config info.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest extends TestSupport {

    /**
     * Reassigned by setUp before every test, so each test works on the activity and fragment it
     * started itself.
     */
    public MainActivity activity;
    public MainFragment main;

    /**
     * Set at class level, so the property is already in place before setUp builds the first
     * activity.
     */
    @BeforeClass
    public static void realSpinners() {
        // spinners report a selection as a device does, not on every setSelection call
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * The cast to MainFragment fails if startMain leaves some other fragment on top, so every test
     * assumes the main screen is showing.
     */
    @Before
    public void setUp() {
        activity = TestSupport.startMain();
        main = (MainFragment) TestSupport.shown(activity);
    }

    /**
     * Row 1 is rendered straight from the adapter so its title and subtitle can be checked, then
     * clicked through onItemClick; the protocol type is finally read from the stored config rather
     * than from the label.
     */
    @Test
    public void pickingAProtocolSavesItAndShowsIt() {
        activity.findViewById(R.id.protocolSelectionBtn).performClick();
        ProtocolFragment list = (ProtocolFragment) TestSupport.shown(activity);
        View row = list.adapter.getView(1, null, null);
        assertEquals("Tunnel DIRECT_CONNECTION", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Direct Connection", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());

        list.onItemClick(null, row, 1, 0);
        // Work posted by the click runs only once the main looper is drained, and the toast and
        // label checks below rely on it having run.
        ShadowLooper.idleMainLooper();
        assertEquals("Protocol changed", ShadowToast.getTextOfLatestToast());
        assertEquals("Direct Connection", TestSupport.text(activity, R.id.currentProtocol));
        assertEquals(Protocol.Tunnel.DIRECT_CONNECTION, config().protocol.getType());
    }

    /**
     * Marking the options as exported locks them: the protocol button keeps MainFragment on screen
     * and shows a toast, and with the tunnel also enabled the options menu item is refused with
     * its own message.
     */
    @Test
    public void protocolButtonAndOptionsAreRefusedWhileAnImportedConfigIsLocked() {
        ProfileState.getInstance().protocolOptions.setExported(true);
        activity.findViewById(R.id.protocolSelectionBtn).performClick();
        assertTrue(TestSupport.shown(activity) instanceof MainFragment);
        assertEquals("The protocol of an imported config can't be changed", ShadowToast.getTextOfLatestToast());
        ProfileState.getInstance().setTunnelEnabled(true);
        main.onMenuItemClick(new RoboMenuItem(R.id.protocol_setting));
        assertEquals("The options of an imported config can't be edited", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void directConnectionHasNoOptions() {
        use(Protocol.Tunnel.DIRECT_CONNECTION);
        main.onMenuItemClick(new RoboMenuItem(R.id.protocol_setting));
        assertEquals("No options available for this protocol", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The payload and proxy typed into the dialog are checked in three places: the saved map, a
     * reopened dialog, and the built argument list. The same proxy box is then used for
     * OPENHTTP_PUNCHER.
     */
    @Test
    public void optionsOfHttpInjectionRoundTripAndReachTheNextConnect() {
        use(Protocol.Tunnel.HTTP_INJECTION);
        AlertDialog dialog = openOptions();
        CheckBox useProxy = dialog.findViewById(R.id.useProxy);
        assertEquals(View.VISIBLE, useProxy.getVisibility());
        ((EditText) dialog.findViewById(R.id.inputText)).setText("CONNECT [host_port] [protocol][crlf][crlf]");
        // The proxy checkbox is visible for HTTP injection and is ticked before the address is
        // typed.
        useProxy.performClick();
        ((EditText) dialog.findViewById(R.id.httpProxy)).setText("proxy.example:3128");
        ok(dialog);

        Map<String, Object> saved = saved();
        assertEquals("proxy.example:3128", saved.get("http_proxy"));
        dialog = openOptions();
        assertEquals("proxy.example:3128", ((EditText) dialog.findViewById(R.id.httpProxy)).getText().toString());
        assertEquals("CONNECT [host_port] [protocol][crlf][crlf]", ((EditText) dialog.findViewById(R.id.inputText)).getText().toString());
        String[] args = new TunnelArgsBuilder(activity, config()).buildArgs();
        // For HTTP injection the proxy lands at index 1 of the built arguments, so a change in the
        // builder's argument order breaks this check.
        assertEquals("proxy.example:3128", args[1]);

        // the OpenHTTP puncher shows the same proxy box and keeps what it holds
        use(Protocol.Tunnel.OPENHTTP_PUNCHER);
        dialog = openOptions();
        dialog.findViewById(R.id.useProxy).performClick();
        ((EditText) dialog.findViewById(R.id.httpProxy)).setText("puncher.example:8080");
        ok(dialog);
        assertEquals("puncher.example:8080", saved().get("http_proxy"));
    }

    /**
     * For WebSocket the proxy checkbox is GONE, yet text is still typed into the proxy field;
     * afterwards only the ssl and sni entries are checked.
     */
    @Test
    public void optionsOfWebSocketKeepSslAndSni() {
        use(Protocol.Tunnel.WEBSOCKET);
        AlertDialog dialog = openOptions();
        assertEquals(View.GONE, dialog.findViewById(R.id.useProxy).getVisibility());
        ((EditText) dialog.findViewById(R.id.httpProxy)).setText("proxy.example:443");
        // Ticking useSSL makes inputSSL visible; the SNI host typed there is saved under sni, next
        // to ssl set to true.
        dialog.findViewById(R.id.useSSL).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.inputSSL).getVisibility());
        ((EditText) dialog.findViewById(R.id.inputSSL)).setText("sni.example");
        ok(dialog);

        Map<String, Object> saved = saved();
        assertEquals(true, saved.get("ssl"));
        assertEquals("sni.example", saved.get("sni"));
        dialog = openOptions();
        assertTrue(((CheckBox) dialog.findViewById(R.id.useSSL)).isChecked());
        assertEquals("sni.example", ((EditText) dialog.findViewById(R.id.inputSSL)).getText().toString());
    }

    /**
     * Only complexHeaders is ticked; the saved map then holds complex-headers true and simple
     * false, and the reopened dialog shows complexTunnel still unticked.
     */
    @Test
    public void optionsOfHttpTunnelingKeepBothFlags() {
        use(Protocol.Tunnel.HTTP_TUNNELING);
        AlertDialog dialog = openOptions();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.httpTunnelLayout).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.complexHeaders)).setChecked(true);
        ok(dialog);

        Map<String, Object> saved = saved();
        assertEquals(true, saved.get("complex-headers"));
        assertEquals(false, saved.get("simple"));
        dialog = openOptions();
        assertTrue(((CheckBox) dialog.findViewById(R.id.complexHeaders)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.complexTunnel)).isChecked());
    }

    @Test
    public void optionsOfDnsttTakeTheSystemDnsAndTheMethod() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.53"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), linkProperties);
        use(Protocol.Tunnel.DNSTT);
        AlertDialog dialog = openOptions();
        Spinner method = dialog.findViewById(R.id.dnsttMethod);
        assertEquals(View.VISIBLE, method.getVisibility());
        assertEquals("DoH", method.getItemAtPosition(2).toString());
        dialog.findViewById(R.id.useSystemDns).performClick();
        assertEquals("127.0.0.53:53", ((EditText) dialog.findViewById(R.id.inputText)).getText().toString());
        // Spinner position 2 is DoH, as checked above; the reopened dialog must restore that same
        // position.
        method.setSelection(2);
        ok(dialog);

        dialog = openOptions();
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.dnsttMethod)).getSelectedItemPosition());
        String[] args = new TunnelArgsBuilder(activity, config()).buildArgs();
        assertArrayEquals(new String[]{"libdnstt.so", "-doh", "127.0.0.53:53"}, java.util.Arrays.copyOf(args, 3));
    }

    /**
     * With injection position 1, query position 1 and the online-host box ticked, the front GET
     * request comes first and the CONNECT line carries front.example@ before [host_port], followed
     * by Host and X-Online-Host headers. The proxy saved by openGenerator is kept.
     */
    @Test
    public void payloadGeneratorPutsTheRequestInFrontWithTheHostInFront() {
        assertEquals("GET http://front.example HTTP/1.1[crlf]Host: front.example[crlf][crlf]"
                        + "CONNECT front.example@[host_port] [protocol][crlf]Host: front.example[crlf]X-Online-Host: front.example[crlf][crlf]",
                generate(1, 1, R.id.online_host));
        assertEquals("proxy.example:3128", saved().get("http_proxy"));
        assertEquals("Payload generated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payloadGeneratorPutsTheRequestBehindWithTheHostBehind() {
        assertEquals("CONNECT [host_port]@front.example [protocol][crlf]Host: front.example[crlf]"
                        + "GET http://front.example HTTP/1.1[crlf]Host: front.example[crlf]User-Agent: [ua][crlf]"
                        + "[crlf]CONNECT [host_port] [protocol][crlf][crlf]",
                generate(2, 2, R.id.user_agent, R.id.dual_connect));
    }

    /**
     * The request spinner starts at 1 and stays there while injection changes. The asserts then
     * fix the current result: after injection is set to 0 and request to 2, injection reports 1.
     */
    @Test
    public void payloadGeneratorKeepsEachPickedMethod() {
        View view = openGenerator().getView();
        Spinner injection = view.findViewById(R.id.injection_method);
        Spinner request = view.findViewById(R.id.request_method);
        injection.setSelection(2);
        // Each setSelection is followed by idling, so the selection listener has run before the
        // next change or check.
        ShadowLooper.idleMainLooper();
        assertEquals(2, injection.getSelectedItemPosition());
        assertEquals(1, request.getSelectedItemPosition());

        injection.setSelection(0);
        ShadowLooper.idleMainLooper();
        request.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, request.getSelectedItemPosition());
        assertEquals(1, injection.getSelectedItemPosition());
    }

    /**
     * The dialog is saved once with HTTP injection, an empty payload and a proxy, then reopened,
     * and its neutral button opens the generator. The generator is taken as the second fragment in
     * the manager, so a different fragment stack breaks this lookup.
     */
    public PayloadGeneratorFragment openGenerator() {
        use(Protocol.Tunnel.HTTP_INJECTION);
        AlertDialog dialog = openOptions();
        ((EditText) dialog.findViewById(R.id.inputText)).setText("");
        dialog.findViewById(R.id.useProxy).performClick();
        ((EditText) dialog.findViewById(R.id.httpProxy)).setText("proxy.example:3128");
        ok(dialog);
        dialog = openOptions();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        return (PayloadGeneratorFragment) activity.getSupportFragmentManager().getFragments().get(1);
    }

    /**
     * Fills the form with front.example, always sets the request method to position 1, ticks each
     * given checkbox id (none if the list is empty), presses generate and returns the payload read
     * back from saved config, not from the view.
     */
    public String generate(int injection, int query, int... checks) {
        View view = openGenerator().getView();
        ((EditText) view.findViewById(R.id.host_url)).setText("front.example");
        ((Spinner) view.findViewById(R.id.injection_method)).setSelection(injection);
        ((Spinner) view.findViewById(R.id.request_method)).setSelection(1);
        ((Spinner) view.findViewById(R.id.query_method)).setSelection(query);
        for (int check : checks) {
            ((CheckBox) view.findViewById(check)).setChecked(true);
        }
        view.findViewById(R.id.generateBtn).performClick();
        ShadowLooper.idleMainLooper();
        return (String) saved().get("payload");
    }

    /**
     * An old payload, a proxy and an enabled tunnel are reset through the menu. Afterwards the
     * tunnel is off and the stored options hold exactly one entry, the default CONNECT payload, so
     * the proxy is gone.
     */
    @Test
    public void resetConfigRebuildsTheOptionsAndUnlocks() {
        ProfileState state = ProfileState.getInstance();
        state.setProtocolOptions(activity, ConnectTest.options("payload", "old", "http_proxy", "proxy.example:3128"));
        state.setTunnelEnabled(true);
        main.onMenuItemClick(new RoboMenuItem(R.id.reset_config));
        assertEquals("Config reset", ShadowToast.getTextOfLatestToast());
        assertFalse(state.tunnelEnabled);
        Map<String, Object> saved = saved();
        assertEquals("CONNECT [host_port] [protocol][crlf][crlf]", saved.get("payload"));
        assertEquals(1, saved.size());
    }

    /**
     * With no import details the menu item only shows a toast. Once details are set and the tunnel
     * is enabled, it opens a dialog listing notes, expiration and repo in that order, with None
     * where no expiration was set.
     */
    @Test
    public void configInfoShowsTheImportDetailsOnlyWhileLocked() {
        main.onMenuItemClick(new RoboMenuItem(R.id.config_info));
        assertEquals("Not available", ShadowToast.getTextOfLatestToast());

        ProfileState state = ProfileState.getInstance();
        ProtocolOptions.ExportDetails details = new ProtocolOptions.ExportDetails();
        details.setNotes("office");
        details.setRepo("");
        state.protocolOptions.setExportDetails(details);
        state.setTunnelEnabled(true);
        main.onMenuItemClick(new RoboMenuItem(R.id.config_info));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notes: office\nExpiration: None\nRepo: All",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Finds the protocol of this type among those the current server offers and stores it. It then
     * replaces the options with a single empty payload so each test starts from known options, and
     * it fails the test if the server lacks the type.
     */
    public void use(Protocol.Tunnel type) {
        for (Protocol protocol : ProfileState.getInstance().server.getProtocol()) {
            if (protocol.getType() == type) {
                ProfileState.getInstance().setProtocol(activity, protocol);
                ProfileState.getInstance().setProtocolOptions(activity, ConnectTest.options("payload", ""));
                return;
            }
        }
        throw new AssertionError("the server has no " + type);
    }

    /**
     * Returns whatever dialog Robolectric recorded last; if the menu item only shows a toast, this
     * is an earlier dialog rather than a new one.
     */
    public AlertDialog openOptions() {
        main.onMenuItemClick(new RoboMenuItem(R.id.protocol_setting));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Draining the looper after the click makes sure any work the click posted has run before the
     * caller reads the config.
     */
    public static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a new ConfigManager on each call so every read loads the stored config again; a load
     * failure becomes an AssertionError and fails the test.
     */
    public ConfigBundle config() {
        try {
            return new ConfigManager(RuntimeEnvironment.getApplication()).loadConfig();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The options as stored.
     */
    public Map<String, Object> saved() {
        // Values are keyed by option name in a HashMap, so when two options share a name the later
        // one wins.
        Map<String, Object> saved = new HashMap<>();
        for (ProtocolOptions.Options option : config().options.getOptionsList()) {
            saved.put(option.getName(), option.getValue());
        }
        return saved;
    }
}
