package app.proxy.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Copies data from an input stream to an output stream; two of these bridge a pair of sockets.
 */
public class StreamPipe extends Thread {

    public InputStream in;
    public OutputStream out;

    /**
     * Selects a 16 KiB buffer instead of a 32 KiB one.
     */
    public boolean smallBuffer;

    public StreamPipe(InputStream in, OutputStream out, boolean smallBuffer) {
        this.in = in;
        this.out = out;
        this.smallBuffer = smallBuffer;
    }

    /**
     * Bridge between two sockets.
     */
    public static void pipe(final Socket socketA, final Socket socketB) {
        try {
            new StreamPipe(socketB.getInputStream(), socketA.getOutputStream(), true).start();
            new StreamPipe(socketA.getInputStream(), socketB.getOutputStream(), false).start();
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        try {
            int len;
            byte[] buffer;
            if (smallBuffer) {
                buffer = new byte[16384];
            } else {
                buffer = new byte[32768];
            }
            while ( ! isInterrupted() && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                out.flush();
            }
            out.close();
            in.close();
        } catch (Exception e) {
            try {
                out.close();
            } catch (IOException e2) {}
            try {
                in.close();
            } catch (IOException e2) {}
        }
    }
}
