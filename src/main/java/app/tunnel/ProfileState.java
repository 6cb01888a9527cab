/*
 * Holds the active server, protocol, protocol options, local proxy settings and tunnel flag in one
 * shared Observable instance. setProtocol and setProtocolOptions also save their value as JSON in
 * SecurePreferences; the other fields are only kept in memory.
 */
package app.tunnel;

import android.content.Context;

import com.google.gson.Gson;
import com.belmera.android.models.Protocol;
import com.belmera.android.models.ProtocolOptions;
import com.belmera.android.models.Server;

import java.util.Observable;

import app.secure.storage.SecurePreferences;

public class ProfileState extends Observable {

    public static ProfileState instance;

    public Server server;
    public Protocol protocol;
    public ProtocolOptions protocolOptions;
    public ConfigBundle.LocalSettings proxySettings;
    public Boolean tunnelEnabled;

    public static ProfileState getInstance() {
        if(instance == null)
            instance = new ProfileState();
        return instance;
    }

    public ProfileState() {
    }

    public void setTunnelEnabled(Boolean enabled) {
        this.tunnelEnabled = enabled;
    }

    public void setProtocol(Context context, Protocol protocol) {
        this.protocol = protocol;
        SecurePreferences securePreferences = new SecurePreferences(context);
        Gson gson = new Gson();
        securePreferences.putValue("conf_protocol", gson.toJson(protocol));
    }

    public void setProtocolOptions(Context context, ProtocolOptions protocolOptions) {
        this.protocolOptions = protocolOptions;
        SecurePreferences securePreferences = new SecurePreferences(context);
        Gson gson = new Gson();
        securePreferences.putValue("conf_protocol_options", gson.toJson(protocolOptions));
    }

    /**
     * setChanged is needed because notifyObservers does nothing unless the changed flag is set;
     * none of the setters notify, so callers invoke this after updating fields.
     */
    public void notifyChanged() {
        setChanged();
        notifyObservers();
    }


}
