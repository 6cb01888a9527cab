/*
 * Shows the stored server list and keeps it current from a remote repository. When the view is
 * created, the list is parsed from the "server_data" preference. If the network is up, and either
 * the default repository is in use or auto-update is on for an overridden one, UpdateCheckTask
 * fetches a check payload and starts ServerUpdateTask when that payload has a newer release
 * timestamp. The refresh menu item starts ServerUpdateTask directly. Both tasks Base64-decode and
 * AES-decrypt the response with the keychain's key and compare release timestamps through
 * ConfigManager. ServerUpdateTask then stores newer data, opens AdsActivity and reapplies the
 * profile.
 */
package app.server.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;

import com.appodeal.ads.Appodeal;
import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.keychain.KeyChain;
import com.belmera.android.R;
import com.belmera.android.models.Server;
import com.belmera.android.ui.AdsActivity;
import com.belmera.android.ui.MainActivity;

import app.secure.storage.CryptoKeyChain;
import app.security.SecureRandomProvider;
import app.text.TextUtil;
import app.tunnel.ConfigBundle;
import app.tunnel.ConfigManager;
import app.tunnel.ServerDataManager;
import app.ui.adapter.ServerAdapter;
import app.util.AppUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

public class ServerListFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Backs the ListView; onItemClick indexes its servers list directly by row position.
     */
    public ServerAdapter serverAdapter;
    /**
     * Assigned in onCreateView before any task is started; UpdateCheckTask reads it again in
     * onPostExecute.
     */
    public ConfigManager serverStore;
    /**
     * The view's context, captured in onCreateView; used for preferences, network checks and
     * launching AdsActivity.
     */
    public Context appContext;

    @Override
    public void onCreateOptionsMenu(@NotNull Menu menu, MenuInflater menuInflater) {
        // Removes items already in the menu, so it holds only refresh_menu's items plus whatever
        // the superclass adds.
        menu.clear();
        menuInflater.inflate(R.menu.refresh_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_server, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ListView listView = rootView.findViewById(R.id.listView);
        appContext = rootView.getContext();
        serverStore = new ConfigManager(rootView.getContext());
        List<Server> servers = null;
        try {
            // If parsing throws JSONException, servers stays null and the adapter is built with
            // null.
            servers = serverStore.parseServers(serverStore.prefStore.getStringValue("server_data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.serverAdapter = new ServerAdapter(rootView.getContext(), servers);
        listView.setAdapter(this.serverAdapter);
        listView.setOnItemClickListener(this);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        setHasOptionsMenu(true);
        toolbar.setTitle(R.string.server_fragment_toolbar_title);
        toolbar.setTitleTextAppearance(rootView.getContext(), R.style.MontserratBoldTextAppearance);
        toolbar.setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
        // onOptionsItemSelected and UpdateCheckTask read the same preference file; the key names
        // come from string resources.
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("com.belmera.android_preferences", Context.MODE_PRIVATE);
        boolean overrideRepo = sharedPreferences.getBoolean(getString(R.string.key_override_repo), false);
        // With the default repository (overrideRepo false), a check runs whenever the network is
        // up. With an overridden repository, it runs only if auto-update is also on. Offline,
        // nothing runs.
        if ((!overrideRepo || sharedPreferences.getBoolean(getString(R.string.key_repo_auto_update), false)) && AppUtils.isNetworkAvailable(appContext)) {
            if (!overrideRepo) {
                new UpdateCheckTask().execute(new String[]{"https://updates.example/@example-user/check"});
            } else {
                // The stored repository value, or the same default when the key is absent, goes
                // between the fixed base and "/check"; an invalid result skips the check without
                // any message.
                String url = TextUtil.concat("https://updates.example/", sharedPreferences.getString(getString(R.string.key_repo), "@example-user"), "/check");
                if (URLUtil.isValidUrl(url)) {
                    new UpdateCheckTask().execute(new String[]{url});
                }
            }
        }
        // Registers the banner view id on each view creation; onResume shows the banner.
        Appodeal.setBannerViewId(R.id.appodealBannerView);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Assumes the adapter's list matches the ListView rows one to one.
        Server server = this.serverAdapter.servers.get(position);
        new ServerDetailDialog(server).show(getFragmentManager(), null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_refresh) {
            if (!AppUtils.isNetworkAvailable(appContext)) {
                Toast.makeText(getContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                // Offline, only a toast is shown and no task starts.
                return false;
            }
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("com.belmera.android_preferences", Context.MODE_PRIVATE);
            if (!sharedPreferences.getBoolean(getString(R.string.key_override_repo), false)) {
                new ServerUpdateTask().execute(new String[]{"https://updates.example/@example-user"});
            } else {
                // Uses TextUtil.join with no "/check" suffix. An invalid URL starts nothing, yet
                // the method still returns true.
                String url = TextUtil.join("https://updates.example/", sharedPreferences.getString(getString(R.string.key_repo), "@example-user"));
                if (URLUtil.isValidUrl(url)) {
                    new ServerUpdateTask().execute(new String[]{url});
                }
            }
            return true;
        } else if (itemId == R.id.menu_info) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.appContext);
            builder.setTitle(getString(R.string.update_information));
            String message;
            try {
                // If loadConfig throws JSONException, the dialog shows "Not Available" instead.
                ConfigBundle.ServerDataInfo serverDataInfo = serverStore.loadConfig().serverDataInfo;
                message = String.format(Locale.getDefault(), getString(R.string.update_info_format), serverDataInfo.serverDataVersion, AppUtils.formatTime(serverDataInfo.releaseTimestamp, 1000), serverDataInfo.dataInformation);
            } catch (JSONException e) {
                e.printStackTrace();
                message = "Not Available";
            }
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
            return true;
        } else if (itemId == R.id.menu_reset) {
            ServerDataManager serverDataManager = new ServerDataManager(getContext());
            // Reloads server data with the flag set to true, then reapplies the profile before the
            // activity is closed. After finish(), control falls through to
            // super.onOptionsItemSelected rather than returning true.
            serverDataManager.loadServerData(true);
            serverDataManager.applyProfile();
            Toast.makeText(getContext(), "Server Data Reset. Please restart the application", Toast.LENGTH_LONG).show();
            requireActivity().finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shown on every resume, using the view id registered in onCreateView.
        Appodeal.show(getActivity(), Appodeal.BANNER_VIEW);
    }

    @SuppressWarnings("unchecked")
    @SuppressLint({"StaticFieldLeak"})
    public class ServerUpdateTask extends AsyncTask {
        public OkHttpClient client = new OkHttpClient();
        // Created in onPreExecute on the UI thread before doInBackground runs, and dismissed in
        // onPostExecute.
        public ProgressDialog progressDialog;

        @Override
        public Object doInBackground(Object[] params) {
            String[] urls = (String[]) params;
            try {
                // Any exception or non-successful status gives null, which onPostExecute reports
                // as a fetch error. On success, the body is read whole with string().
                Response response = this.client.newCall(new Request.Builder().url(urls[0]).build()).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();
                return null;
            } catch (Exception ignored) {
                return null;
            }
        }

        @Override
        public void onPostExecute(Object obj) {
            String serverData = (String) obj;
            boolean updated = false;
            try {
                super.onPostExecute(serverData);
            } catch (Exception e) {
                // If the superclass call throws, the method returns before the dialog is
                // dismissed.
                return;
            }
            Context context = ServerListFragment.this.getContext();
            if (context != null) {
                if (serverData == null) {
                    Toast.makeText(context, R.string.error_fetching, Toast.LENGTH_SHORT).show();
                } else {
                    KeyChain keyChain = new CryptoKeyChain();
                    AndroidConceal.get().createDefaultCrypto(keyChain);
                    try {
                        SecureRandom random = SecureRandomProvider.create();
                        // 16 bytes is the AES block size, which IvParameterSpec needs for CBC.
                        byte[] ivBytes = new byte[16];
                        random.nextBytes(ivBytes);
                        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
                        SecretKeySpec secretKeySpec = new SecretKeySpec(keyChain.getCipherKey(), "AES");
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                        // A malformed Base64 string, a wrong key or bad padding raises an
                        // exception, which falls to the catch below.
                        byte[] plain = cipher.doFinal(Base64.decode(serverData, Base64.DEFAULT));
                        // the random IV only garbles the first block, which is skipped
                        serverData = new String(Arrays.copyOfRange(plain, 16, plain.length));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An empty string is passed to parseServerData. If that throws
                        // JSONException, updated stays false and the failure toast is shown.
                        serverData = "";
                    }
                    ConfigManager configManager = new ConfigManager(ServerListFragment.this.getContext());
                    try {
                        ConfigBundle.ServerDataInfo newInfo = configManager.parseServerData(serverData);
                        ConfigBundle currentConfig = configManager.loadConfig();
                        // Only a strictly newer releaseTimestamp replaces the stored
                        // "server_data". For example, stored 100 and fetched 100 give
                        // update_failure, while fetched 101 stores the data and finishes the
                        // activity.
                        if (newInfo.releaseTimestamp > currentConfig.serverDataInfo.releaseTimestamp) {
                            configManager.prefStore.putValue("server_data", serverData);
                            updated = true;
                        }
                    } catch (JSONException ignored) {
                    }
                    if (updated) {
                        Toast.makeText(context, R.string.update_success, Toast.LENGTH_SHORT).show();
                        ServerListFragment.this.requireActivity().finish();
                    } else {
                        Toast.makeText(context, R.string.update_failure, Toast.LENGTH_SHORT).show();
                    }
                    // Both steps follow the if/else, so AdsActivity starts and the profile is
                    // reapplied whether or not the data was stored.
                    Intent intent = new Intent(appContext, AdsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                    new ServerDataManager(context).applyProfile();
                }
                // Reached for both the fetch-error and decrypted paths, but only inside the
                // context check.
                this.progressDialog.dismiss();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(ServerListFragment.this.getContext());
            this.progressDialog.setMessage(ServerListFragment.this.getString(R.string.fetching_server_data));
            this.progressDialog.setIndeterminate(false);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    @SuppressWarnings("unchecked")
    @SuppressLint({"StaticFieldLeak"})
    public class UpdateCheckTask extends AsyncTask {
        // Each task instance builds its own client; this task only reads the check payload and
        // never stores data itself.
        public OkHttpClient client = new OkHttpClient();

        @Override
        public Object doInBackground(Object[] params) {
            String[] urls = (String[]) params;
            try {
                Response response = this.client.newCall(new Request.Builder().url(urls[0]).build()).execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();
                return null;
            } catch (Exception ignored) {
                return null;
            }
        }

        @Override
        public void onPostExecute(Object obj) {
            String serverData = (String) obj;
            try {
                super.onPostExecute(serverData);
                // Nothing is done for a screen that was left before the answer came.
                if (serverData == null || ServerListFragment.this.getContext() == null) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            KeyChain keyChain = new CryptoKeyChain();
            AndroidConceal.get().createDefaultCrypto(keyChain);
            try {
                SecureRandom random = SecureRandomProvider.create();
                byte[] ivBytes = new byte[16];
                random.nextBytes(ivBytes);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
                SecretKeySpec secretKeySpec = new SecretKeySpec(keyChain.getCipherKey(), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                byte[] plain = cipher.doFinal(Base64.decode(serverData, Base64.DEFAULT));
                // the random IV only garbles the first block, which is skipped
                serverData = new String(Arrays.copyOfRange(plain, 16, plain.length));
            } catch (Exception e) {
                e.printStackTrace();
                serverData = "";
            }
            try {
                // The current info is loaded before the new data is parsed; a JSONException from
                // either one ends the method with no toast and no update.
                ConfigBundle.ServerDataInfo currentInfo = serverStore.loadConfig().serverDataInfo;
                ConfigBundle.ServerDataInfo serverDataInfo = serverStore.parseServerData(serverData);
                // A strictly newer timestamp starts a full ServerUpdateTask, which fetches the
                // repository URL without "/check" and does the storing.
                if (serverDataInfo.releaseTimestamp > currentInfo.releaseTimestamp) {
                    Toast.makeText(ServerListFragment.this.getContext(), "New server update is available. Updating...", Toast.LENGTH_LONG).show();
                    SharedPreferences sharedPreferences = ServerListFragment.this.requireContext().getSharedPreferences("com.belmera.android_preferences", Context.MODE_PRIVATE);
                    // Default repository: start the task and return. Otherwise the URL is built by
                    // string concatenation with no isValidUrl check.
                    if (!sharedPreferences.getBoolean(ServerListFragment.this.getString(R.string.key_override_repo), false)) {
                        new ServerUpdateTask().execute(new String[]{"https://updates.example/@example-user"});
                        return;
                    }
                    new ServerUpdateTask().execute(new String[]{"https://updates.example/" + sharedPreferences.getString(ServerListFragment.this.getString(R.string.key_repo), "@example-user")});
                }
            } catch (JSONException ignored) {
            }
        }
    }
}
