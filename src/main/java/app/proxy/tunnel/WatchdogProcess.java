/*
 * Runs an external command on a background thread, presented as a Process so callers can stop it
 * with destroy or block on it with waitFor. A child that exits after running for at least one
 * second is started again. getInstance keeps one instance per application context in a shared map.
 * startProcess blocks until the first child is running or the start has failed. destroy raises the
 * stop flag, interrupts the thread, kills the child and joins. Streams and exit codes are
 * unsupported.
 */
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

public class WatchdogProcess extends Process {

    /**
     * The lookup uses the application context, so every component of the same app receives one
     * shared instance; a null context yields null.
     */
    public static synchronized WatchdogProcess getInstance(Context context) {
        if(context == null) {
            return null;
        }
        synchronized(instances) {
            context = context.getApplicationContext();
            WatchdogProcess instance;
            if(!instances.containsKey(context)) {
                instance = new WatchdogProcess(context);
                instances.put(context, instance);
            } else {
                instance = instances.get(context);
            }

            return instance;
        }
    }

    public static final Map<Context, WatchdogProcess> instances = new HashMap<>();

    public Thread thread = null;
    public Process process = null;
    /**
     * Read by the loop before each restart; set by destroy, and by the thread when a child ends
     * within a second.
     */
    public Boolean stopped = false;
    /**
     * Why the last start of the command failed, or null.
     */
    public IOException startError = null;

    public WatchdogProcess(Context context) {

    }

    @Override
    public void destroy() {
        // Raised before the child is killed: killing it lets waitFor return, and without the flag
        // the loop would start a fresh child.
        stopped = true;
        thread.interrupt();
        if(process != null) {
            process.destroy();
        }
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
        // Gives 0 after the thread finishes, regardless of how the child exited.
        thread.join();
        return 0;
    }

    /**
     * Blocks until the first child has started or the thread has failed, using a one-permit
     * semaphore taken twice here and released by the thread.
     * A command that can't be started throws IllegalStateException.
     */
    public void startProcess(final String[] cmdline) {
        startError = null;
        final Semaphore semaphore = new Semaphore(1);
        try {
            semaphore.acquire();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }

        thread = new Thread() {
            public void run() {
                try {
                    LinkedList<String> cmdlineArray = new LinkedList<>();
                    Collections.addAll(cmdlineArray, cmdline);

                    // Cleared each time the thread runs, so an instance halted by destroy or by a
                    // quick exit can be started again.
                    stopped = false;
                    while(!stopped) {
                        long time = System.currentTimeMillis();

                        process = new ProcessBuilder(cmdlineArray).redirectErrorStream(true).start();
                        // The merged output is read and dropped, so a full pipe never blocks the child.
                        new StreamPipe(process.getInputStream(), new OutputStream() {
                            @Override
                            public void write(int b) {
                            }
                        }, true).start();
                        // Unblocks startProcess after the first start; releases on later restarts
                        // no longer affect the caller.
                        semaphore.release();
                        process.waitFor();
                        // Closes the child's stream handles.
                        process.destroy();

                        // A child that ran under 1000 ms stops the loop: one that exits after 300
                        // ms is not restarted, while one that ran 10 s is launched again.
                        if(System.currentTimeMillis() - time < 1000) {
                            stopped = true;
                        }
                    }

                } catch(InterruptedException e) {
                    // Happens when destroy interrupts the thread inside waitFor; the running child
                    // is killed before the thread exits.
                    process.destroy();
                } catch(IOException e) {
                    e.printStackTrace();
                    // Set before the release in finally, so the caller finds it after its second
                    // acquire; that semaphore hand-off makes the write visible to it.
                    startError = e;
                } finally {
                    semaphore.release();
                }
            }
        };
        thread.start();

        try {
            semaphore.acquire();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        if(startError != null) {
            throw new IllegalStateException("The command could not be started", startError);
        }
    }
}
