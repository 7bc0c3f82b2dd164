/*
 * Boolean preference whose current title is one of two localized strings, one for on and one for
 * off. They are looked up from the resource ids given at construction and again on every refresh.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import com.tallavia.prodigi.common.application.CommonApplication;
import app.preferences.PrefsRegistry;
import app.speech.verbosity.LocalizedString;

public abstract class BooleanChoicePreference extends BooleanPreference {

	public LocalizedString onItem;
	public LocalizedString offItem;
	public int onTextId = 0;
	public int offTextId = 0;
	
	public BooleanChoicePreference(SharedPreferences preferences, String key,
			PrefsRegistry registry, int titleId, int onTextId, int offTextId) {
		super(preferences, key, registry, titleId);
		this.onTextId = onTextId;
		this.offTextId = offTextId;
		resolveItems();
	}
	
	/**
	 * Both ids must be non-zero. If either is 0 the items are left untouched, so a new instance
	 * keeps them null and getCurrentTitle returns null.
	 */
	public final void resolveItems() {
		if (onTextId != 0 && offTextId != 0) {
			onItem = CommonApplication.resourceHelper.getLocalized(onTextId);
			offItem = CommonApplication.resourceHelper.getLocalized(offTextId);
		}
	}

	@Override
	public final LocalizedString getCurrentTitle() {
		return getValue() ? onItem : offItem;
	}

	@Override
	public void refresh() {
		super.refresh();
		resolveItems();
	}

}
