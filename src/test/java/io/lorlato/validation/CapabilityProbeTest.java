/*
 * Tests CapabilityProbe on small projects written to a temporary directory. The same sources are
 * probed with binding resolution on and off, and the results are compared. Probing a project with
 * an unresolved reference and an unreadable file must give counts, worst quality and notes that
 * reflect both.
 */
package io.lorlato.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.AnalysisQuality;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CapabilityProbeTest {
    private final CapabilityProbe probe = new CapabilityProbe();

    /**
     * Takes alternating path and text arguments; an odd count fails on the missing text. Each file
     * is written under root, creating parent directories, and read back as UTF-8.
     * QualityEvaluatorTest reuses this to write non-Java files too and ignores the returned list.
     */
    static List<SourceText> write(Path root, String... pathsAndTexts) throws Exception {
        var sources = new ArrayList<SourceText>();
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Path file = root.resolve(pathsAndTexts[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndTexts[i + 1]);
            sources.add(SourceText.read(pathsAndTexts[i], file, StandardCharsets.UTF_8));
        }
        return sources;
    }

    /**
     * Sources live under src relative to root; bindings toggles whether symbols are resolved.
     */
    private static JavaProjectContext context(Path root, boolean bindings) {
        return JavaProjectContext.builder(root).sourceRoot(Path.of("src"))
                .resolveBindings(bindings).build();
    }

    @Test
    void probeVerifiesAllCapabilitiesWithBindingsAndNoIdentityWithout(@TempDir Path root) throws Exception {
        // Use.java reads Codes.A, Codes.B and the local c in one array initializer, giving three
        // reads and one initializer.
        var sources = write(root,
                "src/p/Codes.java", "package p;\npublic class Codes { public static final int A = 1, B = 2; }\n",
                "src/p/Use.java", "package p;\nclass Use {\n  int[] all() { int c = 3; return new int[] {Codes.A, Codes.B, c}; }\n}\n");

        var on = probe.probe(context(root, true), sources);
        assertEquals(List.of("java.ast.aggregation.v1", "java.ast.array-initializer.v1",
                "java.symbol.identity.v1", "java.symbol.reads.v1"), on.verified());
        assertTrue(on.identityWorks());
        assertEquals(AnalysisQuality.RESOLVED, on.worstQuality());
        assertEquals(3, on.readIdentities().get(AnalysisQuality.RESOLVED));
        assertEquals(1, on.arrayInitializers());
        assertEquals(List.of(), on.notes());

        // Without bindings, identity is the only capability left unverified, and all three reads
        // drop to SYNTAX_ONLY.
        var off = probe.probe(context(root, false), sources);
        assertEquals(List.of("java.symbol.identity.v1"), off.notVerified());
        assertEquals(AnalysisQuality.SYNTAX_ONLY, off.worstQuality());
        assertEquals(3, off.readIdentities().get(AnalysisQuality.SYNTAX_ONLY));
        assertEquals(0, off.readIdentities().get(AnalysisQuality.RESOLVED));
    }

    @Test
    void unresolvedReadsAndFailingFilesAreReported(@TempDir Path root) throws Exception {
        // Broken.java reads the undefined name missing. Unreadable.java has null text, so it
        // counts as a failed file: 2 files, 1 parsed.
        var sources = new ArrayList<>(write(root,
                "src/p/Broken.java", "package p;\nclass Broken { int f() { return missing; } }\n"));
        sources.add(new SourceText("src/p/Unreadable.java", null, SourceText.Origin.FILE, null, null));

        var report = probe.probe(context(root, true), sources);
        assertEquals(2, report.files());
        assertEquals(1, report.parsed());
        assertEquals(1, report.failed());
        assertEquals(AnalysisQuality.UNAVAILABLE, report.worstQuality());
        // The single read is UNAVAILABLE. One of one reads is far above 20%, so the note must
        // appear.
        assertEquals(1, report.readIdentities().get(AnalysisQuality.UNAVAILABLE));
        assertFalse(report.identityWorks());
        assertTrue(report.notes().stream().anyMatch(n -> n.startsWith("more than 20% of reads")),
                report.notes().toString());
    }
}
