/*
 * Font size choice stored as an int index with default 3. It does not wrap past either end unless
 * the key is pressed. Each save clears the layout held by LayoutManager after committing. The
 * FontSize enum pairs each size name with a scale number that falls from 10 to 3 as the names grow
 * larger.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;
import c.c.b.a.display.LayoutManager;
import app.preferences.PrefsRegistry;
import app.speech.verbosity.LocalizedString;

import java.util.ArrayList;

public class FontSizePreference extends ChoicePreference {

	public enum FontSize {
		MINIMUM(10), 
		SMALL(9),
		MEDIUM(8),
		MEDIUM_LARGE(7),
		LARGE(6),
		VERY_LARGE(5),
		EXTRA_LARGE(4),
		MAXIMUM(3);
		
		public final int scale;
		
		FontSize(int scale) {
			this.scale = scale;
		}
	}
	
	/**
	 * Final and assigned 0 by the static initializer, so it is always 0.
	 */
	public static final int minimumPadding;

	static {
		minimumPadding = 0;
	}

	public FontSizePreference(SharedPreferences settings, PrefsRegistry registry) {
		super(settings, "fontSizePreferences", registry, R.string.settings_font_size);
		wrapAround = false;
	}
	
	@Override
	public void populateItems(ArrayList<LocalizedString> list) {
		list.addAll(CommonApplication.resourceHelper.getLocalizedList(R.array.settings_FontSize));
	}
	
	@Override
	public void saveValue(int index) {
		SharedPreferences.Editor settingsEditor = preferences.edit();
		settingsEditor.putInt(key, index);
		settingsEditor.commit();
		LayoutManager.getInstance().layout = null;
	}

	@Override
	public int getDefaultValue() {
		return 3;
	}
}
