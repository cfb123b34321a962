package io.lorlato.engine.suppress;

import java.util.List;

/** Suppressions of a file, each covering one rule's findings on one line. */
public final class FileSuppressions {
    private FileSuppressions() {}

    /** until is YYYY-MM-DD or null. */
    public record Entry(String ruleId, int line, String reason, String until) {}

    public record Loaded(List<Entry> entries) {
        public static final Loaded EMPTY = new Loaded(List.of());
    }
}
