/*
 * Single-method source of a current value; BasePref and its subclasses implement it.
 */
package app.settings.prefs2;

public interface ValueSource<T> { T getValue(); }
