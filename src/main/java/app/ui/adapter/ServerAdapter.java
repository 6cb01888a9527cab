/*
 * Rows for a server list, each with a flag, name, domain and reachability status. Each getView
 * finds the drawable named "flag_" plus the server's flag, clears the status and tags it with the
 * server. If the device has a connected network, it starts a thread that probes the first port of
 * the server's first protocol. ONLINE or OFFLINE is posted back through a Handler, and the tag
 * check stops a late answer from marking a row that now shows another server.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmera.android.R;
import com.belmera.android.models.Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public class ServerAdapter extends BaseAdapter {

  public List<Server> servers;
  public LayoutInflater inflater;
  public Context context;

  public ServerAdapter(Context context, List<Server> servers) {
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
    this.servers = servers;
  }

  /**
   * Tries a TCP connect with a timeout in milliseconds and returns true if it succeeds. Any
   * IOException, such as an unresolvable host, a refusal or a timeout, returns false.
   * try-with-resources closes the socket either way.
   */
  public static boolean isHostReachable(String host, int port, int timeOut) {

    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeOut);
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public int getCount() {
    return servers.size();
  }

  @Override
  public Object getItem(int position) {
    return servers.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    final Server server = servers.get(position);
    // reuse views
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item, parent, false);
    }
    TextView title = convertView.findViewById(R.id.title);
    TextView subTitle = convertView.findViewById(R.id.subtitle);
    TextView status = convertView.findViewById(R.id.textView3);

    Resources res = context.getResources();
    // getIdentifier returns 0 when no drawable has that name.
    int resID = res
        .getIdentifier("flag_" + server.getFlag(), "drawable", context.getPackageName());

    ImageView flag = convertView.findViewById(R.id.img);
    flag.setImageResource(resID);

    title.setText(server.getName());
    subTitle.setText(server.getDomain());
    // A reused row shows no status until the probe of its own server answers.
    status.setText("");
    status.setTag(server);

    // The device counts as online only when an active network exists, is available and is
    // connected. Any exception counts as offline; then no probe runs and the status stays blank.
    boolean isOnline = false;

    try {
      ConnectivityManager cm = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      if (activeNetwork == null) {
        isOnline = false;
      } else if (!activeNetwork.isAvailable()) {
        isOnline = false;
      } else if (activeNetwork.isConnected()) {
        isOnline = true;
      }
    } catch (Exception e) {
      isOnline = false;
    }

    if (isOnline) {
      // The probe runs on its own thread, since the UI thread may not use the network. The
      // Handler is bound to the calling thread's looper, so the status is set on that thread.
      final Handler handler = new Handler();
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Each probe waits at most 120 ms, and the two checks are separate connects. A server
          // that fails the first and answers the second shows OFFLINE and then ONLINE. The server
          // needs at least one protocol with at least one port.
          if (!isHostReachable(server.getIp(),
              server.getProtocol().get(0).getPort().get(0), 120)) {
            handler.post(() -> {
              // For example, if this row is reused for server B before A's probe returns, the tag
              // is B and A's result is dropped.
              if (status.getTag() == server) {
                status.setText("OFFLINE");
                status.setTextColor(context.getResources().getColor(R.color.colorRed));
              }
            });
          }
          if (isHostReachable(server.getIp(),
              server.getProtocol().get(0).getPort().get(0), 120)) {
            handler.post(() -> {
              if (status.getTag() == server) {
                status.setText("ONLINE");
                status.setTextColor(context.getResources().getColor(R.color.colorGreen));
              }
            });
          }
        }
      }).start();
    }
    return convertView;
  }
}
