/*
 * Shows the VPN log as a list that updates live, and copies an entry to the clipboard on long
 * press. LogAdapter takes a snapshot of the VpnStatus log buffer and registers as a log listener.
 * It passes new entries and refresh requests as Handler messages to the thread that built it, and
 * only there do the vectors and observers change. visibleLogs is the subset of allLogs at or below
 * verbosityLevel, and the list reads only that subset. A floating button clears the log.
 */
package com.belmera.android.ui;

import android.app.ListActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belmera.android.R;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VpnStatus;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class LogActivity extends ListActivity implements VpnStatus.StateListener {
    public LogAdapter logAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_view);

        logAdapter = new LogAdapter();
        // Mode 1 puts the locale's short time before each entry. Mode 2 would put a full
        // yyyy-MM-dd HH:mm:ss stamp, and mode 0 no time at all.
        logAdapter.timeFormatMode = 1;
        logAdapter.verbosityLevel = 1;
        // Message 3 filters allLogs again and notifies observers. It is handled only after
        // onCreate returns, once setListAdapter has registered the list view as an observer.
        logAdapter.handler.sendEmptyMessage(3);
        setListAdapter(logAdapter);

        FloatingActionButton fab = findViewById(R.id.clearLog);

        fab.setOnClickListener((v -> logAdapter.clearLog()));

        getListView().setOnItemLongClickListener((adapterView, view, position, l) -> {
            // getView always builds plain TextViews, so this cast holds, and the copied text
            // includes any time prefix.
            CharSequence msg = ((TextView) view).getText();

            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Log Entry", msg);
            cm.setPrimaryClip(clipData);
            Toast.makeText(LogActivity.this, R.string.copied_entry, Toast.LENGTH_SHORT).show();
            return true;
        });

    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {

    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void onPause() {
        super.onPause();
        VpnStatus.removeStateListener(this);
        // Leaving the screen ends it, so onDestroy follows and removes the log listener.
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        VpnStatus.removeStateListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        VpnStatus.addStateListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter hears new log entries only while its screen exists.
        VpnStatus.removeLogListener(logAdapter);
    }

    public class LogAdapter implements VpnStatus.LogListener, Handler.Callback, ListAdapter {
        /**
         * Holds every entry received, capped near 1000 by handleMessage.
         */
        public Vector<LogItem> allLogs = new Vector<>();
        public Vector<LogItem> visibleLogs = new Vector<>();

        public Vector<DataSetObserver> observers = new Vector<>();
        public Handler handler;
        public int timeFormatMode = 0;
        public int verbosityLevel = 1;

        public LogAdapter() {
            allLogs.clear();

            Collections.addAll(allLogs, VpnStatus.getlogbuffer());
            refreshVisibleLogs();

            // new Handler(this) binds to the current thread's Looper, so the adapter must be built
            // on a thread that has one, here the main thread.
            if (handler == null) {
                handler = new Handler(this);
            }

            // From this point VpnStatus may call newLog for each logged entry, until onDestroy
            // removes the listener.
            VpnStatus.addLogListener(this);
        }

        public void clearLog() {
            VpnStatus.clearLog();
            VpnStatus.logInfo(R.string.logCleared);
            // Message 1 reloads allLogs from the VpnStatus buffer after the clear.
            handler.sendEmptyMessage(1);
        }

        public final void refreshVisibleLogs() {
            visibleLogs.clear();
            for (LogItem li : allLogs) {
                // An entry shows when its level is at or under verbosityLevel, and level 4 shows
                // everything. With the default of 1, an entry of level 2 is hidden.
                if ((li.getVerbosityLevel() <= verbosityLevel) || verbosityLevel == 4) {
                    visibleLogs.add(li);
                }
            }
        }

        public int getCount() {
            return visibleLogs.size();
        }

        public boolean isEmpty() {
            return visibleLogs.isEmpty();
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        public Object getItem(int position) {
            return visibleLogs.get(position);
        }

        public long getItemId(int position) {
            return visibleLogs.get(position).hashCode();
        }

        public boolean hasStableIds() {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v;
            if (convertView == null) {
                v = new TextView(LogActivity.this.getApplicationContext());
            } else {
                v = (TextView) convertView;
            }


            LogItem le = visibleLogs.get(position);


            String logmsg = le.getString(LogActivity.this.getApplicationContext());
            String time = "";

            // Mode 0 leaves time empty. Mode 2 uses the fixed pattern, and any other non-zero mode
            // uses the device time format, giving for example "14:03 " followed by the message.
            if (timeFormatMode != 0) {
                Date d = new Date(le.getLogtime());
                java.text.DateFormat df;
                if (timeFormatMode == 2) {
                    df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                } else {
                    df = DateFormat.getTimeFormat(LogActivity.this.getApplicationContext());
                }
                time = df.format(d) + " ";
            }

            String msg = time + logmsg;
            SpannableString sp = new SpannableString(msg);

            v.setText(sp);
            v.setTextColor(getResources().getColor(R.color.colorAccent));

            return v;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public void newLog(LogItem logMessage) {
            // This may run on any thread, so the entry travels in a Bundle and is handled later in
            // handleMessage on the handler's thread.
            Message msg = Message.obtain();
            msg.what = 0;
            Bundle bundle = new Bundle();
            bundle.putParcelable("logmessage", logMessage);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                LogItem logMessage = msg.getData().getParcelable("logmessage");
                boolean added = false;
                allLogs.add(logMessage);

                // drop the oldest entries once the buffer grows too large
                if (allLogs.size() > 1000) {
                    // Past 1000 entries the first 50 are dropped. With 1001 entries, indices 50 to
                    // 1000 are copied, which leaves 951, and visibleLogs is then rebuilt from
                    // them.
                    Vector<LogItem> tmp = allLogs;
                    allLogs = new Vector<>(tmp.size());
                    for (int i = 50; i < tmp.size(); i++) {
                        allLogs.add(tmp.elementAt(i));
                    }
                    refreshVisibleLogs();
                    added = true;
                } else if (logMessage.getVerbosityLevel() <= verbosityLevel) {
                    visibleLogs.add(logMessage);
                    added = true;
                }

                if (added) {
                    for (DataSetObserver observer : observers) {
                        observer.onChanged();
                    }
                }
            } else if (msg.what == 1) {
                // Message 1 invalidates the observers first, then reloads allLogs from the
                // VpnStatus buffer, filters again and reports the change.
                for (DataSetObserver observer : observers) {
                    observer.onInvalidated();
                }

                allLogs.clear();
                Collections.addAll(allLogs, VpnStatus.getlogbuffer());
                refreshVisibleLogs();
                for (DataSetObserver observer : observers) {
                    observer.onChanged();
                }
            } else if (msg.what == 2) {
                // Message 2 only invalidates the observers and leaves the data unchanged.
                for (DataSetObserver observer : observers) {
                    observer.onInvalidated();
                }
            } else if (msg.what == 3) {
                // Message 3 filters the existing allLogs again against the current verbosityLevel,
                // without reloading anything.
                refreshVisibleLogs();
                for (DataSetObserver observer : observers) {
                    observer.onChanged();
                }
            }
            return true;
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            observers.add(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
        }
    }

}
