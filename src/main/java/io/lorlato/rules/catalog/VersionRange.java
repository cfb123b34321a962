package io.lorlato.rules.catalog;

/**
 * A version range such as {@code [1.0,2.0)}: '[' and ']' include the bound, '(' and ')' exclude
 * it, and either bound may be empty. A bare version matches itself only.
 */
public record VersionRange(String lower, boolean lowerInclusive, String upper,
                           boolean upperInclusive) {

    public static VersionRange parse(String text) {
        String t = text.strip();
        if (!t.startsWith("[") && !t.startsWith("(")) {
            return new VersionRange(t, true, t, true);
        }
        int comma = t.indexOf(',');
        char last = t.charAt(t.length() - 1);
        if (comma < 0 || (last != ']' && last != ')')) {
            throw new IllegalArgumentException("invalid version range: " + text);
        }
        String lower = t.substring(1, comma).strip();
        String upper = t.substring(comma + 1, t.length() - 1).strip();
        return new VersionRange(lower.isEmpty() ? null : lower, t.charAt(0) == '[',
                upper.isEmpty() ? null : upper, last == ']');
    }

    public boolean contains(String version) {
        if (lower != null) {
            int c = compare(version, lower);
            if (c < 0 || (c == 0 && !lowerInclusive)) return false;
        }
        if (upper != null) {
            int c = compare(version, upper);
            return c < 0 || (c == 0 && upperInclusive);
        }
        return true;
    }

    /** Numeric comparison of dotted versions; missing parts count as 0, so 1.0 equals 1.0.0. */
    public static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0,
                    i < y.length ? Long.parseLong(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }
}
