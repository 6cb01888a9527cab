/*
 * Stand-in for the OpenVPN engine (not served: a host program and a device). The levels of a state.
 */
package de.blinkt.openvpn.core;

/**
 * The engine has more levels.
 */
public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
