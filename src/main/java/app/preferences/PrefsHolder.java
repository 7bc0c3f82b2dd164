/*
 * An interface with no members; its nested Default class is an empty implementation.
 */
package app.preferences;

public interface PrefsHolder {
	class Default implements PrefsHolder {
	}
}
