/*
 * Collects items and hands each one to a subclass handler when dispatchAll runs. The backing
 * collection is a set by default, or a list if requested.
 */
package app.common.observe;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

public abstract class CollectionDispatcher<T> {


    public CollectionDispatcher(){
        items = new HashSet<T>();
    }

    /**
     * With false, a LinkedList keeps insertion order and keeps duplicates. With true, a HashSet
     * drops duplicates and iterates in no set order.
     */
    public CollectionDispatcher(boolean useHashSet){
        if(useHashSet){
            items = new HashSet<T>();
        } else {
            items = new LinkedList<T>();
        }
    }

    public void dispatchAll(){
        for (T object : items){
            handleItem(object);
        }
    }


    public void add(T item){
        items.add(item);
    }

    public abstract void handleItem(T object);

    public final Collection<T> items;

}
