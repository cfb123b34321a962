package io.lorlato.analysis.java.facts;

import java.util.List;

/** An array initializer {@code {a, b, c}} inside a member. */
public record ArrayInitializerFact(String memberSignature, int line, int endLine,
                                   List<ElementFact> elements) {}
