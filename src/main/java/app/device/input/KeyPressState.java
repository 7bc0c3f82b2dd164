/*
 * Holds a pressed flag together with the class's fully qualified name.
 */
package app.device.input;

public class KeyPressState {
    public final String className = KeyPressState.class.getName();
    public boolean pressed;
}
