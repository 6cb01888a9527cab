/*
 * Adapts a list of protocols to list_item rows. Each row's title is the tunnel_name format filled
 * with the protocol type, and its subtitle is the display name.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmera.android.R;
import com.belmera.android.models.Protocol;

import java.util.List;

public class ProtocolAdapter extends BaseAdapter {

  /**
   * The list is kept by reference; ProtocolFragment indexes it with the tapped position.
   */
  public List<Protocol> protocols;
  public LayoutInflater inflater;
  public Context context;

  public ProtocolAdapter(Context context, List<Protocol> protocols) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
    this.protocols = protocols;

  }

  @Override
  public int getCount() {
    return protocols.size();
  }

  @Override
  public Object getItem(int position) {
    return protocols.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0, so ids cannot tell rows apart, and click handling goes by position.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    Protocol proto = protocols.get(position);
    // reuse views
    if (convertView == null) {
      // A recycled row is used as is; both of its text fields are overwritten below, so it shows
      // no stale text.
      convertView = inflater.inflate(R.layout.list_item, parent, false);
    }
    TextView title = convertView.findViewById(R.id.title);
    TextView subTitle = convertView.findViewById(R.id.subtitle);

    title.setText(String.format(context.getString(R.string.tunnel_name), proto.getType()));
    subTitle.setText(proto.getDisplayName());

    return convertView;
  }
}
