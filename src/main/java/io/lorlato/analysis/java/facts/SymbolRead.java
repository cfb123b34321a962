package io.lorlato.analysis.java.facts;

import io.lorlato.api.AnalysisQuality;

/** A read variable; identity is the binding key, null without one. */
public record SymbolRead(String name, String identity, AnalysisQuality quality) {}
