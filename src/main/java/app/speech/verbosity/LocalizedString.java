package app.speech.verbosity;

/**
 * A {@link String} supporting different vocalizations and written form.
 *
 */
public class LocalizedString implements Comparable {

    /**
     * Both speech and display are "", which isEmpty compares against.
     */
    public static final LocalizedString EMPTY = new LocalizedString("");

    public final String speech;
    public final String display;

    /**
     * Create a new localized string from a {@link String} resources (eg, from {@link ProdigiResources}).
     * <p/>
     * <p>The corresponding {@link LocalizedString#speech} and {@link LocalizedString#display}
     * are distinguished by a '#' split token. For example, calling {@code new LocalizedString("speech#display")}
     * will give you a {@link LocalizedString} whose {@link LocalizedString#speech} is {@code "speech"}
     * and {@link LocalizedString#display} is {@code "display"}.</p>
     *
     * @param resource the array resource string
     */
    public LocalizedString(String resource) {
        // Null is treated as empty so the fields are never null through this constructor.
        if (resource == null) {
            resource = "";
        }
        // split drops trailing empty parts, so "speech#" has length 1 and display falls back to
        // speech; text after a second '#' is ignored.
        String[] splitted = resource.split("#");
        speech = splitted[0];
        if (splitted.length == 1) {
            display = splitted[0]; //no display supplied: revert to speech
        } else {
            display = splitted[1];
        }
    }

    /**
     * No null check here, unlike the single-argument constructor, which is why equals and hashCode
     * handle null fields.
     */
    public LocalizedString(String speech, String display) {
        this.speech = speech;
        this.display = display;
    }

    /**
     * Concatenate two localized strings with the given string in between.
     * <p/>
     * <p>The two strings are concatenated by concatenating {@link LocalizedString#speech} and
     * {@link LocalizedString#display} separately.</p>
     *
     * @param first the first localized string
     * @param glue  the string to glue them
     * @param second the second localized string
     */
    public static LocalizedString concat(LocalizedString first, String glue, LocalizedString second) {
        String newSpeech = first.speech + glue + second.speech;
        String newDisplay = first.display + glue + second.display;
        return new LocalizedString(newSpeech, newDisplay);
    }

    /**
     * Interpolate two {@link LocalizedString}, first argument being the formatting string.
     *
     * @param format the string with format tokens
     * @param text   the string that fills the format tokens
     */
    public static LocalizedString format(LocalizedString format, LocalizedString text) {
        // The format applies to each part separately, so speech fills speech and display fills
        // display.
        String newSpeech = String.format(format.speech, text.speech);
        String newDisplay = String.format(format.display, text.display);
        return new LocalizedString(newSpeech, newDisplay);
    }

    /**
     * Interpolate one {@link LocalizedString}.
     *
     * @param format       the formatting string
     * @param textElements the elements to insert to format the given string
     * @return the given string formatted
     */
    public static LocalizedString formatWith(LocalizedString format, Object... textElements) {
        String newSpeech = String.format(format.speech, textElements);
        String newDisplay = String.format(format.display, textElements);
        return new LocalizedString(newSpeech, newDisplay);
    }

    @Override
    public String toString() {
        // Returns speech, so string concatenation of a LocalizedString yields the spoken form.
        return speech;
    }

    @Override
    public int compareTo(Object other) {
        // Ordering uses speech only while equality uses both parts, so two unequal values can
        // compare as 0; a non-LocalizedString argument throws ClassCastException.
        return speech.compareTo(((LocalizedString) other).speech);
    }

    /**
     * Determine if the current localized string is equal to the empty localized string.
     *
     * @return wether the current localized string is void or not
     */
    public boolean isEmpty() {
        // True only when both parts are empty; a value with empty speech but non-empty display is
        // not empty.
        return this.equals(EMPTY);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // Exact class match, so subclasses never equal a LocalizedString.
        if (LocalizedString.class != o.getClass())
            return false;
        final LocalizedString other = (LocalizedString) o;
        if (display == null) {
            if (other.display != null)
                return false;
        } else if (!display.equals(other.display))
            return false;
        if (speech == null) {
            if (other.speech != null)
                return false;
        } else if (!speech.equals(other.speech))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((display == null) ? 0 : display.hashCode());
        result = prime * result + ((speech == null) ? 0 : speech.hashCode());
        return result;
    }
}
