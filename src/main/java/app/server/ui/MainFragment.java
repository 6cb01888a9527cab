/*
 * Drives the main screen of a tunnel client: it shows the server and protocol held in the shared
 * ProfileState singleton, starts or stops the OpenVPN connection from a switch, and offers a popup
 * menu that resets, shows, edits, imports and exports the protocol configuration. Changes flow
 * through ProfileState: menu actions write to it and call notifyChanged, and update() repaints the
 * server and protocol labels from it. Connection status arrives through the
 * VpnStatus.StateListener callback updateState, which sets the switch and status text and starts
 * or stops a one-second countdown on ConnectionCounter. onResume and onPause must stay paired:
 * resume registers the state listener, binds OpenVPNService to obtain mService and starts a
 * five-second label refresh, and pause undoes all three.
 */
package app.server.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.anggrayudi.storage.SimpleStorageHelper;
import com.appodeal.ads.Appodeal;
import com.codekidlabs.storagechooser.StorageChooser;
import com.kyleduo.switchbutton.SwitchButton;
import com.belmera.android.R;
import com.belmera.android.models.Protocol;
import com.belmera.android.models.ProtocolOptions;
import com.belmera.android.models.Server;
import com.belmera.android.ui.AdsActivity;
import com.belmera.android.ui.SettingsActivity;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import app.dns.SystemDnsProvider;
import app.tunnel.ProfileLoader;
import app.tunnel.ConfigBundle;
import app.tunnel.ConfigManager;
import app.tunnel.ServerDataManager;
import app.tunnel.ConnectionCounter;
import app.tunnel.ProfileState;
import app.util.AppUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;

/**
 * Acts as a ProfileState observer, a popup menu listener and a VPN state listener at once, so one
 * instance receives profile changes, menu clicks and connection states.
 */
