package io.lorlato.analysis.diff;

import java.util.Set;

/** The changed lines of a file; {@link #ALL} (a null set) contains every line. */
public record ChangedLines(Set<Integer> lines) {
    public static final ChangedLines ALL = new ChangedLines(null);

    public boolean contains(int line) {
        return lines == null || lines.contains(line);
    }
}
