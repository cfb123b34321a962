package io.lorlato.api;

/** How far the analysis of a read or file got, best first. */
public enum AnalysisQuality {
    RESOLVED, RECOVERED, SYNTAX_ONLY, UNAVAILABLE;

    /** The worse of the two; {@code a} may be null (nothing seen yet). */
    public static AnalysisQuality worst(AnalysisQuality a, AnalysisQuality b) {
        return a == null || b.ordinal() > a.ordinal() ? b : a;
    }
}
