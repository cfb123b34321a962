/*
 * Tests QualityEvaluator, which reads a labelled dataset, reviews each case's project with the
 * built-in rules and tallies per-rule counts. Malformed cases and project configurations must be
 * reported as problems. A final test drives ReviewEngine directly to show how findings merged
 * across rules and suppressed findings behave, which the evaluator's matching depends on.
 */
package io.lorlato.validation;

import static io.lorlato.validation.CapabilityProbeTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.engine.ReviewEngine;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QualityEvaluatorTest {
    private static final String DUP = "java.array.duplicate-read";
    /**
     * Rules are loaded from the rules directory relative to the working directory.
     */
    private final QualityEvaluator evaluator =
            new QualityEvaluator(new ReviewEngine(DetectorRegistry.builtIn(), Path.of("rules")));

    /**
     * One dataset case: project is a directory relative to the dataset file, file is relative to
     * that project and member names the method the label refers to.
     */
    private static String labelled(String id, String rule, String label, String project, String file, String member) {
        return """
                {"id": "%s", "ruleId": "%s", "label": "%s", "project": "%s", "file": "%s", "member": "%s"}"""
                .formatted(id, rule, label, project, file, member);
    }

    private static String dataset(String... cases) {
        return "{\"datasetFormatVersion\": \"1.0\", \"name\": \"t\", \"cases\": [" + String.join(",", cases) + "]}";
    }

    @Test
    void countsEachLabelAndRuleThatCannotRunAsEnvironmentFailure(@TempDir Path dir) throws Exception {
        // Project a has bad, which repeats X, and good, which does not. Project b has dup, which
        // repeats x, and plain. A fifth case labels a position-shift rule that cannot run here.
        write(dir, "a/src/p/A.java", """
                package p;
                class A {
                  static final int X = 1, Y = 2;
                  int[] bad() { return new int[] {X, Y, X}; }
                  int[] good() { return new int[] {X, Y}; }
                }
                """, "b/src/q/B.java", """
                package q;
                class B {
                  int[] dup(int x) { return new int[] {x, x}; }
                  int[] plain(int x, int y) { return new int[] {x, y}; }
                }
                """, "ds.json", dataset(
                labelled("tp", DUP, "RISK", "a", "src/p/A.java", "bad"),
                labelled("fn", DUP, "INTENTIONAL", "a", "src/p/A.java", "good"),
                labelled("fp", DUP, "NO_RISK", "b", "src/q/B.java", "dup"),
                labelled("tn", DUP, "NO_RISK", "b", "src/q/B.java", "plain"),
                labelled("pair", "java.array.position-shift", "RISK", "a", "src/p/A.java", "bad")));

        var report = evaluator.evaluate(dir.resolve("ds.json"));
        assertEquals(List.of(), report.problems());
        var dup = report.rules().get(0);
        // bad is flagged and RISK, so it is a tp. good is unflagged but INTENTIONAL, which counts
        // as positive, so it is an fn. dup is flagged but NO_RISK, so it is an fp. plain is a tn.
        // Precision is 1/(1+1) = 0.5 and recall is 1/(1+1) = 0.5.
        assertEquals(List.of(1, 1, 1, 1, 0), List.of(dup.tp(), dup.fp(), dup.fn(), dup.tn(), dup.environmentFailures()));
        assertEquals(0.5, dup.precision());
        assertEquals(0.5, dup.recall());
        // The position-shift case still counts as a positive. It ran nowhere, so it is an
        // environment failure, and with nothing evaluated recall is null rather than zero.
        var shift = report.rules().get(1);
        assertEquals(1, shift.environmentFailures());
        assertEquals(1, shift.positives());
        assertNull(shift.recall());
    }

    @Test
    void badCasesAndProjectConfigsAreProblems(@TempDir Path dir) throws Exception {
        // odd fails on its label and up on a project path that leaves the dataset directory.
        // noreason reaches project c, whose project.yaml disables the rule without a reason, and
        // that configuration error becomes its problem.
        write(dir, "c/src/p/C.java", "package p; class C {}",
                "c/.lorlato/project.yaml", "ruleOverrides:\n  " + DUP + ":\n    enabled: false\n",
                "ds.json", dataset(
                        labelled("odd", DUP, "MAYBE", "c", "src/p/C.java", ""),
                        labelled("up", DUP, "RISK", "../c", "src/p/C.java", ""),
                        labelled("noreason", DUP, "RISK", "c", "src/p/C.java", "")));

        var problems = evaluator.evaluate(dir.resolve("ds.json")).problems();
        assertEquals(3, problems.size(), problems.toString());
        assertEquals("odd: unknown label MAYBE", problems.get(0));
        assertEquals("up: project must be inside the dataset directory", problems.get(1));
        assertTrue(problems.get(2).startsWith("noreason: ") && problems.get(2).endsWith("reason is required"));
    }

    @Test
    void mergedFindingsCountForTheirOwnRuleAndSuppressedOnesAreNotEffective(@TempDir Path dir) throws Exception {
        // One template, instantiated twice, gives two rules on the same detector, so every
        // duplicate read yields one finding per rule.
        String rule = """
                {"id": "%s", "ruleVersion": "1.0.0", "enabled": true, "language": "java", "severity": "INFO",
                 "detector": {"id": "java.array.duplicate-read", "versionRange": "[1.0,2.0)"},
                 "message": {"summary": "{variable}"}}""";
        write(dir, "pkg/manifest.json", """
                {"packageId": "t", "packageVersion": "1", "engineVersionRange": "[1.0,)",
                 "rules": [{"path": "first.json"}, {"path": "second.json"}]}""",
                "pkg/first.json", rule.formatted("t.first"), "pkg/second.json", rule.formatted("t.second"),
                "p/src/p/A.java", """
                package p;
                class A {
                  int[] a(int x) { return new int[] {x, x}; }
                  // lorlato:disable-next-line t.second reason="accepted"
                  int[] b(int y) { return new int[] {y, y}; }
                }
                """);
        var engine = new ReviewEngine(DetectorRegistry.builtIn(), dir.resolve("pkg"));
        var request = new ReviewRequest();
        request.mode = ReviewMode.SINGLE;
        // SINGLE mode reviews the project as it stands, resolved without further options.
        var findings = engine.review(engine.resolveProject(dir.resolve("p"), null, null), request,
                CancelToken.none()).findings;

        // Rules run in package order, so each rule's findings are together: first@3, first@5, second@3, second@5.
        assertEquals(List.of("t.first:3", "t.first:5", "t.second:3", "t.second:5"),
                findings.stream().map(f -> f.ruleId + ":" + f.line).toList());
        var first = findings.get(0);
        var merged = findings.get(2);
        assertEquals(first.id, merged.mergedInto);
        assertEquals(List.of("t.first", "t.second"), first.evidenceSources.stream().map(s -> s.ruleId).toList());
        // matches still credits a merged finding to its own rule id, so merging does not hide it
        // from t.second's counts.
        assertTrue(QualityEvaluator.matches(merged, "t.second", "src/p/A.java", "a"));
        assertFalse(QualityEvaluator.matches(merged, "t.first", "src/p/A.java", "a"));
        assertTrue(findings.get(1).effective);
        assertFalse(findings.get(3).effective);
        assertTrue(findings.get(3).suppression.isActive());
    }
}
