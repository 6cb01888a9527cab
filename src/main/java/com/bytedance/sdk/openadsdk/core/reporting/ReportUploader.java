/*
 * Posts device and app details to a server and feeds the reply into a ReportSettings object.
 * report() throttles calls and hands run() to a single-thread executor. run() builds the JSON
 * body, optionally encrypts it and enqueues a POST. Its callback either falls back to
 * settings.reload() or, on a usable body, decrypts it if needed, verifies it, applies it with
 * settings.update() and marks the uploader enabled. The time of the last request lives in a static
 * AtomicLong. In multi-process mode, broadcasts carry that time and a reload signal to other
 * processes, where the inner receiver applies them.
 */
package com.bytedance.sdk.openadsdk.core.reporting;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bytedance.sdk.component.http.client.HttpMessages;
import com.bytedance.sdk.component.net.NetResponse;
import com.bytedance.sdk.component.net.callback.NetCallback;
import com.bytedance.sdk.component.net.codec.ActionStrings;
import com.bytedance.sdk.component.net.codec.PrefKeys;
import com.bytedance.sdk.component.net.data.FileNames;
import com.bytedance.sdk.component.net.executor.PostRequest;
import com.bytedance.sdk.component.net.executor.RequestCall;
import com.bytedance.sdk.component.utils.CryptoUtils;
import com.bytedance.sdk.component.utils.DigestUtils;
import com.bytedance.sdk.component.utils.FileUtils;
import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.component.utils.NetworkUtils;
import com.bytedance.sdk.openadsdk.core.AdSdkState;
import com.bytedance.sdk.openadsdk.core.AppContextHolder;
import com.bytedance.sdk.openadsdk.core.DeviceInfo;
import com.bytedance.sdk.openadsdk.core.constants.AppInfoKeys;
import com.bytedance.sdk.openadsdk.core.constants.EventKeys;
import com.bytedance.sdk.openadsdk.core.constants.ParamKeys;
import com.bytedance.sdk.openadsdk.event.AdEventReporter;
import com.bytedance.sdk.openadsdk.multipro.MultiProcessUtils;
import com.bytedance.sdk.openadsdk.net.NetClient;
import com.bytedance.sdk.openadsdk.utils.CommonUtils;
import com.bytedance.sdk.openadsdk.utils.DeviceIds;
import com.bytedance.sdk.openadsdk.utils.EnvInfo;
import com.pgl.sys.ces.IntentStrings;
import lib.identity.IdProvider;
import lib.security.HashUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * run() is the task that report() hands to the executor; instances normally come from getInstance.
 */
public class ReportUploader implements Runnable {

  /**
   * The field is volatile so that the double-checked locking in getInstance publishes a fully
   * constructed object; the lint suppression covers the Context it holds.
   */
  @SuppressLint({"StaticFieldLeak"})
  public static volatile ReportUploader instance;
  /**
   * Target of update and reload; the constructor substitutes AppContextHolder.getReportConfig()
   * when it is passed null.
   */
  public final ReportSettings settings;
  public final Context context;
  /**
   * A single worker thread, so runs queued by repeated report calls execute one after another,
   * never in parallel.
   */
  public final Executor executor;
  /**
   * Read by encryptIfNeeded; while true, the request body is passed through CryptoUtils.encrypt
   * before sending.
   */
  public static boolean encrypt = true;
  /**
   * Epoch milliseconds of the last scheduled request, 0 before the first. It is shared by all
   * instances and is also overwritten from other processes' broadcasts.
   */
  public static final AtomicLong lastReportTime = new AtomicLong(0);
  /**
   * Set to true after the first response whose settings.update call returns without throwing.
   */
  public static volatile boolean enabled = false;

  /**
   * Only the settings passed on the first call are used; once the instance exists, later arguments
   * are ignored.
   */
  public static ReportUploader getInstance(ReportSettings settings) {
    if (instance == null) {
      synchronized (ReportUploader.class) {
        if (instance == null) {
          instance = new ReportUploader(settings);
        }
      }
    }
    return instance;
  }

