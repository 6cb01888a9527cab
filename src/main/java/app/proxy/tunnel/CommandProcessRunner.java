package app.proxy.tunnel;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Semaphore;

// Process CommandProcessRunner
public class CommandProcessRunner extends Process {

    // Singleton part of it
    public static final Map<Context, CommandProcessRunner> instances = new HashMap<Context, CommandProcessRunner>();

    public static synchronized CommandProcessRunner getInstance(Context context) {
        if (context == null) {
            return null;
        }
        synchronized (instances) {
            context = context.getApplicationContext();
            CommandProcessRunner r;
            if (!instances.containsKey(context)) {
                r = new CommandProcessRunner(context);
                instances.put(context, r);
            } else {
                r = instances.get(context);
            }
            return r;
        }
    }

    public CommandProcessRunner(Context context) {}

    // Process part of it
    public Thread thread = null;
    public Process process = null;
    public Boolean stopped = false;
    /**
     * Why the last start of the command failed, or null.
     */
    public IOException startError = null;

    @Override
    public void destroy() {
        stopped = true;
        thread.interrupt();
        if (process != null) {
            process.destroy();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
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

    // Custom methods

    public void startCommand(final String[] command) {
        startError = null;
        final Semaphore started = new Semaphore(1);
        try { started.acquire(); } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    final LinkedList<String> args = new LinkedList<String>();
                    Collections.addAll(args, command);
                    stopped = false;
                    while (!stopped) {
                        long start = System.currentTimeMillis();
                        process = new ProcessBuilder(args).redirectErrorStream(true).start();
                        // The merged output is read and dropped, so a full pipe never blocks the child.
                        new StreamPipe(process.getInputStream(), new OutputStream() {
                            @Override
                            public void write(int b) {
                            }
                        }, true).start();
                        started.release();
                        process.waitFor();
                        // Closes the child's stream handles.
                        process.destroy();
                        final long now = System.currentTimeMillis();
                        // Stop restarting when the process exits within a second
                        if (now - start < 1000) {
                            stopped = true;
                        }
                    }
                } catch (InterruptedException e) {
                    process.destroy();
                } catch (IOException e) {
                    e.printStackTrace();
                    startError = e;
                } finally {
                    started.release();
                }
            }
        };
        thread.start();
        try {
            // Wait until the thread has launched the process
            started.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (startError != null) {
            throw new IllegalStateException("The command could not be started", startError);
        }
    }
}
