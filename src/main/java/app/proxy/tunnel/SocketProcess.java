/*
 * Runs a local TCP forwarder on a background thread behind the Process interface. It listens on
 * loopback at the configured local port, and for each accepted client it opens an outgoing socket
 * and copies data both ways. getInstance keeps one instance per application context. startServer
 * starts the thread and returns at once. destroy closes the listening socket and the latest client
 * and outgoing sockets, then interrupts and joins the thread; waitFor joins it. The stream and
 * exit-code methods are unsupported.
 */
package app.proxy.tunnel;

import android.content.Context;

import com.belmera.android.models.ProtocolOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import app.tunnel.ConfigBundle;

public class SocketProcess extends Process {

    /**
     * Keyed by application context, so all components of one app share an instance; a null context
     * gives null.
     */
    public static synchronized SocketProcess getInstance(Context context) {
        if(context == null) {
            return null;
        }
        synchronized(instances) {
            context = context.getApplicationContext();
            SocketProcess instance;
            if(!instances.containsKey(context)) {
                instance = new SocketProcess(context);
                instances.put(context, instance);
            } else {
                instance = instances.get(context);
            }

            return instance;
        }
    }

    public static final Map<Context, SocketProcess> instances = new HashMap<>();
    public Thread thread = null;
    /**
     * Written by the server thread and closed by destroy from the caller's thread.
     */
    public ServerSocket serverSocket;
    /**
     * Holds only the most recently accepted client; earlier clients are not tracked here.
     */
    public Socket clientSocket;
    /**
     * Static, so it is shared by every instance and holds only the latest outgoing socket.
     */
    public static Socket activeSocket;


    public SocketProcess(Context context) {

    }

    /**
     * Does nothing before startServer. Closing serverSocket makes accept, or a bind still to come,
     * throw, which ends the server thread before the join.
     */
    @Override
    public void destroy() {
        if (thread == null) {
            return;
        }
        // Terminate socket connections
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only the latest pair of sockets is closed here; sockets of earlier connections are not
        // touched.
        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException ex) {
                /* ignored */
            }
        }
        if (activeSocket != null) {
            try {
                activeSocket.close();
            } catch (Exception ex) {
                /* ignored */
            }
        }
        thread.interrupt();

        try {
            thread.join();
        } catch(InterruptedException e) {}
    }

    @Override
    public int exitValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream getErrorStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream getInputStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int waitFor() throws InterruptedException {
        thread.join();
        return 0;
    }

    /**
     * Returns right after starting the thread, so a failed bind shows up only as a printed stack
     * trace and a thread that ends, not as an exception to the caller.
     */
    public void startServer(final ConfigBundle config) {


        thread = new Thread() {
            public void run() {
                try {
                    // Bound to loopback only, with a backlog of 50, on the local port from the settings.
                    // The reuse option is set before the bind, where it takes effect.
                    serverSocket = new ServerSocket();
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                            Integer.parseInt(config.localSettings.localPort)), 50);
                    boolean ssl = false;
                    // ssl is set when any option named ssl has the value true; the value is cast
                    // to Boolean, so that option must hold a Boolean.
                    for (ProtocolOptions.Options option:config.options.getOptionsList()) {
                        if (option.getName().equals("ssl") && (Boolean)option.getValue()) {
                            ssl = true;
                        }
                    }
                    // Clients are handled one after another on this thread. The next accept waits
                    // until the outgoing socket for the current client has been made, and in ssl
                    // mode until StreamPipe.pipe returns.
                    while (true) {
                        // Wait for client to connect.
                        clientSocket = serverSocket.accept();

                        // Create a connection to the remote destination.
                        if (ssl) {
                            // With ssl on, the outgoing socket comes from
                            // ProxyConnection.handleConnect, otherwise from
                            // PlainSocketFactory.create; the code below treats a null result as no
                            // connection.
                            activeSocket = new ProxyConnection(clientSocket, config).handleConnect();
                        } else {
                            activeSocket = new PlainSocketFactory(clientSocket, config).create();
                        }

                        if (clientSocket != null) {
                            clientSocket.setKeepAlive(true);
                        }
                        if (activeSocket != null) {
                            activeSocket.setKeepAlive(true);
                        }

                        // No remote connection was made.
                        if (activeSocket == null) {
                            clientSocket.close();
                        } else if (activeSocket.isConnected()) {
                            if (ssl) {
                                StreamPipe.pipe(clientSocket, activeSocket);
                            } else {
                                // Connection established, pipe!
                                Thread clientThread =
                                        new StreamPipe(clientSocket.getInputStream(), activeSocket.getOutputStream(), true);
                                Thread destinationThread =
                                        new StreamPipe(activeSocket.getInputStream(), clientSocket.getOutputStream(), false);
                                // Daemon threads don't keep the JVM running on their own; starting
                                // them lets this thread go back to accept at once instead of
                                // waiting on the copy.
                                clientThread.setDaemon(true);
                                clientThread.start();
                                destinationThread.setDaemon(true);
                                destinationThread.start();
                            }
                        }
                    }

                } catch(IOException e) {
                    // Any IOException, including the one caused by destroy closing the socket,
                    // ends the server, and the port is given back.
                    e.printStackTrace();
                    try {
                        if (serverSocket != null) {
                            serverSocket.close();
                        }
                    } catch (IOException ex) {
                        /* ignored */
                    }
                }
            }
        };
        thread.start();
    }
}