  public ReportUploader(ReportSettings settings) {
    this.settings = settings == null ? AppContextHolder.getReportConfig() : settings;
    this.context = AppContextHolder.getContext();
    this.executor = Executors.newSingleThreadExecutor();
    // The receiver is registered only in multi-process mode. Registration errors are swallowed, so
    // construction still succeeds without it.
    if (MultiProcessUtils.isEnabled()) {
      try {
        IntentFilter intentFilter = new IntentFilter(
            ActionStrings.decode(""));
        ReportReceiver receiver = new ReportReceiver();
        // Android 13 and later require an explicit export flag; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          context.registerReceiver(
              receiver,
              intentFilter,
              Context.RECEIVER_NOT_EXPORTED);
        } else {
          context.registerReceiver(
              receiver,
              intentFilter);
        }
      } catch (Throwable ignore) {
      }
    }
  }

  private JSONObject encryptIfNeeded(JSONObject obj) {
    return encrypt ? CryptoUtils.encrypt(obj) : obj;
  }

  /**
   * Both report and run stop early when this is true, so nothing is sent before a token exists.
   */
  private boolean hasNoToken() {
    return TextUtils.isEmpty(AdSdkState.getInstance().getToken());
  }

  /**
   * Any exception while filling fields is swallowed, so the returned object may hold only the
   * fields put before the failure. The common params are added first, outside the try.
   */
  private JSONObject buildRequestBody() {
    JSONObject json = new JSONObject();
    CommonUtils.addCommonParams(json, true);
    try {
      int appId = AdSdkState.getInstance().getAppId();

      Logger.debug(AppInfoKeys.decode(""), AppInfoKeys.decode("") + AppContextHolder.getReportConfig().getVersion());
      json.put(AppInfoKeys.decode(""), Build.MODEL);
      json.put(AppInfoKeys.decode(""), CommonUtils.getOsInfo());
      ReportConfig config = AppContextHolder.getReportConfig();
      // Each identifier below is added only when the config allows its key.
      if (config.isAllowed(AppInfoKeys.decode(""))) {
        json.put(CommonUtils.decode(""), IdProvider.getInstance().getId());
      }
      json.put(AppInfoKeys.decode(""), appId);
      json.put(AppInfoKeys.decode(""), AdSdkState.getInstance().getData());
      json.put(AppInfoKeys.decode(""), AdSdkState.getInstance().getExtraData());

      Logger.info(AppInfoKeys.decode(""), AppInfoKeys.decode("") + AdSdkState.getInstance().getData());
      if (config.isAllowed(AppInfoKeys.decode(""))) {
        json.put(CommonUtils.decode(""), DeviceIds.getId());
      }
      json.put(AppInfoKeys.decode(""), NetworkUtils.getNetworkType(context));
      json.put(AppInfoKeys.decode(""), 1);
      json.put(AppInfoKeys.decode(""), 1);
      json.put(AppInfoKeys.decode(""), String.valueOf(Build.VERSION.RELEASE));
      json.put(AppInfoKeys.decode(""), AppInfoKeys.decode(""));
      json.put(AppInfoKeys.decode(""), DeviceInfo.getId());
      json.put(AppInfoKeys.decode(""), CommonUtils.getLocale());
      json.put(AppInfoKeys.decode(""), CommonUtils.getPackageName());
      boolean b = CommonUtils.checkPackage(context, CommonUtils.getPackageName());
      Logger.info(AppInfoKeys.decode(""), AppInfoKeys.decode("") + b);
      json.put(AppInfoKeys.decode(""), b ? 1 : 2);
      json.put(CommonUtils.decode(""), CommonUtils.getVersionName());
      json.put(CommonUtils.decode(""), Build.MANUFACTURER);
      json.put(CommonUtils.decode(""), DeviceInfo.getInfo(context));
      if (AdSdkState.getInstance() != null && AdSdkState.getInstance().getToken() != null) {
        json.put(CommonUtils.decode(""), AdSdkState.getInstance().getToken());
      }
      // Whole seconds since the epoch, e.g. 90500 ms becomes 90; the same value is concatenated
      // into the digest input two steps below.
      long timestamp = System.currentTimeMillis() / 1000;
      json.put(CommonUtils.decode(""), timestamp);
      // The digest input is the token, then the seconds, then a suffix; with no token, tmp keeps
      // its initial value.
      String tmp = "";
      if (AdSdkState.getInstance() != null && AdSdkState.getInstance().getToken() != null) {
        tmp = AdSdkState.getInstance().getToken().concat(String.valueOf(timestamp)).concat(CommonUtils.decode(""));
      }
      json.put(CommonUtils.decode(""), DigestUtils.digest(tmp));
      // readStoredInt yields -2 when neither of two integer preferences exists, otherwise the
      // stored value or -1.
      json.put(CommonUtils.decode(""), readStoredString(context));
      json.put(CommonUtils.decode(""), readStoredInt(context));
      json.put(CommonUtils.decode(""), EnvInfo.getInfo());
      json.put(CommonUtils.decode(""), EnvInfo.getDetail());
      json.put(CommonUtils.decode(""), CommonUtils.decode(""));
    } catch (Exception ignored) {
    }
    return json;
  }

  /**
   * Forced calls skip the ten-minute throttle but still need a token.
   */
  public void report(boolean immediately) {
    try {
      if (hasNoToken()) {
        return;
      }
      long now = System.currentTimeMillis();
      long last = lastReportTime.get();
      // at most one request every ten minutes unless forced; of two callers at once, only the one
      // that moves the time on sends
      if (immediately || (now - last >= 10 * 60 * 1000L && lastReportTime.compareAndSet(last, now))) {
        // Also needed on the forced path, where no compareAndSet ran.
        lastReportTime.set(now);
        // Tells other processes the new time so that their own report calls throttle against it.
        if (MultiProcessUtils.isEnabled()) {
          broadcastReportTime(now);
        }
        executor.execute(this);
      }
    } catch (Throwable e) {
      // Failures are logged and never reach the caller.
      Logger.error(EventKeys.decode(""), EventKeys.decode(""),
          e);
    }
  }

  public void releaseEnvInfo() {
    EnvInfo.release();
  }

  @Override
  public void run() {
    // Without a network, no request is made and settings.reload() is used instead.
    if (!NetworkUtils.isNetworkAvailable(context)) {
      try {
        settings.reload();
      } catch (Throwable ignored) {
      }
    } else {
      if (hasNoToken()) {
        return;
      }
      Logger.info(AdEventReporter.xorDecode(""),
          AdEventReporter.xorDecode(""));
      // The body is rebuilt on every run, so the timestamp and digest are fresh each time.
      JSONObject reqObj = buildRequestBody();
      PostRequest request = NetClient.getInstance().getClient().newPostRequest();
      request.setUrl(CommonUtils.buildUrl(AdEventReporter.xorDecode("")));

      request.addHeader(AdEventReporter.xorDecode(""), CommonUtils.getHeaderValue());
      request.setJson(encryptIfNeeded(reqObj).toString());
      // The callback runs asynchronously, so releaseEnvInfo at the end of run is reached right
      // after enqueueing, not after the response.
      request.enqueue(new NetCallback() {
        @Override
        public void onFailure(RequestCall call, IOException e) {
          try {
            settings.reload();
          } catch (Throwable ignored) {
          }
        }

        @Override
        public void onResponse(RequestCall call, NetResponse response) {
          // A null, unsuccessful or empty-bodied response counts as failure and falls back to
          // reload, as in onFailure.
          if (response == null || !response.isSuccess() || TextUtils.isEmpty(response.getBody())) {
            try {
              settings.reload();
            } catch (Throwable ignored) {
            }
            return;
          }

          // An unparseable body leaves respData null and takes the reload branch below.
          JSONObject respData = null;
          try {
            respData = new JSONObject(response.getBody());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          if (respData != null) {
            String realData = null;
            // status 3 means the payload is encrypted
            if (respData.optInt(EventKeys.decode(""), -1) == 3) {
              // If the decrypted text is empty or fails to parse, respData keeps the outer object.
              // realData stays null whenever the status is not 3.
              realData = CryptoUtils.decrypt(respData.optString(EventKeys.decode("")));
              if (!TextUtils.isEmpty(realData)) {
                try {
                  respData = new JSONObject(realData);
                } catch (Throwable th) {
                  Logger.error(EventKeys.decode(""), HttpMessages.decode(""),
                      th);
                }
              }
            }

            try {
              Map<String, String> headers = response.getHeaders();
              // The verification outcome goes to SettingsVerifier only; it does not decide whether
              // update runs.
              verifyResponse(realData, headers);
            } catch (Throwable ignore) {
            }
            try {
              // Errors from update are swallowed, and enabled flips only when update returns
              // normally.
              settings.update(respData);
              if (!ReportUploader.isEnabled()) {

                ReportUploader.setEnabled(true);
              }
            } catch (Throwable ignore) {
            }

            // Other processes receive type 2 and reload their own settings.
            if (MultiProcessUtils.isEnabled()) {
              broadcastReset();
            }
          } else {
            try {
              settings.reload();
            } catch (Throwable ignore) {
            }
          }
        }
      });
    }
    releaseEnvInfo();
  }

  /**
   * Passes 1 to SettingsVerifier unless a hash of the decrypted text, the code and the time equals
   * the signature header, ignoring case. For text T, code 5 and time 100, the hashed string is
   * T5100. A missing or non-numeric header throws and leaves the result at 1.
   */
  private void verifyResponse(String responseData, Map<String, String> headers) {
    int result = 1;
    try {
      if (!TextUtils.isEmpty(responseData) && headers != null) {
        int code = Integer.valueOf(headers.get(ParamKeys.decode("")));
        long time = Long.valueOf(headers.get(ParamKeys.decode("")));
        String sign = headers.get(ParamKeys.decode(""));
        String expected = HashUtils.hash(responseData + code + time);
        // the code from the headers is only passed on when the signature matches
        if (expected != null && expected.equalsIgnoreCase(sign)) {
          result = code;
        }
      }
    } catch (Throwable e) {
      result = 1;
    }
    SettingsVerifier.onResult(result);
  }

  /**
   * Returns an empty string when there is no context or the key is absent.
   */
  public static String readStoredString(Context context) {
    if (context != null) {
      return PreferenceManager.getDefaultSharedPreferences(context)
          .getString(ReportConfig.STRING_PREF_KEY, "");
    }
    return "";
  }

  public static int readStoredInt(Context context) {
    if (context == null || !isValid(context)) {
      return -2;
    }
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getInt(PrefKeys.decode(""), -1);
  }

  /**
   * True when at least one of two integer preferences is stored, with Integer.MIN_VALUE used as
   * the default to detect absence. A null context counts as valid.
   */
  public static boolean isValid(Context context) {
    if (context == null) {
      return true;
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    int tmpId1 = prefs.getInt(PrefKeys.decode(""),
        Integer.MIN_VALUE);
    int tmpId2 = prefs.getInt(PrefKeys.decode(""),
        Integer.MIN_VALUE);

    if (tmpId1 == Integer.MIN_VALUE && tmpId2 == Integer.MIN_VALUE) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Finds a preferences file under the app data directory and removes it. From Android N on this
   * goes through deleteSharedPreferences; earlier versions clear its contents and then delete the
   * file.
   */
  public static void clearSharedPrefsFile() {
    try {
      Context context = AppContextHolder.getContext();
      File dir;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        dir = new File(context.getDataDir(), FileNames.decode(""));
      } else {
        // the app's data directory, two levels above the database file
        File databasePath = context.getDatabasePath(FileNames.decode(""));
        // Both branches end in the same directory name under the app data directory.
        dir = new File(databasePath.getParentFile().getParentFile(), FileNames.decode(""));
      }
      File file = new File(dir, FileNames.decode(""));
      // Nothing to do when the file is absent or is a directory.
      if (!file.exists() || !file.isFile()) {
        return;
      }
      // Strips a suffix from the file name to get the name that the Context preferences APIs
      // expect.
      String name = file.getName().replace(FileNames.decode(""), "");
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        FileUtils.delete(file);
        return;
      }
      context.deleteSharedPreferences(name);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Sends type 2, which ReportReceiver handles by reloading settings; setPackage keeps delivery
   * within this app's package.
   */
  public static void broadcastReset() {
    if (AppContextHolder.getContext() != null) {
      try {
        Intent intent = new Intent();
        intent.setAction(IntentStrings.decode(""));
        intent.setPackage(AppContextHolder.getContext().getPackageName());
        intent.putExtra(IntentStrings.decode(""), 2);
        AppContextHolder.getContext().sendBroadcast(intent);
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Sends type 1 with the request time. Non-positive times are dropped here, and the receiver
   * ignores them too.
   */
  public static void broadcastReportTime(long timeMillis) {
    if (timeMillis <= 0) {
      return;
    }
    if (AppContextHolder.getContext() != null) {
      try {
        Intent intent = new Intent();
        intent.setAction(AppInfoKeys.decode(""));
        intent.setPackage(AppContextHolder.getContext().getPackageName());
        intent.putExtra(AppInfoKeys.decode(""), 1);
        intent.putExtra(AppInfoKeys.decode(""), timeMillis);
        AppContextHolder.getContext().sendBroadcast(intent);
      } catch (Throwable ignored) {
      }
    }
  }


  /**
   * Exposed so the receiver can overwrite the shared time.
   */
  public static AtomicLong getLastReportTime() {
    return lastReportTime;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  /**
   * Returns the value just assigned.
   */
  public static boolean setEnabled(boolean v) {
    return enabled = v;
  }

  /**
   * Keeps other processes in sync: type 1 carries the time of the last request,
   * type 2 makes them reload the settings.
   */
  public class ReportReceiver extends BroadcastReceiver {

    /**
     * A non-static inner class, so onReceive can reach the outer instance's settings; it is only
     * created by the outer constructor.
     */
    private ReportReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }
      // The default of -1 means an intent without a type matches neither branch.
      int type = intent.getIntExtra(CommonUtils.decode(""), -1);
      if (type == 1) {
        long reportTime = intent.getLongExtra(CommonUtils.decode(""), -1);
        if (reportTime > 0) {
          // Set unconditionally, so the latest broadcast wins, and this process measures its ten
          // minutes from that time.
          ReportUploader.getLastReportTime().set(reportTime);
        }
      } else if (type == 2) {
        try {
          if (settings != null) {
            settings.reload();
          }
        } catch (Throwable ignore) {
        }
      }
    }
  }
}
