/*
 * A one-method contract: refresh(), with no arguments and no result.
 */
package app.preferences;

public interface Refreshable {
	
	public void refresh();

}
