/*
 * Shows one server's name and detail rows and, on connect, makes that server current. The server
 * comes from the constructor or, after the framework recreates the dialog, from Gson JSON kept
 * under "server" in the arguments. Connecting puts the server in ProfileState and writes its JSON
 * to encrypted SharedChamber storage under "conf_server". If none of the server's protocols has
 * the current protocol's type, it also switches to the server's first protocol with newly prepared
 * options.
 */
package app.server.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chamber.java.library.SharedChamber;
import com.chamber.java.library.model.ChamberType;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.belmera.android.R;
import com.belmera.android.models.Protocol;
import com.belmera.android.models.ProtocolOptions;
import com.belmera.android.models.Server;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import app.tunnel.ConfigManager;
import app.tunnel.ProfileState;
import app.ui.adapter.ServerDetailAdapter;

public class ServerDetailDialog extends BottomSheetDialogFragment implements View.OnClickListener {

  public Server server;
  public ServerDetailAdapter detailAdapter;


  /**
   * For the framework, which recreates the dialog with the server kept in its arguments.
   */
  public ServerDetailDialog() {
  }

  /**
   * The server is written into the arguments because a recreated dialog comes through the
   * no-argument constructor and loses this field.
   */
  public ServerDetailDialog(Server server) {
    this.server = server;
    Bundle arguments = new Bundle();
    arguments.putString("server", new Gson().toJson(server));
    setArguments(arguments);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The field is null only on a recreated dialog; here it is rebuilt from the JSON stored in the
    // arguments.
    if (this.server == null) {
      this.server = new Gson().fromJson(requireArguments().getString("server"), Server.class);
    }
    View view = inflater.inflate(R.layout.fragment_server_detail, container, false);
    ListView listView = view.findViewById(R.id.listView);

    TextView dialogTitle = view.findViewById(R.id.dialogTitle);
    dialogTitle.setText(this.server.getName());

    MaterialButton connect = view.findViewById(R.id.connectBtn);
    connect.setOnClickListener(this);

    this.detailAdapter = new ServerDetailAdapter(view.getContext(), this.server);

    listView.setAdapter(this.detailAdapter);
    return view;
  }

  @Override
  public void onClick(View v) {
    ProfileState store = ProfileState.getInstance();
    Context context = getContext();
    store.server = this.server;

    // Persist the selected server in encrypted shared storage
    SharedChamber chamber = new SharedChamber.ChamberBuilder(context)
        .setChamberType(ChamberType.KEY_256)
        .enableCrypto(true, true)
        .enableKeyPrefix(true, "tcat")
        .buildChamber();
    String serverJson = new Gson().toJson(this.server);
    chamber.put("conf_server", serverJson);

    boolean support_protocol = false;

    // Protocols are matched by type alone, and store.protocol must already be set.
    for (Protocol protocol : this.server.getProtocol()) {
      if (protocol.getType() == store.protocol.getType()) {
        support_protocol = true;
        break;
      }
    }

    if (!support_protocol) {
      Toast.makeText(getContext(),
          "The server you are connecting doesn't have the current protocol you set. Resetting to default",
          Toast.LENGTH_SHORT).show();

      // The server's protocol list must not be empty, or get(0) throws.
      final Protocol protocol = this.server.getProtocol().get(0);
      store.setProtocol(getContext(), protocol);

      ConfigManager manager = new ConfigManager(getContext());
      // Default options are saved first, and the options prepared for the new protocol are then
      // saved over them.
      manager.saveDefaultOptions();

      ProtocolOptions options = manager.prepareOptions(store, protocol);
      manager.saveOptions(options);
      store.protocolOptions = options;

    }

    // Listeners are notified in both branches, so a server change is announced even when the
    // protocol stays the same.
    store.notifyChanged();

    Toast.makeText(getContext(), R.string.success_server_change, Toast.LENGTH_SHORT).show();
    dismiss();
  }
}
