/*
 * Describes one tunnel method a server offers: a list of port numbers plus a Tunnel kind, with
 * getDisplayName turning that kind into a readable label.
 */
package com.belmera.android.models;

import java.util.List;

public class Protocol {

    public List<Integer> port;

    public Tunnel type;

    /**
     * Maps each Tunnel constant to a fixed label; for example, SLOW_DNS gives "Slow DNS". All ten
     * constants have a case, so the null default is not reached today. A null type throws
     * NullPointerException when the switch reads it.
     */
    public String getDisplayName() {
        switch (type) {
            case OPENHTTP_PUNCHER:
                return "OpenHTTP Puncher";
            case DNSTT:
                return "DNSTT";
            case SLOW_DNS:
                return "Slow DNS";
            case FAST_DNS:
                return "Fast DNS";
            case SSL_TUNNEL:
                return "SSL Tunnel";
            case DIRECT_CONNECTION:
                return "Direct Connection";
            case HTTP_INJECTION:
                return "HTTP Injection";
            case WEBSOCKET:
                return "WebSocket";
            case HTTP_TUNNELING:
                return "HTTP Tunneling";
            case UDP_MODE_1:
                return "UDP Mode 1";
            default:
                return null;
        }
    }

    public List<Integer> getPort() {
        return port;
    }

    public Tunnel getType() {
        return type;
    }

    public void setType(Tunnel type) {
        this.type = type;
    }

    public void setPort(List<Integer> port) {
        this.port = port;
    }

    /**
     * There are ten tunnel kinds. Adding one also needs a case in getDisplayName, or its label
     * comes back null.
     */
    public enum Tunnel {
        DIRECT_CONNECTION,
        HTTP_INJECTION,
        HTTP_TUNNELING,
        OPENHTTP_PUNCHER,
        SSL_TUNNEL,
        FAST_DNS,
        SLOW_DNS,
        UDP_MODE_1,
        DNSTT,
        WEBSOCKET
    }
}
