package app.update;

import java.util.ArrayList;

/**
 * Represents a simple formatted version
 */
public class Version implements Comparable<Version> {

    /**
     * Version '0' : -1 if compared with any non null version
     */
    public static final Version ZERO = new Version(0);

    /**
     * Parts are kept in the order they were parsed; compareTo needs both versions to have the same
     * number of parts.
     */
    public final ArrayList<Integer> parts = new ArrayList<Integer>();

    /**
     * Create a new version based on given version parts
     * @param parts the version parts
     */
    public Version(int... parts) {
        for (int part : parts) {
            this.parts.add(Integer.valueOf(part));
        }
    }

    @Override
    public int compareTo(Version another) {
        // The size check runs before the ZERO checks, so ZERO (one part) compared with "1.2.3"
        // throws instead of returning -1.
        if (another.parts.size() != this.parts.size()) {
            throw new IllegalArgumentException("Versions " + this.toString() + " and " + another.toString() + " cannot be compared");
        } else if (another == ZERO) {
            return 1;
        } else if (this == ZERO) {
            return -1;
        }

        // Compares part by part from the left: 1.9.0 against 1.10.0 gives -1, since 9 < 10.
        for (int i = 0; i < parts.size(); ++i) {
            int currentPart = parts.get(i);
            int anotherPart = another.parts.get(i);
            if (currentPart == anotherPart) {
                continue;
            } else if (currentPart < anotherPart) {
                return -1;
            } else {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        }
        // An exact class match keeps subclasses from being equal to a Version.
        if (Version.class != obj.getClass()) {
            return false;
        }
        final Version other = (Version)obj;
        if (!this.parts.equals(other.parts)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.parts.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // A version with no parts gives an empty string.
        for (int i = 0; i < parts.size() - 1; ++i) {
            builder.append(parts.get(i));
            builder.append(".");
        }
        if (!parts.isEmpty()) {
            builder.append(parts.get(parts.size() - 1));
        }

        return builder.toString();
    }

    /**
     * Create a Version from a string (eg. 1.10.10)
     * @param version the version as a String
     */
    public Version(String version) {
        // A null string gives a one-part version with the value 0, equal to ZERO but not the same
        // object.
        if (version == null) {
            parts.add(0);
            return;
        }
        // Parts that fail to parse are dropped, so "1..2" and "1.x.2" both become 1.2 and can then
        // fail the size check in compareTo.
        String[] strings = version.split("\\.");
        for (String part : strings) {
            try {
                parts.add(Integer.parseInt(part));
            } catch (NumberFormatException e) {
                // Nothing to do, there is an empty version part
            }
        }
    }
}
