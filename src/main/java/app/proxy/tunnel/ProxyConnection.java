package app.proxy.tunnel;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import app.tunnel.ConfigBundle;

import com.belmera.android.models.ProtocolOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *  connect to the proxy and run the request
 */
public class ProxyConnection {

    public Socket clientSocket;
    public Socket tunnelSocket;

    public String connectHost;
    public int connectPort;

    public String payload;
    public String sni;
    public String proxyHost;
    public String proxyPort;
    public int repeatIndex = 0;


    public ProxyConnection(Socket clientSocket, ConfigBundle config) {

        this.clientSocket = clientSocket;

        for (ProtocolOptions.Options opt: config.options.getOptionsList()) {

            if(opt.getName().equals("payload")) {
                payload = (String) opt.getValue();
            }

            if(opt.getName().equals("sni")) {
                sni = (String) opt.getValue();
            }

            if(opt.getName().equals("http_proxy")) {

                String[] proxySplit = ((String) opt.getValue()).split("@");
                if (proxySplit.length == 2) {
                    proxyHost  = proxySplit[1].split(":")[0];
                    proxyPort  = proxySplit[1].split(":")[1];
                }

                if (proxySplit.length == 1) {
                    proxyHost  = proxySplit[0].split(":")[0];
                    proxyPort  = proxySplit[0].split(":")[1];
                }
            }
        }
    }

    public void log(String out) {
        // no-op by default
    }

    /**
     * Replaces repeat tokens such as [cr*5] with the given sequence repeated that many times.
     */
    public final String expandRepeats(String payload, String realToken, String fakeToken) {
        while (payload.contains(realToken)) { // [cr*5]

            Pattern pattern = Pattern.compile("\\[.*?\\*(.*?[0-9])\\]");
            Matcher matcher = pattern.matcher(payload);
            // Look for the count of this token, not of an earlier one
            if (matcher.find(payload.indexOf(realToken)))
            {
                int repeatCount = Integer.valueOf(matcher.group(1));

                String repeat = "";
                for (int i=0; i < repeatCount; i++) {
                    repeat += fakeToken;
                }

                payload = payload.replace(realToken + repeatCount + "]", repeat);
            } else {
                break;
            }
        }

        return payload;
    }

    public final String buildPayload(String rawdata)
    {
        try {
            if (rawdata != null && !rawdata.equals("")) {
                String raw = rawdata.split("\r\n")[0];
                String method = raw.split(" ")[0];
                String host_port = raw.split(" ")[1];
                String wildcard_host = host_port.split(":")[0];
                String wildcard_port = host_port.split(":")[1];
                String protocol = raw.split(" ")[2];
                String payloadBuild = payload.replace("[real_raw]", rawdata).replace("[raw]", raw).replace("[method]", method)
                        .replace("[host_port]", host_port).replace("[host]", wildcard_host).replace("[port]", wildcard_port)
                        .replace("[protocol]", protocol);

                String userAgent = System.getProperty("http.agent");
                if (userAgent == null) userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.130 Safari/537.36";
                payloadBuild = payloadBuild.replace("[ua]", userAgent)
                        .replace("[cr]", "\r").replace("[lf]", "\n")
                        .replace("[crlf]", "\r\n").replace("[lfcr]", "\n\r")
                        .replace("\\r", "\r").replace("\\n", "\n");

                return expandRepeatTokens(payloadBuild);
            }
        } catch (Exception e) {
        }

        return null;
    }

    public final String expandRepeatTokens(String payloadBuild) {
        if (payloadBuild.contains("[cr*")) payloadBuild = expandRepeats(payloadBuild, "[cr*", "\r");
        if (payloadBuild.contains("[lf*")) payloadBuild = expandRepeats(payloadBuild, "[lf*", "\n");
        if (payloadBuild.contains("[crlf*")) payloadBuild = expandRepeats(payloadBuild, "[crlf*", "\r\n");
        return payloadBuild.contains("[lfcr*") ? expandRepeats(payloadBuild, "[lfcr*", "\n\r") : payloadBuild;
    }

