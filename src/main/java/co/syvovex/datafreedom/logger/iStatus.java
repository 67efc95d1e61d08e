package co.syvovex.datafreedom.logger;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the log lines and the connection state, and tells the listeners of each. Called from the
 * service's threads as well as the main thread; listeners move to the main thread themselves.
 */
public class iStatus {

    /** The level of logInfo lines; a log view set to this level or above shows them. */
    public static final int LEVEL_INFO = 3;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);
    }

    public interface LogListener {
        void newLog(String line);
        void clearLog();
    }

    private static final List<String> logLines = new ArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static String lastState;
    private static String lastMessage;

    public static synchronized void logInfo(String message) {
        logLines.add(message);
        for (LogListener listener : logListeners) {
            listener.newLog(message);
        }
    }

    public static synchronized void deleteLog() {
        logLines.clear();
        for (LogListener listener : logListeners) {
            listener.clearLog();
        }
    }

    /**
     * Adds the listener and returns the lines kept so far, so that it misses none.
     */
    public static synchronized List<String> addLogListener(LogListener listener) {
        logListeners.add(listener);
        return new ArrayList<>(logLines);
    }

    public static void updateStateString(String state, String message) {
        synchronized (iStatus.class) {
            lastState = state;
            lastMessage = message;
        }
        for (StateListener listener : stateListeners) {
            notify(listener, state, message);
        }
    }

    /**
     * A listener added later is told the current state at once.
     */
    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
        if (lastState != null) {
            notify(listener, lastState, lastMessage);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    private static void notify(StateListener listener, String state, String message) {
        listener.updateState(state, message, 0, getLevel(state), null);
    }

    private static ConnectionStatus getLevel(String state) {
        switch (state) {
            case "INICIANDO":
                return ConnectionStatus.LEVEL_CONNECTING;
            case "RECONECTANDO":
                return ConnectionStatus.LEVEL_RECONNECTING;
            case "CONECTADO":
                return ConnectionStatus.LEVEL_CONNECTED;
            case "DESCONECTADO":
                return ConnectionStatus.LEVEL_NOTCONNECTED;
            default:
                return ConnectionStatus.UNKNOWN_LEVEL;
        }
    }
}
