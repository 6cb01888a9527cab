/*
 * Opens the outgoing TCP leg for one client. It reads the client's request header up to the first
 * blank line and connects either to the configured proxy or straight to the server. It then writes
 * the payload built from that header and hands the socket back. ProxyConnection, built in the
 * constructor from the same socket and config, supplies the proxy target and the payload rules.
 * create consumes the header from the client stream, so a second call would read past it.
 */
package app.proxy.tunnel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import app.tunnel.ConfigBundle;

/**
 * The plain TCP counterpart of ProxyConnection.handleConnect: reads the client's request, connects
 * to the remote proxy, or to the server when none is set, and sends the payload there.
 */
public class PlainSocketFactory {

    public Socket clientSocket;
    public ConfigBundle config;
    /**
     * Holds the payload and proxy options, and builds and sends the payload by its rules.
     */
    public ProxyConnection connection;

    public PlainSocketFactory(Socket clientSocket, ConfigBundle config) {
        this.clientSocket = clientSocket;
        this.config = config;
        this.connection = new ProxyConnection(clientSocket, config);
    }

    /**
     * @return the socket to the remote side, or null on failure
     */
    public Socket create() {
        try {
            BufferedReader incomingClient = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            StringBuilder request = new StringBuilder();
            String line;
            // Stops at the blank line that ends the header or at end of stream. readLine strips
            // line ends, so each kept line gets CRLF back, and the header reaches buildPayload
            // without its closing empty line.
            while ((line = incomingClient.readLine()) != null && !line.isEmpty()) {
                request.append(line).append("\r\n");
            }

            String host;
            int port;
            if (connection.proxyHost != null) {
                host = connection.proxyHost;
                // proxyPort is held as text; a non-number throws NumberFormatException, which the
                // catch below turns into a null result.
                port = Integer.parseInt(connection.proxyPort);
            } else {
                // Without a proxy, hostDomain picks the server's domain over its IP, and the first
                // listed port is used; an empty port list throws and also yields null.
                host = config.localSettings.hostDomain ? config.server.getDomain() : config.server.getIp();
                port = config.server.getPort().get(0);
            }
            Socket socket = new Socket(host, port);

            String payload = connection.buildPayload(request.toString());
            // A null payload means nothing is written first, and the socket is returned just as
            // connected.
            if (payload != null) {
                connection.sendPayload(payload, socket);
            }
            return socket;
        } catch (Exception e) {
            return null;
        }
    }
}
