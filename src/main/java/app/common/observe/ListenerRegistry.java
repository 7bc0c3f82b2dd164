package app.common.observe;

import java.util.HashSet;

/**
 * All access through these methods locks on the registry, but the public set itself can be touched
 * without the lock.
 */
public abstract class ListenerRegistry {

    public HashSet listeners = new HashSet();

    public synchronized void register(Object listener){
        listeners.add(listener);
    }

    public synchronized void unregister(Object listener){
        listeners.remove(listener);
    }

    /**
     * The lock is held while every callback runs, so callbacks that register or unregister on
     * another thread wait until the loop ends.
     */
    public synchronized void notifyListeners(Object param){
        for (Object listener : listeners){
            notifyListener(listener, param);
        }
    }

    public abstract void notifyListener(Object listener, Object param);

}
