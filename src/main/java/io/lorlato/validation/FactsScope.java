/*
 * Narrows one file's facts to a single member and whatever is nested in it, by rebuilding
 * JavaFileFacts and its CodePatternFacts with every member-attributed list filtered through one
 * signature predicate. File-wide data (source, lines, package, top-level types, quality, notes,
 * problems and comments) is passed through unfiltered. A signature matches when it equals the
 * requested one or extends it after a "$". Null signatures never match, so facts without an owning
 * member drop out.
 */
package io.lorlato.validation;

import io.lorlato.analysis.java.facts.CodePatternFacts;
import io.lorlato.analysis.java.facts.JavaFileFacts;

import java.util.function.Predicate;

/** Restricts a file's facts to one member and the members nested in it. */
final class FactsScope {

    /**
     * Only static helpers; never instantiated.
     */
    private FactsScope() {}

    static JavaFileFacts member(JavaFileFacts f, String signature) {
        // The "$" boundary keeps siblings out: for "p.A#f()", "p.A#f()$1" matches but "p.A#f()x"
        // does not.
        Predicate<String> in = s -> s != null
                && (s.equals(signature) || s.startsWith(signature + "$"));
        // The constructor arguments are positional, so this order must follow the JavaFileFacts
        // component order exactly.
        return new JavaFileFacts(f.source(), f.lines(), f.packageName(), f.topLevelTypes(),
                f.quality(), f.qualityNotes(), f.problems(),
                f.members().stream().filter(m -> in.test(m.signature())).toList(),
                f.arrays().stream().filter(a -> in.test(a.memberSignature())).toList(),
                f.aggregations().stream().filter(a -> in.test(a.memberSignature())).toList(),
                f.reads().stream().filter(r -> in.test(r.memberSignature())).toList(),
                f.calls().stream().filter(c -> in.test(c.callerSignature())).toList(),
                f.comments(),
                f.sqlStatements().stream().filter(x -> in.test(x.memberSignature())).toList(),
                f.parameterBindings().stream().filter(x -> in.test(x.memberSignature())).toList(),
                patterns(f.patterns(), in),
                f.security().stream().filter(x -> in.test(x.memberSignature())).toList());
    }

    /**
     * Same filter, applied to each pattern list in CodePatternFacts component order.
     */
    private static CodePatternFacts patterns(CodePatternFacts p, Predicate<String> in) {
        // Field facts carry no member signature, so one is built as declaringType#name. Type facts
        // are tested as name#equals(Object), so a type survives only when the scope is that type's
        // equals(Object) or a member whose signature plus "$" prefixes that string.
        return new CodePatternFacts(
                p.expressions().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.selfAssignments().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.conditionChains().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.invocations().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.loops().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.fields().stream().filter(x -> in.test(x.declaringType() + "#" + x.name())).toList(),
                p.accessors().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.keyedCalls().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.switches().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.types().stream().filter(x -> in.test(x.name() + "#equals(Object)")).toList(),
                p.setterCalls().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.emptyBodies().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.identicalBranches().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.multiplications().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.compilerProblems().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.fieldWrites().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.doubleCheckedLocks().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.emptyCatches().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.equalsOverloads().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.finallyJumps().stream().filter(x -> in.test(x.memberSignature())).toList(),
                p.lifecycle().stream().filter(x -> in.test(x.memberSignature())).toList());
    }
}
