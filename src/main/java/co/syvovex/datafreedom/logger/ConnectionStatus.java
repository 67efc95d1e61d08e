package co.syvovex.datafreedom.logger;

/**
 * The connection levels that iStatus hands to its state listeners.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTING,
    LEVEL_RECONNECTING,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    UNKNOWN_LEVEL
}
