package app.common.observe;

import java.util.HashSet;

/**
 * All access through these methods locks on the registry, but the public set itself can be touched
 * without the lock.
 */
public abstract class ListenerRegistry<L, P> {

    public HashSet<L> listeners = new HashSet<L>();

    public synchronized void register(L listener){
        listeners.add(listener);
    }

    public synchronized void unregister(L listener){
        listeners.remove(listener);
    }

    /**
     * The lock is held while every callback runs, so callbacks that register or unregister on
     * another thread wait until the loop ends. The loop runs over a copy, so a callback may
     * unregister on this thread.
     */
    public synchronized void notifyListeners(P param){
        for (L listener : new HashSet<L>(listeners)){
            notifyListener(listener, param);
        }
    }

    public abstract void notifyListener(L listener, P param);

}
