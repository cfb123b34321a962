/*
 * Immutable per-file facts with nested records for each kind of site; most site kinds carry a
 * member signature and a line. The analyzers build it positionally, so their arguments must follow
 * the component order exactly.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.AnalysisQuality;

import java.util.List;
import java.util.Optional;

/** Everything the analysis learnt about one file; the input of every detector. */
public record JavaFileFacts(
        SourceText source, int lines, String packageName, List<String> topLevelTypes,
        AnalysisQuality quality, List<String> qualityNotes, List<String> problems,
        List<MemberFact> members, List<ArrayInitializerFact> arrays,
        List<Aggregation> aggregations, List<ReadFact> reads, List<Call> calls,
        List<Comment> comments, List<SqlStatement> sqlStatements,
        List<ParameterBinding> parameterBindings, CodePatternFacts patterns,
        List<Security> security) {

    public record Comment(int line, String text) {}

    public record Aggregation(String memberSignature, int line) {}

    public record Call(String callerSignature, String name, int line) {}

    public record SqlStatement(String memberSignature, int line, String sql) {}

    public record ParameterBinding(String memberSignature, int line, String name,
                                   boolean substitution) {}

    public record Security(String memberSignature, int line, String kind) {}

    /**
     * Linear scan that returns the first member whose signature is exactly equal; empty when none
     * matches.
     */
    public Optional<MemberFact> member(String signature) {
        return members.stream().filter(m -> m.signature().equals(signature)).findFirst();
    }

    /**
     * Names need not be unique, since overloads and a class with its constructors share one, so
     * every match is returned in list order.
     */
    public List<MemberFact> membersNamed(String name) {
        return members.stream().filter(m -> m.name().equals(name)).toList();
    }
}
