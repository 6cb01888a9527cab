/*
 * Shows a server's detail entries as name and value rows inflated from list_server_detail_item.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmera.android.R;
import com.belmera.android.models.Server;

import java.util.List;

public class ServerDetailAdapter extends BaseAdapter {

  public List<Server.ServerDetails> details;
  public LayoutInflater inflater;

  public ServerDetailAdapter(Context context, Server server) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The detail list is read from the server once, here; the rows come from this reference.
    this.details = server.getServerDetailsList();

  }

  @Override
  public int getCount() {
    return details.size();
  }

  @Override
  public Object getItem(int position) {
    return details.get(position);
  }

  @Override
  public long getItemId(int position) {
    // All rows report id 0, so position is the only way to tell them apart.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Server.ServerDetails details = this.details.get(position);

    if (convertView == null) {
      // A recycled row is used as is, since the name and value below are set on every call.
      convertView = inflater.inflate(R.layout.list_server_detail_item, parent, false);
    }

    TextView name = convertView.findViewById(R.id.name);
    TextView value = convertView.findViewById(R.id.value);

    name.setText(details.getName());
    value.setText(details.getValue());

    return convertView;
  }
}
