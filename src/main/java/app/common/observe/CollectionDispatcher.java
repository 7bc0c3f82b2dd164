package app.common.observe;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Holds items in a HashSet by default, dropping duplicates, or in a LinkedList that keeps order
 * and duplicates.
 */
public abstract class CollectionDispatcher {


    public CollectionDispatcher(){
        items = new HashSet();
    }

    public CollectionDispatcher(boolean useHashSet){
        if(useHashSet){
            items = new HashSet();
        } else {
            items = new LinkedList();
        }
    }

    /**
     * Not synchronized; changing items during iteration can throw ConcurrentModificationException.
     */
    public void dispatchAll(){
        for (Object object : items){
            handleItem(object);
        }
    }


    public abstract void handleItem(Object object);

    public final Collection items;

}
