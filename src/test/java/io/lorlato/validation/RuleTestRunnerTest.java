/*
 * Tests RuleTestRunner on whole rule packages. The shipped package must pass every case and record
 * digests of its inputs. A copy with a broken suite for the position-shift rule must fail that
 * rule. Each bad case must keep its own status, plus one suite-level entry. That failure must
 * produce a single TEST_FAILED issue against the rule file.
 */
package io.lorlato.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.RuleTestReport;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleTestRunnerTest {
    private final RuleTestRunner runner = new RuleTestRunner(DetectorRegistry.builtIn());

    @Test
    void shippedPackagePassesEveryCase() {
        var report = runner.runPackage(Path.of("rules"));
        assertTrue(report.ok, () -> report.issues.toString());
        assertEquals(ValidationReport.Stage.TESTED, report.stage);
        assertEquals(4, report.testReports.size());
        for (var rule : report.testReports) {
            assertTrue(rule.cases.stream().allMatch(c -> c.status == RuleTestReport.CaseStatus.PASSED),
                    rule.ruleId);
            assertTrue(rule.inputDigests.get("rule").startsWith("sha256:"));
            assertTrue(rule.inputDigests.get("suite").startsWith("sha256:"));
            assertEquals("1.0.0", rule.inputDigests.get("engine"));
            assertEquals(rule.ruleId + "@1.0.0", rule.inputDigests.get("detector"));
        }
    }

    /** Copies the shipped package and replaces the position-shift suite with broken cases. */
    @Test
    void brokenCasesFailTheRuleByTheirOwnStatus(@TempDir Path dir) throws Exception {
        // Files.walk yields each directory before its contents, so directories exist before files
        // are copied into them. REPLACE_EXISTING is needed because the walk's first path is rules
        // itself, which maps onto the already existing temporary directory.
        try (Stream<Path> files = Files.walk(Path.of("rules"))) {
            for (Path file : files.toList()) {
                Files.copy(file, dir.resolve(Path.of("rules").relativize(file).toString()),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String project = "\"project\": \"fixtures/position-shift\", \"file\": \"src/demo/Columns.java\"";
        String base = "\"base\": {\"project\": \"fixtures/position-shift-base\", \"file\": \"src/demo/Columns.java\"}";
        // wrong expects 2 findings, and a differing count makes it FAILED. outside uses a project
        // path leaving the package, and bad-parameter passes an unknown parameter; both are ERROR.
        // no-base lacks the base that position-shift needs and expects SKIPPED.
        Files.writeString(dir.resolve("java/array-position-shift.tests.json"), """
                {"ruleId": "java.array.position-shift", "ruleVersion": "1.0.0", "cases": [
                  {"id": "wrong", "kind": "POSITIVE", %1$s, %2$s, "selectMethod": "inserted",
                   "expect": {"execution": "COMPLETED", "findingCount": 2}},
                  {"id": "outside", "kind": "NEGATIVE", "project": "../elsewhere", "file": "A.java",
                   "expect": {"execution": "COMPLETED"}},
                  {"id": "bad-parameter", "kind": "NEGATIVE", %1$s, %2$s, "parameters": {"nope": 1},
                   "expect": {"execution": "COMPLETED"}},
                  {"id": "no-base", "kind": "NEGATIVE", %1$s, "expect": {"execution": "SKIPPED"}}
                ]}""".formatted(project, base));

        var report = runner.runPackage(dir);
        assertFalse(report.ok);
        // The single issue is filed against the rule document, not the tests file. testReports
        // index 1 is position-shift.
        assertEquals(1, report.issues.size());
        assertEquals(ErrorCode.TEST_FAILED, report.issues.get(0).code);
        assertEquals("java/array-position-shift.json", report.issues.get(0).file);
        var statuses = new LinkedHashMap<String, RuleTestReport.CaseStatus>();
        report.testReports.get(1).cases.forEach(c -> statuses.put(c.id, c.status));
        // A fifth entry with id suite follows the four cases, with status ERROR and, as asserted
        // below, a message containing [BOUNDARY].
        assertEquals("{wrong=FAILED, outside=ERROR, bad-parameter=ERROR, no-base=SKIPPED, suite=ERROR}",
                statuses.toString());
        assertTrue(report.testReports.get(1).cases.get(4).message.contains("[BOUNDARY]"));
    }
}
