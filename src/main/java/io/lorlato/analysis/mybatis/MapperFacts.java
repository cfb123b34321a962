package io.lorlato.analysis.mybatis;

import io.lorlato.analysis.java.SourceText;

import java.util.List;

/** The statements of a MyBatis or iBatis mapper file. */
public record MapperFacts(SourceText source, String dialect, String namespace,
                          List<Statement> statements) {

    public record Statement(String id, int line, String sql, List<Binding> bindings) {}

    /** A parameter in SQL: {@code #{x}} / {@code #x#}, or the {@code $} form as substitution. */
    public record Binding(String name, int line, boolean substitution) {}
}
