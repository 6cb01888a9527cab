/*
 * Counts outstanding callbacks and runs onIdle whenever a decrement leaves the count at zero or
 * below, while still holding the lock; increment must come before its matching decrement.
 */
package ads.mediation.core;

public class IdleCallbackCounter {
    public int count = 0;
    public Runnable onIdle;

    public IdleCallbackCounter(){
        count = 0;
    }

    public synchronized void increment(){
        count++;
    }

    public synchronized void decrement(){
        count--;
        notifyIfIdle();
    }

    public final void notifyIfIdle(){
        if (count <= 0 && onIdle != null){
            onIdle.run();
        }
    }
}
