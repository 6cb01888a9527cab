/*
 * Keeps one lazily created, process-wide connection count, read and changed directly through its
 * public field.
 */
package app.tunnel;

public class ConnectionCounter {

    public static ConnectionCounter instance;

    public int connectCount = 0;

    public static synchronized ConnectionCounter getInstance() {
        if(instance == null)
            instance = new ConnectionCounter();
        return instance;
    }

}
