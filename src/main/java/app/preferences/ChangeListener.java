/*
 * A one-method callback. PreferenceServiceConnector calls it after it imports preferences from the
 * service.
 */
package app.preferences;

public interface ChangeListener {

    public void onChanged();

}
