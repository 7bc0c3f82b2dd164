package app.speech.verbosity;

import android.content.res.Resources;
import android.util.Log;

import app.common.util.UnicodePatterns;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Custom resources that return {@link LocalizedString} with separate speech and display text.
 * <p>
 * When a text is declared in resources with the delimiter "#", it allows to specify alternative text:
 * before the delimiter for speech, after the delimiter for display.
 * <p>
 * For example, a string named "my_string" defined as follows in the resources: "speech#display"
 * can be retrieve by calling {@code getLocalized(R.string.my_string).display}.
 *
 */
public class ProdigiResources extends Resources {
    public static final String TAG = ProdigiResources.class.getName();

    /**
     * Create a new reference with the given resource instance.
     *
     * @param resources the reference to the actual resources
     */
    public ProdigiResources(Resources resources) {
        // Shares assets, metrics and configuration of the given instance, so lookups follow its
        // locale at construction time.
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
    }

    /**
     * Same as {@link Resources#getStringArray(int)} but return an {@link LocalizedString localized string}.
     *
     * @param id  the resource identifier
     * @param idx the index of the string to retrieve
     * @return the corresponding {@link LocalizedString localized string}
     */
    public LocalizedString getLocalizedItem(int id, int idx) {
        // Reads the raw array directly, bypassing the logging override below; idx outside the
        // array throws.
        String resource = (super.getStringArray(id))[idx];
        return new LocalizedString(resource);
    }

    /**
     * Same as {@link Resources#getString(int)}} but return an {@link LocalizedString localized string}.
     *
     * @param id the resource identifier
     * @return the corresponding {@link LocalizedString localized string}
     */
    public LocalizedString getLocalized(final int id) {
        // The id -1 is accepted as "no resource" and yields the shared EMPTY value instead of a
        // lookup failure.
        if (id == -1) {
            return LocalizedString.EMPTY;
        }
        return new LocalizedString(super.getString(id));
    }

    /**
     * Same as {@link Resources#getString(int, Object...)} but return an {@link LocalizedString localized string}.
     *
     * @param id   the resource identifier
     * @param args the arguments to apply to the string
     * @return the corresponding {@link LocalizedString localized string}
     */
    public LocalizedString getFormatted(final int id, final Object... args) {
        // Same -1 convention as getLocalized; args are applied before splitting on '#', so an
        // argument containing '#' shifts the split.
        if (id == -1) {
            return LocalizedString.EMPTY;
        }
        return new LocalizedString(super.getString(id, args));
    }

    /**
     * Same as {@link Resources#getStringArray(int)} but return an array of {@link LocalizedString localized string}s.
     *
     * @param id the resource identifier
     * @return the corresponding array of {@link LocalizedString localized string}s
     */
    public LocalizedString[] getLocalizedArray(int id) {
        // Uses the raw array so the logging override is not triggered for each localized lookup.
        String[] strings = super.getStringArray(id);
        LocalizedString[] result = new LocalizedString[strings.length];
        for (int i = 0; i < strings.length; i++) {
            result[i] = new LocalizedString(strings[i]);
        }
        return result;
    }

    /**
     * Same as {@link Resources#getStringArray(int)} but return a list of {@link LocalizedString localized string}s.
     *
     * @param id the resource identifier
     * @return the corresponding list of {@link LocalizedString localized string}s
     */
    public List<LocalizedString> getLocalizedList(int id) {
        String[] strings = super.getStringArray(id);
        List<LocalizedString> result = new LinkedList<>();
        for (String s : strings) {
            result.add(new LocalizedString(s));
        }
        return result;
    }

    /**
     * Same as {@link ProdigiResources#getLocalized(int)} but remove the parts matched by
     * {@link UnicodePatterns#TRAILING_COLON_PATTERN} from the localized string.
     *
     * @param id the resource identifier
     * @return the corresponding cleaned {@link LocalizedString localized string}
     */
    public LocalizedString getCleanString(int id) {
        LocalizedString result = getLocalized(id);
        Pattern pattern = UnicodePatterns.TRAILING_COLON_PATTERN;
        // The pattern is removed from speech and display separately so both forms stay aligned.
        return new LocalizedString(pattern.matcher(result.speech).replaceAll(""),
                pattern.matcher(result.display).replaceAll(""));
    }

    /**
     * Helper that get a plain String for the speech part of an {@link LocalizedString}.
     *
     * @param id the resource identifier
     * @return the corresponding plain String for the speech
     */
    public String getPlainString(int id) {
        // Only the part before '#' is returned; the display part is dropped.
        return new LocalizedString(getString(id)).speech;
    }

    @Override
    public String[] getStringArray(int id) {
        // Every direct caller of this method is logged as an error, marking uses that skip
        // speech/display splitting.
        Log.e(TAG, "getStringArray -> Bypassing readability for resource with id " + id);
        return super.getStringArray(id);
    }
}
