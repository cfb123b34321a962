package io.lorlato.analysis.java.facts;

/** A variable read inside a member. */
public record ReadFact(String memberSignature, int line, SymbolRead read) {}