    /**
     * Reads the CONNECT request from the client, answers it and opens the TLS tunnel to the proxy.
     * @return the tunnel socket, or null on failure
     */
    public Socket handleConnect() {

        try {

            // Read the request headers from the client
            // and take the target from the CONNECT line

            String request = null;

            String newLine;
            BufferedReader incomingClient = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

            do {
                newLine = incomingClient.readLine();
                if (newLine == null) {
                    request = null;
                    break;
                }
                if (newLine.startsWith("CONNECT") && request == null) {
                    request = newLine.split(" ")[1];
                }
            }
            while (newLine.length() != 0);

            if (request != null && request.contains(":")) {
                connectHost = request.split(":")[0];
                connectPort = Integer.parseInt(request.split(":")[1]);
            } else {
                return null;
            }

            clientSocket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
            clientSocket.getOutputStream().flush();

            tunnelSocket = SocketChannel.open().socket();
            tunnelSocket.connect(new InetSocketAddress(connectHost, connectPort));

            if (tunnelSocket.isConnected()) {
                // The direct socket is closed before the tunnel socket to the proxy replaces it.
                tunnelSocket.close();
                tunnelSocket = openTlsSocket(proxyHost, sni, Integer.parseInt(proxyPort));
            }

            return tunnelSocket;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * openTlsSocket
     * @param host, please note that this parameter must be ready to be used directly here
     *                  In other words: IP or Hostname, not SocketAddress string!
     * @return SSLSocket
     * @throws IOException if the connection, handshake or payload sending failed
     */
    public final SSLSocket openTlsSocket(String host, String sni, int destinationPort) throws IOException {
        Socket realSocket = null;
        try {
            TrustAllSocketFactory sslFactory = new TrustAllSocketFactory();

            realSocket = sslFactory.delegate.createSocket(host, destinationPort);

            sslFactory.enforceTls(realSocket);

            SSLSocket sslSocket = (SSLSocket) realSocket;

            String[] protocols = sslSocket.getSupportedProtocols();
            sslSocket.setEnabledProtocols(protocols);

            setSni(sslFactory, sslSocket, sni);

            HandshakeCompletedListener listener = new HandshakeLogger(host, destinationPort, sslSocket);
            sslSocket.addHandshakeCompletedListener(listener);

            sslSocket.startHandshake();

            String payload = String.format("CONNECT %s:%s HTTP/1.1\r\nHost: %s\r\n\r\n",
                    connectHost, connectPort, sni);

            payload = buildPayload(payload);

            if (payload != null) {
                sendPayload(payload, sslSocket);
            }

            return sslSocket;

        } catch (Exception e) {
            if (realSocket != null) {
                realSocket.close();
            }
            throw new IOException("Could not do SSL handshake: " + e);
        }
    }

    /**
     * Sends the payload, honouring the [random], [repeat], [split_delay] and [split] markers.
     */
    public final void sendPayload(String payload, Socket socket) throws Exception {
        OutputStream out = socket.getOutputStream();
        String request = payload;
        String[] requests;
        if (request.contains("[random]")) {
            Random r = new Random();
            requests = request.split(Pattern.quote("[random]"));
            request = requests[r.nextInt(requests.length)];
        }
        if (request.contains("[repeat]")) {
            requests = request.split(Pattern.quote("[repeat]"));
            request = requests[repeatIndex];
            if (++repeatIndex > requests.length - 1) {
                repeatIndex = 0;
            }
        }
        if (request.contains("[split_delay]")) {
            requests = request.split(Pattern.quote("[split_delay]"));
            for (String r : requests) {
                if (writeSplit(r, out)) {
                    out.write(r.getBytes());
                    out.flush();
                }
            }
        } else {
            if (writeSplit(request, out)) {
                out.write(request.getBytes());
                out.flush();
            }
        }

    }

    public final boolean writeSplit(String data, OutputStream out) throws Exception {
        if (data.contains("[split]")) {
            String[] splits = data.split(Pattern.quote("[split]"));
            for (String s : splits) {
                out.write(s.getBytes());
                out.flush();
            }
            return false;
        } else {
            return true;
        }
    }

    public class HandshakeLogger implements HandshakeCompletedListener {

        public final SSLSocket socket;

        public HandshakeLogger(String remoteHost, int remotePort, SSLSocket socket) {
            this.socket = socket;
        }

        @Override
        public void handshakeCompleted(HandshakeCompletedEvent event) {

            log(("SSL: Supported protocols: <br>" + Arrays.toString(socket.getSupportedProtocols()))
                    .replace("[", "").replace("]","").replace(",", "<br>"));

            log(("SSL: Enabled protocols: <br>" + Arrays.toString(socket.getEnabledProtocols()))
                    .replace("[", "").replace("]","").replace(",", "<br>"));

            log("SSL: Using cipher " + event.getSession().getCipherSuite());

            log("SSL: Using protocol " + event.getSession().getProtocol());

            log("SSL: Handshake finished");
        }
    }

    public void setSni(SSLSocketFactory socketFactory, SSLSocket socket, String sni) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            SNIHostName hostname = new SNIHostName(sni);
            SSLParameters sslparms = socket.getSSLParameters();
            List<SNIServerName> serverNames = new ArrayList<SNIServerName>(1);
            serverNames.add(hostname);
            sslparms.setServerNames(serverNames);
            socket.setSSLParameters(sslparms);
        }

        else {
            if (socketFactory instanceof SSLCertificateSocketFactory) {
                ((SSLCertificateSocketFactory) socketFactory).setHostname(socket, sni);
            } else {
                try {
                    socket.getClass().getMethod("setHostname", String.class).invoke(socket, sni);
                } catch (Throwable e) {
                }
            }
        }
    }
}
