/*
 * Loads three font sets from the app's assets, once, in a lazily created singleton, then picks one
 * for the current language setting. Chinese, Korean and Japanese get the DroidSans set, Arabic
 * gets the high-contrast set, and every other language gets the default set. The CJK and
 * high-contrast sets reuse their regular face as bold.
 */
package c.c.b.a.display;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import app.preferences.SettingsManager;

import com.tallavia.prodigi.common.application.CommonApplication;

public class FontManager {

    public static final String TAG = "c.c.b.a.j.b";

    public final FontSet defaultFonts;
    public final FontSet highContrastFonts;
    public final FontSet cjkFonts;

    public class FontSet {
        public Typeface regular;
        public Typeface bold;
    }

    public static FontManager instance = null;
    public static FontManager getInstance() {
        // Creation is locked on the class, so concurrent first calls build a single instance and
        // load the assets once.
        synchronized (FontManager.class) {
            if (instance == null) {
                instance = new FontManager(CommonApplication.context.getAssets());
            }
        }
        return instance;
    }

    public FontManager(AssetManager assets) {
        defaultFonts = new FontSet();
        cjkFonts = new FontSet();
        highContrastFonts = new FontSet();

        // One try block covers every load: a failure leaves that face and every later one null,
        // and only logs the error.
        try {
            defaultFonts.regular = Typeface.createFromAsset(assets, "fonts/Arimo-Regular.ttf");
            defaultFonts.bold = Typeface.createFromAsset(assets, "fonts/Arimo-Bold.ttf");

            cjkFonts.regular = Typeface.createFromAsset(assets, "fonts/DroidSans.ttf");
            cjkFonts.bold = cjkFonts.regular;

            highContrastFonts.regular = Typeface.createFromAsset(assets, "fonts/Arimo-Regular.ttf");
            highContrastFonts.bold = highContrastFonts.regular;

        } catch (Exception ex) {
            Log.e(TAG, "FontManager -> failed to load font from assets");
        }

    }

    public FontSet currentFontSet() {
        // Tags must match exactly, so a value such as "zh-TW" falls through to the Arabic check
        // and then to the default set.
        switch (SettingsManager.getInstance().language.getValue()) {
            case "zh-CN":
            case "ko-KR":
            case "ja-JP":
                return cjkFonts;
        }
        if (SettingsManager.getInstance().language.isArabic())
            return highContrastFonts;
        return defaultFonts;
    }
}
