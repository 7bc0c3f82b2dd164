/*
 * Works like the generic machine but without a parameter, and adds start, which sets the initial
 * state and calls its onEnter once. A second start throws IllegalArgumentException, and a dispatch
 * before start fails because current is null. Each dispatch first calls onEvent on the current
 * state, then switches only if a transition is registered for that state and event.
 */
package app.support;

import android.util.SparseArray;

import java.util.HashMap;

public class StateMachine {

    public final HashMap<State, SparseArray<State>> transitions = new HashMap<>();
    public State current;

    /**
     * Registering the same event twice for one fromState replaces the earlier target.
     */
    public void addTransition(int event, State fromState, State toState) {
        if (!transitions.containsKey(fromState))
            transitions.put(fromState, new SparseArray<State>());
        SparseArray<State> stateTransitions = transitions.get(fromState);
        stateTransitions.put(event, toState);
    }

    public void start(State state) {
        if (current != null) {
            throw new IllegalArgumentException("State machine already started!");
        }
        current = state;
        current.onEnter();
    }

    public void dispatch(int eventId) {
        current.onEvent(eventId);
        SparseArray<State> stateTransitions = transitions.get(current);
        if (stateTransitions != null) {
            State nextState = stateTransitions.get(eventId);
            if (nextState != null) {
                current.onExit();
                current = nextState;
                current.onEnter();
            }
        }
    }

    /**
     * Implementations serve as HashMap keys, so lookups go through their equals and hashCode.
     */
    public interface State {
        void onEnter();

        void onEvent(int eventId);

        void onExit();
    }
}
