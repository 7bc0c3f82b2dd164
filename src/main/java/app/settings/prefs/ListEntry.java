/*
 * Pairs the text shown for a list choice with the string key that is saved when the choice is
 * picked.
 */
package app.settings.prefs;

import app.speech.verbosity.LocalizedString;

public class ListEntry {

  public String key;
  public LocalizedString item;

  public ListEntry(LocalizedString item, String key) {
    this.item = item;
    this.key = key;
  }
}
