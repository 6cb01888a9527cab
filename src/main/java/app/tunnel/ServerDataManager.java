/*
 * Loads the app's server configuration and spreads it into shared state. loadServerData refreshes
 * the stored server data when forced or when the saved application version differs, decrypting an
 * AES block from the assets into SecurePreferences. applyProfile reads a ConfigBundle through
 * ConfigManager and copies its protocol, server, options and local proxy settings into
 * ProfileState. It also saves the server as JSON in an encrypted chamber and the ads flag in plain
 * preferences.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.chamber.java.library.SharedChamber;
import com.chamber.java.library.model.ChamberType;
import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.keychain.KeyChain;
import com.google.gson.Gson;
import com.belmera.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

import app.secure.storage.CryptoKeyChain;
import app.secure.storage.SecurePreferences;
import app.security.SecureRandomProvider;

public class ServerDataManager {

    public Context context;

    public ServerDataManager(Context context){
        this.context = context;
    }

    public void applyProfile() {
        ConfigManager configManager = new ConfigManager(context);

        ConfigBundle bundle = null;
        try {
            bundle = configManager.loadConfig();
        } catch (JSONException e) {
            // Unreadable data leaves ProfileState as it was.
            e.printStackTrace();
            return;
        }

        ProfileState.getInstance().setProtocol(context, bundle.protocol);
        ProfileState.getInstance().server = bundle.server;
        SharedChamber chamber = new SharedChamber.ChamberBuilder(context)
                .setChamberType(ChamberType.KEY_256)
                .enableCrypto(true, true)
                .enableKeyPrefix(true, "tcat")
                .buildChamber();
        Gson gson = new Gson();
        String server = gson.toJson(bundle.server);
        chamber.put("conf_server", server);
        ProfileState.getInstance().setProtocolOptions(context, bundle.options);
        // Unlike protocol and options, the tunnel flag is only set in memory.
        ProfileState.getInstance().tunnelEnabled = bundle.options.isExported();

        SharedPreferences prefs = context.getSharedPreferences(
                "com.belmera.android_preferences", Context.MODE_PRIVATE);
        ConfigBundle.LocalSettings localSettings = new ConfigBundle.LocalSettings();

        // The local port is kept as text and falls back to 2323 when the preference is unset;
        // hostDomain defaults to false.
        localSettings.setLocalPort(prefs.getString(context.getString(R.string.key_local_port), "2323"));
        localSettings.hostDomain = prefs.getBoolean(context.getString(R.string.key_host_domain), false);
        ProfileState.getInstance().proxySettings = localSettings;

        prefs.edit().putBoolean("key_ads_disabled", bundle.serverDataInfo.adsDisabled).apply();


    }

    public void loadServerData(boolean force) {

        String decryptedServerData = "";
        SecurePreferences securePreferences = new SecurePreferences(context);
        String applicationVersion = securePreferences.getStringValue("application_version");

        // Refreshes on a forced call, on first run, or when the saved version string differs from
        // the constant. Since the version is written at the end of every call, a second unforced
        // call does nothing here.
        if(force
                || applicationVersion == null
                || !applicationVersion.equals("3.1.1")
        ) {
            securePreferences.chamber.clearChamber();
            String serverData = "";
            try {
                InputStream is = context.getAssets().open("server_data");
                // If the asset can't be read, the text stays empty, and the decryption below then
                // ends in the catch.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                serverData = new String(buffer);
            } catch (IOException ex) {
            }

            KeyChain keyChain = new CryptoKeyChain();
            AndroidConceal.get().createDefaultCrypto(keyChain);
            try {
                SecureRandom sr = SecureRandomProvider.create();
                // In CBC each plaintext block is the decrypted ciphertext block XORed with the
                // block before it, and the IV takes part only in the first, so a random IV spoils
                // just the first 16 bytes. For a 48-byte result, bytes 16 to 47 are kept.
                byte[] iv = new byte[16];
                sr.nextBytes(iv);
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                SecretKeySpec secretKeySpec = new SecretKeySpec(keyChain.getCipherKey(), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
                byte[] serverDataBytes = cipher.doFinal(Base64.decode(serverData, Base64.DEFAULT));
                // The first block is dropped since a random IV is used for decryption
                byte[] decryptedServerBytes = Arrays.copyOfRange(serverDataBytes, 16, serverDataBytes.length);
                decryptedServerData = new String(decryptedServerBytes);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Stored even when decryption failed, in which case the value is the text the method
            // started with.
            securePreferences.putValue("server_data", decryptedServerData);
        }
        // Saved on every call, including calls that skip the refresh.
        securePreferences.putValue("application_version", "3.1.1");
    }

}
