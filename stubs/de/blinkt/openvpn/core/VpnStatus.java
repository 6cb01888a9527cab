/*
 * Stand-in for the OpenVPN engine (not served: a host program and a device). The current state and
 * the log buffer, with their listeners.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        /**
         * Nothing in this stub ever calls it.
         */
        void setConnectedVPN(String uuid);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    /**
     * Grows without bound, whereas the engine keeps only a capped number of recent entries.
     */
    public static final List<LogItem> logbuffer = new ArrayList<>();
    public static final List<StateListener> stateListeners = new ArrayList<>();
    public static final List<LogListener> logListeners = new ArrayList<>();
    public static String lastState = "NOPROCESS";
    public static String lastStateMessage = "";
    public static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    /**
     * A new listener hears the current state at once.
     */
    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            listener.updateState(lastState, lastStateMessage, 0, lastLevel, null);
        }
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String message, ConnectionStatus level) {
        lastState = state;
        lastStateMessage = message;
        lastLevel = level;
        logInfo("State: " + state);
        for (StateListener listener : new ArrayList<>(stateListeners)) {
            // Listeners always get resource ID 0, where the engine looks up a localized string
            // resource for the state.
            listener.updateState(state, message, 0, level, null);
        }
    }

    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static synchronized void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static synchronized void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    public static synchronized LogItem[] getlogbuffer() {
        return logbuffer.toArray(new LogItem[0]);
    }

    public static synchronized void clearLog() {
        logbuffer.clear();
    }

    public static void logInfo(String message) {
        newLogItem(new LogItem(message, 0, 1, System.currentTimeMillis()));
    }

    public static void logInfo(int resId) {
        newLogItem(new LogItem(null, resId, 1, System.currentTimeMillis()));
    }

    public static void logException(Exception e) {
        newLogItem(new LogItem(e.toString(), 0, 1, System.currentTimeMillis()));
    }

    public static synchronized void newLogItem(LogItem item) {
        logbuffer.add(item);
        for (LogListener listener : new ArrayList<>(logListeners)) {
            listener.newLog(item);
        }
    }
}
