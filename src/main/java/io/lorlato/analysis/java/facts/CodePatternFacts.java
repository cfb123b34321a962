/*
 * Immutable container of pattern sites, grouped by kind; most sites are a member signature and a
 * line, plus lists of field and type entries. EMPTY must pass one empty list for each of the
 * twenty-one components, in order, so adding a kind means extending EMPTY too.
 */
package io.lorlato.analysis.java.facts;

import java.util.List;

/** Code pattern sites; the Java analyzer leaves them empty, as no detector here reads them. */
public record CodePatternFacts(
        List<Site> expressions, List<Site> selfAssignments, List<Site> conditionChains,
        List<Site> invocations, List<Site> loops, List<Field> fields, List<Site> accessors,
        List<Site> keyedCalls, List<Site> switches, List<Type> types, List<Site> setterCalls,
        List<Site> emptyBodies, List<Site> identicalBranches, List<Site> multiplications,
        List<Site> compilerProblems, List<Site> fieldWrites, List<Site> doubleCheckedLocks,
        List<Site> emptyCatches, List<Site> equalsOverloads, List<Site> finallyJumps,
        List<Site> lifecycle) {

    public static final CodePatternFacts EMPTY = new CodePatternFacts(List.of(), List.of(),
            List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
            List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
            List.of(), List.of(), List.of());

    /**
     * A site is located by the signature of its enclosing member and a line.
     */
    public record Site(String memberSignature, int line) {}

    public record Field(String declaringType, String name) {}

    public record Type(String name) {}
}
