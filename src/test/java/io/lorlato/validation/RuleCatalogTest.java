/*
 * Tests RuleCatalog's markdown output. The checked-in docs/rules.md must equal freshly generated
 * text. A detector range that no built-in detector satisfies is shown as left to an extension.
 * Invalid rule documents and escaping paths throw IllegalArgumentException whose message starts
 * with the file and JSON pointer. Message templates are rendered with marked placeholders.
 */
package io.lorlato.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.rules.catalog.DetectorRegistry;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleCatalogTest {
    private final RuleCatalog catalog = new RuleCatalog(DetectorRegistry.builtIn());

    @Test
    void docsCatalogIsUpToDate() throws Exception {
        // Paths are relative to the working directory. Changing a rule or the generator without
        // regenerating the doc fails here.
        String expected = Files.readString(Path.of("docs/rules.md"));
        assertEquals(expected, catalog.markdown(Path.of("rules"), "examples/Validate.java catalog rules"),
                "regenerate docs/rules.md with the README's catalog command");
    }

    /** A package with one rule; {@code ruleFields} is spliced into a valid rule document. */
    static Path onePackage(Path dir, String rulePath, String ruleFields) throws Exception {
        Files.writeString(dir.resolve("manifest.json"), """
                {"packageId": "t", "packageVersion": "1", "engineVersionRange": "[1.0,)",
                 "rules": [{"path": "%s"}]}""".formatted(rulePath));
        Files.writeString(dir.resolve("r.json"), """
                {"id": "t.rule", "ruleVersion": "1.0.0", "enabled": true, "language": "java",
                 "severity": "INFO", "title": "t", "description": "t",
                 "message": {"summary": "s"}, %s}""".formatted(ruleFields));
        return dir;
    }

    @Test
    void detectorOutsideEveryRegisteredRangeIsLeftToAnExtension(@TempDir Path dir) throws Exception {
        // Range [2.0,3.0) matches no built-in detector version. The output must note this, keep
        // the minElements value of 3 and show no tests.
        String md = catalog.markdown(onePackage(dir, "r.json",
                "\"detector\": {\"id\": \"java.array.duplicate-read\", \"versionRange\": \"[2.0,3.0)\","
                        + " \"parameters\": {\"minElements\": 3}}"), "cmd");
        assertTrue(md.contains("| 执行时机 | 取决于扩展；"), md);
        assertTrue(md.contains("引擎中没有满足 `[2.0,3.0)` 的版本，需要扩展提供"), md);
        assertTrue(md.contains("`minElements` = 3 |"), md);
        assertTrue(md.contains("| 测试 | 无 |"), md);
    }

    @Test
    void badDocumentsAndEscapingPathsAreRefused(@TempDir Path dir) throws Exception {
        // The three cases are an invalid group value, a detector without an id and a rule path
        // that leaves the package. Each message starts with the offending file and pointer:
        // r.json/group, r.json/detector/id and ../r.json respectively.
        var bad = assertThrows(IllegalArgumentException.class, () -> catalog.markdown(onePackage(dir,
                "r.json", "\"group\": \"NOPE\", \"detector\": {\"id\": \"d\", \"versionRange\": \"1\"}"), "cmd"));
        assertTrue(bad.getMessage().startsWith("r.json/group: "), bad.getMessage());
        var missing = assertThrows(IllegalArgumentException.class, () -> catalog.markdown(onePackage(dir,
                "r.json", "\"detector\": {\"versionRange\": \"1\"}"), "cmd"));
        assertTrue(missing.getMessage().startsWith("r.json/detector/id: "), missing.getMessage());
        var outside = assertThrows(IllegalArgumentException.class, () -> catalog.markdown(onePackage(dir,
                "../r.json", "\"detector\": {\"id\": \"d\", \"versionRange\": \"1\"}"), "cmd"));
        assertTrue(outside.getMessage().startsWith("../r.json: path leaves"), outside.getMessage());
    }

    @Test
    void templateMarksPlaceholdersAndKeepsDoubledBraces() {
        // Single braces become angle-marked placeholders, doubled braces collapse to literal ones
        // and a lone closing brace is kept.
        assertEquals("值 〈name〉 在 {x} }", RuleCatalog.template("值 {name} 在 {{x}} }"));
    }
}
