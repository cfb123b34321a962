package io.lorlato.analysis.java.facts;

/** One element of an array initializer; read is set when the element is a plain variable read. */
public record ElementFact(int index, int line, String text, SymbolRead read) {}
