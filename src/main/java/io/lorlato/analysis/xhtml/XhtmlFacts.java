package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.SourceText;

import java.util.List;

/** The EL expressions of a page. */
public record XhtmlFacts(SourceText source, List<Expression> expressions) {

    /** One identifier chain of an EL expression: its root name and first property (or null). */
    public record Expression(int line, String text, String root, String property) {}
}
