/*
 * Drives a current state through transitions looked up by state and event id, passing a
 * caller-chosen parameter of type P to the hooks. addTransition fills the table. dispatch always
 * notifies the current state of the event first. Then, only if a transition exists, it runs
 * onExit, switches to the next state and calls onEnter with the same parameter.
 */
package app.support;

import android.util.SparseArray;

import java.util.HashMap;

public class GenericStateMachine<P> {

    public final HashMap<State<P>, SparseArray<State<P>>> transitions = new HashMap<>();
    /**
     * Must be assigned before the first dispatch. Assigning it directly does not call onEnter.
     */
    public State<P> current;

    public void addTransition(int event, State<P> fromState, State<P> toState) {
        if (!transitions.containsKey(fromState))
            transitions.put(fromState, new SparseArray<State<P>>());
        SparseArray<State<P>> stateTransitions = transitions.get(fromState);
        stateTransitions.put(event, toState);
    }

    public void dispatch(int eventId, P param) {
        current.onEvent(eventId, param);
        SparseArray<State<P>> stateTransitions = transitions.get(current);
        if (stateTransitions != null) {
            State<P> nextState = stateTransitions.get(eventId);
            if (nextState != null) {
                current.onExit();
                current = nextState;
                current.onEnter(param);
            }
        }
    }

    public abstract static class State<SP> {

        public void onEnter(SP param) {
        }

        public void onEvent(int eventId, SP params) {
        }

        public void onExit() {
        }
    }
}
