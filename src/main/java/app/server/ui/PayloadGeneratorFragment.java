/*
 * Builds a payload template string from a host field, three spinners and seven check boxes, then
 * stores it in the protocol options. A click on generate assembles the text in a fixed order: an
 * optional request line, the CONNECT line, headers that name the host, an optional User-Agent, an
 * optional second CONNECT, and a closing [crlf]. Bracketed tokens such as [host_port], [protocol],
 * [crlf] and [ua] are written literally into the string. The result goes through
 * ConfigManager.withPayload and ProfileState.setProtocolOptions, and then the sheet dismisses
 * itself.
 */
package app.server.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.belmera.android.R;
import com.belmera.android.models.ProtocolOptions;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import app.tunnel.ConfigManager;
import app.tunnel.ProfileState;

public class PayloadGeneratorFragment extends BottomSheetDialogFragment {

  /**
   * These views are assigned in onCreateView and are null before it runs; the click and spinner
   * listeners read them only after that.
   */
  public EditText hostUrlInput;
  public Spinner injectionMethodSpinner;
  public Spinner requestMethodSpinner;
  public Spinner queryMethodSpinner;
  public CheckBox onlineHostCheckBox;
  public CheckBox forwardHostCheckBox;
  public CheckBox userAgentCheckBox;
  public CheckBox keepAliveCheckBox;
  public CheckBox reverseProxyCheckBox;
  public CheckBox refererCheckBox;
  public CheckBox dualConnectCheckBox;
  public Context context;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.generate_payload_fragment, container, true);
    this.context = view.getContext();

    this.hostUrlInput = view.findViewById(R.id.host_url);
    this.injectionMethodSpinner = view.findViewById(R.id.injection_method);
    this.requestMethodSpinner = view.findViewById(R.id.request_method);
    this.queryMethodSpinner = view.findViewById(R.id.query_method);
    this.onlineHostCheckBox = view.findViewById(R.id.online_host);
    this.forwardHostCheckBox = view.findViewById(R.id.forward_host);
    this.userAgentCheckBox = view.findViewById(R.id.user_agent);
    this.keepAliveCheckBox = view.findViewById(R.id.keep_alive);
    this.reverseProxyCheckBox = view.findViewById(R.id.reverse_proxy);
    this.refererCheckBox = view.findViewById(R.id.referer);
    this.dualConnectCheckBox = view.findViewById(R.id.dual_connect);

    Button close = view.findViewById(R.id.backBtn);
    close.setOnClickListener(v -> dismiss());

    MaterialButton generate = view.findViewById(R.id.generateBtn);

    // The options are read once, when the view is created. Each generate click builds on this
    // snapshot, even if the store's options change while the sheet is open.
    ProfileState store = ProfileState.getInstance();
    ProtocolOptions protocolOptions = store.protocolOptions;

    generate.setOnClickListener(v -> {
      StringBuilder output = new StringBuilder();
      final String URL = this.hostUrlInput.getText().toString();

      final String METHOD = this.requestMethodSpinner.getSelectedItem().toString();

      // With injection position 1, a full request for the host comes before the CONNECT line.
      // Position 2 puts it after the CONNECT line's Host header, and only when the host is
      // non-empty. Position 0 adds no request.
      if (this.injectionMethodSpinner.getSelectedItemPosition() == 1) {
        output.append(METHOD);
        output.append(" http://");
        output.append(URL);
        output.append(" ");
        output.append("HTTP/1.1");
        output.append("[crlf]");
        output.append("Host: ");
        output.append(URL);
        output.append("[crlf]");
        output.append("[crlf]");
      }

      output.append("CONNECT ");

      // With host "a.com", position 1 gives "CONNECT a.com@[host_port]", position 2 gives "CONNECT
      // [host_port]@a.com", and any other position gives "CONNECT [host_port]".
      switch (this.queryMethodSpinner.getSelectedItemPosition()) {
        default:
          output.append("[host_port]");
          break;
        case 1:
          output.append(URL);
          output.append("@");
          output.append("[host_port]");
          break;
        case 2:
          output.append("[host_port]");
          output.append("@");
          output.append(URL);
          break;
      }

      output.append(" ");
      output.append("[protocol]");
      output.append("[crlf]");

      // The Host header, the position-2 request and every host-naming header need the host, so an
      // empty field writes none of them. User-Agent and the second CONNECT do not depend on it.
      if (!URL.isEmpty()) {
        output.append("Host: ");
        output.append(URL);
        output.append("[crlf]");

        if (this.injectionMethodSpinner.getSelectedItemPosition() == 2) {
          output.append(METHOD);
          output.append(" http://");
          output.append(URL);
          output.append(" ");
          output.append("HTTP/1.1");
          output.append("[crlf]");
          output.append("Host: ");
          output.append(URL);
          output.append("[crlf]");
        }

        if (this.onlineHostCheckBox.isChecked()) {
          output.append("X-Online-Host: ");
          output.append(URL);
          output.append("[crlf]");
        }
        if (this.forwardHostCheckBox.isChecked()) {
          output.append("X-Forwarded-Host: ");
          output.append(URL);
          output.append("[crlf]");
        }
        if (this.reverseProxyCheckBox.isChecked()) {
          output.append("X-Forwarded-For: ");
          output.append(URL);
          output.append("[crlf]");
        }
        if (this.refererCheckBox.isChecked()) {
          output.append("Referer: ");
          output.append(URL);
          output.append("[crlf]");
        }
        if (this.keepAliveCheckBox.isChecked()) {
          output.append("Connection: Keep-Alive");
          output.append("[crlf]");
        }
      }

      if (this.userAgentCheckBox.isChecked()) {
        output.append("User-Agent: [ua]");
        output.append("[crlf]");
      }

      // A bare [crlf] ends the headers written so far, so the second CONNECT starts its own block.
      if (this.dualConnectCheckBox.isChecked()) {
        output.append("[crlf]");
        output.append("CONNECT ");
        output.append("[host_port]");
        output.append(" ");
        output.append("[protocol]");
        output.append("[crlf]");
      }

      // The last [crlf] closes the final header block with an empty line. For example, host
      // "a.com", injection 0, query 0 and nothing checked give "CONNECT [host_port]
      // [protocol][crlf]Host: a.com[crlf][crlf]".
      output.append("[crlf]");

      // The snapshot taken at view creation is the base for the new options, and only the payload
      // changes. setProtocolOptions gets the context captured in onCreateView.
      ProtocolOptions newOptions = ConfigManager.withPayload(protocolOptions, output.toString());

      store.setProtocolOptions(context, newOptions);

      Toast.makeText(context, R.string.generate_success, Toast.LENGTH_SHORT).show();
      dismiss();
    });

    // The two spinners are linked: a non-zero injection method moves a request method still at
    // position 0 to position 1, and the listener below does the reverse. A method picked past 0
    // stays as picked.
    this.injectionMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position != 0 && PayloadGeneratorFragment.this.requestMethodSpinner.getSelectedItemPosition() == 0) {
          PayloadGeneratorFragment.this.requestMethodSpinner.setSelection(1);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    this.requestMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position != 0 && PayloadGeneratorFragment.this.injectionMethodSpinner.getSelectedItemPosition() == 0) {
          PayloadGeneratorFragment.this.injectionMethodSpinner.setSelection(1);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    return view;
  }
}
