/*
 * Lists the current server's protocols and makes the tapped one current. The list is read from
 * ProfileState.server when the view is created. A tap sets the protocol on the state, prepares and
 * saves options for it, puts those options in the state, notifies listeners, and pops the back
 * stack. The fragment also installs its toolbar on MainActivity with up navigation, and shows an
 * Appodeal banner on each resume.
 */
package app.server.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appodeal.ads.Appodeal;
import com.belmera.android.R;
import com.belmera.android.models.Protocol;
import com.belmera.android.models.ProtocolOptions;
import com.belmera.android.ui.MainActivity;

import app.tunnel.ConfigManager;
import app.tunnel.ProfileState;
import app.ui.adapter.ProtocolAdapter;

public class ProtocolFragment extends Fragment implements AdapterView.OnItemClickListener {

  public ProtocolAdapter adapter;
  public Context context;
  /**
   * This instance is captured when the fragment is constructed; onItemClick fetches the instance
   * again instead of using this field.
   */
  public ProfileState store = ProfileState.getInstance();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_protocol, container, false);

    Toolbar toolbar = view.findViewById(R.id.toolbar);

    this.context = view.getContext();

    ListView listView = view.findViewById(R.id.listView);
    // ProfileState.server must be set before this view is built, since its protocol list is read
    // here.
    adapter = new ProtocolAdapter(view.getContext(), store.server.getProtocol());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    ((MainActivity) getActivity()).setSupportActionBar(toolbar);
    ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    toolbar.setTitle(R.string.protocol_fragment_toolbar_title);
    toolbar.setTitleTextAppearance(view.getContext(), R.style.MontserratBoldTextAppearance);
    // Up navigation pops the back stack, the same exit a successful pick takes.
    toolbar.setNavigationOnClickListener(v -> getFragmentManager().popBackStack());

    // The banner view id is registered here; onResume, which runs after onCreateView, then shows
    // the banner in that view.
    Appodeal.setBannerViewId(R.id.appodealBannerView);

    return view;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    ConfigManager manager = new ConfigManager(this.context);
    // The position indexes the adapter's own list, the same list the rows were drawn from.
    final Protocol protocol = this.adapter.protocols.get(position);

    final ProfileState store = ProfileState.getInstance();
    // The protocol is set first because prepareOptions receives the store. The options are saved
    // and placed in the state before notifyChanged, so listeners see the new options.
    store.setProtocol(this.context, protocol);
    ProtocolOptions options = manager.prepareOptions(store, protocol);
    manager.saveOptions(options);
    store.protocolOptions = options;
    store.notifyChanged();

    Toast.makeText(getContext(), R.string.success_protocol_change, Toast.LENGTH_SHORT).show();
    getFragmentManager().popBackStack();
  }

  @Override
  public void onResume() {
    super.onResume();
    Appodeal.show(getActivity(), Appodeal.BANNER_VIEW);
  }
}