public class MainFragment extends Fragment implements Observer, PopupMenu.OnMenuItemClickListener, VpnStatus.StateListener
{
    /**
     * Created with the fragment itself so the storage helper is tied to this fragment; only the
     * config_import menu action uses it.
     */
    public final SimpleStorageHelper filePicker = new SimpleStorageHelper(MainFragment.this);
    public TextView statusText;
    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that constructs the
     * fragment; the label refresh, the countdown and the status poller all run through it.
     */
    public Handler handler = new Handler();
    /**
     * Assigned in onResume but not posted there; a CONNECTED state posts it and any state that
     * falls to the default case removes it.
     */
    public Runnable timerTask;
    /**
     * Replaced with a new Runnable on every onResume; onPause removes whichever instance is
     * current.
     */
    public Runnable updateTextTask;
    /**
     * Written by the export dialog before the export runs; on Android Q and later it is set to the
     * fixed download folder.
     */
    public String exportPath = "";
    /**
     * Set from the repo checkbox and preferences each time the export dialog's positive button is
     * pressed, then passed to exportConfig.
     */
    public String exportRepo = "";
    public SwitchButton connectionSwitch;
    /**
     * Null until onCreateView runs; onMenuItemClick returns false early while it is still null.
     */
    public Context context;
    public TextView serverText;
    public TextView protocolText;
    public TextView timeText;
    /**
     * Null until the binding made in onResume connects and again after a disconnect; the
     * connection switch can only stop the VPN while this is non-null.
     */
    public IOpenVPNServiceInternal mService;
    /**
     * The same instance is bound in onResume and unbound in onPause, which unbindService requires
     * to match the earlier binding.
     */
    public ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
             // Wraps the raw binder in the AIDL proxy so stopVPN can be called on the service.
             mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            mService = null;
        }
    };
    /**
     * Shared singleton; the fragment reads server, protocol, protocolOptions and tunnelEnabled
     * from it and is registered as its observer.
     */
    public ProfileState appState;

    /**
     * Registers as an observer as soon as the fragment is constructed, before any view exists;
     * onDetach removes the registration.
     */
    public MainFragment()
    {
        appState = ProfileState.getInstance();
        appState.addObserver(this);
    }

    /**
     * Anchors the main menu popup to the tapped view; every item click is routed to
     * onMenuItemClick on this fragment.
     */
    public final void showMenu(View view)
    {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.setOnMenuItemClickListener(this);

        popup.inflate(R.menu.main_menu);
        popup.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // Kept in a field because the click listeners and menu handlers below need a Context after
        // this method returns.
        context = view.getContext();

        final ConstraintLayout protocolButton = view.findViewById(R.id.protocolSelectionBtn);
        final ConstraintLayout serverButton = view.findViewById(R.id.serverSelectionBtn);

        serverText = view.findViewById(R.id.currentServer);
        protocolText = view.findViewById(R.id.currentProtocol);

        ImageButton settings = view.findViewById(R.id.settings_icon);
        statusText = view.findViewById(R.id.vpnStatus);
        connectionSwitch = view.findViewById(R.id.connectionSwitch);

        settings.setOnClickListener(this::showMenu);

        // Read once while building the view; if either is null, none of the listeners below are
        // attached and only a warning toast appears.
        final Server server = appState.server;
        final Protocol protocol = appState.protocol;

        if (server != null && protocol != null)
        {
            serverText.setText(server.getName());
            protocolText.setText(protocol.getDisplayName());

            // Show ProtocolFragment on trigger
            protocolButton.setOnClickListener(v -> {
                // Check if Protocol options are exported
                if(appState.protocolOptions.isExported()) {
                    // Exported options lock the protocol, so the protocol picker is not opened
                    // while they are in place.
                    Toast.makeText(context, getString(R.string.notify_cant_change_protocol), Toast.LENGTH_LONG).show();
                } else {
                    ProtocolFragment fragment = new ProtocolFragment();
                    // Replacing fragmentLayout and adding to the back stack lets Back return here;
                    // update() relies on this container to tell whether this fragment is the one
                    // showing.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentLayout, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            // Show ServerListFragment on trigger
            serverButton.setOnClickListener(v -> {
                ServerListFragment fragment = new ServerListFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentLayout, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            });

            // Uses the no-event setter so syncing the initial position does not fire the listener
            // attached next.
            connectionSwitch.setCheckedNoEvent(VpnStatus.isVPNActive());
            // The new switch position is ignored; the action depends only on whether a VPN is
            // active now, so a tap stops an active tunnel and starts one otherwise.
            connectionSwitch.setOnCheckedChangeListener((buttonView, toggledOn) -> {

                if(VpnStatus.isVPNActive()) {
                    if(mService != null) {
                        try {
                           // Passing false asks the bound service to stop the current connection;
                           // nothing happens here if the service is not yet bound.
                           mService.stopVPN(false);
                        } catch (RemoteException e) {
                            VpnStatus.logException(e);
                        }
                    }
                } else {
                    // A null profile makes getUUID() throw NullPointerException, which the catch
                    // below turns into a configuration error toast.
                    VpnProfile vpnProfile = ProfileLoader.loadProfile(context);
                    // LaunchVPN receives the profile UUID as an extra and starts the connection
                    // for that profile.
                    Intent intent = new Intent(context.getApplicationContext(), LaunchVPN.class);

                    try {
                        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vpnProfile.getUUID().toString());
                        intent.setAction(Intent.ACTION_MAIN);
                        context.startActivity(intent);
                    } catch (NullPointerException npe) {
                        Toast.makeText(context, "Error in OpenVPN configuration\nPlease check the OpenVPN configuration settings", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Load the config bundle to show its custom images
            ConfigManager configManager = new ConfigManager(context);

            ConfigBundle bundle;
            try {
                // Get the bundle and load it
                bundle = configManager.loadConfig();

                ImageView appLogo = view.findViewById(R.id.appLogo);
                ImageView bottomImage = view.findViewById(R.id.bottomImage);

                if (!bundle.serverDataInfo.dataLogoImage.isEmpty())
                {
                    // The stored image text holds a prefix and base64 data separated by a comma,
                    // and only the second comma-separated piece is decoded, so a value of the form
                    // header,payload decodes just payload.
                    byte[] decodedString = Base64.decode(bundle.serverDataInfo.dataLogoImage.split(",")[1], Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    appLogo.setImageBitmap(decodedByte);
                }

                // Handled the same way as the logo: it is skipped when empty and otherwise the
                // part after the comma is decoded.
                if (!bundle.serverDataInfo.dataBottomImage.isEmpty())
                {
                    byte[] decodedBottomImage = Base64.decode(bundle.serverDataInfo.dataBottomImage.split(",")[1], Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedBottomImage, 0, decodedBottomImage.length);
                    bottomImage.setImageBitmap(decodedByte);
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }

            // Set the banner view ID
            Appodeal.setBannerViewId(R.id.appodealBannerView);
            timeText = view.findViewById(R.id.currentTime);
            ConstraintLayout timerLayout = view.findViewById(R.id.adsTimerButton);
            // The timer area opens AdsActivity; the NEW_TASK flag starts it in a task of its own.
            timerLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent i = new Intent(getActivity(), AdsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            });

        } else
        {
            // Reached when ProfileState has no server or protocol yet, which leaves the screen
            // without working controls.
            Toast.makeText(context, "Not initialized properly. Please restart the application", Toast.LENGTH_LONG).show();
        }
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Pairs with the addObserver call in the constructor so the singleton stops notifying a
        // detached fragment.
        appState.deleteObserver(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // If context if unavaliable for some reason, skip everything and return
        if(context == null) return false;

        // Returns true when an item was handled, and false for denied actions or unknown items.
        switch (item.getItemId())
        {
            case R.id.exit:
                // when exit was pressed
                requireActivity().finish();
                return true;
            case R.id.reset_config:
            {
                // when "Reset Cofig" was pressed

                Protocol protocol = appState.protocol;
                // Options are rebuilt for the current protocol, saved, and assigned to the state
                // before the tunnel flag is cleared and the state republished. Observers therefore
                // see the reset options.
                ConfigManager configManager = new ConfigManager(context);
                // prepareOptions builds fresh options for the current protocol from the state,
                // discarding any edited or imported values.
                ProtocolOptions options = configManager.prepareOptions(appState, protocol);

                configManager.saveOptions(options);
                appState.protocolOptions = options;
                // Clearing tunnelEnabled unlocks protocol editing and export, since both of those
                // actions refuse while it is true.
                appState.setTunnelEnabled(false);
                appState.notifyChanged();

                Toast.makeText(getContext(), R.string.protocol_reset_notif, Toast.LENGTH_SHORT).show();
                return true;
            }
            // tunnelEnabled marks a loaded tunnel configuration; without it there is no export
            // information to show.
            case R.id.config_info:
                // Show different messages depending on if configuration was imported
                // or if there even is a configuration as well
                if(appState.tunnelEnabled)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.config_information));

                    // Null details leave the message as the not-available text.
                    ProtocolOptions.ExportDetails details = appState.protocolOptions.getExportDetails();
                    String message = getString(R.string.notify_notavailable);

                    if (details != null)
                    {
                        String repo;

                        // A null or empty repo is shown as "All", meaning the export is not
                        // limited to one repo.
                        if (details.getRepo() != null && !details.getRepo().isEmpty())
                        {
                            repo = details.getRepo();
                        } else
                        {
                            repo = "All";
                        }

                        // Fills the text with notes, expiry and repo; an expiry of 0 is what the
                        // export dialog stores when no date was picked, and it is shown as "None".
                        message = String.format(getString(R.string.text_notes_expiration),
                                details.getNotes(), details.getExpire() == 0 ? "None" : AppUtils.formatTime(details.getExpire(), 1), repo);
                    }

                    builder.setMessage(message);
                    builder.setPositiveButton(android.R.string.ok, null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                } else
                {
                    Toast.makeText(context, R.string.notify_notavailable, Toast.LENGTH_SHORT).show();
                    return false;
                }
            // Editing is refused while tunnelEnabled is true, the same lock that blocks export.
            case R.id.protocol_setting:

                // Check if tunnel is enabled
                if(appState.tunnelEnabled) {
                    Toast.makeText(context, R.string.denied_edit_notif, Toast.LENGTH_SHORT).show();
                    return false;
                }

                Protocol protocol = appState.protocol;
                AlertDialog.Builder builder;
                // Only the HTTP, SSL, DNS and WebSocket group below opens an editor; the three
                // types before it just get a toast.
                switch (protocol.getType())
                {
                    // A type without a case falls to default, which shows nothing but still
                    // returns true.
                    case DIRECT_CONNECTION:
                    case FAST_DNS:
                    case UDP_MODE_1:
                        Toast.makeText(getContext(), R.string.no_options_available, Toast.LENGTH_SHORT).show();
                        break;
                    case HTTP_INJECTION:
                    case HTTP_TUNNELING:
                    case OPENHTTP_PUNCHER:
                    case SSL_TUNNEL:
                    case SLOW_DNS:
                    case DNSTT:
                    case WEBSOCKET:
                    {
                        // Captured as final so the OK button lambda can branch on the same type
                        // when it saves.
                        final Protocol.Tunnel type = protocol.getType();
                        View view = LayoutInflater.from(context).inflate(R.layout.dialog_protocol_options, null);

                        // Read before the dialog is shown; these values only fill the fields and
                        // are not edited in place.
                        List<ProtocolOptions.Options> currentOptions = appState.protocolOptions.getOptionsList();

                        builder = new AlertDialog.Builder(context);
                        builder.setView(view);

                        final EditText httpProxy = view.findViewById(R.id.httpProxy);
                        final EditText payload = view.findViewById(R.id.inputText);
                        final CheckBox useProxy = view.findViewById(R.id.useProxy);
                        final CheckBox complexHeaders = view.findViewById(R.id.complexHeaders);
                        final CheckBox complexTunnel = view.findViewById(R.id.complexTunnel);
                        final CheckBox useSystemDns = view.findViewById(R.id.useSystemDns);
                        final CheckBox useSSL = view.findViewById(R.id.useSSL);
                        final Spinner dnsttMethod = view.findViewById(R.id.dnsttMethod);
                        final EditText sslInput = view.findViewById(R.id.inputSSL);
                        final LinearLayout httpTunnelLayout = view.findViewById(R.id.httpTunnelLayout);

                        // Only these three types offer an upstream HTTP proxy, and its text field
                        // appears only while the box is ticked.
                        if(type == Protocol.Tunnel.HTTP_INJECTION || type == Protocol.Tunnel.OPENHTTP_PUNCHER || type == Protocol.Tunnel.WEBSOCKET) {
                            useProxy.setVisibility(View.VISIBLE);

                            useProxy.setOnClickListener(v -> {
                                if(((CheckBox)v).isChecked()) {
                                    httpProxy.setVisibility(View.VISIBLE);
                                } else {
                                    httpProxy.setVisibility(View.GONE);
                                }
                            });

                            // If WebSocket, then only allow the payload and proxy fields
                            if(type == Protocol.Tunnel.WEBSOCKET) {
                                useProxy.setChecked(true);
                                payload.setHint("Payload");
                                useProxy.setVisibility(View.GONE);
                                httpProxy.setVisibility(View.VISIBLE);
                                httpProxy.setHint("Remote Proxy user:pass@ip:port");
                                httpProxy.setText("");
                                useSSL.setVisibility(View.VISIBLE);
                                // For WebSocket the SNI field follows the SSL checkbox.
                                useSSL.setOnClickListener(v -> {
                                    if(((CheckBox)v).isChecked()) {
                                        sslInput.setVisibility(View.VISIBLE);
                                    } else {
                                        sslInput.setVisibility(View.GONE);
                                    }
                                });

                            }
                        }

                        // Extra fields for HTTP Tunneling
                        if(type == Protocol.Tunnel.HTTP_TUNNELING) {
                            httpTunnelLayout.setVisibility(View.VISIBLE);
                        }

                        // Fills the payload with the first system DNS server when ticked;
                        // unticking leaves the text as it is.
                        useSystemDns.setOnClickListener(v -> {
                            if(((CheckBox)v).isChecked()) {
                                payload.setText(new SystemDnsProvider(context).getDnsServers()[0]);
                            }
                        });

                        // Extra fields for SlowDNS
                        if(type == Protocol.Tunnel.SLOW_DNS) {
                            useSystemDns.setVisibility(View.VISIBLE);
                        }

                        if(type == Protocol.Tunnel.DNSTT) {
                            useSystemDns.setVisibility(View.VISIBLE);
                            dnsttMethod.setVisibility(View.VISIBLE);

                            // Replaces the generic listener for DNSTT so the port is appended,
                            // turning a server value s into s:53.
                            useSystemDns.setOnClickListener(v -> {
                                if(((CheckBox)v).isChecked()) {
                                    payload.setText(new SystemDnsProvider(context).getDnsServers()[0] + ":53");
                                }
                            });
                        }

                        // If the current protocol is Websockets or HTTP Injection
                        // Allow the user to view extra payload editor dialog
                        if(type == Protocol.Tunnel.HTTP_INJECTION || type == Protocol.Tunnel.WEBSOCKET || type == Protocol.Tunnel.OPENHTTP_PUNCHER) {
                            // The neutral button opens the payload editor as a separate dialog and
                            // closes this one, so edits here are not saved.
                            builder.setNeutralButton("Editor", (dlg, id) -> {
                                // Show Dialog
                                new PayloadGeneratorFragment().show(getFragmentManager(), null);
                                // Close Dialog
                                dlg.dismiss();
                            });
                        }

                        // Saved options are applied after the type-specific setup above, so a
                        // stored value overrides the defaults set there, for example the blank
                        // WebSocket proxy text. The casts expect String for payload, http_proxy
                        // and sni, Boolean for simple, complex-headers and ssl, and a Number for
                        // dnstt_tunnel; any other stored type throws ClassCastException. The
                        // stored "simple" flag drives the complexTunnel checkbox.
                        for(ProtocolOptions.Options option : currentOptions) {
                            // Options are matched by name, and names not listed here are ignored.
                            if(option.getName().equals("payload")) {
                                payload.setText((String)option.getValue());
                            }

                            if(option.getName().equals("simple")) {
                                complexTunnel.setChecked((boolean) option.getValue());
                            }

                            if(option.getName().equals("complex-headers")) {
                                complexHeaders.setChecked((boolean) option.getValue());
                            }

                            if(option.getName().equals("ssl")) {
                                useSSL.setChecked((boolean) option.getValue());

                                if ((boolean) option.getValue())
                                {
                                    sslInput.setVisibility(View.VISIBLE);
                                }
                            }

                            if(option.getName().equals("http_proxy")) {
                                // A stored proxy ticks the box and reveals the field even though
                                // the box may be hidden, as it is for WebSocket.
                                useProxy.setChecked(true);
                                httpProxy.setVisibility(View.VISIBLE);
                                httpProxy.setText((String) option.getValue());
                            }

                            if(option.getName().equals("dnstt_tunnel")) {
                                // The stored number is the spinner position written by the OK
                                // button below.
                                dnsttMethod.setSelection(((Number) option.getValue()).intValue());
                            }

                            if(option.getName().equals("sni")) {
                                // A stored SNI makes the SNI field visible even if SSL is off.
                                sslInput.setVisibility(View.VISIBLE);
                                sslInput.setText((String)option.getValue());
                            }
                        }

                        // Add the buttons
                        builder.setTitle(R.string.protocol_settings);
                        // Not cancellable, so the dialog only closes through OK, Cancel or the
                        // neutral Editor button.
                        builder.setCancelable(false);
                        // Builds a new options list from the fields alone, so any stored option
                        // this branch does not write is dropped; the payload is always written,
                        // even when empty.
                        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                            ProtocolOptions updatedOptions = new ProtocolOptions();
                            List<ProtocolOptions.Options> optionsList = new ArrayList<>();
                            String payloadText = payload.getText().toString();
                            ProtocolOptions.Options payloadOption = new ProtocolOptions.Options();
                            payloadOption.setName("payload");
                            payloadOption.setValue(payloadText);
                            optionsList.add(payloadOption);

                            if (type == Protocol.Tunnel.HTTP_INJECTION || type == Protocol.Tunnel.WEBSOCKET || type == Protocol.Tunnel.OPENHTTP_PUNCHER)
                            {
                                // If useProxy is checked in the layout, get the HTTP Proxy address
                                // and save it to the received Options list
                                if (useProxy.isChecked())
                                {
                                    String proxyAddr = httpProxy.getText().toString();
                                    ProtocolOptions.Options proxyOption = new ProtocolOptions.Options();
                                    proxyOption.setName("http_proxy");
                                    proxyOption.setValue(proxyAddr);
                                    optionsList.add(proxyOption);
                                }

                                if (type == Protocol.Tunnel.WEBSOCKET)
                                {
                                    // WebSocket always stores both ssl and sni, and sni is stored
                                    // even when blank or when SSL is off.
                                    ProtocolOptions.Options sslOption = new ProtocolOptions.Options();
                                    sslOption.setName("ssl");
                                    sslOption.setValue(useSSL.isChecked());
                                    optionsList.add(sslOption);

                                    ProtocolOptions.Options sni = new ProtocolOptions.Options();
                                    sni.setName("sni");
                                    sni.setValue(sslInput.getText().toString());
                                    optionsList.add(sni);
                                }
                            }

                            if(type == Protocol.Tunnel.DNSTT) {
                                ProtocolOptions.Options dnsttMode = new ProtocolOptions.Options();
                                dnsttMode.setName("dnstt_tunnel");
                                // The spinner position is stored as an int, and the loading loop
                                // reads it back through Number.
                                dnsttMode.setValue(dnsttMethod.getSelectedItemPosition());
                                optionsList.add(dnsttMode);
                            }

                            // HTTP tunneling always writes both flags, true or false; the
                            // complexTunnel checkbox is saved under the name simple.
                            if(type == Protocol.Tunnel.HTTP_TUNNELING) {
                                // Handle callbacks for Complex Headers option
                                if(complexHeaders.isChecked()) {
                                    ProtocolOptions.Options complexHeader = new ProtocolOptions.Options();
                                    complexHeader.setName("complex-headers");
                                    complexHeader.setValue(true);
                                    optionsList.add(complexHeader);
                                } else {
                                    ProtocolOptions.Options complexHeader = new ProtocolOptions.Options();
                                    complexHeader.setName("complex-headers");
                                    complexHeader.setValue(false);
                                    optionsList.add(complexHeader);
                                }

                                // Handle callback for Simple Tunnel option
                                if(complexTunnel.isChecked()) {
                                    ProtocolOptions.Options simpleTunnelOption = new ProtocolOptions.Options();
                                    simpleTunnelOption.setName("simple");
                                    simpleTunnelOption.setValue(true);
                                    optionsList.add(simpleTunnelOption);
                                } else {
                                    ProtocolOptions.Options simpleTunnelOption = new ProtocolOptions.Options();
                                    simpleTunnelOption.setName("simple");
                                    simpleTunnelOption.setValue(false);
                                    optionsList.add(simpleTunnelOption);
                                }
                            }

                            // Set Options and save them into preferences
                            updatedOptions.setOptionsList(optionsList);
                            // Hands the new options to ProfileState with the context; the dialog
                            // does not call notifyChanged itself.
                            appState.setProtocolOptions(context, updatedOptions);
                        });

                        // Cancel keeps the stored options unchanged.
                        builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.cancel());
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        break;
                    }
                    default:
                        break;
                }
                // Returns true for every protocol type, including those that showed only a toast
                // or nothing.
                return true;
            case R.id.settings:
                // Start SettingsActivity
                Intent launchSettingsActivity = new Intent(context, SettingsActivity.class);
                // REORDER_TO_FRONT brings an existing settings activity forward instead of
                // stacking another one.
                launchSettingsActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(launchSettingsActivity);

                return true;
            case R.id.config_import:
            {
                // The picker calls back with a request code and the chosen documents; a Kotlin
                // Function2 returning Unit is satisfied by returning null.
                Function2<Integer, List<? extends DocumentFile>, Unit> cb = (requestCode, files) -> {
                    ConfigManager confMgr = new ConfigManager(context);
                    try {
                        ContentResolver resolver = context.getContentResolver();
                        // Only the first picked file is read. FileNotFoundException is rethrown
                        // unchecked, and the profile is reapplied and republished only when the
                        // import reports success.
                        boolean imported = confMgr.importConfig(resolver.openInputStream(files.get(0).getUri()));

                        if (imported) {
                            // Only after a successful import are the profile applied and observers
                            // notified, which repaints this screen through update().
                            ServerDataManager serverMgr = new ServerDataManager(context);
                            serverMgr.applyProfile();
                            ProfileState.getInstance().notifyChanged();
                        }

                        return null;
                    } catch (FileNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                };
                this.filePicker.setOnFileSelected(cb);
                // Request code 3 matches the callback's request code, and the picker filter is
                // limited to this one MIME type.
                this.filePicker.openFilePicker(3, false, "application/vnd.ms-pki.seccat");
                return true;
            }
            case R.id.config_export:
            {
                // Export is refused while tunnelEnabled is true, the same lock used for protocol
                // editing.
                if(this.appState.tunnelEnabled) {
                    Toast.makeText(context, R.string.denied_export_notif, Toast.LENGTH_SHORT).show();
                    return false;
                }

                View view = LayoutInflater.from(context).inflate(R.layout.dialog_export_options, null);
                final EditText filenameText = view.findViewById(R.id.filename);
                final EditText notesText = view.findViewById(R.id.notes);
                final TextView dateText = view.findViewById(R.id.expirationDate);
                final CheckBox limitRepo = view.findViewById(R.id.limitRepo);
                final Button setDateBtn = view.findViewById(R.id.setDateBtn);
                // Holds the chosen expiry in epoch milliseconds and stays 0 when no date is
                // picked, which the info dialog shows as "None"; a holder is needed because the
                // picker lambdas cannot reassign a local.
                final AtomicLong unixDate = new AtomicLong();

                dateText.setText(R.string.title_no_exp);

                setDateBtn.setOnClickListener(v -> {
                    // One Calendar supplies the pickers' starting values, the minimum date and the
                    // final timestamp.
                    final Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(context, (v1, selectedYear, monthOfYear, dayOfMonth) -> {
                        // Launch Time Picker
                        TimePickerDialog timePicker = new TimePickerDialog(context,
                                (v2, hourOfDay, minuteOfHour) -> {

                                    // Seconds are zeroed, but milliseconds keep the value from
                                    // when the calendar was created.
                                    calendar.set(Calendar.YEAR, selectedYear);
                                    calendar.set(Calendar.MONTH, monthOfYear);
                                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    calendar.set(Calendar.MINUTE, minuteOfHour);
                                    calendar.set(Calendar.SECOND, 0);

                                    // Convert timestamp to a human-readable format
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                    String formattedDate = sdf.format(calendar.getTime());

                                    // Get Unix Timestamp in Milliseconds
                                    unixDate.set(calendar.getTimeInMillis());

                                    // Sets text
                                    dateText.setText(String.format(getString(R.string.export_expiration), formattedDate));
                                }, hour, minute,
                                true); // Use the 24-hour format
                        // Show Time Picker
                        timePicker.show();
                    }, year, month, day);

                    // Disable dates before the current date
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    // The minimum is the current moment, so only today or later can be picked in
                    // the date picker.
                    datePicker.setMinDate(calendar.getTimeInMillis());

                    // Show the Date Picker
                    datePickerDialog.show();
                });

                AlertDialog.Builder exportDialog = new AlertDialog.Builder(context);
                exportDialog.setTitle(getString(R.string.config_export));
                exportDialog.setView(view);
                exportDialog.setPositiveButton(R.string.config_export, (dialog, id) -> {
                    String path;
                    String filename = filenameText.getText().toString();
                    ConfigManager configManager = new ConfigManager(context);
                    // The repo choice below reads the app's default preference file by name.
                    SharedPreferences prefs = context.getSharedPreferences("com.belmera.android_preferences", Context.MODE_PRIVATE);

                    // With the repo limit on, the repo comes from the override preference when
                    // that is enabled. Otherwise, or when the stored key is missing, the fixed
                    // default is used. With the limit off, no repo is set.
                    if (limitRepo.isChecked())
                    {
                        // The override switch decides whether the stored repo key is used at all.
                        if (prefs.getBoolean(getString(R.string.key_override_repo), false))
                        {
                            exportRepo = prefs.getString(getString(R.string.key_repo), "@example_repo");
                        } else
                        {
                            exportRepo = "@example_repo";
                        }
                    } else
                    {
                        exportRepo = "";
                    }

                    // The chooser is built in every case but shown only below Android Q.
                    FragmentActivity activity = getActivity();
                    StorageChooser exportChooser = new StorageChooser.Builder()
                            .withActivity(activity)
                            .withFragmentManager(requireActivity().getFragmentManager())
                            .setType(StorageChooser.DIRECTORY_CHOOSER)
                            .build();

                    // On Android Q and later no folder is chosen: the export goes straight to
                    // /Download, so filename work is reported as /Download/work.cat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // No need to choose the path
                        exportPath = "/Download";
                        configManager.exportConfig(exportPath, filename, notesText.getText().toString(), unixDate.get(), exportRepo);
                        path = String.format(getString(R.string.exported_at), exportPath + "/" + filename + ".cat");
                        Toast.makeText(getContext(), path, Toast.LENGTH_SHORT).show();

                    } else {
                        // The chooser shows the folders, and ExportCallback below exports into
                        // the chosen one using the filename, notes and date holder captured here.
                        exportChooser.show();
                    }

                    // Export into the directory once it is chosen
                    exportChooser.setOnSelectListener(new ExportCallback(MainFragment.this, configManager, filename, notesText, unixDate));
                });

                exportDialog.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    dialog.cancel();
                });
                // The dialog is built and shown in one step, and only its buttons act on the
                // export.
                exportDialog.create().show();
                return true;
            }
        }
        // Unknown menu ids fall through to false so other handlers may process them.
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with onResume. The state listener, the service binding and the time text loop are
        // dropped on every pause and set up again on the next resume.
        VpnStatus.removeStateListener(this);
        // unbindService releases the binding made in onResume on the same activity.
        getActivity().unbindService(mConnection);
        // Stops the five-second label loop; the countdown and any pending status poller are left
        // running.
        handler.removeCallbacks(updateTextTask);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering here delivers connection states to updateState while the fragment is
        // resumed.
        VpnStatus.addStateListener(this);
        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if it is not running; mService is set once
        // onServiceConnected fires.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Reads the singleton again if the field is null, so the label refresh below has state to
        // read.
        if (appState == null)
        {
            appState = ProfileState.getInstance();
        }
        final Server server = appState.server;
        final Protocol protocol = appState.protocol;

        // Refreshes the labels in case the server or protocol changed while another fragment
        // covered this one.
        if (server != null && protocol != null)
        {
            serverText.setText(server.getName());
            protocolText.setText(protocol.getDisplayName());
        }

        // Show the banner view on resume
        Appodeal.show(getActivity(), Appodeal.BANNER_VIEW);

        // Update the time text every 5 seconds
        updateTextTask = new Runnable()
        {
            @Override
            public void run()
            {
                // The text refreshes every 5000 ms while the counter ticks every second, so the
                // shown value can lag by up to five ticks. This loop reposts itself until onPause
                // removes it. A view made without server or protocol has no time text.
                if (timeText != null)
                {
                    timeText.setText(formatDuration(ConnectionCounter.getInstance().connectCount));
                }
                handler.postDelayed(this, 5000);
            }
        };
        // The first run happens right away, so the time text shows without waiting five seconds.
        handler.post(updateTextTask);

        // Count the remaining time down once per second
        timerTask = () -> {
            if(ConnectionCounter.getInstance().connectCount >= 0) {
                ConnectionCounter.getInstance().connectCount--;
            }
            handler.postDelayed(timerTask, 1000);
        };
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // Only ProfileState notifications are handled; the argument is not used.
        if (o instanceof ProfileState)
        {
            final ProfileState state = (ProfileState) o;
            final Server server = state.server;
            final Protocol protocol = state.protocol;
            FragmentActivity activity = getActivity();

            // Labels are written only while this fragment is attached and is the one shown in
            // fragmentLayout, so a notification that arrives while a list or protocol fragment
            // covers it changes nothing.
            if (isAdded() && activity != null && getFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof MainFragment)
            {
                serverText.setText(server.getName());
                protocolText.setText(protocol.getDisplayName());
            }
        }
    }

    @Override
    public void setConnectedVPN(String s)
    {

    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, final ConnectionStatus level, Intent intent)
    {
        try {
            // State callbacks may arrive off the main thread, so all view changes below run
            // through runOnUiThread.
            final Activity activity = getActivity();

            if (isAdded() && activity != null)
            {
                activity.runOnUiThread(() -> {
                    // Compares the state name as a string; each listed state keeps the switch on
                    // and changes only the status text.
                    switch (state)
                    {
                    case "CONNECTED":
                        // A repeated CONNECTED restarts the countdown tick instead of adding one.
                        handler.removeCallbacks(timerTask);
                        handler.post(timerTask);

                        // is Connected
                        connectionSwitch.setCheckedImmediatelyNoEvent(true);
                        statusText.setText(getString(R.string.status_connected));
                        // The poller runs once, 2 * 60 * 1000 = 120000 ms after each CONNECTED
                        // state. A repeated CONNECTED posts another poller.
                        handler.postDelayed(new VpnStatusPoller(MainFragment.this), 2 * 60 * 1000);

                        break;
                    case "VPN_GENERATE_CONFIG":
                        // Preparing connection
                        connectionSwitch.setCheckedImmediatelyNoEvent(true);
                        statusText.setText(getString(R.string.status_preparing));
                        break;
                    case "GET_CONFIG":
                    case "ASSIGN_IP":
                    case "ADD_ROUTES":
                    case "AUTH_PENDING":
                    case "AUTH":
                        // on Authentication
                        connectionSwitch.setCheckedImmediatelyNoEvent(true);
                        statusText.setText(getString(R.string.status_auth));
                        break;
                    case "TCP_CONNECT":
                    case "WAIT":
                        // on connecting
                        connectionSwitch.setCheckedImmediatelyNoEvent(true);
                        statusText.setText(getString(R.string.status_connecting));
                        break;
                    case "NONETWORK":
                        // on waiting for network connectivity
                        connectionSwitch.setCheckedImmediatelyNoEvent(true);
                        statusText.setText(getString(R.string.status_wait));
                        break;
                    case "AUTH_FAILED":
                        // An authentication failure turns the switch off and shows a toast, but
                        // leaves the previous status text.
                        connectionSwitch.setCheckedNoEvent(false);
                        Toast.makeText(context, R.string.status_auth_failed, Toast.LENGTH_LONG).show();
                        break;
                    case "CONNECTRETRY":
                        // Try Connecting..
                        connectionSwitch.setCheckedImmediatelyNoEvent(true);
                        statusText.setText(getString(R.string.status_retry));
                        break;
                    default:
                        // on Disconnected
                        connectionSwitch.setCheckedNoEvent(false);
                        statusText.setText(getString(R.string.status_disconnected));
                        // Removing timerTask stops the countdown, but the value it reached is left
                        // in ConnectionCounter.
                        handler.removeCallbacks(timerTask);
                        break;
                    }
                });
            }
        } catch(Exception ignored) {}
    }

    /**
     * Splits seconds into minutes and seconds, then into hours and days only once the totals reach
     * 60 minutes or 24 hours: 3599 gives 00:59:59, 3661 gives 01:01:01, and 90061 gives 1 days
     * 01:01:01.
     */
    public String formatDuration(int seconds)
    {
        int remainingSeconds = seconds % 60;
        int totalMinutes = seconds / 60;

        if (totalMinutes >= 60)
        {
            int hours = totalMinutes / 60;
            int minutes = totalMinutes % 60;

            if (hours >= 24)
            {
                int days = hours / 24;
                int remainingHours = hours % 24;
                return String.format(Locale.getDefault(), "%d days %02d:%02d:%02d", days, remainingHours, minutes, remainingSeconds);
            } else
            {
                return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, remainingSeconds);
            }
        } else
        {
            // Under an hour the hour field is fixed at 00, so 125 seconds shows as 00:02:05.
            return String.format(Locale.getDefault(), "00:%02d:%02d", totalMinutes, remainingSeconds);
        }
    }
}
