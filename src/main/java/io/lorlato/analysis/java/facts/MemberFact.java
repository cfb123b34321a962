package io.lorlato.analysis.java.facts;

/** A declared type, method, constructor or field; signature as {@code a.B#run(int)}. */
public record MemberFact(String signature, String name, int line, int endLine) {}
